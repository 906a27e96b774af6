package com.kd.kineticSurvey.servlets;

import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.LicenseValidation;
import com.kd.kineticSurvey.impl.MessageHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.locking.SubmissionLock;
import com.kd.ksr.profiling.Profiler;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DisplayPage extends KineticSurvlet {

	/** used for constructing the page
	 * 
	 * Loads the survey from the request parameters, checks the license, authentication and template access,
	 * handles submission locking and then forwards to the JSP for the current page.
	 * 
	 * If the survey is not valid, the survey closed message is displayed instead.
	 * 
	 */

	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
		Profiler.start("Display Page");

		CustomerSession customerSession = null;
		Map parameterMap = null;
		try {
			if (logger.isDebugEnabled())  logger.debug("Request received to display survey from Browser: " + request.getHeader("User-Agent"));
		    HttpSession httpSession = Session.validateSession(request);
			
			parameterMap = request.getParameterMap();
			CustomerSurvey nextCustomerSurvey = null;
			
			//Creating the handler and setting the parameters into it.
			RemedyHandler remedyHandler = new RemedyHandler();
			remedyHandler.initialize(parameterMap);		
			
			//Creating the customer session and attached to the current session, so new connections can be made.
			customerSession = attachCustomerSession(request, remedyHandler);
	
			//Retrieves the user context; without a Remedy context the user is marked as not authenticated.
			UserContext userContext = (UserContext) httpSession.getAttribute("UserContext");
			if (userContext != null) {
				if (userContext.getArContext() == null) {
					userContext.setAuthenticated(false);
				}
				if (logger.isDebugEnabled()) {
					if (userContext.getUserName() == null || userContext.getUserName().trim().length() == 0) {
						logger.debug("Existing User Session retrieved, user is not logged in.");
					} else {
						logger.debug("Existing User Session retrieved, logged in user is [" + userContext.getUserName() + "].");
					}
				}
				customerSession.setUserContext(userContext);
			}
			
			//Loads the next customer survey bean.
			nextCustomerSurvey = customerSession.initializeSurvey(parameterMap);
			Profiler.setAttribute("Template Name", nextCustomerSurvey.getSurveyTemplateName());
			Profiler.setAttribute("Template Id", nextCustomerSurvey.getSurveyTemplateInstanceID());

			//Setting the user context from the customer session, if it has not been retrieved from the http session
			if (userContext == null) {
				userContext = customerSession.getUserContext();
			}

			try {
				if (!LicenseValidation.getInstance().validateLicenses(remedyHandler, request, response, nextCustomerSurvey.getApplicationName())) {
					if (logger.isDebugEnabled())  logger.debug("License for [" + nextCustomerSurvey.getApplicationName() + "] is not valid.");
					return;
				}
			} catch (Throwable ie) {
				logger.error("Failure trying to validate license: ",ie);
				sendToErrorPage(ie, request, response, "", null);
				return;
			}

			//If requires authentication then make sure the user is logged in.
			if (nextCustomerSurvey.isAuthenticationRequired()) {
				if (logger.isDebugEnabled())  logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: requires authentication.");
				if (userContext != null) {
					if (userContext.isAuthenticated() == false) {
						if (logger.isDebugEnabled())  logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: authenticating user.");
						Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
						boolean authorized = authenticator.authorizeSession();
						if (!authorized) {
							return;
						}
	
						authenticator.validate(nextCustomerSurvey.getSurveyTemplateName());
						if (!customerSession.getRemedyHandler().getHelperContext().equals(customerSession.getUserContext().getArContext())) {
							throw new RuntimeException("HelperContext in UserContext and CustomerSession are not the same");
						}
						if (logger.isDebugEnabled())  logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: user [" + userContext.getUserName() + "] is authenticated.");
					}
					//Template access is only checked while the template has not yet been displayed in this session
					if (httpSession.getAttribute(nextCustomerSurvey.getSurveyTemplateInstanceID()) == null) {
						remedyHandler.checkAccessToTemplate(userContext, nextCustomerSurvey.getSurveyTemplateInstanceID());
					}
				}
			}

			//If a submit on the next page did not take place, make sure that you check for the templates open status.
			boolean checkForClosed = true;
			if (httpSession.getAttribute(nextCustomerSurvey.getSurveyTemplateInstanceID()) != null) {
				if (logger.isDebugEnabled())  logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: this is a redirect from a submitted page.");
				checkForClosed = false;
			}
			//Validate that the current survey is in a valid state or not.  Only display if it is valid.
			boolean validSurvey = customerSession.validateCurrentSurvey(checkForClosed);

			//Survey is valid then go ahead and return page.
			if (validSurvey) {
				if (logger.isDebugEnabled())  logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: is valid");

				//Check if the template is lockable - if so determine the state of the lock record for this submission.
				// - if not locked and the template is autolockable, the create a lock record, associating it to the current user
				// - if locked by another user, then set an error message
				Template template = TemplateCache.getTemplateByInstanceId(nextCustomerSurvey.getSurveyTemplateInstanceID());
				SubmissionLock submissionLock = null;
				if (template.isLockable()) {
					submissionLock = nextCustomerSurvey.getSubmissionLock();
					if (SubmissionLock.isSubmissionLocked(submissionLock)) {
						if (!SubmissionLock.userOwnsSubmissionLock(submissionLock, userContext)) {
							String msg = "Submission is locked by another user.  You cannot make any changes to this submission.";
							logger.debug("DisplayPage Servlet: " + msg);
							userContext.setErrorMessage(msg);
						}
						else {
							userContext.setErrorMessage("");
						}
					}
					else if (template.isAutoLockable()) {
						// determine current page type from the current page instance id to determine if we should create the lock
						// for example on the confirmation page we will not say the submission is locked
						Page pageBean = null;

						if (nextCustomerSurvey.getPageInstanceID() != null && nextCustomerSurvey.getPageInstanceID().length() > 0) {
							pageBean = PageCache.getPageByInstanceId(template.getInstanceId(), nextCustomerSurvey.getPageInstanceID());
						}

						if (pageBean != null && !"confirmation".equalsIgnoreCase(pageBean.getPageType())) {
							SubmissionLock.createLock(nextCustomerSurvey.getCustomerSurveyInstanceID(), template, userContext);
						}
					}
				}

				//Loads up all the information that is required to display the page.
				nextCustomerSurvey.loadPageInfo();

				//Determines the page that needs to be displayed.
				Profiler.start("Display Page - Determine Display Page");
				String displayPage = determineDisplayPage(nextCustomerSurvey);
				Profiler.stop("Display Page - Determine Display Page");

				Profiler.setAttribute("Page Name", nextCustomerSurvey.getPageName());
				Profiler.setAttribute("Page Id",nextCustomerSurvey.getPageInstanceID());
				Profiler.setAttribute("JSP Page", displayPage);

				//Setting the survey to the page so it can be parsed during the display.
				request.setAttribute("customerSurvey", nextCustomerSurvey);
				if (logger.isDebugEnabled())  {
					if (nextCustomerSurvey.getCustomerSurveyStatus() == null) {
						logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: status is [INITIAL].");
					} else {
						logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: status is [" + nextCustomerSurvey.getCustomerSurveyStatus() + "].");
					}
				}
				httpSession.setAttribute(nextCustomerSurvey.getSurveyTemplateInstanceID(), nextCustomerSurvey.isAuthenticationRequired());
				userContext.setInRedirect(false);
				httpSession.setAttribute("UserContext", userContext);

				//Cookie for the cache check of this page
				Cookie cookie = new Cookie("KDCACHE-CHECK"+nextCustomerSurvey.getPageInstanceID(), nextCustomerSurvey.getSurveyTemplateInstanceID());
				cookie.setMaxAge(httpSession.getMaxInactiveInterval());
				cookie.setSecure(request.isSecure());
				response.addCookie(cookie);

                Profiler.start("Display Page - Render JSP");
                Profiler.setAttribute("Page Id",nextCustomerSurvey.getPageInstanceID());
                Profiler.setAttribute("JSP Page", displayPage);
				gotoPage(displayPage, request, response);
                Profiler.stop("Display Page - Render JSP");
			} else {
				logger.debug("{" + nextCustomerSurvey.getSurveyTemplateName() + "}: is not valid.  See next log entry for reasons.");
				if (userContext != null && userContext.isAuthenticated()) {
					httpSession.setAttribute("UserContext", userContext);
				}
				if (customerSession == null || customerSession.getCurrentSurvey() == null) {
					MessageHandler.sendMessage(getServletContext().getRequestDispatcher(defaultMessagePage), 
												request, response, 
												MessageHandler.retrieveMessage(
													RemedyHandler.SURVEY_CLOSED_MESSAGE, 
												    null, 
												    "", 
												    null));
				}
				else {
					MessageHandler.sendMessage(getServletContext().getRequestDispatcher(defaultMessagePage), 
												request, 
												response, 
												MessageHandler.retrieveMessage(
													RemedyHandler.SURVEY_CLOSED_MESSAGE, 
												    customerSession.getLocale(), 
												    customerSession.getCurrentSurvey().getSurveyTemplateInstanceID(), 
												    customerSession.getRemedyHandler()));
				}
			}
		} catch (Throwable e) {
			logger.error("Process Request Failed: ",e);
			sendToErrorPage(e, request, response, customerSession, parameterMap);
		} finally {
			Profiler.stop("Display Page");
		}
	}
	
}
