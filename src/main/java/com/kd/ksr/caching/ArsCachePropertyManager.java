package com.kd.ksr.caching;

import com.kd.arsHelpers.HelperContext;

/**
 * Holds the AR context the record caches were set up with at startup.
 */
public class ArsCachePropertyManager {
	private static HelperContext context = null;

	public static void setContext(HelperContext helperContext) {
		context = helperContext;
	}
}
