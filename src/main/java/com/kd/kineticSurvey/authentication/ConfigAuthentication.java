/*
 * Authenticates users of the configuration screens. The locally configured admin name and password
 * are accepted without contacting the AR server. During initial startup anything else is refused
 * with a message. Otherwise the normal AR login is tried, and on success the type switches to
 * Default so later requests use the standard authenticator.
 */
package com.kd.kineticSurvey.authentication;

import com.bmc.arsys.api.ARException;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;

public class ConfigAuthentication extends ARSDirectAuthentication {


    @Override
    public void authenticate(String userName, String password, String authString) throws ARException {
        UserContext userContext = getUserContext();
        //check if user matches the admin username and password for local configuration.
        if (userName.equals(RemedyHandler.CONFIG_ADMIN_USER) && password.equals(RemedyHandler.CONFIG_ADMIN_PWD)) {
            //go for the initialization
            userContext.setAuthenticated(true);
            // No AR context is attached on this path, so validate's AR-context check does not pass
            // for this session.
            userContext.setUserName(userName + "(local configuration only)");
        } else {
            // Compared to "true" ignoring case, so "TRUE" also blocks the AR fallback.
            if (RemedyHandler.INITIAL_STARTUP.equalsIgnoreCase("true")) {
                userContext.setErrorMessage("Configuration login incorrect.  Please try again.");
            } else {
                super.authenticate(userName, password, authString);
                // The inherited login swallows failures, so the flag is the only sign of success
                // here.
                if (userContext.isAuthenticated()) {
                    userContext.setAuthenticationType(Authenticator.AUTH_TYPE_DEFAULT);
                }
            }
        }
    }
}
