/*
 * Makes sure each request carries the browser's time zone offset as the request attribute
 * tzOffset. The offset comes from the tzOffset parameter first, then from the tz cookie. With
 * neither, the request is forwarded to a detection JSP instead of the chain. An AJAX request
 * carrying the parameter is answered directly: the filter sets the cookie and returns JSON without
 * calling the chain, so later requests find the cookie.
 */
package com.kd.kineticSurvey.filters;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

public class TimeZoneDetectionFilter implements Filter
{
	public static final String CHARSET = "UTF-8";
	public static final String COOKIE_NAME = "tz";
	public static final String COOKIE_VALUE_PARAMETER_NAME = "tzOffset";
     
  public TimeZoneDetectionFilter()
  {
  }
     
  public void init(FilterConfig fc) throws ServletException
  {
  }
 
  public void destroy()
  {
  }
     
  public void doFilter(ServletRequest servletRequest,
                       ServletResponse servletResponse,
                       FilterChain filterChain) 
                           throws IOException, ServletException
  {
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    HttpServletResponse response = null;
    // Non-HTTP responses are refused, because the filter needs to set cookies and forward on an
    // HTTP response.
    if(!(servletResponse instanceof HttpServletResponse))
    	throw new ServletException("The request could not be processed.");
    
    response = (HttpServletResponse) servletResponse;
    String timezone = getCookieValue(request, COOKIE_NAME);
         
    if (request.getParameter(COOKIE_VALUE_PARAMETER_NAME) != null)
    {
    	request.setAttribute(COOKIE_VALUE_PARAMETER_NAME, getTimeZone(request.getParameter(COOKIE_VALUE_PARAMETER_NAME)));
    	if(isAjaxRequest(request))
    	{
    		// Reads back the attribute just set, so the cookie holds the parameter value as
    		// returned by getTimeZone.
    		String cookieValue = (String)request.getAttribute(COOKIE_VALUE_PARAMETER_NAME);
    		Cookie cookie = new Cookie(COOKIE_NAME, cookieValue);
                 // Scoping the cookie to the context path sends it with every request to this
                 // application.
                 cookie.setPath(request.getContextPath());
                 response.addCookie(cookie);	
                 
    		response.setCharacterEncoding(CHARSET);
    		response.setContentType("application/json");      
    		PrintWriter out = response.getWriter();
    		Map<String, Object> output = new LinkedHashMap<String, Object>();
    		// For an offset of "-300", the body is {"responseCode":200,"responseMessage":"-300"};
    		// LinkedHashMap keeps this key order.
    		output.put("responseCode", 200L);
    		output.put("responseMessage", cookie.getValue());
    		out.println(JSONValue.toJSONString(output));
    	}
    	else //Not an ajax request, continue as normal
    		filterChain.doFilter(request, response);
    }
    else
    {
    	if(timezone != null)
    	{
    		request.setAttribute(COOKIE_VALUE_PARAMETER_NAME, getTimeZone(timezone));
    		filterChain.doFilter(request,response);
        }
    	else
    	{
    		// With neither the parameter nor the cookie, the forwarded JSP produces the response
    		// and the chain is not called.
    		response.setCharacterEncoding(CHARSET);
        	RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/jsp/detectTimezone.jsp");
    		dispatcher.forward(request, response);
    	}
    }
         
  }
     
	// The offset is passed through unchanged
	private static String getTimeZone(String timeZone)
	{
		return timeZone;
	}
 
  /**
   * Returns the value of the first cookie with this name, or null when the request has no cookies
   * or none matches.
   */
  private String getCookieValue(final HttpServletRequest request,
                                final String cookieName)
  {
    String result = null;
    Cookie[] cookies = request.getCookies();
 
    if (cookies != null)
    {
      for (Cookie cookie : cookies)
      {
        if (cookieName.equals(cookie.getName()))
        {
          result = cookie.getValue();
          break;
        }
      }
    }
    return result;
  }
  
  private boolean isAjaxRequest(HttpServletRequest request)
  {
  	// True when X-Requested-With equals XMLHttpRequest, sent either as a header or as a request
  	// parameter.
  	return "XMLHttpRequest".equals(request.getHeader("X-Requested-With")) || "XMLHttpRequest".equals(request.getParameter("X-Requested-With"));
  }
  
  /**
   * This check and the two below also accept a _method parameter in place of the real HTTP method,
   * ignoring case. For example, a POST with _method=DELETE matches both isPost and isDelete.
   */
  private boolean isPost(HttpServletRequest request)
  {
  	return "POST".equalsIgnoreCase(request.getMethod()) || "POST".equalsIgnoreCase(request.getParameter("_method"));
  }
  
  private boolean isGet(HttpServletRequest request)
  {
  	return "GET".equalsIgnoreCase(request.getMethod()) || "GET".equalsIgnoreCase(request.getParameter("_method"));
  }
  
  private boolean isDelete(HttpServletRequest request)
  {
  	return "DELETE".equalsIgnoreCase(request.getMethod()) || "DELETE".equalsIgnoreCase(request.getParameter("_method"));
  }
}
