/*
 * Groups one submission's cached page answers by page instance id, together with the submission
 * and template instance ids it was created with.
 */
package com.kd.ksr.cache.beans;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The pages of one submission whose answers are cached, keyed by page instance id.
 */
public class SubmissionAnswers {
	private String instanceId;
	private String templateInstanceId;
	private Map<String, SubmissionPageAnswers> pages = new ConcurrentHashMap<>();

	public SubmissionAnswers(String instanceId, String templateInstanceId) {
		this.instanceId = instanceId;
		this.templateInstanceId = templateInstanceId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getTemplateInstanceId() {
		return templateInstanceId;
	}

	public Collection<SubmissionPageAnswers> getPages() {
		return pages.values();
	}

	/**
	 * Returns the live concurrent map rather than a copy, so callers add and remove pages on it
	 * directly; getPages is a live view of the same values.
	 */
	public Map<String, SubmissionPageAnswers> getPageMap() {
		return pages;
	}
}
