/*
 * Web console for the Profiler: it shows profiles and recordings, and it runs control actions such
 * as reset, enable, disable, and starting, ending and deleting recordings. doGet checks parameters
 * in a fixed priority: "srv" first, then "rid", then no "action" (the manager page), then the
 * named action. Successful actions redirect to the bare request URI, while an unknown action
 * re-renders the manager page with a warning. The chosen view and a started recording's id are
 * kept in the session, and destroy drops all recordings when the servlet shuts down.
 */
package com.kd.ksr.servlets;

import com.kd.kineticSurvey.servlets.Session;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.profiling.Profiler;
import com.kd.ksr.profiling.Recording;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Servlet implementation class for Servlet: PerformanceManager
 *
 */
@SuppressWarnings("serial")
public class PerformanceManager extends HttpServlet {
	/**
	 * These are the only accepted values of the "view" parameter; any other value is ignored, so
	 * the session keeps its earlier choice.
	 */
	private static final List<String>		viewWhiteList		= new ArrayList<String>() {{
		add("groupedGraph");
		add("list");
		add("groupedList");
	}};	
     
	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#HttpServlet()
	 */
	public PerformanceManager() {
		super();
	}   	
	
	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#destroy()
	 */
	@Override
	public void destroy() {
		// On shutdown, stored recordings and the active recording are discarded so they do not
		// outlive the servlet.
		Profiler.clearRecordings();
		Profiler.clearActiveRecording();
	}	
	
	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RequestDispatcher		dispatcher		= null;

		
		//Provides the URI and Query String attributes (escaping the
		// query string since it may contain malicious content)
		request.setAttribute("RequestUri", request.getRequestURI());
		// escapeHtml4 returns null for a null query string, so a request without one stores null.
		request.setAttribute("QueryString", StringEscapeUtils.escapeHtml4(request.getQueryString()));
		
		// This session holds the chosen view and the id of a started recording.
		HttpSession		session		= Session.validateSession(request);
		String			view		= request.getParameter("view");
		
		
		// The request attribute is set only when a whitelisted view arrives, and it is read back
		// from the session just written.
		if ( view != null && viewWhiteList.contains(view) ) {
			session.setAttribute("view", view);
			request.setAttribute("view", session.getAttribute("view"));
		}
		
		// "srv" wins over "rid": with both present, "rid" only selects which profile is shown for
		// the template.
		if ( request.getParameter("srv") != null ) {
			try {
				Template 	template		= TemplateCache.getTemplateByInstanceId(request.getParameter("srv"));
				
				
				request.setAttribute("Template", template);			
				
				
				// Without "rid" the global profile is shown; with an unknown "rid", no profile
				// attribute is set at all.
				if ( request.getParameter("rid") == null ) {
					request.setAttribute("profile", Profiler.getGlobalProfile());
				} else {
					Recording		recording		= Profiler.getRecording(request.getParameter("rid"));
					
					if ( recording != null ) {
						request.setAttribute("profile", recording.getProfiler().buildProfile());
						request.setAttribute("recording", recording);
					}
				}
			}catch ( Exception e ) {
				// Any failure in the template or profile lookup is rethrown as a ServletException.
				throw new ServletException(e);
			}
			
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/performance/reports/serviceItem.jsp");
			
			dispatcher.forward(request, response);
		} else if ( request.getParameter("rid") != null ) {
			Recording		recording		= null;
			
			// "Global" is a reserved id that selects the global recording instead of a stored one.
			if ( "Global".equals(request.getParameter("rid")) ) {
				recording = Profiler.getGlobalRecording();
			} else {
				recording = Profiler.getRecording(request.getParameter("rid"));
			}
			
			if ( recording != null ) {
				request.setAttribute("recording", recording);
			}
			
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/performance/recording.jsp");
			dispatcher.forward(request, response);
		} else if ( request.getParameter("action") == null ) {
			// A request with none of srv, rid or action shows the main manager page.
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/performance/manager.jsp");
			dispatcher.forward(request, response);
		} else {
			if ( "clear".equals(request.getParameter("action")) ) {
				Profiler.resetGlobalProfiler();
			} else if ( "clearRecordings".equals(request.getParameter("action")) ) {
				Profiler.clearRecordings();
			} else if ( "enable".equals(request.getParameter("action")) ) {
				Profiler.enableGlobalAnalytics();
			} else if ( "endRecording".equals(request.getParameter("action")) ) {
				// The active recording is cleared before the named one is ended; the end call is
				// skipped if no recording has that id.
				Profiler.clearActiveRecording();
				
				Recording		recording		= Profiler.getRecording(request.getParameter("id"));
				
				if ( recording != null ) {
					recording.end();
				}
			} else if ( "deleteRecording".equals(request.getParameter("action")) ) {
				Profiler.clearActiveRecording();
				Profiler.removeRecording(request.getParameter("id"));
			} else if ( "disable".equals(request.getParameter("action")) ) {
				Profiler.disableGlobalAnalytics();
			} else if ( "startRecording".equals(request.getParameter("action")) ) {
				// The id joins the session id and the current millis, so session "abc" at 1000
				// gives "abc-1000".
				Recording		recording		= Profiler.startRecording(session.getId()+"-"+System.currentTimeMillis());
				
				if ( recording != null ) {
					session.setAttribute("com.kd.ksr.profiling.RecordingId", recording.getId());
					request.setAttribute("recording", recording);
				}
			} else {
				// The action is escaped before being echoed, and the early return skips the
				// redirect below, since a response cannot be redirected after it has been
				// forwarded.
				request.setAttribute("warning", "Unknown action '"+StringEscapeUtils.escapeHtml4(request.getParameter("action"))+"'.");
				request.getRequestDispatcher("/resources/consoles/jsp/performance/manager.jsp").forward(request, response);
				return;
			}
			
			
			// The redirect drops the query string, so reloading the page shows the manager instead
			// of repeating the action.
			response.sendRedirect(request.getRequestURI());
		}
		
	}  	
}
