/*
 * Opens two encrypted BaseCache stores tied to the account and the device. The lazily created
 * singleton fixes a device id (Android id plus SD card CID) and the Wi-Fi MAC once. Each loader
 * derives a 16-byte key from the account uid plus that device id and names the store by an MD5 of
 * uid, staging marker, MAC and a suffix. It returns the store only if isValid is true, otherwise
 * null.
 */
package com.obnomex.p4pnext;

import android.util.Log;

import com.obnomex.p4pnext.util.BaseCache;
import com.obnomex.p4pnext.paylib.BillingProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class SettingsStore {

	private final static String TAG="DM-20160914";
	private static SettingsStore instance;
	private final String deviceId;
	private final String wifiMac;


	public static SettingsStore getInstance() {
		if (instance==null) {
			instance = new SettingsStore();
			}
		return instance;
		}

	/**
	 * Returns the first line of the sysfs cid file, or null when the file is missing or
	 * unreadable.
	 */
	public static String readSdcardCid() {
        try {
            File myDevice = new File("/sys/block/mmcblk0/device/cid");
            FileReader reader = new FileReader(myDevice);
            BufferedReader bufReader = new BufferedReader(reader);
            String line = bufReader.readLine();
            bufReader.close();
            return line;
        	} catch (Throwable e) {
        		Log.e(TAG, "getSdcardCID EX", e);
        		}
        return null;
    	}

	protected SettingsStore() {
			String id = AppSession.getAndroidId(P4PNextApp.getInstance().getApplicationContext());
			String cid = readSdcardCid();
			// A null cid is appended as the text "null", so the id still forms on devices without
			// the file.
			id +=cid;
			deviceId = id;
			wifiMac = AppSession.getWifiMac(P4PNextApp.getInstance().getApplicationContext());
			}


	public BaseCache loadLegacySettings() {
		try {
			String accountUid = BillingProvider.getInstance().getAccountUid();
			byte[] key = AppConfig.instance.deriveKeyA(accountUid+deviceId);
			// For uid u1 in staging with MAC m, the name is md5Hex of "u1STAm.settings"; outside
			// staging the STA part is empty.
			String id = AppSession.md5Hex( accountUid + (AppConfig.stagingMode?"STA":"")+wifiMac +".settings");
			BaseCache s = new BaseCache(P4PNextApp.getInstance().getApplicationContext(), id, key);
			if (s.isValid()) {
				return s;
				}
			return null;
			}		
		catch (Throwable ej) {
			Log.e(TAG,"loadOldSettingsCryptedStorage EX", ej);
			}
		return null;
		}

	
	/**
	 * Same scheme as loadLegacySettings but with deriveKeyB, the .am suffix, and a file in the
	 * app's storage dir opened by path.
	 */
	public BaseCache loadAboModel() {
		try {
			String accountUid = BillingProvider.getInstance().getAccountUid();
			byte[] key = AppConfig.instance.deriveKeyB(accountUid+deviceId);
			String id = AppSession.md5Hex(accountUid + (AppConfig.stagingMode?"STA":"")+wifiMac +".am");
			File oldFile= new File(P4PNextApp.getInstance().getStorageDir(), id);
			BaseCache s = new BaseCache(oldFile.getAbsolutePath(), key);
			if (s.isValid()) {
				return s;
				}
			return null;
			}		
		catch (Throwable ej) {
			Log.e(TAG,"loadOldAboModelCryptedStorage EX", ej);
			}
		return null;
		}

	}
