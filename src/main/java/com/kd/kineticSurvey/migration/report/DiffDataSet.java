/*
 * Labels the report row DataSets and lists each record as "DataSet: name - Label: text". Both
 * fields are joined first and then escaped as one string by the base printItem(String).
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;

public class DiffDataSet extends Diff {
	private String DSNAME 	= "700000829";
	private String LABEL 	= "700000810";
	
	public void setup(String formName, FormComparison fc) {
		super.setup(formName, fc);
		setHumanName("DataSets");
	}
	
	protected String printItem(SimpleEntry entry) {
		StringBuilder sb = new StringBuilder();
		sb.append("DataSet: ");
		sb.append(entry.getEntryFieldValue(DSNAME));
		sb.append(" - Label: ");
		sb.append(entry.getEntryFieldValue(LABEL));
		return printItem(sb.toString());
	}
}
