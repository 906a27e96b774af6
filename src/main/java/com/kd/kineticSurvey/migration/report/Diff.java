/*
 * Builds one HTML table row that sums up how a form's records differ. The row has a name cell,
 * then cells listing the records to create and to delete, then a count of the records to
 * overwrite. setup must run before printDifferences, because it copies the three lists out of the
 * comparison's result. Subclasses override printItem(SimpleEntry) to choose which fields each
 * record shows, while the base version shows an empty bullet.
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.FormComparison;
import com.kd.kineticSurvey.migration.UpdatedRecords;

import java.util.Iterator;
import java.util.List;

public class Diff {
	private String humanName;
	private String formName;
	
	private FormComparison fc;
	
	protected UpdatedRecords ur;
	protected List created;
	protected List deleted;
	protected List updated;
	
	public void setup(String formName, FormComparison formComparison) {
		this.formName = formName;
		this.humanName = formName;
		
		this.fc = formComparison;
		
		this.ur = fc.getUpdatedRecords();
		this.created = ur.getRecordsToCreate();
		this.deleted = ur.getRecordsToDelete();
		this.updated = ur.getUpdatedRecords();
	}
	
	public String getFormName() {
		return formName;
	}
	public void setHumanName(String humanName) {
		this.humanName = humanName;
	}
	public String getHumanName() {
		return humanName;
	}
	
	public FormComparison getFormComparison() {
		return fc;
	}
	
	protected String printFormName() {
		return "<td>"+humanName+"</td>";
	}
	
	/**
	 * The cell order here must match the Item, New, Remove and Update header columns of the report
	 * table. For example, three updated records render as "3 items will be overwritten", and
	 * exactly one renders with "item".
	 */
	protected String printDifferences() {
		StringBuilder out = new StringBuilder();
		out.append("<tr valign='top'>");
		out.append(printFormName());
		
		out.append(printItems(created));
		out.append(printItems(deleted));
		
		out.append("<td><ul><li>");
		out.append(updated.size());
		if (updated.size() == 1) {
			out.append(" item ");
		} else {
			out.append(" items ");
		}
		out.append("will be overwritten</li></ul></td>");

		out.append("</tr>");
		
		return out.toString();
	}
	
	protected String printItems(List records) {
		StringBuilder sb = new StringBuilder();
		Iterator entries = null;
		
		sb.append("<td>");
		sb.append("<ul>");
		entries = records.iterator();
		while (entries.hasNext()) {
			SimpleEntry entry = (SimpleEntry)entries.next();
			sb.append(printItem(entry));
		}
		sb.append("</ul>");
		sb.append("</td>");
		
		return sb.toString();
	}
	
	protected String printItem(SimpleEntry entry) {
		return printItem("");
	}
	
	protected String printItem(String value) {
		return "<li>"+escapeHtml(value)+"</li>";
	}
	
	/*
	 * Escape HTML special characters so record values are shown as plain text
	 */
	protected static String escapeHtml(String value) {
		// Null passes through as null, and the string concatenation in printItem(String) then
		// renders it as the text null.
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '&': escaped.append("&amp;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
