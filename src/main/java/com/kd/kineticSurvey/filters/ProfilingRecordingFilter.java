/*
 * Attaches the session's profiling recording, if there is one, to the Profiler for this request
 * before passing the request on. A recording is made active only when its id is stored in the
 * session and the recording exists and is still active. In every other case the active recording
 * is cleared. Errors are printed to standard error, and the chain always runs.
 */
package com.kd.kineticSurvey.filters;

import com.kd.kineticSurvey.servlets.Session;
import com.kd.ksr.profiling.Profiler;
import com.kd.ksr.profiling.Recording;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ProfilingRecordingFilter implements Filter
{

  public void init(FilterConfig config) throws ServletException
  {
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain next) throws IOException, ServletException
  {
    try
    {
      HttpSession session = Session.validateSession((HttpServletRequest)req);
      String id = (String)session.getAttribute("com.kd.ksr.profiling.RecordingId");
      if(id != null)
      {
        Recording recording = Profiler.getRecording(id);
        if(recording != null && recording.active())
          Profiler.setActiveRecording(recording);
        else
          Profiler.clearActiveRecording();
      }
      else
      {
        Profiler.clearActiveRecording();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace(System.err);
    }
    next.doFilter(req, res);
  }

  public void destroy()
  {
  }

}
