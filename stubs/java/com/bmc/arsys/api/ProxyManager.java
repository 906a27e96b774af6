/* Stand-in for the AR server Java API (not served by any registry): a small working replacement for this project's build and tests. */
package com.bmc.arsys.api;

/**
 * Connection pool settings. They are only remembered: the stand-in keeps no pool.
 */
public class ProxyManager {
	private static int connectionLimits;
	private static boolean useConnectionPooling;

	public static synchronized void setConnectionLimits(int limit) {
		connectionLimits = limit;
	}

	public static synchronized int getConnectionLimits() {
		return connectionLimits;
	}

	public static synchronized void setUseConnectionPooling(boolean use) {
		useConnectionPooling = use;
	}

	public static synchronized boolean isUsingConnectionPooling() {
		return useConnectionPooling;
	}
}
