/*
 * Sends unauthenticated browser requests to a login page chosen by the context's authentication
 * type, and answers XMLHttpRequest callers with an HTTP error instead. Login itself goes through
 * the inherited AR session initializer. authorizeSession stores the UserContext in the HTTP
 * session before redirecting, so the next request sees the same redirect flag and error message.
 */
package com.kd.kineticSurvey.authentication;

import com.bmc.arsys.api.ARException;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.servlets.Session;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ARSDirectAuthentication extends Authenticator {
  protected ARSDirectAuthentication() {
    super();
  }
  
  @Override
public boolean authorizeSession() throws Exception {
    // Script callers cannot follow a redirect, so they get a 401 with the message also in a
    // header; returning false tells the caller to stop handling the request.
    if (this.getRequestType().equalsIgnoreCase(Authenticator.XML_REQUEST_TYPE)) {
      this.getResponse().setHeader("X-Error-Message", authRequiredMsg);
      this.getResponse().sendError(401, authRequiredMsg);
      return false;
    }
    
    // The flag is cleared first so that only the TEMPLATE branch leaves it set.
    getUserContext().setInRedirect(false);
    
    String authenticationType = this.getUserContext().getAuthenticationType();
    logger.info("ARSDirectAuthentication userContext authentication type: " + authenticationType);
    String fullRedirectURL = "";
    // Null, blank or Default types all use the standard page; with context path "/app" the target
    // is "/app/login.jsp".
    if(authenticationType == null || authenticationType.trim().length() == 0 || authenticationType.equalsIgnoreCase(Authenticator.AUTH_TYPE_DEFAULT)) {
      fullRedirectURL = this.getRequest().getContextPath() + DEFAULT_LOGIN_PAGE;
    } else if (authenticationType.equalsIgnoreCase(Authenticator.AUTH_TYPE_CONFIG)) {
        //the configuration screens use the standard login page
        fullRedirectURL = this.getRequest().getContextPath() + DEFAULT_LOGIN_PAGE;
    } else if (authenticationType.equalsIgnoreCase("TEMPLATE")) {
        // The context's authentication URL becomes the srv parameter of DisplayPage.
        fullRedirectURL = this.getRequest().getContextPath() + "/DisplayPage?srv=" + this.getUserContext().getAuthenticationURL();
        getUserContext().setInRedirect(true);
    } else {
      // An unrecognised type throws before any redirect or session write happens.
      String error = "No valid authentication type given for ARSDirectAuthentication.  Authentication Type = " + authenticationType;
      logger.error(error);
      throw new Exception(error);
    }
    
    if(logger.isDebugEnabled()) {
      logger.debug("ARSDirectAuthentication redirecting to login page: " + fullRedirectURL);
    }
    
    // The context is put in the session before the redirect so the login page can read it.
    HttpSession httpSession = Session.validateSession(getRequest());
    httpSession.setAttribute("UserContext", getUserContext());
    
    doRedirect(fullRedirectURL);
    // Always false, because a redirect has been sent and the original request must not go on.
    return false;
  }
  
  @Override
  public void authenticate(String userName, String password, String authString) throws ARException {
      
      // On failure the inherited initializer has already recorded the message and cleared the
      // authenticated flag before rethrowing. The exception is swallowed here, so callers must
      // check uc.isAuthenticated().
      UserContext uc = getUserContext();
      try {
          intializeUserSession(userName, password, authString);
      } catch (ARException are) {
          if(logger.isDebugEnabled()) {
              logger.debug(loggerID + " redirecting back through process to show the error message to user at login page: [" + uc.getErrorMessage() + "].");
          }
      }
  }

  /**
   * Nothing is held by this authenticator, so logout does nothing.
   */
  @Override
  public void logout() throws Exception {
  }

  @Override
  public void handleIncorrectPermissions(String message) throws Exception {
      // The AR context is dropped first so the user must log in again; HTML callers then go back
      // through authorizeSession, which redirects to the login page carrying the message.
      this.getUserContext().clearArContext();
      if (this.getRequestType().equalsIgnoreCase(Authenticator.XML_REQUEST_TYPE)) {
          this.getResponse().setHeader("X-Error-Message", message);
          this.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN, message);
      } else {
          getUserContext().setErrorMessage(message);
          this.authorizeSession();
      }    
  }
  
  
  
  /**
   * Appended to the request's context path for the Default and Config types.
   */
  public static String DEFAULT_LOGIN_PAGE = "/login.jsp";
  public static String authRequiredMsg = "Authentication Required";
}
