/*
 * Wraps a page's element record together with arrays of branch options, questions and dynamic text
 * elements supplied by the caller. The scalar getters read fields of the element record when
 * called, and the question and dynamic text arrays are returned as stored. The question field ids
 * apply to the question entries, not to the element record; SubmitPage reads each question's
 * instance id and label through them.
 */
package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;

/**
 * A page of a template: its element record (KS_SRV_ContentsElementHTML), its branch options,
 * questions (KS_SRV_PageQuestions) and dynamic text elements.
 */
public class Page {
	public static final String FIELDID_REQUEST_ID = "1";
	public static final String FIELDID_NAME = "1002";
	public static final String FIELDID_MODIFIED_DATE = "6";
	/**
	 * Uses the same id that MigrationConstants uses to select a template's ContentsElementHTML
	 * records.
	 */
	public static final String FIELDID_TEMPLATE_INSTANCE_ID = "700000800";
	public static final String FIELDID_PAGE_TYPE = "700001203";
	/**
	 * The same id appears in PageBranchOption.fieldIds, so branch options carry the page instance
	 * id in this field.
	 */
	public static final String FIELDID_INSTANCE_ID = "700002303";
	/** The text of a dynamic text element. */
	public static final String FIELDID_TEXT = "700001204";
	// Page question fields
	public static final String FIELDID_QUESTION_INSTANCE_ID = "179";
	public static final String FIELDID_QUESTION_LABEL = "700001833";
	public static final String FIELDID_QUESTION_ANSWER_TYPE = "700001834";
	/**
	 * Uses the same id as DatasetItem.FIELDID_DATASET, so a question's value here names the
	 * dataset whose items it lists.
	 */
	public static final String FIELDID_QUESTION_DATASET = "700000829";

	private SimpleEntry entry;
	private PageBranchOption[] branchOptions;
	private SimpleEntry[] questions;
	private SimpleEntry[] dynamicTexts;

	public Page(SimpleEntry entry, PageBranchOption[] branchOptions, SimpleEntry[] questions, SimpleEntry[] dynamicTexts) {
		this.entry = entry;
		this.branchOptions = branchOptions;
		this.questions = questions;
		this.dynamicTexts = dynamicTexts;
	}

	public String getRequestId() {
		return entry.getEntryFieldValue(FIELDID_REQUEST_ID);
	}

	public String getInstanceId() {
		return entry.getEntryFieldValue(FIELDID_INSTANCE_ID);
	}

	public String getTemplateInstanceId() {
		return entry.getEntryFieldValue(FIELDID_TEMPLATE_INSTANCE_ID);
	}

	public String getModifiedDate() {
		return entry.getEntryFieldValue(FIELDID_MODIFIED_DATE);
	}

	public String getName() {
		return entry.getEntryFieldValue(FIELDID_NAME);
	}

	/** "Confirmation" for a confirmation page. */
	public String getPageType() {
		return entry.getEntryFieldValue(FIELDID_PAGE_TYPE);
	}

	public SimpleEntry[] getQuestions() {
		return questions;
	}

	public SimpleEntry[] getDynamicTexts() {
		return dynamicTexts;
	}
}
