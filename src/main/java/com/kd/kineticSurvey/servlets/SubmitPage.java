/*
 * Processes one posted survey page. It rejects a post with no submission id, then builds a
 * RemedyHandler and CustomerSession from the parameters and looks up the posted page. It collects
 * one answer entry for each question that has posted values, caches them in AnswerCache, and moves
 * the submission record to the next page. Finally it starts AnswerCreator on its own thread and
 * redirects to DisplayPage. Any Throwable leads to the error page, with the template name once the
 * survey is loaded.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.AnswerCreator;
import com.kd.kineticSurvey.impl.ParameterHandler;
import com.kd.kineticSurvey.impl.PostSubmitProcessor;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.beans.Page;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.PageCache;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * Receives a page's answers: caches them, moves the submission to the next page, writes the
 * answers on their own thread and sends the browser back to DisplayPage.
 */
public class SubmitPage extends KineticSurvlet {

	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
		CustomerSession customerSession = null;
		Map parameterMap = request.getParameterMap();
		try {
			HttpSession httpSession = Session.validateSession(request);
			// This check runs before any server call, so a post without a submission id costs no
			// Remedy work.
			if (StringUtils.isBlank(request.getParameter(ParameterHandler.CUSTOMERSURVEY_INSTANCEID_PARAM))) {
				throw new Exception("The submitted page names no submission.");
			}
			RemedyHandler remedyHandler = new RemedyHandler();
			remedyHandler.initialize(parameterMap);
			customerSession = attachCustomerSession(request, remedyHandler);
			UserContext userContext = (UserContext) httpSession.getAttribute("UserContext");
			// The UserContext left by Login is attached only when the session has one.
			if (userContext != null) {
				customerSession.setUserContext(userContext);
			}
			CustomerSurvey customerSurvey = customerSession.initializeSurvey(parameterMap);
			String templateId = customerSurvey.getSurveyTemplateInstanceID();
			// A posted pageID takes precedence, and a blank one falls back to the page recorded on
			// the submission.
			String pageId = StringUtils.defaultIfBlank(request.getParameter("pageID"), customerSurvey.getPageInstanceID());
			Page page = PageCache.getPageByInstanceId(templateId, pageId);
			if (page == null) {
				throw new Exception("Page [" + pageId + "] of [" + customerSurvey.getSurveyTemplateName() + "] was not found.");
			}

			Map<String, Page> pageMap = PageCache.getTemplatePageMap(templateId);
			Page nextPage = PageCache.getNextPage(pageMap, pageId);

			// One answer per question of the page that was posted; an existing answer record is reused
			Map<String, SimpleEntry> answers = new LinkedHashMap<String, SimpleEntry>();
			for (SimpleEntry question : page.getQuestions()) {
				String questionId = question.getEntryFieldValue(Page.FIELDID_QUESTION_INSTANCE_ID);
				// Fields are named "SRVQSTN_" plus the question instance id. A question with no
				// posted values, such as an unchecked checkbox group, gets no answer entry in this
				// map.
				String[] values = request.getParameterValues("SRVQSTN_" + questionId);
				if (values == null) {
					continue;
				}
				SimpleEntry answer = new SimpleEntry();
				answer.setFormName(RemedyHandler.ANSWER_FORM);
				answer.setEntryFieldValue(RemedyHandler.FIELDID_ANSWER_QUESTION, questionId);
				// Multiple values are joined, so ["Red", "Blue"] is stored as "Red, Blue".
				answer.setEntryFieldValue(RemedyHandler.FIELDID_ANSWER_VALUE, StringUtils.join(values, ", "));
				answer.setEntryFieldValue(RemedyHandler.FIELDID_ANSWER_QUESTION_LABEL, question.getEntryFieldValue(Page.FIELDID_QUESTION_LABEL));
				answer.setEntryId(remedyHandler.getAnswerInstanceID(customerSurvey.getCustomerSurveyInstanceID(), questionId));
				answers.put(questionId, answer);
			}
			// Answers are cached before the record update and the thread start, so a DisplayPage
			// request that arrives before AnswerCreator finishes can still show them.
			AnswerCache.addPageAnswers(templateId, customerSurvey.getCustomerSurveyInstanceID(), pageId, answers);

			// Only the current-page field is sent, and the submission's request id is the entry
			// id, which points the write at the existing submission record.
			SimpleEntry submission = new SimpleEntry();
			submission.setFormName(CustomerSurvey.FORM);
			submission.setEntryId(customerSurvey.getCustomerSurveyRequestID());
			submission.setEntryFieldValue(CustomerSurvey.FIELDID_PAGE_INSTANCE_ID, nextPage.getInstanceId());
			new ArsHelper(remedyHandler.getHelperContext(), CustomerSurvey.FORM).doSetSimpleEntry(submission, true);

			// The first page's submit also runs the 'Create' triggers
			boolean firstPage = pageId.equals(pageMap.keySet().iterator().next());
			PostSubmitProcessor processor = new PostSubmitProcessor(customerSurvey, pageId, nextPage, firstPage);
			// A posted sessionID overrides the HTTP session id passed to AnswerCreator.
			String sessionId = StringUtils.defaultIfBlank(request.getParameter("sessionID"), httpSession.getId());
			// The thread is not joined, so the redirect below is sent without waiting for the
			// answers to be written.
			new Thread(new AnswerCreator(processor, answers, sessionId,
					(String) httpSession.getAttribute("com.kd.ksr.profiling.RecordingId"))).start();

			// Custom query parameters carried in QUERY_STRING_PARAM are added to the DisplayPage
			// URL.
			response.sendRedirect(ParameterHandler.buildDisplayPageRedirectionUrl(customerSurvey.getCustomerSurveyInstanceID(),
					ParameterHandler.getCustomQueryParameters(request.getParameter(ParameterHandler.QUERY_STRING_PARAM))));
		} catch (Throwable e) {
			logger.error("Page submit failed: ", e);
			sendToErrorPage(e, request, response, customerSession, parameterMap);
		}
	}
}
