/*
 * Fixes the environment that GeApp copies into its static field when the class loads.
 */
package com.prirador.account;

import com.obnomex.p4pnext.AppConfig.Environment;

public final class EnvironmentConfig {
	public static final Environment currentEnvironment = Environment.LIVE;
}
