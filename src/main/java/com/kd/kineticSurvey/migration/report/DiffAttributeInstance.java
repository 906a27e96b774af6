/*
 * Labels the report row Attributes and shows each record as its type and value fields, for example
 * "Type: x - Value: y", escaped as one string by the base printItem(String).
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;

public class DiffAttributeInstance extends Diff {
	private String TYPE 	= "710000069";
	private String VALUE 	= "710000073";
	
	public void setup(String formName, FormComparison fc) {
		super.setup(formName, fc);
		setHumanName("Attributes");
	}
	
	protected String printItem(SimpleEntry entry) {
		StringBuilder sb = new StringBuilder();
		sb.append("Type: ");
		sb.append(entry.getEntryFieldValue(TYPE));
		sb.append(" - Value: ");
		sb.append(entry.getEntryFieldValue(VALUE));
		return printItem(sb.toString());
	}
}
