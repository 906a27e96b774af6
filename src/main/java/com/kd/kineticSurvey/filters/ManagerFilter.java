/*
 * Guards manager pages with the same flow as the admin console filter, but the permission test is
 * AR group membership instead of admin status. A user passes as a manager by matching the manager
 * group sets, or as a migrator by matching the migrator sets. Each rule pairs base groups, each
 * checked on its own, with designated groups passed to a single check. Unlike the admin filter,
 * this one stores the UserContext in the session before authorizeSession runs and again on denial,
 * so those changes persist even when the chain is not called.
 */
package com.kd.kineticSurvey.filters;

import com.kd.arsHelpers.HelperContext;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ManagerFilter implements Filter
{
  /**
   * This message goes to handleIncorrectPermissions, while the detailed group rules go only to the
   * debug log.
   */
  private static final String publicCredentialsMsg = "This user does not have the required credentials for this resource";
  
  //Managers and migrators must belong to all of their required groups and at least one of their designated groups
  private final String[] requiredManagerGroups = { "KS_SRV", "KS_CORE", "KS_MSG" };
  /**
   * The designated groups are passed together to one membership check, while the base groups above
   * are checked one at a time.
   */
  private final String[] managerGroups         = { "KS_SRV_Manager", "KS_RQT_Manager" };
  private final String[] requiredMigratorGroups = { "KS_SRV" };
  private final String[] migratorGroups         = { "KS_SRV_Migrator" };
  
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
        initAuthenticationType(userContext, request);
        Authenticator authenticator = Authenticator.getAuthenticatorInstance(request, response, userContext);
        // Stored before authorizeSession, so the session holds the Config type and the originating
        // pages even if authorization does not complete.
        httpSession.setAttribute("UserContext", userContext);
        boolean authorized = authenticator.authorizeSession();
        if(!authorized)
          halt = true;
      }
      else //Existing session already authenticated
      {
        if(!hasPermission(userContext))
        {
          userContext.setAuthenticationType("Default");
    		  userContext.setAuthenticationURL("");
    		  userContext.setOriginatingPage(SurveyUtilities.buildOriginalURL(request));
    		  userContext.setOriginatingPageShort(SurveyUtilities.buildOriginalURL(request, false));
    		  Authenticator.getAuthenticatorInstance(request, response, userContext).handleIncorrectPermissions(publicCredentialsMsg);
    		  httpSession.setAttribute("UserContext", userContext);
    		  halt = true;
    		}
      }
    }
    catch (Exception e)
    {
      Logger logger = SurveyLogger.getLogger();
      logger.error("Manager Filter Failed: ", e);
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
   * Config-authenticated sessions pass without a group check. Otherwise the manager rule is tried
   * first, then the migrator rule, and if both fail the rules are logged at debug level.
   * Exceptions, such as those from the group lookups, are logged at debug level and mean no
   * permission.
   */
  private boolean hasPermission(UserContext uc)
  {
    if(uc.getAuthenticationType() != null && uc.getAuthenticationType().equalsIgnoreCase("Config") && uc.isAuthenticated())
    {
      return true;
    }
    else
    {
      boolean hasPermission = false;
      try
      {
        HelperContext hc = uc.getArContext();
        if (belongsToGroups(hc, this.requiredManagerGroups, this.managerGroups))
        {
        	hasPermission = true;
        }
        else if (belongsToGroups(hc, this.requiredMigratorGroups, this.migratorGroups))
        {
        	SurveyLogger.getLogger().debug("Migrator user accessing the Admin Console: " + hc.getUserName());
        	hasPermission = true;
        }
        else
        	logPrivateCredentialsMsg(hc.getUserName());
      }
      catch(Exception e)
      {
        SurveyLogger.getLogger().debug(e);
      }
      
      return hasPermission;
    }
  }
  
  /**
   * Returns true only when the designated-group check passes and every base group check passes.
   * Example: a user in KS_SRV_Migrator and KS_SRV gets true for the migrator sets. A user in
   * KS_SRV_Manager and KS_SRV but not KS_CORE gets false for the manager sets, because the loop
   * breaks at KS_CORE. An empty base list leaves the result false.
   */
  private boolean belongsToGroups(HelperContext helperContext, String[] requiredBaseGroups, String[] designatedGroups) throws Exception
  {
    boolean returnValue = false;
    if (helperContext.userIsMemberOfGroup(designatedGroups))
    {
      for (String requiredBaseGroup : requiredBaseGroups)
      {
        if (!helperContext.userIsMemberOfGroup(requiredBaseGroup))
        {
          returnValue = false;
          break;
        }
        returnValue = true;
      }
    }
    return returnValue;
  }
  
  /**
   * Writes out both group rules at debug level, so the memberships a denied user lacks can be
   * traced.
   */
  private void logPrivateCredentialsMsg(String user)
  {
    Logger logger = SurveyLogger.getLogger();
		logger.debug("User [" + user + "] attempted to access the Administration Console, but does not have the proper credentials.");
		logger.debug("    Managers must belong to all of the following groups: " + StringUtils.join(this.requiredManagerGroups, ", "));
		logger.debug("      and at least one of the following groups: " + StringUtils.join(this.managerGroups, ", "));
		logger.debug("    Migrators must belong to all of the following groups: " + StringUtils.join(this.requiredMigratorGroups, ", "));
		logger.debug("      and at least one of the following groups: " + StringUtils.join(this.migratorGroups, ", "));
  }
}
