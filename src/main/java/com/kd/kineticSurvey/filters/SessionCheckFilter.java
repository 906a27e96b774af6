/*
 * Decides for each request whether a survey needs authentication before the chain runs. For an
 * unauthenticated user, it reads the survey template named by the srv parameter and copies its
 * auth type and URL into the UserContext. It calls the Authenticator only when the template
 * requires authentication or the request forces it. Requests that need no authentication pass
 * through, with the unauthenticated context saved to the session. Exceptions end the request with
 * a 500 status.
 */
package com.kd.kineticSurvey.filters;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.kineticSurvey.servlets.Session;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SessionCheckFilter implements Filter
{
  private FilterConfig filterConfig = null;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException
  {
    this.filterConfig = filterConfig;
  }

  @Override
  public void destroy()
  {
    this.filterConfig = null;
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException
  {
    // Before init or after destroy, the request stops here without reaching the chain.
    if(filterConfig == null)
      return;

    HttpServletRequest request = (HttpServletRequest)servletRequest;
    HttpServletResponse response = (HttpServletResponse)servletResponse;
    
    HttpSession httpSession = Session.validateSession(request);
    UserContext userContext = null;

    userContext = (UserContext)httpSession.getAttribute("UserContext");
    if(userContext == null)
	userContext = new UserContext();

    try
    {
	if(!userContext.isAuthenticated()) //Need to authenticate user
      {
		boolean authRequired = initAuthenticationType(userContext, request);
		if(authRequired)
		{
			Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);         
			boolean authorized = authenticator.authorizeSession();
			// A refused session returns without saving the UserContext or calling the chain.
			if(!authorized)
			  return;
		}
      }
    }
    catch (Exception e)
    {
      Logger logger = SurveyLogger.getLogger();
      logger.error("Session Check Filter Failed: ", e);
      // The exception message is sent both as the X-Error-Message header and as the error text.
      response.setHeader("X-Error-Message", e.getMessage());
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      return;
    }

    httpSession.setAttribute("UserContext", userContext);
    chain.doFilter(request, response);
  }
  
  /**
   * Returns whether authentication must run. auth=forced, in any case, returns true at once,
   * skipping the template lookup and leaving the context's auth type and URL as they were.
   */
  private boolean initAuthenticationType(UserContext uc, HttpServletRequest request) throws Exception
  {
    String forcedAuth = request.getParameter("auth");
    if(forcedAuth != null && forcedAuth.equalsIgnoreCase("forced"))
      return true;

    ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
    String srv = request.getParameter("srv");
    // Double embedded quotes so the value stays inside the qualification string
    if(srv != null)
      srv = srv.replace("\"", "\"\"");
    String[] fieldList = new String[] { AUTH_REQUIRED_FIELD, AUTH_TYPE_FIELD, AUTH_URL_FIELD };

    // Reads the first KS_SRV_SurveyTemplate entry whose field 179 equals srv, fetching only the
    // three listed fields.
    SimpleEntry template = helper.getFirstSimpleEntry("KS_SRV_SurveyTemplate", "'179' = \"" + srv + "\"", fieldList);
    // A blank or missing type falls back to "Default", and a missing URL becomes "".
    String authType = "Default";
    String entryAuthType = template.getEntryFieldValue(AUTH_TYPE_FIELD);
    if(entryAuthType != null && entryAuthType.trim().length() > 0)
      authType = entryAuthType;

    String authUrl = "";
    String entryAuthUrl = template.getEntryFieldValue(AUTH_URL_FIELD);
    if(entryAuthUrl != null)
      authUrl = entryAuthUrl;

    uc.setAuthenticationType(authType);
    uc.setAuthenticationURL(authUrl);
    uc.setOriginatingPage(SurveyUtilities.buildOriginalURL(request));
    uc.setOriginatingPageShort(SurveyUtilities.buildOriginalURL(request, false));

    // Any non-blank value in the required field means authentication is required; for example, " "
    // gives false and "Yes" gives true.
    if(template.getEntryFieldValue(AUTH_REQUIRED_FIELD) != null && template.getEntryFieldValue(AUTH_REQUIRED_FIELD).trim().length() > 0)
      return true;
    else
      return false;
  }
  
	@SuppressWarnings("unused")
  private static String authRequiredMsg = "Authentication Required";
	@SuppressWarnings("unused")
  private static String credentialsMsg = "This user does not have the required credentials for this resource";
	
	/**
	 * Field ids requested from the template and read back by initAuthenticationType.
	 */
	private static String AUTH_REQUIRED_FIELD = "700003001";
	private static String AUTH_TYPE_FIELD = "700003000";
	private static String AUTH_URL_FIELD = "700003002";
}
