/*
 * Holds the app's fixed settings and builds from them the endpoint URLs, device descriptions, a
 * cached user-agent string and 16-byte keys. The constructor copies its arguments and sets the
 * process-wide stagingMode flag. It then runs ApiEndpoints.init and takes the staging or live base
 * URL and the other endpoints from ApiEndpoints.instance. getUserAgent and getScreenClass read the
 * P4PNextApp instance's resources, and getUserAgent also needs AppSession's instance, so both work
 * only once the application is up. The three deriveKey methods run one stored secret and a
 * caller's salt through scramble.
 */
package com.obnomex.p4pnext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.obnomex.p4pnext.billing.Product;

import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public class AppConfig {

	public enum Environment {
		STA,
		PROD,
		LIVE		
		};

public static Product.ProductText productText;
	/**
	 * Static, so each constructor call overwrites it for the whole process; getUserAgent,
	 * ConfigLoadTask and SettingsStore all read it.
	 */
	public static boolean stagingMode =false;

	public static final SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MM-yyyy");
	public static final SimpleDateFormat isoDateFormat=new SimpleDateFormat("yyyy-MM-dd");
		
	/**
	 * ConfigLoadTask and SettingsStore reach their settings through this field without a null
	 * check, so it must hold an AppConfig before they run.
	 */
	public static AppConfig instance = null;

	public static String filePattern = ".*yyyy_MM_dd.*";

    public boolean debugLogging =false;

	private String applicationIdOverride = null;
	/**
	 * Filled by the first getUserAgent call and returned unchanged afterwards; clearUserAgent
	 * empties it so the next call rebuilds the string.
	 */
	private String userAgentCache = null;
	private String customValue = null;
    	
	public final String apiUrl;
	public final String apiUrlAlt;

	public final String apiUrlBackup;
	/**
	 * How long ConfigLoadTask may reuse a freshly fetched session; the constructor sets it to 60 *
	 * 60 * 1000 = 3,600,000 ms, one hour.
	 */
	public final long cacheTtl;
	public final String configUrl;
	public final String appId;
	public final String appVersion;
	public final boolean testPayEnabled;
    public final String keyOne;
    
    public final String keyTwo;
	public final String baseUrl;
	public final String transactionIdPrefix;

    public final String encryptionKey="PLACEHOLDER_ENCRYPTION_KEY";
    public final boolean testPay;
    public final boolean storeFlag;
    public final String storeName;
    public final String userAgentPrefix;
    public String buildTag;

    public AppConfig(
			final String app_id,
			final String app_version,
			final String user_agent_prefix,
			final String key_one,
			final String key_two,
    		final  String store_name,
			final boolean test_mode,
			final boolean testpay_allowed,
			final boolean testpay_default,
			final String build_tag,
			final boolean store_flag
	) {
		storeFlag = store_flag;
		AppConfig.stagingMode = test_mode;
		appId = app_id;
		appVersion = app_version;
		userAgentPrefix = user_agent_prefix;
		keyOne=key_one;
		testPayEnabled = testpay_allowed;
		testPay = testpay_default;
		buildTag = build_tag;
		// ApiEndpoints.instance is read right after this for baseUrl and the remaining endpoint
		// fields, so init must come first.
		ApiEndpoints.init();
		if (test_mode) {
			baseUrl = ApiEndpoints.instance.stagingBaseUrl;
			} else {
			baseUrl = ApiEndpoints.instance.liveBaseUrl;
			}

		cacheTtl = 60 * 60 * 1000L;
		apiUrlBackup =  ApiEndpoints.instance.apiUrlBackup;
		keyTwo = key_two;
		
		// Built from appId, so the override in getApplicationId never reaches it; with base B and
		// appId X the result is B/appconfig?applicationId=X.
		configUrl = baseUrl+"/appconfig?applicationId="+this.appId;
		this.storeName = store_name;
		apiUrl = ApiEndpoints.instance.apiUrl;
		apiUrlAlt = ApiEndpoints.instance.apiUrlAlt;
		transactionIdPrefix = ApiEndpoints.instance.transactionIdPrefix;

		}

	/**
	 * An override that is null or empty counts as absent, and appId is returned instead.
	 */
	public String getApplicationId() {
		if (applicationIdOverride==null || applicationIdOverride.length()==0) {
			return appId;
			}
		return applicationIdOverride;
		}

	public String getAppVersion(Context c) {
		
		String ver="0.0.0";
		try {
			ver = appVersion;
			}
		catch (Throwable ec) {
			}
		return ver;
		}

	/**
	 * Any failure of the package lookup is swallowed and yields the 0.0.0 default.
	 */
	public String getVersionName(Context c) {
		
		String ver="0.0.0";
		try {
			ver = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
			
			}
		catch (Throwable ec) {
			}
		return ver;
		}
	
	public String getOsVersion() {
		return Build.VERSION.RELEASE;
		}
	
	/**
	 * A maker M with model X on a normal-size 240 dpi screen gives "M / X ( normal-hdpi )".
	 */
	public String getDeviceInfo() {
		return Build.MANUFACTURER + " / " +Build.MODEL +" ( " +getScreenClass() +" )" ;
		}
	
	public String getDeviceModel() {
		return Build.MANUFACTURER + " / " +Build.MODEL;
		}


	/**
	 * All three derivations ask scramble for 16 bytes and differ only in the secret; SettingsStore
	 * uses A for its legacy settings store and B for its abo model store.
	 */
	public byte[] deriveKeyA(String extendedSalt) {
		return scramble(keyOne, extendedSalt, 16);
		}
	
	public byte[] deriveKeyB(String extendedSalt) {
		return scramble(keyTwo, extendedSalt, 16);
		}
	
	public byte[] deriveKeyC(String extendedSalt) {
		return scramble(encryptionKey, extendedSalt, 16);
		}
	
	
	
	public void clearUserAgent() {
		userAgentCache = null;
		}
	
	/**
	 * Builds "prefix version [STA ][TESTPAY ](Android os;size-density;locale;maker / model) -
	 * udid", with "Amazon/Android" in place of "Android" when isAmazonStore is true. The string is
	 * cached, so later changes to stagingMode, testPay, locale or the UDID appear only after
	 * clearUserAgent.
	 */
	public String getUserAgent() {
		if (this.userAgentCache!=null)
			return userAgentCache;
		StringBuilder sb = new StringBuilder(userAgentPrefix);
		sb.append(' ');
		
		// With appVersion 2.1, an installed version name 2.1.3 is sent as is, while 3.0 is
		// replaced by 2.1; the 0.0.0 failure value is replaced unless it starts with appVersion.
		String ver =getVersionName(P4PNextApp.getInstance());
		
		// use the configured version unless the installed version name starts with it
		sb.append(!ver.startsWith(appVersion)?appVersion:ver);
		sb.append(' ');
		if (stagingMode) {
			sb.append("STA");
			sb.append(' ');
			}
		if (testPay) {
			sb.append("TESTPAY");
			sb.append(' ');
			}
		if (P4PNextApp.getInstance().isAmazonStore()) {
			sb.append("(Amazon/Android ");
			} else {
		sb.append("(Android ");
			}
		sb.append(getOsVersion());
		sb.append(';');
		
		
		final int screenSize	= (P4PNextApp.getInstance()).getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		DisplayMetrics m = P4PNextApp.getInstance().getResources().getDisplayMetrics();
		
         // Unlike getScreenClass, a size outside these four appends nothing here, so that section
         // reads only "-" plus the density.
         switch (screenSize) {
             case Configuration.SCREENLAYOUT_SIZE_LARGE:
            	 sb.append("large");
                 break;
             case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            	 sb.append("normal");
            	 break;
             case Configuration.SCREENLAYOUT_SIZE_SMALL:
            	 sb.append("small");
            	 break;
         	case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            	 sb.append("xlarge");
            	 break;
             }
         sb.append('-');
         // Up to 120 is ldpi, up to 160 mdpi and up to 240 hdpi; everything higher, such as 320 or
         // 480, is xhdpi, and 213 dpi therefore gives hdpi.
         int de = m.densityDpi;
         if (de<=120) {
         	sb.append("ldpi");
             }
         else if (de<=160) {
           	sb.append("mdpi");
             }
         else if (de<=240) {
         	sb.append("hdpi");
             }
         else {
        	 sb.append("xhdpi");
             }
		sb.append(';');
		
		sb.append( (P4PNextApp.getInstance()).getResources().getConfiguration().locale.toString());
		sb.append(';');
		sb.append(getDeviceModel());
		sb.append(')');
		sb.append(" - ");
		// Needs AppSession.getInstance() to be non-null; the UDID ends the string after " - ".
		sb.append(AppSession.getInstance().getUdid());
		userAgentCache = sb.toString();
		return userAgentCache;
		}
	
	/**
	 * Returns size and density joined by a dash, such as normal-hdpi for a normal screen at 240
	 * dpi, using the same buckets as getUserAgent; an unrecognized size returns "unknown screen"
	 * with no density.
	 */
	public String getScreenClass() {
		
		final String prefix;
		final int screenSize	= (P4PNextApp.getInstance()).getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		DisplayMetrics m = P4PNextApp.getInstance().getResources().getDisplayMetrics();
		String textSize;
         switch (screenSize) {
             case Configuration.SCREENLAYOUT_SIZE_LARGE:
                textSize = "large";
                 break;
             case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                 textSize = "normal";
                 break;
             case Configuration.SCREENLAYOUT_SIZE_SMALL:
                 textSize = "small";
                 break;
         	case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                textSize = "xlarge";
                break;
             default:
            	 return "unknown screen";
             }
         prefix = textSize+"-" ;
         int de = m.densityDpi;
         if (de<=120) {
        	 textSize = "ldpi";
             }
         else if (de<=160) {
             textSize = "mdpi";
             }
         else if (de<=240) {
        	 textSize = "hdpi";
             }
         else {
        	 textSize = "xhdpi";
             }
		
			return prefix+textSize;
		}
	
	/**
	 * Mixes the bytes of secret and scrambler into a zero-filled array of size bytes over size*5
	 * steps, 80 for size 16. The write position editor starts at size/3, which is 5, and moves
	 * forward; left walks secret forward from its length mod 7, and right walks scrambler backward
	 * from its last byte; all three wrap. Since the operation depends on editor mod 3, each
	 * position always gets the same one. The secret must be at least 7 bytes, because for a
	 * shorter one length mod 7 equals the length and the first step reads past its end; an empty
	 * scrambler fails the same way.
	 */
	private static byte[] scramble(final String secret, final String scrambler, final int size) {
		int left=0;
		int right =0;
		int editor = 0;
		int loop = size*5;
		
		byte[] saltBytes = secret.getBytes();
		byte[] inputBytes = scrambler.getBytes();
		int saltlen = saltBytes.length;
		int inpulen = inputBytes.length;
		
		left = saltlen % 7;
		right = inpulen-1;
		editor = size/3;
		byte[] result = new byte[size]; //size is 16 here
		byte edit;
		// With a 10-byte secret and a 20-byte scrambler, step 1 adds secret[3] minus scrambler[19]
		// to result[5], step 2 XORs result[6] with secret[4], and step 3 XORs result[7] with
		// scrambler[17].
		for(int i=0;i<loop;i++) {
			switch (editor%3) {
			case 0: 
				result[editor] = (byte) (result[editor] ^ saltBytes[left]);
				break;
			case 1:
				result[editor] = (byte) (result[editor] ^ inputBytes[right]);			 
				break;
			case 2:
				edit = (byte)(saltBytes[left]-inputBytes[right]);
				result[editor] = (byte) (result[editor] + edit);
				break;
			}
			right--;
			if (right<0) {
				right = inpulen-1;
			}
			left++;
			if (left>=saltlen) {
				left = 0;
			}
			editor++;
			if (editor>=size) {
				editor = 0;
			}
		}
		return result;
	}

}
