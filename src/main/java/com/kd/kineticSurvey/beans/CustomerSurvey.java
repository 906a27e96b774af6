/*
 * Wraps one submission record together with the page it currently sits on. create writes a new In
 * Progress record that starts on the template's first page. load finds an existing record by a
 * field value. Both keep the record's entry, which the getters read field by field. loadPageInfo
 * must run before getPage, getPageName, getAnswers or getQuestionChoices return page data, because
 * it fills them from the page cache, the answer form, the answer cache and the dataset cache.
 */
package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.beans.DatasetItem;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.DatasetCache;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.cache.beans.SubmissionAnswers;
import com.kd.ksr.cache.beans.SubmissionPageAnswers;
import com.kd.ksr.locking.SubmissionLock;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * One submission of a template (a KS_SRV_CustomerSurvey record) and the page it is on.
 */
public class CustomerSurvey {
	public static final String FORM = "KS_SRV_CustomerSurvey";
	/**
	 * Matched against the ksr parameter through load; getCustomerSurveyRequestID reads the entry
	 * id rather than this field.
	 */
	public static final String FIELDID_REQUEST_ID = "1";
	public static final String FIELDID_INSTANCE_ID = "179";
	public static final String FIELDID_TEMPLATE_INSTANCE_ID = "700000800";
	public static final String FIELDID_TEMPLATE_NAME = "700001000";
	public static final String FIELDID_PAGE_INSTANCE_ID = "700002303";
	public static final String STATUS_IN_PROGRESS = "In Progress";
	public static final String STATUS_COMPLETED = "Completed";

	private RemedyHandler remedyHandler;
	private SimpleEntry entry;
	private Template template;
	private Page page;
	/**
	 * Both maps are cleared and refilled by each loadPageInfo call, so they hold the data of the
	 * last page loaded.
	 */
	private Map<String, String> answers = new HashMap<String, String>();
	private Map<String, Collection<DatasetItem>> questionChoices = new HashMap<String, Collection<DatasetItem>>();

	public CustomerSurvey(RemedyHandler remedyHandler, SimpleEntry entry, Template template) {
		this.remedyHandler = remedyHandler;
		this.entry = entry;
		this.template = template;
	}

	/**
	 * Creates the submission record of a new request, on the template's first page.
	 */
	public static CustomerSurvey create(RemedyHandler remedyHandler, Template template) throws Exception {
		Page[] pages = PageCache.getPagesByTemplateId(template.getInstanceId());
		SimpleEntry entry = new SimpleEntry();
		entry.setFormName(FORM);
		// The id is "KS" followed by a random UUID without its dashes, 34 characters in all.
		entry.setEntryFieldValue(FIELDID_INSTANCE_ID, "KS" + java.util.UUID.randomUUID().toString().replace("-", ""));
		entry.setEntryFieldValue(FIELDID_TEMPLATE_INSTANCE_ID, template.getInstanceId());
		entry.setEntryFieldValue(FIELDID_TEMPLATE_NAME, template.getName());
		entry.setEntryFieldValue(RemedyHandler.CUSTOMER_SURVEY_STATUS_FIELDID, STATUS_IN_PROGRESS);
		// A template with no pages still gets a record, but one without a page id.
		if (pages.length > 0) {
			entry.setEntryFieldValue(FIELDID_PAGE_INSTANCE_ID, pages[0].getInstanceId());
		}
		// The record is written before the object is built; the new CustomerSurvey wraps the same
		// entry that was sent.
		new ArsHelper(remedyHandler.getHelperContext(), FORM).doSetSimpleEntry(entry, true);
		return new CustomerSurvey(remedyHandler, entry, template);
	}

	/**
	 * Loads an existing submission by a field (instance id or request id), with its template; null
	 * when no submission matches.
	 */
	public static CustomerSurvey load(RemedyHandler remedyHandler, String fieldId, String value) throws Exception {
		SimpleEntry entry = new ArsPrecisionHelper(remedyHandler.getHelperContext()).getSingleSimpleEntry(FORM,
				"'" + fieldId + "' = \"" + RemedyHandler.escape(value) + "\"");
		if (entry == null) {
			return null;
		}
		String templateId = entry.getEntryFieldValue(FIELDID_TEMPLATE_INSTANCE_ID);
		Template template = TemplateCache.getTemplateByInstanceId(templateId);
		// A submission whose template is not in the cache raises an error rather than returning
		// null, so callers can tell a missing submission from one whose template is gone.
		if (template == null) {
			throw new Exception("Survey template [" + templateId + "] was not found.");
		}
		return new CustomerSurvey(remedyHandler, entry, template);
	}

	/**
	 * Reads the current page, the answers already given (written or still cached) and the choices of
	 * its list questions.
	 */
	public void loadPageInfo() throws Exception {
		page = PageCache.getPageByInstanceId(getSurveyTemplateInstanceID(), getPageInstanceID());
		if (page == null) {
			throw new Exception("Page [" + getPageInstanceID() + "] of [" + getSurveyTemplateName() + "] was not found.");
		}
		// Stored answers are read first and cached answers second, so when both hold question Q,
		// the cached value replaces the stored one in the map.
		answers.clear();
		SimpleEntry[] answerEntries = new ArsPrecisionHelper(remedyHandler.getHelperContext()).getSimpleEntryList(
				RemedyHandler.ANSWER_FORM, "'" + RemedyHandler.FIELDID_ANSWER_SUBMISSION + "' = \"" + getCustomerSurveyInstanceID() + "\"");
		for (SimpleEntry answer : answerEntries) {
			answers.put(answer.getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_QUESTION), answer.getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_VALUE));
		}
		SubmissionAnswers cached = AnswerCache.getSubmission(getCustomerSurveyInstanceID());
		if (cached != null) {
			for (SubmissionPageAnswers pageAnswers : cached.getPages()) {
				for (Map.Entry<String, SimpleEntry> answer : pageAnswers.getAnswers().entrySet()) {
					answers.put(answer.getKey(), answer.getValue().getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_VALUE));
				}
			}
		}
		questionChoices.clear();
		for (SimpleEntry question : page.getQuestions()) {
			String dataset = question.getEntryFieldValue(Page.FIELDID_QUESTION_DATASET);
			// Questions without a dataset are skipped. So are questions whose dataset the cache
			// returns null for, and those questions get no entry in questionChoices.
			if (dataset != null && dataset.length() > 0) {
				Map<String, DatasetItem> items = DatasetCache.getDatasetItemMap(dataset);
				if (items != null) {
					questionChoices.put(question.getEntryFieldValue(Page.FIELDID_QUESTION_INSTANCE_ID), items.values());
				}
			}
		}
	}

	public SubmissionLock getSubmissionLock() throws Exception {
		// The lock is looked up with the default context, not with this submission's handler; null
		// when no lock record names this submission.
		SimpleEntry lock = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext()).getSingleSimpleEntry(SubmissionLock.FORM,
				"'" + SubmissionLock.FIELDID_SUBMISSION_ID + "' = \"" + getCustomerSurveyInstanceID() + "\"");
		return lock == null ? null : new SubmissionLock(lock);
	}

	public RemedyHandler getRemedyHandler() {
		return remedyHandler;
	}

	public Template getTemplate() {
		return template;
	}

	public String getApplicationName() {
		return template.getApplication();
	}

	public boolean isAuthenticationRequired() {
		return template.isAuthenticationRequired();
	}

	public String getSurveyTemplateInstanceID() {
		return template.getInstanceId();
	}

	public String getSurveyTemplateName() {
		return template.getName();
	}

	public String getCustomerSurveyInstanceID() {
		return entry.getEntryFieldValue(FIELDID_INSTANCE_ID);
	}

	/** The id that names the submission's upload folder: the csrv of its pages. */
	public String getCustomerSessionInstanceID() {
		return getCustomerSurveyInstanceID();
	}

	public String getCustomerSurveyRequestID() {
		return entry.getEntryId();
	}

	public String getCustomerSurveyStatus() {
		return entry.getEntryFieldValue(RemedyHandler.CUSTOMER_SURVEY_STATUS_FIELDID);
	}

	public String getPageInstanceID() {
		return entry.getEntryFieldValue(FIELDID_PAGE_INSTANCE_ID);
	}

	/** Set by loadPageInfo. */
	public Page getPage() {
		return page;
	}

	public String getPageName() {
		return page == null ? null : page.getName();
	}

	/** Question instance id to answer, set by loadPageInfo. */
	public Map<String, String> getAnswers() {
		return answers;
	}

	/** Question instance id to the dataset items of a list question, set by loadPageInfo. */
	public Map<String, Collection<DatasetItem>> getQuestionChoices() {
		return questionChoices;
	}
}
