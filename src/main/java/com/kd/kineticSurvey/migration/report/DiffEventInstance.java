/*
 * Labels the report row Tasks and shows each record by the value of field 700000030, escaped by
 * the base class.
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;

public class DiffEventInstance extends Diff {
	private String LABEL = "700000030";
	
	public void setup(String formName, FormComparison fc) {
		super.setup(formName, fc);
		setHumanName("Tasks");
	}
	
	protected String printItem(SimpleEntry entry) {
		return printItem(entry.getEntryFieldValue(LABEL));
	}
}
