/*
 * Appends an HTML import-confirmation report to the caller's StringBuilder in three parts. These
 * are the import file details with a list of actions, then a table of per-form differences, then a
 * fixed confirmation footer. runReport calls the parts in that order, so the markup builds from
 * top to bottom. The file details come from a key:value info file inside the import directory, and
 * each Diff in the list supplies one table row.
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.migration.MigrationConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class TemplateImportReport {

	private static Logger logger = SurveyLogger.getLogger();
	private static String loggerID = "MIGN::RPT::";
	
	public void runReport(StringBuilder sb, File importFiles, List<Diff> formDiffs) {
		diffReportInfo(sb, importFiles);
		diffReportDetails(sb, formDiffs);
		diffReportFooter(sb);
	}
	
	/*
	 * Print the import file information area of the report 
	 */
	private void diffReportInfo(StringBuilder sb, File importFiles) {
		HashMap<String,String> infos = new HashMap<String, String>();
		
		File infoFile = null;
		BufferedReader br = null;
		try {
			// The info file is read from inside the given directory. If it is missing or
			// unreadable, the exception is logged only at debug level and the report goes on
			// without file details.
			infoFile = new File(importFiles.getAbsolutePath() + File.separatorChar + MigrationConstants.EXPORT_INFO);
			br = new BufferedReader(new InputStreamReader(new FileInputStream(infoFile)));
			
			String line = br.readLine();
			while (line != null) {
				// A split limit of 2 keeps any later colons in the value, so "EXPORTED ON:10:30"
				// maps EXPORTED ON to "10:30". Lines without a colon are skipped, a repeated key
				// keeps its last value, and nothing is trimmed.
				String[] kv = line.split(":",2);
				if (kv != null && kv.length == 2) {
					infos.put(kv[0], kv[1]);
				}
				
				line = br.readLine();
			}
		} catch (Exception e) {
			if(logger.isDebugEnabled()) { logger.debug(loggerID+e.toString()); }
		} finally {
			try { if (br != null) br.close(); } catch (Exception e) { }
		}
		
		// Only these three keys are shown, in this order and with their display labels. Keys that
		// are absent from the file are left out.
		LinkedList<String[]> labels = new LinkedList<String[]>();
		labels.add(new String[]{"TEMPLATE NAME"," Template Name: "});
		labels.add(new String[]{"ARSERVER EXPORTED FROM"," Created From: "});
		labels.add(new String[]{"EXPORTED ON"," Created On: "});
				
		// This overwrite warning is appended every time, whatever the diffs contain.
		sb.append("<span class='warn'>***** WARNING *****<span class='needspace warn'>This template exists on the destination Remedy server!</span></span>");
		
		sb.append("<div class='msgHd'>");
		sb.append("<h3>Import File Information</h3>");
		sb.append("<ul>");
		
		Iterator labelIterator = labels.iterator();
		while(labelIterator.hasNext()) {
			String[] label = (String[])labelIterator.next();
			if (infos.containsKey(label[0])) {
				sb.append("<li>");
				sb.append(label[1]);
				// Values taken from the import file are escaped before they go into the HTML.
				sb.append(Diff.escapeHtml(infos.get(label[0])));
				sb.append("</li>");
			}
		}
		
		sb.append("</ul>");
		sb.append("</div>");
		
		sb.append("<div class='msgInfo'>");
		sb.append("<h3>The following actions will be performed by the import process:</h3>");
		sb.append("<ul>");
		sb.append("<li>New records will be created.</li>"); 
		sb.append("<li>Records marked to be removed will be <span class='warn'>deleted</span> from the server.</li>");	
		sb.append("<li class='warn'>If any questions or question choices are to be deleted, existing answers related to these questions will also be deleted.</li>");		
		sb.append("<li>All remaining existing records will be overwritten with data from the import file.</li>");
		sb.append("</ul>");
		sb.append("</div>");
	}
	
	/*
	 * Print the DETAILS area of the report 
	 */
	private void diffReportDetails(StringBuilder sb, List<Diff> formDiffs) {
		sb.append("<div class='msgDetails'>");
		
		sb.append("<table width='99%' border='0'>");
		// The four columns line up with the cells that Diff.printDifferences emits: the form name,
		// then New, Remove and Update.
		sb.append("<col width='*' align='left'/>");
		sb.append("<col class='create' width='25%' align='left'/>");
		sb.append("<col class='delete' width='25%' align='left'/>");
		sb.append("<col class='update' width='25%' align='left'/>");
		sb.append("<thead>");
		sb.append("<tr><th class='form' align='left'>Item</th><th class='create' align='left'>New</th><th class='delete' align='left'>Remove</th><th class='update' align='left'>Update</th></tr>");
		sb.append("</thead>");
		sb.append("<tbody>");
		
		StringBuilder out = new StringBuilder();
		Iterator formsIt = formDiffs.iterator();
		while (formsIt.hasNext()) {
			Diff diff = (Diff)formsIt.next();
			
			// Rows appear in list order, and a DiffNull adds an empty string and so no row.
			out.append(diff.printDifferences());
		}
		
		sb.append(out.toString());
		sb.append("</tbody>");
		sb.append("</table>");
		sb.append("</div>");
	}
	
	/*
	 * Print the footer area of the report 
	 */
	private void diffReportFooter(StringBuilder sb) {
		sb.append(MigrationConstants.TEMPLATE_CONFIRM_OVERWRITE_REQ);
	}
}
