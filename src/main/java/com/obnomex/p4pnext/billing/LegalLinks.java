/*
 * Parses a JSON object with up to four sections ("impressum", "privacy", "faq", "nutzungs"), each
 * holding a document URL and a "yyyy-MM-dd HH:mm:ss" modification time. It then downloads each
 * document whose time is later than the one kept in the app's TextAssetStore, and saves it under a
 * fixed file name. fromJson fills the fields and then calls storeLinks, which hands each document
 * to storeIfNewer for the date check and the fetch. The fetches are synchronous, so fromJson
 * blocks until they finish. A parse or fetch failure leaves the stored copy and its date
 * unchanged.
 */
package com.obnomex.p4pnext.billing;

import com.obnomex.p4pnext.P4PNextApp;
import com.obnomex.p4pnext.util.HttpClient;
import com.obnomex.p4pnext.util.TextAssetStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class LegalLinks
{
    private String impressumUrl = null;
    private Date impressumModified = null;

    private String privacyUrl = null;
    private Date privacyModified = null;

    private String faqUrl = null;
    private Date faqModified = null;

    private String termsUrl = null;
    private Date termsModified = null;

    /**
     * Shared by every parse in this class. The pattern has no zone, so times are read in the
     * device's default time zone.
     */
    private static SimpleDateFormat dateFormat;
    static
    {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    /**
     * A null src gives an instance with every field null, and nothing is stored or fetched.
     */
    public static LegalLinks fromJson(JSONObject src)
    {
        LegalLinks res = new LegalLinks();
        if (src != null)
        {
            JSONObject obj = null;
            obj = src.optJSONObject("impressum");
            if (obj != null)
            {
                // The fallback is null, so a missing URL leaves the field null, and storeIfNewer
                // then skips this document.
                res.impressumUrl = obj.optString("messageUrl", null);
                try
                {
                    // A missing "messageModified" parses "", which throws ParseException, so the
                    // date stays null and this document is never downloaded.
                    res.impressumModified = dateFormat.parse(obj.optString("messageModified", ""));
                }
                catch (ParseException e)
                {
                    res.impressumModified = null;
                }
            }

            obj = src.optJSONObject("privacy");
            if (obj != null)
            {
                res.privacyUrl = obj.optString("messageUrl", null);
                try
                {
                    res.privacyModified = dateFormat.parse(obj.optString("messageModified", ""));
                }
                catch (ParseException e)
                {
                    res.privacyModified = null;
                }
            }

            obj = src.optJSONObject("faq");
            if (obj != null)
            {
                res.faqUrl = obj.optString("messageUrl", null);
                try
                {
                    res.faqModified = dateFormat.parse(obj.optString("messageModified", ""));
                }
                catch (ParseException e)
                {
                    res.faqModified = null;
                }
            }

            // Terms of use arrive under "nutzungs" and are saved as "nutzung.html".
            obj = src.optJSONObject("nutzungs");
            if (obj != null)
            {
                res.termsUrl = obj.optString("messageUrl", null);
                try
                {
                    res.termsModified = dateFormat.parse(obj.optString("messageModified", ""));
                }
                catch (ParseException e)
                {
                    res.termsModified = null;
                }
            }
            // Runs only after all four sections are parsed, and only for a non-null src.
            res.storeLinks();
        }
        return res;
    }

    private void storeLinks()
    {
        // Without the app instance or its settings store, the parsed links are returned but
        // nothing is downloaded.
        if ((P4PNextApp.getInstance() != null) && (P4PNextApp.getInstance().getSettings() != null))
        {
            TextAssetStore tas = P4PNextApp.getInstance().getSettings();
            storeIfNewer(tas, impressumUrl, impressumModified, "impressum.html");
            storeIfNewer(tas, privacyUrl, privacyModified, "privacy.html");
            storeIfNewer(tas, faqUrl, faqModified, "faq.html");
            storeIfNewer(tas, termsUrl, termsModified, "nutzung.html");
        }
    }

    /**
     * Downloads only when the URL is non-empty, the date is known and the date is strictly later
     * than the stored one. For a name never stored before, isNewer first seeds the bundled asset
     * with the epoch date, so any later remote date wins. A non-success response or any thrown
     * error is ignored and the old text stays, so a later call tries again.
     */
    private static void storeIfNewer(TextAssetStore tas, String url, Date modified, String fname)
    {
        if ((url != null) && (modified != null) && (url.length() > 0) && tas.isNewer(fname, modified))
        {
            try
            {
                HttpClient.Response<String> resp = HttpClient.fetchUtf8Text(url);
                if (resp.isSuccess())
                {
                    String txt = resp.getBody();
                    // Storing the server date with the text makes a later call with the same date
                    // skip the download.
                    tas.storeText(fname, txt, modified);
                }
            }
            catch (Throwable e)
            {
            }
        }
    }
}
