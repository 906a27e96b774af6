package com.kd.ksr.cache.beans;

import com.kd.arsHelpers.SimpleEntry;

import java.util.Map;

/**
 * The answers of one submitted page, keyed by question instance id, while they are being written.
 */
public class SubmissionPageAnswers {
	private String pageInstanceId;
	private Map<String, SimpleEntry> answers;
	private long objectCreationTimestamp = System.currentTimeMillis();

	public SubmissionPageAnswers(String pageInstanceId, Map<String, SimpleEntry> answers) {
		this.pageInstanceId = pageInstanceId;
		this.answers = answers;
	}

	public String getPageInstanceId() {
		return pageInstanceId;
	}

	public Map<String, SimpleEntry> getAnswers() {
		return answers;
	}

	public long getObjectCreationTimestamp() {
		return objectCreationTimestamp;
	}
}
