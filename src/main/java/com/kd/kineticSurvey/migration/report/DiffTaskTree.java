/*
 * Labels the report row Task Trees and shows each record by the value of field 700001000, escaped
 * by the base class.
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;

public class DiffTaskTree extends Diff {
	private String LABEL = "700001000";
	
	public void setup(String formName, FormComparison fc) {
		super.setup(formName, fc);
		setHumanName("Task Trees");
	}
	
	protected String printItem(SimpleEntry entry) {
		return printItem(entry.getEntryFieldValue(LABEL));
	}
}
