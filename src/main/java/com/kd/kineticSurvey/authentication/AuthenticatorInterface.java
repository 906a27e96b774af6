package com.kd.kineticSurvey.authentication;

/**
 * Implemented through Authenticator and obtained from Authenticator.getAuthenticatorInstance.
 */
public abstract interface AuthenticatorInterface {
  public abstract boolean authorizeSession() throws Exception;
  
  public abstract void authenticate(String userName, String password, String authString) throws Exception;
  
  public abstract void logout() throws Exception;
  
  public abstract void handleIncorrectPermissions(String message) throws Exception;
}
