/*
 * Runs the same steps DisplayPage takes after its license check, so tests can reach the survey
 * pages. It validates the HTTP session, builds a RemedyHandler from the request parameters and
 * attaches a CustomerSession carrying the session's UserContext. From that session it loads the
 * survey. It then applies, in order, the authentication gate, the closed-survey check and
 * submission locking. After that it loads the page info and forwards to the page chosen for the
 * survey. Any Throwable goes to sendToErrorPage with whatever customer session exists by then.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.MessageHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.locking.SubmissionLock;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Test only (TestServer registers it): DisplayPage's steps behind its license check, through the same classes. */
public class DisplayPageBehindLicense extends KineticSurvlet {

	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
		// Declared outside the try so the catch can hand it to sendToErrorPage; it is still null
		// there if the failure happens before attachCustomerSession returns.
		CustomerSession customerSession = null;
		Map parameterMap = request.getParameterMap();
		try {
			HttpSession httpSession = Session.validateSession(request);
			RemedyHandler remedyHandler = new RemedyHandler();
			remedyHandler.initialize(parameterMap);
			customerSession = attachCustomerSession(request, remedyHandler);
			// SessionCheckFilter's share: the session's user, an anonymous one at first
			UserContext userContext = (UserContext) httpSession.getAttribute("UserContext");
			if (userContext == null) {
				userContext = new UserContext();
			}
			customerSession.setUserContext(userContext);
			CustomerSurvey survey = customerSession.initializeSurvey(parameterMap);
			String templateId = survey.getSurveyTemplateInstanceID();

			// DisplayPage checks the license here; everything below is behind that check.
			if (survey.isAuthenticationRequired()) {
				// An unauthenticated user on a template that requires authentication is handed to
				// the Authenticator, and nothing below runs; the response is whatever
				// authorizeSession produces.
				if (!userContext.isAuthenticated()) {
					Authenticator.getAuthenticatorInstance(request, response, userContext).authorizeSession();
					return;
				}
				// The session attribute named by the template id is only written after a
				// successful display, so the template access check runs once per template per
				// session.
				if (httpSession.getAttribute(templateId) == null) {
					remedyHandler.checkAccessToTemplate(userContext, templateId);
				}
			}
			// The flag given to validateCurrentSurvey is whether this session has not yet
			// displayed the template; on false the survey-closed message, looked up for the
			// session's locale and template, is shown instead of a page.
			if (!customerSession.validateCurrentSurvey(httpSession.getAttribute(templateId) == null)) {
				MessageHandler.sendMessage(getServletContext().getRequestDispatcher(defaultMessagePage), request, response,
						MessageHandler.retrieveMessage(RemedyHandler.SURVEY_CLOSED_MESSAGE, customerSession.getLocale(), templateId,
								customerSession.getRemedyHandler()));
				return;
			}
			Template template = TemplateCache.getTemplateByInstanceId(templateId);
			// An existing lock lets the page show but sets an error message unless this user owns
			// the lock, in which case the message is emptied; with no lock, an auto-lockable
			// template gets a lock for this user except when the page is unknown or is a
			// confirmation page.
			if (template.isLockable()) {
				SubmissionLock submissionLock = survey.getSubmissionLock();
				if (SubmissionLock.isSubmissionLocked(submissionLock)) {
					userContext.setErrorMessage(SubmissionLock.userOwnsSubmissionLock(submissionLock, userContext) ? ""
							: "Submission is locked by another user.  You cannot make any changes to this submission.");
				} else if (template.isAutoLockable()) {
					Page pageBean = PageCache.getPageByInstanceId(templateId, survey.getPageInstanceID());
					if (pageBean != null && !"confirmation".equalsIgnoreCase(pageBean.getPageType())) {
						SubmissionLock.createLock(survey.getCustomerSurveyInstanceID(), template, userContext);
					}
				}
			}
			survey.loadPageInfo();
			request.setAttribute("customerSurvey", survey);
			// Marks the template as displayed in this session, which skips the access check and
			// changes the flag passed to validateCurrentSurvey on later requests.
			httpSession.setAttribute(templateId, Boolean.valueOf(survey.isAuthenticationRequired()));
			userContext.setInRedirect(false);
			// Stored back so later requests in the session start from this user, including any
			// error message set above.
			httpSession.setAttribute("UserContext", userContext);
			gotoPage(determineDisplayPage(survey), request, response);
		} catch (Throwable e) {
			// Throwable rather than Exception, so Errors also end on the error page instead of
			// escaping the servlet.
			sendToErrorPage(e, request, response, customerSession, parameterMap);
		}
	}
}
