package com.obnomex.p4pnext;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.obnomex.p4pnext.util.BaseCache;
import com.obnomex.p4pnext.util.HttpClient;
import com.obnomex.p4pnext.paylib.BillingProvider;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide session replaced only by initialize. getInstance returns null until initialize has
 * run.
 */
public class AppSession extends BaseCache {
	private static AppSession instance = null;
	/**
	 * Starts true; only verifyConnection sets it false, until a poll reports success.
	 */
	private static AtomicBoolean ready = new AtomicBoolean(true);
	/**
	 * Both fields are static, so the first MAC found and its secondary id outlive any replaced
	 * session.
	 */
	private static String cachedWifiMac = null;
	private static String secondaryId = null;
    private static StringBuffer logBuffer = new StringBuffer();
	
	private String applicationId;
	private String cachedApplicationId;
	private String wifiMac;
	
	private String language = "de";
	private String udid = null;
	
	private String[] supportedLanguages = { "de", "en", "fr", "cs", "es" };

	private String defaultLanguage = "de";
	
	private Calendar calendar = Calendar.getInstance();
	
	/**
	 * verify runs only when load reports stored settings.
	 */
	private AppSession(String key, byte[] iv) {
		super(P4PNextApp.getInstance().getApplicationContext(), key, iv);
		
		if (load()) {
			verify();
		}
	}
	
	/**
	 * When nothing is stored, the legacy app id is written through setAppId, which also saves. It
	 * still returns false, so the constructor skips verify.
	 */
	@Override
	public synchronized boolean load() {
		boolean result = super.load();
		if (result) {
			return true;
		}
		
		// check legacy
		BaseCache legacy = SettingsStore.getInstance().loadLegacySettings();
		String legacyAppID = legacy == null ? null : legacy.getString(11, null);
		setAppId(legacyAppID);
		
		return false;
	}
	
	
	/**
	 * A new session is built when none exists, the application id differs, or both MACs are known
	 * and differ. A null MAC on either side never forces a rebuild. Returns true only when the
	 * session was replaced.
	 */
	public static boolean initialize(Context context, String applicationId) {
		String wifiMac = getWifiMac(context);
		String deviceId = getDeviceId();
		
		if (instance == null
				|| !instance.applicationId.equals(applicationId)
				|| !(wifiMac == null || instance.wifiMac == null || instance.wifiMac.equals(wifiMac))) {
			AppConfig.instance.clearUserAgent();
			String key = buildSettingsKey(applicationId, "settings");
			instance = new AppSession(key, AppConfig.instance.deriveKeyA(applicationId + deviceId));
			instance.applicationId = applicationId;
			instance.wifiMac = wifiMac;
			instance.putString(201, wifiMac);
			return true;
		}
		
		return false; // no reinit needed
	}
	
	public static AppSession getInstance() {
		return instance;
	}
	
	
	public Date now() {
		return new Date();
	}
	
	
	/**
	 * Amazon builds hash the application id and rehash whenever it changes. Other builds hash the
	 * WiFi MAC once and keep it; a null MAC enters the hash as the text "null".
	 */
	public String getUdid() {
		if (P4PNextApp.getInstance().isAmazonStore()) {
			if (!applicationId.equals(this.cachedApplicationId)) {
				this.cachedApplicationId = this.applicationId;
				udid = md5Hex(cachedApplicationId + AppConfig.instance.appId);
			}
			return udid;
		} else if (udid == null) {
			udid = md5Hex(AppSession.getWifiMac(P4PNextApp.getInstance().getApplicationContext()) + AppConfig.instance.appId);
			return udid;
		}
		return udid;
	}
	
	
	public String getSecondaryId() {
		return secondaryId;
	}
	
	/**
	 * Returns the udid, followed by the secondary id in parentheses when one is known.
	 * 
	 * @return		the user readable device ID
	 */
	public String getDisplayId() {
		// For example "abc" with secondary id "def" gives "abc ( def )".
		return secondaryId == null ? getUdid()
                : getUdid() + " ( " + getSecondaryId() + " )";
	}
	
	
	public String getAppId() {
		return getString(11, null);
	}
	
	/**
	 * Saves immediately. onAccountChanged fires only when both old and new ids are non-null and
	 * differ ignoring case, so setting from or to null never notifies.
	 */
	public void setAppId(String appId) {
		String old = getAppId();
		putString(11, appId);
		save();
		
		if (appId != null && old != null && !old.equalsIgnoreCase(appId)) {
			P4PNextApp.getInstance().onAccountChanged(appId);
		}
	}
	

    /**
     * clear the current logBuffer
     */
    public static void clearLog() {
        logBuffer.setLength(0);
    }
	
	/**
	 * Determine if network is available by checking <code>ConnectivityManager</code>.
	 * 
	 * @return	true if a network is available and connected to, false otherwise.
	 */
	public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) P4PNextApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        clearLog();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
	}
	
	public static boolean isReady() {
		return ready.get();
	}

	/**
	 * The callback returns -1 after a success and 10 000 ms after a failure; ready follows each
	 * poll result.
	 */
	public static void verifyConnection(String testUrl) {
		ready.set(false);
		HttpClient.startPolling(testUrl, !AppConfig.stagingMode, new HttpClient.RetryCallback() {
			@Override
			public int nextDelay(boolean ok, int retryNumber) {
				ready.set(ok);
				return ok ? -1 : 10 * 1000;
			}
		});
	}
	
	public String getStoredLanguage() {
		return getString(1, "de");
	}

	
	/**
	 * Returns the device's two letter language code if it is supported, the default language otherwise.
	 */
	public String getDeviceLanguage() {
		// Matching against supportedLanguages is exact and case-sensitive.
		String currentLanguage = Locale.getDefault().getLanguage();
		
		if (currentLanguage == null || currentLanguage.length() == 0) {
			currentLanguage = defaultLanguage;
		}
		
		for (int i = 0; i < supportedLanguages.length; i++) {
			if (supportedLanguages[i].equals(currentLanguage)) {
				return currentLanguage;
			}
		}
		return defaultLanguage;
	}
	
	
	public static String getDeviceId() {
		return getAndroidId(P4PNextApp.getInstance());
	}


	public static String getAndroidId(Context context) {
		String aId = "";
		aId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return aId;
	}



	/**
	 * If no MAC is found and WiFi can be switched on, this polls up to 50 times at 50 ms, about
	 * 2.5 s on the calling thread, then restores the previous WiFi state.
	 */
	public static String getWifiMac(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		String mac = readMacAddress(wifi);
		boolean wasEnabled = wifi.isWifiEnabled();
		
		// no address yet: switch wifi on for a while and retry
		if (mac == null && wifi.setWifiEnabled(true)) {
			int tries = 50;
			while (mac == null && tries > 0) {
				tries--;
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
				
				mac = readMacAddress(wifi);
			}
			
			wifi.setWifiEnabled(wasEnabled);
		}
			
		return mac;
	}

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion(Context context) {
        String versionName = "";
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

	/**
	 * Order of sources: the cached value, then WifiManager (SDK 22 or lower and not
	 * 02:00:00:00:00:00), then the sysfs file, then NetworkInterface. Each read address is matched
	 * against existing settings files. Any exception gives null.
	 */
	private static String readMacAddress(WifiManager wifi) {
		if (cachedWifiMac != null) {
			return cachedWifiMac;
		}
		
		String mac;
		try {
			mac = wifi.getConnectionInfo().getMacAddress();
			
			if (Build.VERSION.SDK_INT <= 22 && !mac.equalsIgnoreCase("02:00:00:00:00:00")) {
				// the reported address can be used as it is
			} else {
				//-- try only the WLAN read option
					
				String wlanMac = null;
				mac = readWlanMacFile(); // raw read
				if (mac != null) {
					wlanMac = mac;
					mac = resolveMacFile(mac);
				}
				
				if (mac == null) {
					mac = getWlanMac();
					if (mac != null) {
						wlanMac = mac;
						mac = resolveMacFile(mac);
					}

					// No settings file matched either case. Samsung devices take the upper-case
					// MAC, others lower case, and secondaryId always hashes the opposite case.
					if (mac == null && wlanMac != null) {
						String manufacturer = Build.MANUFACTURER;

						if (manufacturer != null && manufacturer.toLowerCase().contains("samsung")) {
							mac = wlanMac.toUpperCase();
							secondaryId = md5Hex(mac.toLowerCase() + AppConfig.instance.appId);
						} else {
							mac = wlanMac.toLowerCase();
							secondaryId = md5Hex(mac.toUpperCase() + AppConfig.instance.appId);
						}
					}
				}
			}
				
			// A null result is stored too, but the null check at the top means the next call reads
			// again.
			cachedWifiMac = mac;
			return mac;
			
			
		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * The MAC's letter case changes the file name, which is why resolveMacFile tries both cases.
	 */
	private static String settingsFileName(String accountUid, String mac) {
		return AppSession.md5Hex(accountUid + "" + (AppConfig.stagingMode ? "STA" : "") + mac + ".settings");
	}
	
	/**
	 * Returns the given MAC address in the letter case under which a settings file exists,
	 * or {@code null} if there is none; also sets the secondary id.
	 * 
	 * @param macRead
	 * @return
	 */
	public static String resolveMacFile(String macRead) {
		// Tries lower case first, then upper case. secondaryId hashes the case opposite to the one
		// returned. A null macRead fails both tries and gives null.
		String mac = null;

		String accountId = BillingProvider.getInstance() == null ? "NULL_ACCOUNT_UID" : BillingProvider.getInstance().getAccountUid();
		try {
			mac = macRead.toLowerCase();
			P4PNextApp.getInstance().openFileInput(settingsFileName(accountId, mac)).close();
			secondaryId = md5Hex(mac.toUpperCase() + AppConfig.instance.appId);
		} catch (Throwable t) {
			try {
				mac = macRead.toUpperCase(); // try second
				P4PNextApp.getInstance().openFileInput(settingsFileName(accountId, mac)).close();
				secondaryId = md5Hex(mac.toLowerCase() + AppConfig.instance.appId);
			} catch (Throwable t2) {
				mac = null; // this one was bogus
			}
		}
		
		return mac;
	}
	

	/**
	 * Read a MAC address from the WLAN interface.
	 * Searches through all network interfaces until wlan0 is found, afterwards reads its hardware address.
	 * If the address is not available {@code null} is returned. 
	 *  
	 * @return A MAC address of the device's wireless LAN interface or {@code null} if not accessed successfully.
	 */
	public static String getWlanMac() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (nif.getName().equalsIgnoreCase("wlan0") ) {
					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						return null;
					}

					StringBuilder mac = new StringBuilder();
					for (byte b : macBytes) {
						mac.append(String.format("%02X:",b));
					}

					if (mac.length() > 0) {
						mac.deleteCharAt(mac.length() - 1);
					}
					// Six bytes give 17 characters such as "aa:bb:cc:dd:ee:ff". A shorter address
					// makes substring throw, which is caught and gives null.
					return mac.toString().toLowerCase().substring(0, 17);
				}
			}
		} catch (Exception ex) {
			// no address available
		}
		return null;
	}

	/**
	 * Read the MAC file of this device for the WLAN interface.
	 *
	 * If the /sys/class/net/wlan0/address MAC was accessed successfully it can be determined by {@link #resolveMacFile(String)}.
	 *
	 * @return A MAC address of the device's wireless LAN interface or {@code null} if not accessed successfully.
	 */
	public static String readWlanMacFile() {
		String mac = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
			mac = br.readLine();
			br.close();
			// An empty file or a line shorter than 17 characters throws an unchecked exception
			// that is not caught here; readMacAddress catches it.
			mac = mac.substring(0, 17);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mac;
	}
	
	
	/**
	 * Returns 32 lower-case hex digits, or null only when MD5 is unavailable. The input is encoded
	 * with the platform default charset.
	 */
	public static String md5Hex(String data) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(data.getBytes());
			
			byte raw[] = md5.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < raw.length; i++) {
				// The mask maps signed bytes to 0–255, e.g. -1 becomes 255 and "ff", and 10 is
				// padded to "0a".
				int v = raw[i] & 0x000000FF;
				String str = Integer.toHexString(v);
				while (str.length() < 2) {
					str = "0" + str;
				}
				sb.append(str);
			}
			
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		
		return null;
	}

    /**
     * generate a key to be used by the cache
     * @param appId the appId
     * @param type settings
     * @return the key
     */
	public static String buildSettingsKey(String appId, String type) {
		String deviceId = getDeviceId();
		// The "STA" marker keeps staging and production keys apart for the same app and device.
		String settingsKey = AppSession.md5Hex(appId + (AppConfig.stagingMode ? "STA" : "") + deviceId + type);

		return settingsKey;
	}
	
}
