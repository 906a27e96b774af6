/*
 * Handles the posted login form. It reuses the session's UserContext or creates one, then passes
 * the user name, the password and the "Authentication" parameter to the authenticator chosen for
 * this request. When the user is authenticated and an originating page was recorded, the browser
 * is redirected back to that page. Otherwise it goes to the default login page, which reads the
 * outcome from the UserContext stored in the session.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.kineticSurvey.authentication.ARSDirectAuthentication;
import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.UserContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Receives the login page's form: authenticates the session's user and goes back to the page that
 * asked for the login, or to the login page to show why it failed.
 */
public class Login extends KineticSurvlet {

	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
		try {
			HttpSession httpSession = Session.validateSession(request);
			UserContext userContext = (UserContext) httpSession.getAttribute("UserContext");
			// A new context is saved into the session only after authenticate returns.
			if (userContext == null) {
				userContext = new UserContext();
			}
			Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
			String userName = request.getParameter("UserName");
			// Missing UserName or Password parameters become empty strings, while Authentication
			// is passed as is and may be null.
			authenticator.authenticate(userName == null ? "" : userName, request.getParameter("Password") == null ? "" : request.getParameter("Password"),
					request.getParameter("Authentication"));
			httpSession.setAttribute("UserContext", userContext);
			// The authenticator may already have written or redirected the response, and a second
			// sendRedirect would then throw IllegalStateException.
			if (response.isCommitted()) {
				return;
			}
			if (userContext.isAuthenticated() && userContext.getOriginatingPage().length() > 0) {
				response.sendRedirect(userContext.getOriginatingPage());
			} else {
				response.sendRedirect(request.getContextPath() + ARSDirectAuthentication.DEFAULT_LOGIN_PAGE);
			}
		} catch (Exception e) {
			logger.error("Login failed: ", e);
			sendToErrorPage(e, request, response, "", null);
		}
	}
}
