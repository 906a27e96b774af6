package com.kd.kineticSurvey.beans;

import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * The web properties file as it is now on disk.
 */
public class CurrentProperties {
	private Properties properties = new Properties();

	public CurrentProperties() throws Exception {
		FileInputStream in = new FileInputStream(RemedyHandler.getPropertiesFilePath());
		try {
			properties.load(in);
		} finally {
			in.close();
		}
	}

	public Properties getProperties() {
		return properties;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Reloads the settings from the file and reconnects the web user; false when either fails.
	 */
	public boolean refreshProperties(String loggerID) {
		try {
			RemedyHandler.loadProperties(RemedyHandler.getPropertiesFilePath());
			if (!RemedyHandler.isInitialStartup()) {
				RemedyHandler.connect();
			}
			return true;
		} catch (Exception e) {
			SurveyLogger.getLogger().error(loggerID + " refreshing the properties failed: " + e);
			return false;
		}
	}
}
