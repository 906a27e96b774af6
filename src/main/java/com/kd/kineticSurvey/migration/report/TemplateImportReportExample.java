/*
 * Compares one template's records between the server holding an import and a destination server,
 * form by form, and prints the resulting import report. Each form and qualification from
 * MigrationConstants.getFormsAndQuals is queried on both servers, the two record lists are matched
 * by instance id through FormComparison, and the result is handed to the Diff registered for that
 * form name. TemplateImportReport then writes all diffs into a StringBuilder that goes to standard
 * output. Four arguments are required, and fewer end in an ArrayIndexOutOfBoundsException.
 */
package com.kd.kineticSurvey.migration.report;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.migration.FormComparison;
import com.kd.kineticSurvey.migration.MigrationConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Example: prints the import report of a template. Arguments: the import folder (with the export
 * info file), the template instance id, the server holding the import's records and the
 * destination server.
 */
public class TemplateImportReportExample {
	public static void main(String[] args) throws Exception {
		// Keys must equal the form names in getFormsAndQuals exactly, since a form with no entry
		// here gets a null diff and fails at setup.
		Map<String, Diff> diffs = new HashMap<String, Diff>();
		diffs.put("KS_SRV_SurveyTemplate", new DiffSrvTemplate());
		diffs.put("KS_SRV_ContentsElementHTML", new DiffContentElement());
		diffs.put("KS_SRV_PageQuestions", new DiffQuestion());
		diffs.put("KS_SRV_PageBranchingOptions", new DiffNull());
		diffs.put("KS_SRV_QuestionChoices", new DiffQuestionChoice());
		diffs.put("KS_SRV_WebUserMessage", new DiffMsgTemplate());
		diffs.put("KS_SRV_DataSet", new DiffDataSet());
		diffs.put("KS_RQT_CatalogCategories", new DiffCatalogCategories());
		diffs.put("KS_RQT_AttributeInstance", new DiffAttributeInstance());
		diffs.put("KS_SRV_TaskTree", new DiffTaskTree());
		diffs.put("KS_SRV_EventInstance", new DiffEventInstance());

		HelperContext importContext = new HelperContext("Demo", "", args[2], 0, 0);
		HelperContext destContext = new HelperContext("Demo", "", args[3], 0, 0);
		List<Diff> formDiffs = new ArrayList<Diff>();
		for (String[] formAndQual : MigrationConstants.getFormsAndQuals()) {
			// For example, with args[1] = "abc", "'179' = \"<TEMPLATE_ID>\"" becomes '179' =
			// "abc", and the data set qualification becomes '700000829' LIKE "%", so every data
			// set is compared.
			String qual = formAndQual[1].replace(MigrationConstants.TEMPLATE_ID, args[1])
					.replace(MigrationConstants.DATA_SET_NAME, "");
			FormComparison fc = new FormComparison(
					new ArsHelper(importContext, formAndQual[0]).doGetSimpleEntryList(qual),
					new ArsHelper(destContext, formAndQual[0]).doGetSimpleEntryList(qual),
					MigrationConstants.KS_KEY_FIELD_ID);
			// This must run before setup, so that the comparison already holds its create, update
			// and delete lists.
			fc.buildUpdatedRecords();
			Diff diff = diffs.get(formAndQual[0]);
			diff.setup(formAndQual[0], fc);
			formDiffs.add(diff);
		}

		StringBuilder sb = new StringBuilder();
		new TemplateImportReport().runReport(sb, new File(args[0]), formDiffs);
		System.out.println(sb);
	}
}
