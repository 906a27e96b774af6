/*
 * Per-session user state: login flags, names, messages, the page to return to, and the AR context
 * that CustomerSession uses to run requests as this user. All the strings except
 * authenticationType start as "", so they can be printed or compared before they are set.
 */
package com.kd.kineticSurvey.beans;

import java.io.Serializable;

import com.kd.arsHelpers.HelperContext;

/**
 * What the application knows about the user of an HTTP session. It is kept in the session under
 * "UserContext". The AR server context is transient, so a restored session has to log in again.
 */
public class UserContext implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A new session starts unauthenticated with an empty user name.
	 */
	private boolean authenticated = false;
	private String userName = "";
	private String authenticationType = null;
	private String authenticationURL = "";
	private String errorMessage = "";
	private String successMessage = "";
	private String originatingPage = "";
	/**
	 * originatingPageShort, inRedirect and arServer have setters only in this class.
	 */
	private String originatingPageShort = "";
	private boolean inRedirect = false;
	private String arServer = "";
	/**
	 * Null until setArContext is called, after clearArContext, and after the session is
	 * deserialized. While it is null, CustomerSession leaves the handler's context as it was, and
	 * checkAccessToTemplate refuses any template that names a group.
	 */
	private transient HelperContext arContext = null;

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(String authenticationType) {
		this.authenticationType = authenticationType;
	}

	public String getAuthenticationURL() {
		return authenticationURL;
	}

	public void setAuthenticationURL(String authenticationURL) {
		this.authenticationURL = authenticationURL;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getSuccessMessage() {
		return successMessage;
	}

	public void setSuccessMessage(String successMessage) {
		this.successMessage = successMessage;
	}

	public String getOriginatingPage() {
		return originatingPage;
	}

	public void setOriginatingPage(String originatingPage) {
		this.originatingPage = originatingPage;
	}

	public void setOriginatingPageShort(String originatingPageShort) {
		this.originatingPageShort = originatingPageShort;
	}

	public void setInRedirect(boolean inRedirect) {
		this.inRedirect = inRedirect;
	}

	public void setArServer(String arServer) {
		this.arServer = arServer;
	}

	public HelperContext getArContext() {
		return arContext;
	}

	public void setArContext(HelperContext arContext) {
		this.arContext = arContext;
	}

	public void clearArContext() {
		this.arContext = null;
	}
}
