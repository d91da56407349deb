/*
 * Keeps text documents and their modification dates in a private SharedPreferences file under
 * "TEXT_"+name and "DATE_"+name, seeded from the bundled assets of the same name. isNewer compares
 * an incoming date with the stored one. If nothing is stored yet, it first copies in the bundled
 * asset with the epoch date, so any server date after the epoch counts as newer. storeText saves
 * downloaded text with its date, and storeAssetText resets an entry to the bundled copy. Writes
 * use commit, which writes synchronously.
 */
package com.obnomex.p4pnext.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public class TextAssetStore
{
    private Context context;
    private SharedPreferences prefs;
    private static final Date epoch = new Date(0);

    public TextAssetStore(Context context)
    {
        this.context = context;
        prefs = this.context.getSharedPreferences("UpdateableTextAssetsStore", Context.MODE_PRIVATE);
    }

    /**
     * Resets the entry to the bundled copy with the epoch date. If the asset cannot be read,
     * readAsset returns null and null is passed to putString.
     */
    public void storeAssetText(String filename)
    {
        String textKey = "TEXT_" + filename;
        String dateKey = "DATE_" + filename;
        // store asset text and date into preferences
        String text = readAsset(filename);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(textKey, text);
        editor.putLong(dateKey, epoch.getTime());
        editor.commit();
    }


    /**
     * date must be non-null. The check is strict: an equal date returns false, while a date one
     * millisecond after the epoch beats a freshly seeded entry.
     */
    public boolean isNewer(String filename, Date date)
    {
        String textKey = "TEXT_" + filename;
        String dateKey = "DATE_" + filename;

        // special case: preferences need to be initialized first
        if (!prefs.contains(textKey))
            storeAssetText(filename);
        Date currentModified = new Date(prefs.getLong(dateKey, epoch.getTime()));
        return (date.after(currentModified));
    }

    public void storeText(String filename, String text, Date date)
    {
        String textKey = "TEXT_" + filename;
        String dateKey = "DATE_" + filename;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(textKey, text);
        editor.putLong(dateKey, date.getTime());
        editor.commit();
    }

    /**
     * Joins the lines with '\n', so the result always ends with a newline and "\r\n" becomes "\n".
     * If open fails, os is null and the close in the finally block throws, which the inner catch
     * absorbs.
     */
    protected String readAsset(String filename)
    {
        String text = null;
        InputStream os = null;
        try
        {
            AssetManager am = context.getAssets();
            os = am.open(filename);
            BufferedReader r = new BufferedReader(new InputStreamReader(os, "utf-8"));
            StringBuilder builder = new StringBuilder();
            String line = r.readLine();
            while (line != null)
            {
                builder.append(line);
                builder.append('\n');
                line = r.readLine();
            }
            text = builder.toString();
        }
        catch (Throwable e)
        {
            text = null;
        }
        finally
        {
            try
            {
                os.close();
            }
            catch (Throwable e2)
            {
            }
        }
        return text;
    }

}
