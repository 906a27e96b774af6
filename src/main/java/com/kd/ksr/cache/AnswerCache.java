package com.kd.ksr.cache;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.cache.beans.SubmissionAnswers;
import com.kd.ksr.cache.beans.SubmissionPageAnswers;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds a submitted page's answers from the submit until the post submit process has written
 * them, so a page displayed in between shows them.
 */
public class AnswerCache {
	private static Map<String, SubmissionAnswers> submissions = new ConcurrentHashMap<>();

	private AnswerCache() {
	}

	public static Collection<SubmissionAnswers> getSubmissionAnswers() {
		return submissions.values();
	}

	public static SubmissionAnswers getSubmission(String submissionId) {
		return submissions.get(submissionId);
	}

	public static synchronized void addPageAnswers(String templateId, String submissionId, String pageId, Map<String, SimpleEntry> answers) {
		SubmissionAnswers submission = submissions.get(submissionId);
		if (submission == null) {
			submission = new SubmissionAnswers(submissionId, templateId);
			submissions.put(submissionId, submission);
		}
		submission.getPageMap().put(pageId, new SubmissionPageAnswers(pageId, answers));
	}

	/**
	 * Drops the page; a submission left with no pages is dropped too.
	 */
	public static synchronized void removePageQuestions(String templateId, String submissionId, String pageId) {
		SubmissionAnswers submission = submissions.get(submissionId);
		if (submission != null && submission.getTemplateInstanceId().equals(templateId)) {
			submission.getPageMap().remove(pageId);
			if (submission.getPageMap().isEmpty()) {
				submissions.remove(submissionId);
			}
		}
	}
}
