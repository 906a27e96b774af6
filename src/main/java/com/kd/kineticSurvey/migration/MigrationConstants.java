package com.kd.kineticSurvey.migration;

import java.util.LinkedList;

/**
 * The forms that make up a template and the qualifications that select its records; the
 * placeholders are filled in by TemplateMigration.
 */
public class MigrationConstants {
	public static final String TEMPLATE_ID = "<TEMPLATE_ID>";
	public static final String CATEGORY_NAME = "<CATEGORY_NAME>";
	public static final String CATEGORY_ID = "<CATEGORY_ID>";
	public static final String DATA_SET_NAME = "<DATA_SET_NAME>";
	/** Records are matched between servers by their instance id. */
	public static final String KS_KEY_FIELD_ID = "179";
	/** The file of an export folder that describes the export. */
	public static final String EXPORT_INFO = "exportInfo.txt";
	public static final String TEMPLATE_CONFIRM_OVERWRITE_REQ =
			"<div class='msgConfirm'><h3>Do you want to overwrite the template on the destination server?</h3></div>";

	public static LinkedList<String[]> getFormsAndQuals() {
		LinkedList<String[]> formsAndQuals = new LinkedList<String[]>();
		formsAndQuals.add(new String[] { "KS_SRV_SurveyTemplate", "'179' = \"" + TEMPLATE_ID + "\"" });
		formsAndQuals.add(new String[] { "KS_SRV_ContentsElementHTML", "'700000800' = \"" + TEMPLATE_ID + "\"" });
		formsAndQuals.add(new String[] { "KS_SRV_PageQuestions", "'700000850' = \"" + TEMPLATE_ID + "\"" });
		formsAndQuals.add(new String[] { "KS_SRV_PageBranchingOptions", "'700000800' = \"" + TEMPLATE_ID + "\"" });
		formsAndQuals.add(new String[] { "KS_SRV_QuestionChoices", "'700000850' = \"" + TEMPLATE_ID + "\"" });
		formsAndQuals.add(new String[] { "KS_SRV_WebUserMessage", "'700000800' = \"" + TEMPLATE_ID + "\"" });
		// An empty data set name selects every data set.
		formsAndQuals.add(new String[] { "KS_SRV_DataSet", "'700000829' LIKE \"" + DATA_SET_NAME + "%\"" });
		formsAndQuals.add(new String[] { "KS_RQT_CatalogCategories", "'700000800' = \"" + TEMPLATE_ID + "\"" });
		formsAndQuals.add(new String[] { "KS_RQT_AttributeInstance", "'700000800' = \"" + TEMPLATE_ID + "\"" });
		formsAndQuals.add(new String[] { "KS_SRV_TaskTree", "'700000800' = \"" + TEMPLATE_ID + "\"" });
		formsAndQuals.add(new String[] { "KS_SRV_EventInstance", "'700000800' = \"" + TEMPLATE_ID + "\"" });
		return formsAndQuals;
	}
}
