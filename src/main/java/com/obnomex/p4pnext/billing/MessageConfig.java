/*
 * Builds three tables of server messages (normal, update, end-of-life) keyed by language, keeping
 * only entries for this device type. It then downloads the entry for the device language into the
 * settings store under "NORMAL_MESSAGE", "UPDATE_MESSAGE" or "EOL_MESSAGE". fromJson creates the
 * maps, loadMessages filters and fills them, and showMessages fetches the texts, so fromJson makes
 * blocking network calls. When the current language has no entry, the stored text is reset to the
 * bundled asset of the same name with the epoch date. The three flags become true when a fresh
 * text is stored by this instance.
 */
package com.obnomex.p4pnext.billing;

import com.obnomex.p4pnext.AppSession;
import com.obnomex.p4pnext.P4PNextApp;
import com.obnomex.p4pnext.util.HttpClient;
import com.obnomex.p4pnext.util.VersionUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageConfig
{
    /**
     * One message entry. modified stays null when "messageModified" is missing or does not match
     * the "yyyy-MM-dd HH:mm:ss" pattern.
     */
    private static class MessageEntry
    {
        private String lang, devType, messageUrl, minVersion;
        private Date modified;

        public String getLang()
        {
            return lang;
        }

        public String getDevType()
        {
            return devType;
        }

        /**
         * Returns null only for a null obj. Missing string keys become null fields.
         */
        public static MessageEntry fromJson(JSONObject obj)
        {
            MessageEntry res = null;
            if (obj != null)
            {
                res = new MessageEntry();
                res.messageUrl = obj.optString("messageUrl", null);
                res.minVersion = obj.optString("minVersion", null);
                try
                {
                    res.modified = dateFormat.parse(obj.optString("messageModified", ""));
                }
                catch (ParseException e)
                {
                    res.modified = null;
                }
                res.lang = obj.optString("lang", null);
                res.devType = obj.optString("devType", null);
            }
            return res;
        }
    }

    /**
     * Static and shared by every MessageEntry parse. Times are read in the device's default time
     * zone.
     */
    private static SimpleDateFormat dateFormat;
    static
    {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    private HashMap<String, MessageEntry> normalMessages;
    private HashMap<String, MessageEntry> updateMessages;
    private HashMap<String, MessageEntry> eolMessages;
    /**
     * Each flag stays false unless showMessages succeeds in storing a downloaded text for that
     * category.
     */
    private boolean normalShown = false, updateShown = false, eolShown = false;

    /**
     * When enabled is false or src is null, the maps stay null and nothing is fetched or reset.
     */
    public static MessageConfig fromJson(JSONObject src, boolean enabled)
    {
        MessageConfig res = new MessageConfig();
        if (enabled && (src != null))
        {
            res.normalMessages = new HashMap<>();
            res.updateMessages = new HashMap<>();
            res.eolMessages = new HashMap<>();

            // The normal and update arrays are accepted in either capitalization. The EOL array is
            // read only under "EOL".
            JSONArray normalMsg = src.optJSONArray("Normal");
            if (normalMsg == null)
                normalMsg = src.optJSONArray("NORMAL");
            JSONArray updateMsg = src.optJSONArray("Update");
            if (updateMsg == null)
                updateMsg = src.optJSONArray("UPDATE");
            JSONArray eolMsg = src.optJSONArray("EOL");

            loadMessages(normalMsg, res.normalMessages);
            loadMessages(updateMsg, res.updateMessages);
            loadMessages(eolMsg, res.eolMessages);
            res.showMessages();
        }
        return res;
    }

    /**
     * Entries whose devType does not match this device, ignoring case, are dropped. A later entry
     * with the same lang replaces an earlier one, so the last match per language wins.
     */
    private static void loadMessages(JSONArray src, HashMap<String, MessageEntry> dest)
    {
        if ((src != null) && (src.length() != 0))
        {
            String devType = "androidSm";
            // The store check comes before the tablet check, so an Amazon-store tablet is treated
            // as "kindle".
            if (P4PNextApp.getInstance().isAmazonStore())
                devType = "kindle";
            else if (P4PNextApp.getInstance().isTablet())
                devType = "androidTab";

            for (int i = 0; i < src.length(); i++)
            {
                JSONObject obj = src.optJSONObject(i);
                if (obj != null)
                {
                    MessageEntry me = MessageEntry.fromJson(obj);
                    if ((me != null) && (devType.equalsIgnoreCase(me.getDevType())))
                        dest.put(me.getLang(), me);
                }
            }
        }
    }

    /**
     * The three categories are handled one after another, and each handles its own download
     * errors. An existing entry for the language whose date is not newer leaves the stored text
     * untouched.
     */
    private void showMessages()
    {
        P4PNextApp am = P4PNextApp.getInstance();
        String currentLang = AppSession.getInstance().getDeviceLanguage();

        if ((normalMessages != null) && (normalMessages.containsKey(currentLang)))
        {
            MessageEntry entry = normalMessages.get(currentLang);
            String url = entry.messageUrl;
            // The date must be strictly later than the stored one. An equal date means the stored
            // text is already current.
            if ((url != null) && (url.length() > 0) && am.getSettings().isNewer("NORMAL_MESSAGE", entry.modified))
            {
                try
                {
                    HttpClient.Response<String> resp = HttpClient.fetchText(url);
                    if (resp.isSuccess())
                    {
                        normalShown = true;
                        am.getSettings().storeText("NORMAL_MESSAGE", resp.getBody(), entry.modified);
                    }
                }
                catch(Exception e)
                {
                    // don't care
                }
            }
        }
        else
        {
            // With no entry for this language, the bundled text is restored with the epoch date,
            // so any future server entry counts as newer.
            normalShown = false;
            am.getSettings().storeAssetText("NORMAL_MESSAGE");
        }

        // An update message is fetched only when its minVersion equals the running version. The
        // string stored under key 8 must also be absent or lower than the running version:
        // compareVersionStrings returns 1 when its first argument is lower, so "2.3.0" against
        // "2.4.0" qualifies.
        String currentAppVersion = AppSession.getAppVersion(am);
        if ((updateMessages != null) && (updateMessages.containsKey(currentLang)))
        {
            MessageEntry entry = updateMessages.get(currentLang);

            String alreadyShownMinor = AppSession.getInstance().getString(8, null);

            // If the language has an entry but the versions do not match, nothing is fetched and
            // the stored text is not reset.
            if ((VersionUtils.compareVersionStrings(entry.minVersion, currentAppVersion) == 0)
                    && ((alreadyShownMinor == null) || (VersionUtils.compareVersionStrings(alreadyShownMinor, currentAppVersion) > 0)))
            {
                String url = entry.messageUrl;
                if ((url != null) && (url.length() > 0) && am.getSettings().isNewer("UPDATE_MESSAGE", entry.modified))
                {
                    try
                    {
                        HttpClient.Response<String> resp = HttpClient.fetchText(url);
                        if (resp.isSuccess())
                        {
                            updateShown = true;
                            am.getSettings().storeText("UPDATE_MESSAGE", resp.getBody(), entry.modified);
                        }
                    }
                    catch(Exception e)
                    {
                        // don't care
                    }
                }
            }
        }
        else
        {
            updateShown = false;
            am.getSettings().storeAssetText("UPDATE_MESSAGE");
        }

        // Follows the same rules as the normal message, with no version check.
        if ((eolMessages != null) && (eolMessages.containsKey(currentLang)))
        {
            MessageEntry entry = eolMessages.get(currentLang);
            String url = entry.messageUrl;
            if ((url != null) && (url.length() > 0) && (am.getSettings().isNewer("EOL_MESSAGE", entry.modified)))
            {
                try
                {
                    HttpClient.Response<String> resp = HttpClient.fetchText(url);
                    if (resp.isSuccess())
                    {
                        eolShown = true;
                        am.getSettings().storeText("EOL_MESSAGE", resp.getBody(), entry.modified);
                    }
                }
                catch(Exception e)
                {
                    // don't care
                }
            }
        }
        else
        {
            eolShown = false;
            am.getSettings().storeAssetText("EOL_MESSAGE");
        }
    }
}
