/*
 * Integration tests that drive DisplayPage and its post-license twin through TestServer. They
 * cover license redirects and login, rendering of a new submission's first page, reloading stored
 * answers, and closed-survey messages per locale. They also cover template access groups,
 * submission locks, confirmation page lookup, and reading list choices while the dataset cache
 * merges an update. Helpers write records straight into the server's forms and read them back.
 * Shared records changed by a test are restored in finally blocks, and the affected cache entries
 * are dropped so later tests see the stored state.
 */
package com.kd.kineticSurvey.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.impl.MessageHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.beans.DatasetItem;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.CatalogCache;
import com.kd.ksr.cache.DatasetCache;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.cache.TemplateCache;
import com.kd.testsupport.TestServer;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class DisplayPageTest {
	/**
	 * Template instance ids in the test data; REQUEST is the one the first test shows requiring a
	 * login.
	 */
	private static final String SURVEY = "KSTEMPLATESURVEY01", REQUEST = "KSTEMPLATEREQUEST1";
	/**
	 * Ends with the query separator so callers append parameters directly.
	 */
	private static final String BEHIND = "/DisplayPageBehindLicense?";

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void aSurveyEndsOnItsLicenseNoticeARequestAfterALoginAnUnknownTemplateOnTheErrorPage() throws Exception {
		// Both caches are emptied so that the first template and catalog asserted below are the
		// ones this display loaded.
		TemplateCache.clear();
		CatalogCache.clear();
		int before = submissions();
		TestServer.Browser browser = new TestServer.Browser().get("/DisplayPage?srv=" + SURVEY);
		assertTrue(browser.status == 302 && browser.location.endsWith("/survey/resources/surveyLicenseError.html"));
		assertTrue(browser.follow().body.contains("Surveys are not licensed"));
		// A display creates a submission even though the visitor ends on the license notice.
		assertEquals(before + 1, submissions());
		assertEquals(SURVEY, TemplateCache.getTemplates()[0].getInstanceId());
		assertEquals("KSCATALOG0001", CatalogCache.getCatalogs()[0].getInstanceId());

		// The same browser keeps its session, so after posting the login, following the redirect
		// reaches the request template's license notice instead of the login page again.
		assertTrue(browser.get("/DisplayPage?srv=" + REQUEST).location.contains("/survey/login.jsp"));
		browser.post("/Login", "UserName", "user", "Password", "user").follow();
		assertTrue(browser.location.endsWith("/survey/resources/requestLicenseError.html"));
		browser.get("/DisplayPage?srv=NO_SUCH_TEMPLATE");
		// An unknown template id ends on the error page with status 500 and names the id.
		assertTrue(browser.status == 500 && browser.body.contains("Survey template [NO_SUCH_TEMPLATE] was not found."));
	}

	@Test
	public void behindTheCheckANewSubmissionShowsTheFirstPageAndAnExistingOneItsAnswers() throws Exception {
		// A fresh browser with only srv starts a new submission, which shows the first page; the
		// hidden queryString echoes the request's query.
		String body = new TestServer.Browser().get(BEHIND + "srv=" + SURVEY).body;
		for (String shown : new String[] { "<h1>About You</h1>", "Please tell us about your visit.", "Your name", ">Engineering</option>",
				"action=\"/survey/SubmitPage\"", "name=\"pageID\" value=\"KSPAGE0001\"", "name=\"queryString\" value=\"srv=" + SURVEY + "\"" }) {
			assertTrue(shown, body.contains(shown));
		}
		// Answers are written directly into the answer form for this submission; redisplaying by
		// csrv must show the text value and mark the stored option as selected.
		String csrv = csrvOf(body);
		answer(csrv, "KSQUESTION0001", "Ann");
		answer(csrv, "KSQUESTION0002", "support");
		body = display(csrv);
		assertTrue(body.contains("value=\"Ann\"") && body.contains("<option value=\"support\" selected>"));
	}

	@Test
	public void closedSurveysMessagesTemplateAccessAndLocks() throws Exception {
		// Marking the status completed directly makes validateCurrentSurvey refuse the display, so
		// the closed message is shown.
		CustomerSurvey closed = newSubmission("KSPAGE0001");
		set(CustomerSurvey.FORM, closed.getCustomerSurveyRequestID(), RemedyHandler.CUSTOMER_SURVEY_STATUS_FIELDID, CustomerSurvey.STATUS_COMPLETED);
		assertTrue(display(closed.getCustomerSurveyInstanceID()).contains("You have already completed this survey."));
		// The expected texts show that the message is chosen per template and locale: SURVEY gives
		// its completed text for fr_FR, while REQUEST has separate French and English texts.
		assertEquals("You have already completed this survey.", closedMessage("fr_FR", SURVEY));
		assertEquals("Ce questionnaire est clos.", closedMessage("fr_FR", REQUEST));
		assertEquals("This survey is closed.", closedMessage("en_US", REQUEST));

		// The access group is set on the stored template and the cached copy is dropped so the
		// next display reads it; the finally block clears the group and drops the cache again.
		String requestTemplate = TemplateCache.getTemplateByInstanceId(REQUEST).getRequestId();
		set(Template.FORM, requestTemplate, Template.FIELDID_ACCESS_GROUP, "KS_SRV_Manager");
		TemplateCache.removeTemplate(REQUEST);
		try {
			assertTrue(loggedIn("user").get(BEHIND + "srv=" + REQUEST).body.contains("User [user] does not have access to [Laptop Request]."));
			assertTrue(loggedIn("manager").get(BEHIND + "srv=" + REQUEST).body.contains("<h1>Request Details</h1>"));
		} finally {
			set(Template.FORM, requestTemplate, Template.FIELDID_ACCESS_GROUP, "");
			TemplateCache.removeTemplate(REQUEST);
		}

		// An anonymous display of a new submission locks it for that visitor, so the manager
		// opening the same csrv gets the other-user message.
		String lockedByAnAnonymousVisitor = csrvOf(new TestServer.Browser().get(BEHIND + "srv=" + SURVEY).body);
		assertTrue(loggedIn("manager").get(BEHIND + "csrv=" + lockedByAnAnonymousVisitor).body.contains("Submission is locked by another user."));
		// newSubmission sets the page without displaying, so any lock found afterwards comes from
		// these two displays: the survey page gets one, the confirmation page does not.
		CustomerSurvey lastPage = newSubmission("KSPAGE0002");
		CustomerSurvey confirmation = newSubmission("KS005056C00008xvw3QwtrI[Fw3wMA");
		assertTrue(display(lastPage.getCustomerSurveyInstanceID()).contains("<h1>Your Rating</h1>"));
		assertTrue(display(confirmation.getCustomerSurveyInstanceID()).contains("<h1>Thank You</h1>"));
		assertNotNull("auto-lock on a survey page", lastPage.getSubmissionLock());
		assertNull("no lock on the confirmation page", confirmation.getSubmissionLock());
	}

	@Test
	public void aDefaultConfirmationPageMissingFromItsOwnTemplateIsNotFound() throws Exception {
		String confirmationPage = "KS005056C00008xvw3QwtrI[Fw3wMA", confirmationTemplate = "KS005056C00008JPw3QwFjw8Fw3QMA";
		set("KS_SRV_ContentsElementHTML", "000000000000005", Page.FIELDID_TEMPLATE_INSTANCE_ID, "KSELSEWHERE");
		PageCache.removeTemplatePages(confirmationTemplate);
		try {
			assertNull(PageCache.getPageByInstanceId(SURVEY, confirmationPage));
		} finally {
			set("KS_SRV_ContentsElementHTML", "000000000000005", Page.FIELDID_TEMPLATE_INSTANCE_ID, confirmationTemplate);
			PageCache.removeTemplatePages(confirmationTemplate);
		}
	}

	/** A reader part way through a list question's choices while the next update merges a new item. */
	@Test
	public void listChoicesStayReadableWhileAnUpdateMergesNewItems() throws Exception {
		// The iterator is advanced once before the update so the second next() runs after the
		// cache has merged the new item; it must return an item rather than throw.
		Iterator<DatasetItem> reading = waitForDataset("Sales").values().iterator();
		reading.next();
		SimpleEntry item = new SimpleEntry();
		item.setEntryFieldValue(DatasetItem.FIELDID_DATASET, "Departments");
		item.setEntryFieldValue(DatasetItem.FIELDID_LABEL, "Marketing");
		item.setEntryFieldValue(DatasetItem.FIELDID_VALUE, "marketing");
		new ArsHelper(RemedyHandler.getDefaultHelperContext(), "KS_SRV_DataSet").doSetSimpleEntry(item, true);
		waitForDataset("Marketing");
		assertNotNull(reading.next());
	}

	/** The Departments choices once they hold the label; the cache asks the server at most every 5 s. */
	private static Map<String, DatasetItem> waitForDataset(String label) throws Exception {
		// The 8 s deadline exceeds the 5 s refresh interval; a null map means the dataset is not
		// loaded yet, and polling is every 100 ms.
		long end = System.currentTimeMillis() + 8000;
		Map<String, DatasetItem> departments = DatasetCache.getDatasetItemMap("Departments");
		while (departments == null || !departments.containsKey(label)) {
			assertTrue("no " + label + " within 8 s", System.currentTimeMillis() < end);
			Thread.sleep(100);
			departments = DatasetCache.getDatasetItemMap("Departments");
		}
		return departments;
	}

	private static String display(String csrv) throws Exception {
		return new TestServer.Browser().get(BEHIND + "csrv=" + csrv).body;
	}

	private static String csrvOf(String body) {
		// Reads the submission instance id from the form's hidden csrv field; fails the test if
		// the field is absent.
		Matcher csrv = Pattern.compile("name=\"csrv\" value=\"([^\"]+)\"").matcher(body);
		assertTrue(csrv.find());
		return csrv.group(1);
	}

	private static TestServer.Browser loggedIn(String user) throws Exception {
		// Returns the browser after the login post so later gets run in the logged-in session.
		return new TestServer.Browser().post("/Login", "UserName", user, "Password", user);
	}

	private static String closedMessage(String locale, String templateId) throws Exception {
		return MessageHandler.retrieveMessage(RemedyHandler.SURVEY_CLOSED_MESSAGE, locale, templateId,
				new RemedyHandler(RemedyHandler.getDefaultHelperContext())).getMessageText();
	}

	private static int submissions() throws Exception {
		// Counts SURVEY's submissions using a qualification of the form 'field id' = "value".
		return new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext()).getSimpleEntryList(CustomerSurvey.FORM,
				"'" + CustomerSurvey.FIELDID_TEMPLATE_INSTANCE_ID + "' = \"" + SURVEY + "\"").length;
	}

	/** A submission of the survey put straight on a page, without a display (so without a lock). */
	private static CustomerSurvey newSubmission(String pageId) throws Exception {
		// Creates the submission record, then overwrites its page field, so no display and no lock
		// happen.
		CustomerSurvey survey = CustomerSurvey.create(new RemedyHandler(RemedyHandler.getDefaultHelperContext()),
				TemplateCache.getTemplateByInstanceId(SURVEY));
		set(CustomerSurvey.FORM, survey.getCustomerSurveyRequestID(), CustomerSurvey.FIELDID_PAGE_INSTANCE_ID, pageId);
		return survey;
	}

	private static void answer(String csrv, String questionId, String value) throws Exception {
		// One answer record links the submission csrv, the question id and the value.
		SimpleEntry answer = new SimpleEntry();
		answer.setEntryFieldValue(RemedyHandler.FIELDID_ANSWER_SUBMISSION, csrv);
		answer.setEntryFieldValue(RemedyHandler.FIELDID_ANSWER_QUESTION, questionId);
		answer.setEntryFieldValue(RemedyHandler.FIELDID_ANSWER_VALUE, value);
		new ArsHelper(RemedyHandler.getDefaultHelperContext(), RemedyHandler.ANSWER_FORM).doSetSimpleEntry(answer, true);
	}

	private static void set(String form, String entryId, String fieldId, String value) throws Exception {
		// Sets one field on the existing entry with this id; other fields are left alone.
		SimpleEntry entry = new SimpleEntry();
		entry.setEntryId(entryId);
		entry.setEntryFieldValue(fieldId, value);
		new ArsHelper(RemedyHandler.getDefaultHelperContext(), form).doSetSimpleEntry(entry, true);
	}
}
