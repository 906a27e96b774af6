/*
 * Guards the admin console, so a request reaches the rest of the chain only when the session's
 * user is authenticated and allowed. An unauthenticated user is marked for "Config" authentication
 * and handed to an Authenticator. An authenticated user must either have signed in that way or be
 * an AR admin user. The UserContext is written back to the session only on the pass path, and any
 * exception is logged and stops the request.
 */
package com.kd.kineticSurvey.filters;

import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.UserContext;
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

public class AdminConsoleFilter implements Filter
{
  private static final Logger logger = SurveyLogger.getLogger();
  private static String authRequiredMsg = "Authentication Required";
	private static String credentialsMsg = "This user does not have the required credentials for this resource";

  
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
    // Before init or after destroy, the filter returns without calling the chain, so the request
    // goes no further.
    if(filterConfig == null)
      return;

    boolean halt = false;
    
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
    		// The type and originating URLs are set before the Authenticator is obtained, because
    		// it is built from this UserContext.
    		initAuthenticationType(userContext, request);
        Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);         
        boolean authorized = authenticator.authorizeSession();
        // When authorization fails, the chain is not called and the filter itself writes no
        // response.
        if(!authorized)
          halt = true;
      }
      else //Existing session already authenticated
      {    	  
    		if(!hasPermission(userContext))
    		{
    			// Resets the context to default authentication and records the page the user came
    			// from before the denial is handled.
    			userContext.setAuthenticationType("Default");
    			userContext.setAuthenticationURL("");          
    			userContext.setOriginatingPage(SurveyUtilities.buildOriginalURL(request));
    			userContext.setOriginatingPageShort(SurveyUtilities.buildOriginalURL(request, false));    			
    			Authenticator.getAuthenticatorInstance(request, response, userContext).handleIncorrectPermissions(credentialsMsg);
    			halt = true;
      	}
      }
    }
    catch (Exception e)
    {
      logger.error("Console Filter Failed: ", e);
      halt = true;      
    }

    if(!halt)
    {
      httpSession.setAttribute("UserContext", userContext);
      chain.doFilter(request, response);
    }    
  }

  
	private void initAuthenticationType(UserContext uc, HttpServletRequest request)
  {
		uc.setAuthenticationType("Config");    
    uc.setOriginatingPage(SurveyUtilities.buildOriginalURL(request));
    uc.setOriginatingPageShort(SurveyUtilities.buildOriginalURL(request, false));
  }	
  
  /**
   * Sessions authenticated through "Config" pass at once; other sessions pass only if isAdminUser
   * returns true. Any exception, including one from a null AR context, is logged and counts as no
   * permission.
   */
  private boolean hasPermission(UserContext uc)
  {
    if(uc.getAuthenticationType() != null && uc.getAuthenticationType().equalsIgnoreCase("Config") && uc.isAuthenticated())
      return true;
    else
    {
      boolean hasPermission = false;
      try
      {
      	hasPermission = uc.getArContext().isAdminUser();        
      }
      catch(Exception e)
      {
        logger.error("There was a problem checking permissions for " + uc.getUserName() + ".", e);
      }
      return hasPermission;
    }
  }  
}
