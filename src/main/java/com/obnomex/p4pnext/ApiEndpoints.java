/*
 * Reads settings.properties from the class path once in init and builds two shared singletons from
 * the same Properties object. ApiEndpoints.instance gets the server URLs and the transaction id
 * prefix, and ClientConfig.instance gets the pinned host and the pins. Each field holds the raw
 * property value, so a missing key or a missing file leaves it null. Both instances stay null
 * until init runs.
 */
package com.obnomex.p4pnext;

import java.io.InputStream;
import java.util.Properties;

/**
 * The servers the library talks to, read from the app's settings file (settings.properties at the
 * root of the class path) when AppConfig is built.
 */
public class ApiEndpoints {

	/**
	 * Stays null until init assigns it.
	 */
	public static ApiEndpoints instance = null;

	public final String stagingBaseUrl;
	public final String liveBaseUrl;
	public final String apiUrlBackup;
	public final String apiUrl;
	public final String apiUrlAlt;
	public final String transactionIdPrefix;

	private ApiEndpoints(Properties settings) {
		stagingBaseUrl = settings.getProperty("stagingBaseUrl");
		liveBaseUrl = settings.getProperty("liveBaseUrl");
		apiUrlBackup = settings.getProperty("apiUrlBackup");
		apiUrl = settings.getProperty("apiUrl");
		apiUrlAlt = settings.getProperty("apiUrlAlt");
		transactionIdPrefix = settings.getProperty("transactionIdPrefix");
	}

	public static void init() {
		Properties settings = loadSettings();
		instance = new ApiEndpoints(settings);
		ClientConfig.instance = new ClientConfig(settings);
	}

	/**
	 * The app's settings; empty when the file is missing.
	 */
	public static Properties loadSettings() {
		Properties settings = new Properties();
		// A missing resource gives a null stream, which is skipped, and any read error is
		// swallowed, so callers always get a Properties object, possibly empty.
		try (InputStream in = ApiEndpoints.class.getResourceAsStream("/settings.properties")) {
			if (in != null) {
				settings.load(in);
			}
		} catch (Exception e) {
		}
		return settings;
	}
}
