/*
 * Holds the pinned host and three pins as raw settings values, each null when its key is absent;
 * the package-private constructor is called by ApiEndpoints.init, which sets instance.
 */
package com.obnomex.p4pnext;

import java.util.Properties;

/**
 * The certificate pins HttpClient's clients hold for the pinned host, from the app's settings.
 */
public class ClientConfig {

	public static ClientConfig instance = null;

	public final String pinnedHost;
	public final String pin1;
	public final String pin2;
	public final String pin3;

	ClientConfig(Properties settings) {
		pinnedHost = settings.getProperty("pinnedHost");
		pin1 = settings.getProperty("pin1");
		pin2 = settings.getProperty("pin2");
		pin3 = settings.getProperty("pin3");
	}
}
