/*
 * Labels the report row Elements and lists each remaining record as "type: label", escaped by the
 * base class.
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;

public class DiffContentElement extends Diff {
	private String LABEL = "1002";
	private String TYPE 	= "700001202";
	
	public void setup(String formName, FormComparison fc) {
		super.setup(formName, fc);
		setHumanName("Elements");
	}
	
	protected String printItem(SimpleEntry entry) {
		String value = "";
		// Records whose type field is Question or Button, in any letter case, return an empty
		// string. Such records therefore add no list item at all.
		if ( !entry.getEntryFieldValue(TYPE).equalsIgnoreCase("Question") &&
			 !entry.getEntryFieldValue(TYPE).equalsIgnoreCase("Button") ) { 
			
			StringBuilder sb = new StringBuilder();
			sb.append(entry.getEntryFieldValue(TYPE));
			sb.append(": ");
			sb.append(entry.getEntryFieldValue(LABEL));
			value = printItem(sb.toString());
		}
		
		return value;
	}
}
