package com.kd.ksr.bridges;

import com.kd.arsHelpers.HelperContext;

/**
 * Holds the AR context the bridges were set up with at startup.
 */
public class KsrBridgePropertyManager {
	private static HelperContext context = null;

	public static void setContext(HelperContext helperContext) {
		context = helperContext;
	}
}
