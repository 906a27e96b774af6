/*
 * Writes startup diagnostics to standard output, each block opening with a title between two
 * dashed lines, and printSystemInfoEnd adds the closing line. The values are read from
 * RemedyHandler's static fields, so the application and AR server blocks show loaded settings only
 * after loadProperties has run. "Connected As" appears only once connect has set a default
 * context.
 */
package com.kd.kineticSurvey.beans;

import javax.servlet.ServletContext;

import com.bmc.arsys.api.ProxyManager;
import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.impl.RemedyHandler;

/**
 * Prints what the application started with to standard output, one block per topic. SurveyInit
 * calls the blocks in order at startup.
 */
public class SystemInfo {
	private static final String LINE = "------------------------------------------------------------";

	public static void printSystemInfo(ServletContext context) {
		printHeader("System Information");
		System.out.println("  Java Version:     " + System.getProperty("java.version"));
		System.out.println("  Java Vendor:      " + System.getProperty("java.vendor"));
		System.out.println("  Operating System: " + System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
		// The context is dereferenced directly, so it must not be null.
		System.out.println("  Server Info:      " + context.getServerInfo());
		System.out.println("  Context Path:     " + context.getContextPath());
	}

	public static void printApplicationInfo() {
		printHeader("Application Information");
		System.out.println("  Properties File:  " + RemedyHandler.getPropertiesFilePath());
		System.out.println("  Submitter Mode:   " + RemedyHandler.SUBMITTER_MODE);
		System.out.println("  Context Folder:   " + RemedyHandler.FULL_PATH_TO_CONTEXT);
	}

	public static void printArServerInfo() {
		printHeader("AR Server Information");
		System.out.println("  AR Server:        " + RemedyHandler.DEFAULT_SERVER);
		System.out.println("  Web User:         " + RemedyHandler.DEFAULT_USER);
		System.out.println("  TCP Port:         " + RemedyHandler.DEFAULT_TCP);
		System.out.println("  RPC Port:         " + RemedyHandler.DEFAULT_RPC);
		HelperContext defaultContext = RemedyHandler.getDefaultHelperContext();
		// With no default connection the line is left out rather than printed as null.
		if (defaultContext != null) {
			System.out.println("  Connected As:     " + defaultContext.getUserName()
					+ " on " + defaultContext.getServer());
		}
	}

	public static void printConnectionPooling() {
		printHeader("Connection Pooling");
		// These values come from the API's ProxyManager, not from
		// RemedyHandler.API_CONNECTION_LIMIT.
		System.out.println("  API Connection Limit: " + ProxyManager.getConnectionLimits());
		System.out.println("  Pooling Used:         " + ProxyManager.isUsingConnectionPooling());
	}

	private static void printHeader(String title) {
		System.out.println(LINE);
		System.out.println(title);
		System.out.println(LINE);
	}

	public static void printSystemInfoEnd() {
		System.out.println(LINE);
	}
}
