/*
 * Declares the four authenticator operations: checking a session, logging in, logging out and
 * handling denied permissions.
 */
package com.kd.kineticSurvey.authentication;

public interface AuthenticatorInterface {
  public boolean authorizeSession() throws Exception;
  
  public void authenticate(String userName, String password, String authString) throws Exception;
  
  public void logout() throws Exception;
  
  public void handleIncorrectPermissions(String message) throws Exception;
}
