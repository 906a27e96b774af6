/*
 * Base servlet for the survey pages: GET and POST both run the subclass's processRequest, and the
 * helpers cover steps that subclasses repeat. These steps are storing a fresh CustomerSession in
 * the HTTP session, choosing the JSP for a submission and forwarding to a page. Failures go
 * through sendToErrorPage, which sets the "errorMessage" and "templateName" request attributes and
 * status 500, then forwards to ERROR_PAGE. The CustomerSession overload only resolves the template
 * name first.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Base of the survey servlets: GET and POST both go to processRequest.
 */
public abstract class KineticSurvlet extends HttpServlet {
	public static final String DEFAULT_DISPLAY_PAGE = "/WEB-INF/jsp/displayPage.jsp";
	public static final String ERROR_PAGE = "/WEB-INF/jsp/error.jsp";

	/**
	 * One static logger, shared by every subclass.
	 */
	protected static Logger logger = SurveyLogger.getLogger();
	/** Shows the session's "messageInfo" Message. */
	protected String defaultMessagePage = "/WEB-INF/jsp/message.jsp";

	protected abstract void processRequest(HttpServletRequest request, HttpServletResponse response);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * A new CustomerSession for this request, kept in the HTTP session as "CustomerSession".
	 */
	protected CustomerSession attachCustomerSession(HttpServletRequest request, RemedyHandler remedyHandler) {
		CustomerSession customerSession = new CustomerSession(remedyHandler, request.getLocale().toString());
		// setAttribute replaces any CustomerSession already in the session, so each request that
		// calls this starts with a new one.
		Session.validateSession(request).setAttribute("CustomerSession", customerSession);
		return customerSession;
	}

	/**
	 * The JSP that shows the submission's page: the template's own, else the default one.
	 */
	protected String determineDisplayPage(CustomerSurvey customerSurvey) {
		String displayPage = customerSurvey.getTemplate().getDisplayPage();
		// The value is trimmed before the test, so a display page of only spaces also falls back
		// to DEFAULT_DISPLAY_PAGE.
		return (displayPage == null || displayPage.trim().length() == 0) ? DEFAULT_DISPLAY_PAGE : displayPage;
	}

	protected void gotoPage(String page, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		getServletContext().getRequestDispatcher(page).forward(request, response);
	}

	protected void sendToErrorPage(Throwable error, HttpServletRequest request, HttpServletResponse response,
			CustomerSession customerSession, Map parameterMap) {
		String templateName = "";
		// Without a session or a loaded survey, for example when a request fails before
		// initializeSurvey, the page shows an empty template name.
		if (customerSession != null && customerSession.getCurrentSurvey() != null) {
			templateName = customerSession.getCurrentSurvey().getSurveyTemplateName();
		}
		sendToErrorPage(error, request, response, templateName, parameterMap);
	}

	/**
	 * Shows the error page with the reason and the template it happened on.
	 */
	protected void sendToErrorPage(Throwable error, HttpServletRequest request, HttpServletResponse response,
			String templateName, Map parameterMap) {
		try {
			// Exceptions without a message show their toString, which contains at least the class
			// name.
			request.setAttribute("errorMessage", error.getMessage() != null ? error.getMessage() : error.toString());
			request.setAttribute("templateName", templateName);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			gotoPage(ERROR_PAGE, request, response);
		} catch (Exception e) {
			logger.error("Could not show the error page: ", e);
		}
	}
}
