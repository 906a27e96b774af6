package com.kd.kineticSurvey.servlets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Gives the HTTP session of a request, creating it when the request has none.
 */
public class Session {
	public static HttpSession validateSession(HttpServletRequest request) {
		return request.getSession(true);
	}
}
