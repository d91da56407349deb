package com.obnomex.p4pnext;

import java.util.Properties;

/**
 * The certificate pins HttpClient's clients hold for the pinned host, from the app's settings.
 */
public class ClientConfig {

	public static ClientConfig instance = null;

	public final String headerName;
	public final String headerValue1;
	public final String headerValue2;
	public final String headerValue3;

	ClientConfig(Properties settings) {
		headerName = settings.getProperty("pinnedHost");
		headerValue1 = settings.getProperty("pin1");
		headerValue2 = settings.getProperty("pin2");
		headerValue3 = settings.getProperty("pin3");
	}
}
