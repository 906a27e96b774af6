/*
 * Serves the admin console page. It reads per-user state from the session's UserContext, copies it
 * into request attributes and forwards to adminConsole.jsp. The active tab, the config page and
 * the success and error messages are read once and then cleared from the session or UserContext,
 * so they show on one render only. Two values are cached in the session on first use: the default
 * task server looked up through RemedyHandler, and the HTML option list of applications. Any
 * exception is logged and handed to sendToErrorPage instead of the JSP.
 */
package com.kd.kineticSurvey.consoles;

import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.servlets.KineticSurvlet;
import com.kd.kineticSurvey.servlets.Session;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AdminConsole extends KineticSurvlet
{

  @Override
  protected void processRequest(HttpServletRequest request, HttpServletResponse response)
  {    
    try
    {
      HttpSession session = Session.validateSession(request);
      UserContext userContext = (UserContext)session.getAttribute("UserContext");
      String authType = userContext.getAuthenticationType();
      HelperContext helper = userContext.getArContext();
      RequestDispatcher dispatcher = null;
      // A value left in the session by an earlier step wins over the request parameter. The
      // session copy is removed further down, so a reload falls back to the parameter.
      String curActive = (String)session.getAttribute("curActive");
      if(curActive == null)
        curActive = request.getParameter("curActive");
      
      // Looked up once per session, and only when an AR context exists; later requests reuse the
      // cached value.
      if(session.getAttribute("kineticTaskServer") == null && helper != null)
      {
	      RemedyHandler remedyHandler = new RemedyHandler(userContext.getArContext());
	      String kineticTaskServer = remedyHandler.getConfigurationValue("Default Kinetic Task Server");
	      session.setAttribute("kineticTaskServer", kineticTaskServer);
      }
      
      String configPage = (String)session.getAttribute("configPage");
      if(configPage == null)
        configPage = request.getParameter("configPage"); 

      String importSuccessMessage = "";
      String importErrorMessage = "";
      String exportSuccessMessage = "";
      String exportErrorMessage = "";
      String configSuccessMessage = "";
      String configErrorMessage = "";
      // Only the tab named by curActive receives the UserContext messages, and the other messages
      // stay empty. For example, curActive "export" fills only exportSuccessMessage and
      // exportErrorMessage.
      if(curActive != null)
      {
        if(curActive.equals("import"))
        {
          importSuccessMessage = userContext.getSuccessMessage();
          importErrorMessage = userContext.getErrorMessage();
        }
        if(curActive.equals("export"))
        {
          exportSuccessMessage = userContext.getSuccessMessage();
          exportErrorMessage = userContext.getErrorMessage();
        }
        if(curActive.equals("web_properties"))
        {
          configSuccessMessage = userContext.getSuccessMessage();
          configErrorMessage = userContext.getErrorMessage();
        }
      }
      // Cleared every time, so a message is shown at most once even when curActive matches no tab.
      userContext.setSuccessMessage("");
      userContext.setErrorMessage("");      
      
      request.setAttribute("importSuccessMessage", importSuccessMessage);
      request.setAttribute("importErrorMessage", importErrorMessage);
      request.setAttribute("exportSuccessMessage", exportSuccessMessage);
      request.setAttribute("exportErrorMessage", exportErrorMessage);
      request.setAttribute("configSuccessMessage", configSuccessMessage);
      request.setAttribute("configErrorMessage", configErrorMessage);
      request.setAttribute("authType", authType);
      request.setAttribute("curActive", curActive);
      request.setAttribute("configPage", configPage);
      
      session.removeAttribute("curActive");
      session.removeAttribute("configPage");

      String selectedApplication = "";
      // Built once per session. With an empty selection no option is marked selected, because
      // neither name equals "".
      if(session.getAttribute("applicationOptions") == null)
	session.setAttribute("applicationOptions", this.getApplicationOptions(selectedApplication));
      
      dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/adminConsole.jsp");
      dispatcher.forward(request, response);
    }
    catch (Exception e)
    {
      logger.error("Admin Console had an unexpected exception:", e);
      sendToErrorPage(e, request, response, "", null);
    }    
  }
  
  private String getApplicationOptions(String selectedApp)
  {
    StringBuilder options = new StringBuilder();
    String[] applications = {"Kinetic Request", "Kinetic Survey"};
    
    for(String app : applications)
    {
      boolean selected = false;
      if(app.equalsIgnoreCase(selectedApp))
	selected = true;
      
      String option = buildOptionElement(app, app, selected);
      options.append(option);
    }
    
    return options.toString();
  }
  
  /**
   * Example: ("Kinetic Survey", "Kinetic Survey", false) gives <option value="Kinetic
   * Survey">Kinetic Survey</option>. With true, the tag also carries selected="selected" followed
   * by a space before the closing bracket.
   */
  private String buildOptionElement(String value, String label, boolean selected)
  {
    StringBuilder el = new StringBuilder();
    
    el.append("<option value=\"").append(value).append("\"");
    if(selected)
      el.append(" selected=\"selected\"").append(" ");
    el.append(">");
    
    el.append(label).append("</option>");
    return el.toString();
  }  
}
