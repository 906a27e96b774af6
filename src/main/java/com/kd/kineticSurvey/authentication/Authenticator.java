/*
 * Base class for pluggable authenticators. A static factory picks a subclass from the
 * UserContext's authentication type, creates it reflectively and binds the request, response,
 * context and request type. Subclasses log in to the AR server either by impersonation on a copy
 * of the default helper context or by a direct login, and they record the result on the
 * UserContext, which validate checks later. AR errors become user messages, and an expired
 * password leads to a redirect to a template page. SSO adapter properties are read once into a
 * static cache shared by all instances.
 */
package com.kd.kineticSurvey.authentication;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.StatusInfo;
import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.kineticSurvey.servlets.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public abstract class Authenticator implements AuthenticatorInterface {
    protected Authenticator() {
    }

    /**
     * Only a successful load is cached; a missing or unreadable file returns null without caching,
     * so later calls try again.
     */
    public Properties getProperties() {
        if (properties != null) {
            return properties;
        }
        String fileName = RemedyHandler.SSO_ADAPTER_PROPERTIES;
        // A blank path means no SSO properties are configured.
        if (fileName == null || fileName.trim().length() <= 0) {
            return null;
        }
        File propFile = new File(fileName);
        if (!propFile.exists() || !propFile.canRead()) {
            if(logger.isDebugEnabled())
                logger.debug("There was a problem finding/reading the SSO Properties file: " + fileName);
            return null;
        }
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(propFile)) {
            props.load(in);
        } catch (Exception e) {
            if(logger.isDebugEnabled())
                logger.debug("There was a problem finding/reading the SSO Properties file: " + e.getMessage());
            properties = null;
            return null;
        }
        properties = props;
        return props;
    }
    
    /**
     * Throws unless the context exists, has an AR context and is marked authenticated; the
     * identifier only tags the log line.
     */
    public final void validate(String identifier) throws Exception {
        UserContext uc = getUserContext();

        if(uc != null && uc.getArContext() != null && uc.isAuthenticated()) {
            //just have a basic check for now.
            return;
        } else {
            String error = "userContext was not setup correctly by authenticator class " + this.getClass().getName();
            logger.error("{" + identifier + "}:" + error);
            throw new Exception(error);
        }
    }
    
    public String getLogoutPage() {
        return this.logoutPage;
    }
    
    protected void setLogoutPage(String url) {
        this.logoutPage = url;
    }
    
    /**
     * Matches the name ignoring case and returns the first hit; returns null when the request has
     * no cookies.
     */
    protected Cookie getCookie(String cookieName) {
        Cookie[] allCookies = getRequest().getCookies();
        if(allCookies != null) {
            for(int i=0; i < allCookies.length; i++) {
                if(allCookies[i].getName().equalsIgnoreCase(cookieName)) {
                    return allCookies[i];
                }
            }
        }
        return null;
    }
    
    /**
     * encodeRedirectURL lets the container add the session id when cookies are unavailable.
     */
    protected void doRedirect(String url) throws IOException {
        this.getResponse().sendRedirect(this.response.encodeRedirectURL(url));
    }
    
    /**
     * Texts are joined with no separator, so statuses 59 then 149 give "Authentication failedA
     * user name must be supplied". A null or empty list yields "".
     */
    protected String buildLoginStatusMessage(List<StatusInfo> siList, String userName) {
        String retVal = "";
        if (siList != null && !siList.isEmpty()) {
            StringBuilder statusText = new StringBuilder();
            for (StatusInfo si : siList) {
                if (si.getMessageNum() == 59L) {
                    statusText.append("Authentication failed");
                } else if (si.getMessageNum() == 623L) {
                    statusText.append("Authentication failed");
                } else if (si.getMessageNum() == 149L) {
                    statusText.append("A user name must be supplied");
                } else {
              statusText.append(si.getMessageText());
                }
            }
            retVal = statusText.toString();
        }
        return retVal;
    }
  
  /**
   * Passwordless login: impersonation needs the default user to be an administrator; otherwise a
   * direct login is made with an empty password.
   */
  protected void intializeUserSession(String userName) throws Exception {
    HelperContext helperContext = null;
    if (RemedyHandler.usesImpersonatedUser()) {
      if (RemedyHandler.isDefaultUserAdmin()) {
        // A copy is used so setting the impersonated user leaves the shared default context
        // unchanged.
        helperContext = RemedyHandler.getDefaultHelperContext().getCopy();
        helperContext.setImpersonatedUser(userName);
        if(logger.isDebugEnabled()) {
          logger.debug(loggerID + " logged in [" + userName + "] using ARImpersonatedUser.");
        }
      } else {
        throw new Exception("The default user must be a Remedy Administrator to Impersonate users.");
      }
    } else {
      helperContext = new HelperContext(userName, "", getServerName(), getTcpPort(), getRpcPort(), Integer.valueOf(34));
      helperContext.login();
      if(logger.isDebugEnabled()) {
        logger.debug(loggerID + " logged in [" + userName + "] using standard ARS authentication");
      }
    }
    UserContext uc = getUserContext();
    uc.setAuthenticated(true);
    uc.setUserName(userName);
    uc.setArContext(helperContext);
    uc.setErrorMessage("");
  }
    
    /**
     * Keeps the user name but drops the AR context and marks the user unauthenticated, then
     * redirects to the template found for the originating page, or to srv=forcePasswordChange if
     * none is found.
     */
    private void forcePasswordChange(UserContext uc, HelperContext helperContext) throws Exception {
        //at this point, we want to redirect the user to a template form in the survey that prompts the user for a password change.
        String errorMsg = "Expired Password";
        String username = helperContext.getUserName();
        
        logger.info(errorMsg);
        
        helperContext.setImpersonatedUser(null);
        //remove the context
        uc.setArContext(null);
        uc.setAuthenticated(false);
        uc.setUserName(username);
        uc.setErrorMessage(errorMsg);
        uc.setInRedirect(true);
        
        StringBuilder url = new StringBuilder(this.getRequest().getContextPath());
        url.append("/DisplayPage?");
        String id = SurveyUtilities.lookupForcePasswordChangeTemplate(uc.getOriginatingPage());
        if (id != null) {
            url.append("srv=");
            url.append(id);
        } else {
            url.append("srv=forcePasswordChange");
        }
        if(logger.isDebugEnabled()) {
            logger.debug("Redirecting user [" + uc.getUserName() + "] to force a password change: " + url);
        }
        // The updated context is stored in the session before the redirect so the template page
        // can read it.
        HttpSession httpSession = Session.validateSession(request);
        httpSession.setAttribute("UserContext", uc);
        
        doRedirect(url.toString());
    }
  
  /**
   * Success sets the name, AR context and authenticated flag and clears any old error. An
   * ARException records the message, leaves the user unauthenticated and is rethrown. A forced
   * password change returns early without authenticating.
   */
  protected void intializeUserSession(String userName, String password, String authenticationText) throws ARException {
    HelperContext helperContext = null;
    UserContext uc = getUserContext();
    try {
      if (RemedyHandler.usesImpersonatedUser()) {
          helperContext = RemedyHandler.getDefaultHelperContext().getCopy();
          // Same client type value as the direct-login branch passes to its constructor.
          helperContext.setClientType(34);
          helperContext.setImpersonatedUser(userName, password, authenticationText);
          if(logger.isDebugEnabled()) {
            logger.debug(loggerID + " logged in [" + userName + "] using set impersonated user.");
          }
          if (RemedyHandler.supportForUserPasswordChange) {
              // A failed password-expiry check is only logged, so the login still succeeds.
              try { 
                logger.trace("Authenticator::initializeUserSession - checking if the user requires a password change.");
                if (RemedyHandler.isForcePwdChange(helperContext)) {
                    forcePasswordChange(uc, helperContext);
                    return;
                }
              } catch (Exception e) {
                  if (logger.isDebugEnabled())
                      logger.debug(e.getMessage());
              }
          }
      } else {
          helperContext = new HelperContext(userName, password, getServerName(), getTcpPort(), getRpcPort(), Integer.valueOf(34));
          helperContext.setAuthentication(authenticationText);
          helperContext.login();
          if(logger.isDebugEnabled()) {
            logger.debug(loggerID + " logged in [" + userName + "] using standard ARS authentication");
          }
          if (RemedyHandler.supportForUserPasswordChange) {
              try { 
                logger.info("Authenticator::initializeUserSession - checking if the user requires a password change.");
                if (RemedyHandler.isForcePwdChange(helperContext)) {
                    forcePasswordChange(uc, helperContext);
                    return;
                }
              } catch (Exception e) {
                  if (logger.isDebugEnabled())
                      logger.debug(e.getMessage());
              }
          }
      }
    } catch (ARException are) {
        handleLoginError(are, userName);
        throw are;
    }
    // Reached only after a successful login with no forced password change.
    uc.setUserName(userName);
    uc.setArContext(helperContext);
    uc.setAuthenticated(true);
    uc.setErrorMessage("");
  }
  
  protected UserContext getUserContext() {
    return this.userContext;
  }
  
  /**
   * The connection getters return RemedyHandler defaults; subclasses can override them to reach
   * another server.
   */
  protected int getTcpPort() {
    return RemedyHandler.DEFAULT_TCP;
  }
  
  protected HttpServletRequest getRequest() {
    return this.request;
  }
  
  protected HttpServletResponse getResponse() {
      return this.response;
  }
  
  protected String getServerName() {
    return RemedyHandler.DEFAULT_SERVER;
  }
  
  protected int getRpcPort() {
    return RemedyHandler.DEFAULT_RPC;
  }
  
  protected String getRequestType() {
    return this.requestType;
  }
  
  
    /**
     * Returns a copy of the default context's server user, or null if there is no default context
     * or the copy fails.
     */
    protected ARServerUser getAdminUser() {
        ARServerUser adminUser = null;
        try {
            HelperContext hc = RemedyHandler.getDefaultHelperContext();
            if(hc != null && hc.getContext() != null) {
                adminUser = hc.getContextCopy();
                return adminUser;
            } else {
                return null;
            }
        } catch (Exception e) {
          logger.debug("There was an error generating a helperContext copy");
          return null;
        }
    }
    
    private void handleLoginError(ARException are, String userName) {
        // The message is set and the flag cleared before the caller rethrows, so the context shows
        // the failure either way.
        getUserContext().setErrorMessage(buildLoginStatusMessage(are.getLastStatus(), userName));
        getUserContext().setAuthenticated(false);
        if(logger.isDebugEnabled()) {
            logger.debug(loggerID + " authentication failed because [" + getUserContext().getErrorMessage() + "].");
        }
    }
  
  

  
  protected static String loggerID = "AUTH::";
  
  
  /**
   * The context, request and response are assigned only by getAuthenticatorInstance, so an
   * instance built any other way has them null.
   */
  private UserContext userContext = null;
  private HttpServletRequest request = null;
  private HttpServletResponse response = null;
  private String logoutPage = "";
  /**
   * Stays HTML unless the request sends a non-blank X-Requested-With header.
   */
  private String requestType = Authenticator.HTML_REQUEST_TYPE;

  public static final String AUTH_TYPE_EXTERNAL = "External";
  public static final String AUTH_TYPE_DEFAULT = "Default";
  public static final String AUTH_TYPE_UNKNOWN = "Unknown";
  public static final String AUTH_TYPE_CONFIG = "Config";
  public static final String DEFAULT_ARS_CLASS = "com.kd.kineticSurvey.authentication.ARSDirectAuthentication";
  public static final String DEFAULT_CONFIG_CLASS = "com.kd.kineticSurvey.authentication.ConfigAuthentication";
  public static final String REQUEST_TYPE_HEADER = "X-Requested-With";
  public static final String XML_REQUEST_TYPE = "XMLHttpRequest";
  public static final String HTML_REQUEST_TYPE = "HTMLHttpRequest";
  
  public static Logger logger = SurveyLogger.getLogger();
  
  /**
   * Static, so one cache serves every authenticator instance.
   */
  private static Properties properties = null;
  
  /**
   * A null context or a blank type falls back to Default. A header value of "XMLHttpRequest" makes
   * subclasses answer with error codes instead of redirects.
   */
  public static Authenticator getAuthenticatorInstance(HttpServletRequest request, HttpServletResponse response, UserContext uc) throws Exception {
    String authType = Authenticator.AUTH_TYPE_DEFAULT;
    if(uc != null && uc.getAuthenticationType() != null && uc.getAuthenticationType().trim().length() > 0) {
      authType = uc.getAuthenticationType();
    }
    
    Class authenticatorClass = getAuthenticatorClass(authType);

    // The chosen class must have a no-argument constructor reachable from this package.
    Authenticator auth = (Authenticator)authenticatorClass.newInstance();
    
    auth.userContext = uc;
    auth.request = request;
    auth.response = response;
    String requestType = request.getHeader(Authenticator.REQUEST_TYPE_HEADER);
    if(requestType != null && requestType.trim().length() > 0) {
      auth.requestType = requestType;
    }
    return auth;
  }
  
  
  /**
   * The match ignores case: External uses the configured SSO adapter, Config uses
   * ConfigAuthentication, and every other type, Unknown included, uses ARSDirectAuthentication.
   */
  private static Class getAuthenticatorClass(String authenticationType) throws ClassNotFoundException {
    String authClassName = Authenticator.DEFAULT_ARS_CLASS;
    if(authenticationType.equalsIgnoreCase(AUTH_TYPE_EXTERNAL)) {
      authClassName = RemedyHandler.SSO_ADAPTER_CLASS;
    } else if (authenticationType.equalsIgnoreCase(AUTH_TYPE_CONFIG)) {
        authClassName = Authenticator.DEFAULT_CONFIG_CLASS;
    }
    
    try {
        // A load failure is logged and rethrown to the factory's caller.
        return Class.forName(authClassName);
    } catch (ClassNotFoundException ce) {
        logger.debug(loggerID + " unable to load Class for SSO Adaptor [" + RemedyHandler.SSO_ADAPTER_CLASS + "]");
        throw ce;
    }
    
  }
  
  
}
