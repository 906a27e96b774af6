/*
 * Integration tests for SubmitPage through TestServer. A posted page writes its answers, moves the
 * submission to the next page and redirects to DisplayPage with the extra query parameters kept. A
 * repost updates the same answer records, and the last page completes the submission and turns an
 * uploaded file into an attachment. A post without a submission or with an unknown one is refused
 * without writing. Answers are written in the background, so each test polls AnswerCache until the
 * submission's cached answers are gone before reading the stored records.
 */
package com.kd.kineticSurvey.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.cache.AnswerCache;
import com.kd.testsupport.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

public class SubmitPageTest {
	/**
	 * The page a submission is on after its last page has been posted.
	 */
	private static final String CONFIRMATION_PAGE = "KS005056C00008xvw3QwtrI[Fw3wMA";

	@Test
	public void postedPageWritesItsAnswersMovesOnAndRedirects() throws Exception {
		TestServer.Browser browser = new TestServer.Browser();
		String csrv = newSubmission(browser);
		// The queryString mixes srv, csrv and ksr, which the redirect drops, with name=Fu and a
		// bare flag, which it keeps in order after the new csrv.
		browser.post("/SubmitPage", "csrv", csrv, "pageID", "KSPAGE0001", "queryString", "srv=KSTEMPLATESURVEY01&csrv=x&ksr=y&name=Fu&flag",
				"SRVQSTN_KSQUESTION0001", "Alice", "SRVQSTN_KSQUESTION0002", "sales");
		assertEquals(302, browser.status);
		assertTrue(browser.location, browser.location.endsWith("/DisplayPage?csrv=" + csrv + "&name=Fu&flag"));
		// Waits for the background writer before the answer records are read.
		waitForAnswerCreator(csrv);
		assertArrayEquals(new String[] { "KSQUESTION0001=Alice", "KSQUESTION0002=sales" }, answers(csrv));
		// Posting the first page moves the submission to the second one while leaving it in
		// progress.
		assertEquals("KSPAGE0002", submission(csrv).getEntryFieldValue(CustomerSurvey.FIELDID_PAGE_INSTANCE_ID));
		assertEquals(CustomerSurvey.STATUS_IN_PROGRESS, submission(csrv).getEntryFieldValue(RemedyHandler.CUSTOMER_SURVEY_STATUS_FIELDID));
	}

	/** A repost updates the answer records; the last page completes the submission and attaches its upload. */
	@Test
	public void repostUpdatesAndLastPageCompletes() throws Exception {
		TestServer.Browser browser = new TestServer.Browser();
		String csrv = newSubmission(browser);
		// Uploads for a submission are read from work/<csrv> under the context path; the finally
		// block removes it whatever the outcome.
		File work = new File(RemedyHandler.FULL_PATH_TO_CONTEXT, "work" + File.separator + csrv);
		try {
			browser.post("/SubmitPage", "csrv", csrv, "pageID", "KSPAGE0001", "SRVQSTN_KSQUESTION0001", "Alice", "SRVQSTN_KSQUESTION0002", "sales");
			waitForAnswerCreator(csrv);
			// Entry ids from the first post must match after the repost, showing the answers were
			// updated in place rather than added.
			String[] firstIds = answerIds(csrv);
			browser.post("/SubmitPage", "csrv", csrv, "pageID", "KSPAGE0001", "SRVQSTN_KSQUESTION0001", "Bob", "SRVQSTN_KSQUESTION0002", "support");
			waitForAnswerCreator(csrv);
			assertArrayEquals(firstIds, answerIds(csrv));
			assertArrayEquals(new String[] { "KSQUESTION0001=Bob", "KSQUESTION0002=support" }, answers(csrv));
			assertEquals(CustomerSurvey.STATUS_IN_PROGRESS, submission(csrv).getEntryFieldValue(RemedyHandler.CUSTOMER_SURVEY_STATUS_FIELDID));

			// The upload sits in a directory named after the question, and the post names only the
			// file.
			File upload = new File(work, "KSQUESTION0003");
			upload.mkdirs();
			Files.write(new File(upload, "note.txt").toPath(), "hello".getBytes("UTF-8"));
			browser.post("/SubmitPage", "csrv", csrv, "pageID", "KSPAGE0002", "SRVQSTN_KSQUESTION0003", "note.txt");
			assertEquals(302, browser.status);
			waitForAnswerCreator(csrv);
			SimpleEntry done = submission(csrv);
			assertEquals(CONFIRMATION_PAGE, done.getEntryFieldValue(CustomerSurvey.FIELDID_PAGE_INSTANCE_ID));
			assertEquals(CustomerSurvey.STATUS_COMPLETED, done.getEntryFieldValue(RemedyHandler.CUSTOMER_SURVEY_STATUS_FIELDID));
			// The submission also carries these two field values once completed.
			assertEquals("GetScores", done.getEntryFieldValue("600000042"));
			assertEquals("AnswerSubmitComplete", done.getEntryFieldValue("600000043"));
			SimpleEntry attachment = helper().getSingleSimpleEntry(RemedyHandler.ATTACHMENT_FORM,
					"'" + RemedyHandler.FIELDID_ANSWER_SUBMISSION + "' = \"" + csrv + "\"");
			assertEquals("KSQUESTION0003", attachment.getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_QUESTION));
			assertEquals("note.txt", attachment.getEntryFieldValue(RemedyHandler.FIELDID_ATTACHMENT_NAME));
			// answerEntries sorts by question id, so index 2 is the answer to KSQUESTION0003,
			// which the attachment must point at.
			assertEquals(answerIds(csrv)[2], attachment.getEntryFieldValue(RemedyHandler.FIELDID_ATTACHMENT_ANSWER));
			// The upload directory is gone once the attachment has been stored.
			assertFalse(upload.exists());
		} finally {
			UploadFile.deleteDirectory(work);
		}
	}

	/** No or an unknown csrv writes nothing; a post from the confirmation page leaves nothing cached. */
	@Test
	public void refusedPostsEndOnTheErrorPage() throws Exception {
		TestServer.Browser browser = new TestServer.Browser();
		String csrv = newSubmission(browser);
		// The default server's JSON data file; identical bytes before and after prove that neither
		// refused post wrote anything.
		File data = new File(TestServer.getDataDir(), RemedyHandler.DEFAULT_SERVER + ".json");
		byte[] before = Files.readAllBytes(data.toPath());
		browser.post("/SubmitPage", "pageID", "KSPAGE0001", "SRVQSTN_KSQUESTION0001", "Alice");
		assertEquals(500, browser.status);
		browser.post("/SubmitPage", "csrv", "KSNOSUCHSUBMISSION", "pageID", "KSPAGE0001", "SRVQSTN_KSQUESTION0001", "Alice");
		assertEquals(500, browser.status);
		assertTrue(browser.body, browser.body.contains("KSNOSUCHSUBMISSION"));
		assertArrayEquals(before, Files.readAllBytes(data.toPath()));

		// A post naming the confirmation page is refused, and no answers stay cached for the
		// submission.
		browser.post("/SubmitPage", "csrv", csrv, "pageID", CONFIRMATION_PAGE);
		assertEquals(500, browser.status);
		assertNull(AnswerCache.getSubmission(csrv));
	}

	/** A new submission of the two-page survey (the request itself ends on the license notice). */
	private static String newSubmission(TestServer.Browser browser) throws Exception {
		// The display creates a submission even though it ends on the license notice; sorted by
		// request id, the last entry is taken as the new one.
		browser.get("/DisplayPage?srv=KSTEMPLATESURVEY01");
		SimpleEntry[] all = helper().getSimpleEntryList(CustomerSurvey.FORM, null, null, new String[] { CustomerSurvey.FIELDID_REQUEST_ID });
		return all[all.length - 1].getEntryFieldValue(CustomerSurvey.FIELDID_INSTANCE_ID);
	}

	/** PostSubmitProcessor drops the page's cached answers as its last step. */
	private static void waitForAnswerCreator(String csrv) throws Exception {
		Callable<Boolean> done = () -> AnswerCache.getSubmission(csrv) == null;
		// Polls every 20 ms for up to 5 s; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 5000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("AnswerCreator did not finish within 5 s");
			}
			Thread.sleep(20);
		}
	}

	private static ArsPrecisionHelper helper() {
		return new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
	}

	private static SimpleEntry submission(String csrv) throws Exception {
		return helper().getSingleSimpleEntry(CustomerSurvey.FORM, "'" + CustomerSurvey.FIELDID_INSTANCE_ID + "' = \"" + csrv + "\"");
	}

	private static SimpleEntry[] answerEntries(String csrv) throws Exception {
		// Sorted by question id so answers and answerIds come back in a fixed order that the tests
		// can compare.
		return helper().getSimpleEntryList(RemedyHandler.ANSWER_FORM, "'" + RemedyHandler.FIELDID_ANSWER_SUBMISSION + "' = \"" + csrv + "\"",
				null, new String[] { RemedyHandler.FIELDID_ANSWER_QUESTION });
	}

	private static String[] answers(String csrv) throws Exception {
		SimpleEntry[] entries = answerEntries(csrv);
		String[] result = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			// Each answer as "question=value", for example "KSQUESTION0001=Alice".
			result[i] = entries[i].getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_QUESTION) + "="
					+ entries[i].getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_VALUE);
		}
		return result;
	}

	private static String[] answerIds(String csrv) throws Exception {
		SimpleEntry[] entries = answerEntries(csrv);
		String[] result = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			result[i] = entries[i].getEntryId();
		}
		return result;
	}
}
