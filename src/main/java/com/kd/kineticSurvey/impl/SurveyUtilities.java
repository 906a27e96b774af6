package com.kd.kineticSurvey.impl;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.TemplateCache;

import java.io.File;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

/**
 * Start-up, URL and text helpers shared by the servlets and filters.
 */
public class SurveyUtilities {
	/** System property that points at the web properties file; else WEB-INF/survey.properties. */
	public static final String PROPERTIES_FILE_PROPERTY = "survey.properties";
	public static final String FORCE_PASSWORD_CHANGE_TEMPLATE = "forcePasswordChange";

	/**
	 * Loads the web properties file and, unless this is an initial startup, connects the web user
	 * to the Remedy server.
	 */
	public static void loadSurveyProperties(ServletConfig config) throws Exception {
		String path = System.getProperty(PROPERTIES_FILE_PROPERTY);
		if (path == null || path.trim().length() == 0) {
			path = config.getServletContext().getRealPath("/WEB-INF/survey.properties");
		}
		RemedyHandler.FULL_PATH_TO_CONTEXT = config.getServletContext().getRealPath("/");
		System.out.println("Loading properties from " + path);
		RemedyHandler.loadProperties(path);
		if (!RemedyHandler.isInitialStartup()) {
			System.out.println("Connecting to the Remedy server [" + RemedyHandler.DEFAULT_SERVER + "] as [" + RemedyHandler.DEFAULT_USER + "]");
			RemedyHandler.connect();
		}
	}

	/**
	 * Deletes the folders that the JRuby runtime leaves in the temp directory.
	 */
	public static void cleanUpJRubyTemp() {
		File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.getName().startsWith("jruby")) {
				deleteRecursively(file);
			}
		}
	}

	private static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	public static String buildOriginalURL(HttpServletRequest request) {
		return buildOriginalURL(request, true);
	}

	/**
	 * The requested URL with its query string; without the scheme, host and port when full is false.
	 */
	public static String buildOriginalURL(HttpServletRequest request, boolean full) {
		StringBuilder url = new StringBuilder();
		if (full) {
			url.append(request.getScheme()).append("://").append(request.getServerName()).append(':').append(request.getServerPort());
		}
		url.append(request.getRequestURI());
		if (request.getQueryString() != null) {
			url.append('?').append(request.getQueryString());
		}
		return url.toString();
	}

	/**
	 * The instance id of the password change template in the catalog of the template that the
	 * originating page asked for, or null.
	 */
	public static String lookupForcePasswordChangeTemplate(String originatingPage) throws Exception {
		if (originatingPage == null) {
			return null;
		}
		String srv = null;
		for (String parameter : originatingPage.substring(originatingPage.indexOf('?') + 1).split("&")) {
			if (parameter.startsWith(ParameterHandler.SURVEYINSTANCEID_PARAM + "=")) {
				srv = parameter.substring(ParameterHandler.SURVEYINSTANCEID_PARAM.length() + 1);
			}
		}
		Template template = srv == null ? null : TemplateCache.getTemplateByInstanceId(srv);
		if (template == null) {
			return null;
		}
		return new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext()).getSimpleFieldValue(Template.FORM,
				"'" + Template.FIELDID_NAME + "' = \"" + FORCE_PASSWORD_CHANGE_TEMPLATE + "\" AND '"
				+ Template.FIELDID_CATALOG_INSTANCE_ID + "' = \"" + RemedyHandler.escape(template.getCatalogInstanceId()) + "\"",
				Template.FIELDID_INSTANCE_ID);
	}

	public static String encodeXMLContent(String content) {
		if (content == null) {
			return null;
		}
		return content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	public static String decodeXMLContent(String content) {
		if (content == null) {
			return null;
		}
		return content.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
