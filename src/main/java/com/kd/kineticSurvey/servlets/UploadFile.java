package com.kd.kineticSurvey.servlets;

import java.io.File;

/**
 * Helpers for uploaded answer files. Uploads wait under {@code <context>/work/<csrv or session>/<question id>/}
 * until AnswerCreator attaches them to their answers.
 */
public class UploadFile {

	/**
	 * Keeps only letters, digits, '-', '_' and '.', so the value is safe as a directory name.
	 */
	public static String stripCharacters(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.') {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Deletes a file, or a directory with everything under it.
	 */
	public static void deleteDirectory(File path) {
		File[] children = path.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteDirectory(children[i]);
			}
		}
		path.delete();
	}

	/**
	 * Deletes every upload left under {@code <contextPath>/work}; the work folder itself stays.
	 */
	public static void cleanUpFile(String contextPath) {
		if (contextPath == null) {
			return;
		}
		File[] children = new File(contextPath, "work").listFiles();
		if (children == null) {
			return;
		}
		for (int i = 0; i < children.length; i++) {
			deleteDirectory(children[i]);
		}
	}
}
