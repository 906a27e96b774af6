/*
 * Labels the report row Template and shows each record by the value of field 1, escaped by the
 * base class.
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;

public class DiffSrvTemplate extends Diff {
	private String LABEL = "1";
	
	public void setup(String formName, FormComparison fc) {
		super.setup(formName, fc);
		setHumanName("Template");
	}
	
	protected String printItem(SimpleEntry entry) {
		return printItem(entry.getEntryFieldValue(LABEL));
	}
}
