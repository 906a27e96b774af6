package com.kd.kineticSurvey.impl;

import org.apache.log4j.Logger;

/**
 * Gives every class of the application the same log4j logger, named "com.kd.kineticSurvey".
 */
public class SurveyLogger {
	private static final Logger logger = Logger.getLogger("com.kd.kineticSurvey");

	public static Logger getLogger() {
		return logger;
	}
}
