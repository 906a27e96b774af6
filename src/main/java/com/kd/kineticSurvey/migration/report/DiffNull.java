/*
 * Renders nothing: setup skips the base setup, and printDifferences returns an empty string, so no
 * row appears.
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.kineticSurvey.migration.FormComparison;

public class DiffNull extends Diff {
	public void setup(String formName, FormComparison fc) {
		
	}
	
	protected String printDifferences() {
		return "";
	}
}
