/*
 * Keeps one visitor's handler, user and current submission together so that each survey request
 * reaches the Remedy server with the right context. getRemedyHandler first puts the logged-in
 * user's AR context on the shared handler. initializeSurvey uses that handler to load or create a
 * submission and stores it as the current survey. validateCurrentSurvey then checks that stored
 * submission, so it returns false until initializeSurvey has succeeded in the session.
 */
package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.kineticSurvey.impl.ParameterHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.CatalogCache;
import com.kd.ksr.cache.TemplateCache;

import java.util.Map;

/**
 * A visitor's survey work within the HTTP session: the Remedy handler, the user and the current
 * submission.
 */
public class CustomerSession {
	/**
	 * One handler for the whole session; getRemedyHandler changes its helper context in place, so
	 * every caller sees the context that was set last.
	 */
	private RemedyHandler remedyHandler;
	private UserContext userContext;
	private CustomerSurvey currentSurvey;
	private String locale;

	public CustomerSession(RemedyHandler remedyHandler, String locale) {
		this.remedyHandler = remedyHandler;
		this.locale = locale;
	}

	/**
	 * Requests from a logged in user run with that user's context.
	 */
	public RemedyHandler getRemedyHandler() {
		// With no user or no AR context, the handler keeps whatever context it already had.
		if (userContext != null && userContext.getArContext() != null) {
			remedyHandler.setHelperContext(userContext.getArContext());
		}
		return remedyHandler;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public String getLocale() {
		return locale;
	}

	public CustomerSurvey getCurrentSurvey() {
		return currentSurvey;
	}

	/**
	 * csrv or ksr loads an existing submission; srv (template instance id) or name (template name)
	 * creates a new one. The template and its catalog are read through their caches.
	 */
	public CustomerSurvey initializeSurvey(Map parameterMap) throws Exception {
		RemedyHandler handler = getRemedyHandler();
		String csrv = getParameter(parameterMap, ParameterHandler.CUSTOMERSURVEY_INSTANCEID_PARAM);
		String ksr = getParameter(parameterMap, ParameterHandler.CUSTOMERSURVEY_REQUESTID_PARAM);
		CustomerSurvey survey;
		// When both are given, csrv wins and ksr is ignored.
		if (csrv != null || ksr != null) {
			String fieldId = csrv != null ? CustomerSurvey.FIELDID_INSTANCE_ID : CustomerSurvey.FIELDID_REQUEST_ID;
			String value = csrv != null ? csrv : ksr;
			survey = CustomerSurvey.load(handler, fieldId, value);
			if (survey == null) {
				throw new Exception("Submission [" + value + "] was not found.");
			}
		} else {
			String srv = getParameter(parameterMap, ParameterHandler.SURVEYINSTANCEID_PARAM);
			String name = getParameter(parameterMap, ParameterHandler.SURVEYNAME_PARAM);
			// A template name is turned into an instance id only when srv is missing; if the
			// lookup yields null, getTemplate throws "Survey template [null] was not found."
			if (srv == null && name != null) {
				srv = new ArsPrecisionHelper(handler.getHelperContext()).getSimpleFieldValue(Template.FORM,
						"'" + Template.FIELDID_NAME + "' = \"" + RemedyHandler.escape(name) + "\"", Template.FIELDID_INSTANCE_ID);
			}
			survey = CustomerSurvey.create(handler, getTemplate(srv));
		}
		// The result is discarded; the call only makes the catalog lookup run before the survey is
		// handed back.
		CatalogCache.getCatalogByInstanceId(survey.getTemplate().getCatalogInstanceId());
		currentSurvey = survey;
		return survey;
	}

	private Template getTemplate(String instanceId) throws Exception {
		Template template = instanceId == null ? null : TemplateCache.getTemplateByInstanceId(instanceId);
		if (template == null) {
			throw new Exception("Survey template [" + instanceId + "] was not found.");
		}
		return template;
	}

	private static String getParameter(Map parameterMap, String name) {
		String[] values = (String[]) parameterMap.get(name);
		// Blank values count as absent, so "  " gives null and " abc " gives "abc"; only the first
		// value of a repeated parameter is read.
		return (values == null || values.length == 0 || values[0].trim().length() == 0) ? null : values[0].trim();
	}

	/**
	 * False when there is no current submission, or, with checkForClosed, when it is completed.
	 */
	public boolean validateCurrentSurvey(boolean checkForClosed) {
		if (currentSurvey == null) {
			SurveyLogger.getLogger().info("There is no current survey.");
			return false;
		}
		if (checkForClosed && CustomerSurvey.STATUS_COMPLETED.equals(currentSurvey.getCustomerSurveyStatus())) {
			SurveyLogger.getLogger().info("{" + currentSurvey.getSurveyTemplateName() + "}: submission ["
					+ currentSurvey.getCustomerSurveyInstanceID() + "] is completed.");
			return false;
		}
		return true;
	}
}
