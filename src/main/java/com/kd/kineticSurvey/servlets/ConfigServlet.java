/*
 * Handles the administration console's settings form. Navigation parameters and non-POST requests
 * only set session attributes that pick a console page, then redirect to AdminConsole. A POST
 * carrying one of the submit-button keys is validated, merged into the current properties and
 * written back to the properties file. The admin password is checked against its stored encrypted
 * form and then re-encrypted with the possibly new encryption seed, and the server password is
 * encrypted on request. Every outcome ends in a redirect, with a message left on the user context,
 * and encryptString and decryptString build their cipher the same way so values round-trip under
 * one seed.
 */
package com.kd.kineticSurvey.servlets;

import com.kd.kineticSurvey.beans.CurrentProperties;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.StringEncrypter;
import com.kd.kineticSurvey.impl.SurveyLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * The path and File fields are assigned on each request that gets past navigation; storeProperties
 * writes through propertiesFile, so it must run only after those assignments.
 */
public class ConfigServlet extends KineticSurvlet {
	private String propertiesFilePath = null;
	private File propertiesFile = null;
	
	/**
	 * Prefix put on most log messages from this servlet so they can be picked out in the shared
	 * log.
	 */
	private static String loggerID = "CONFIG::";
	
	
	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
		logger = SurveyLogger.getLogger();
		if (logger.isDebugEnabled())  logger.debug("Request received to do configuration from Browser: " + request.getHeader("User-Agent"));
	    // The UserContext taken from the validated session supplies the user name for logging and
	    // receives the error and success messages set below.
	    HttpSession httpSession = Session.validateSession(request);
		UserContext userContext = (UserContext) httpSession.getAttribute("UserContext");

	    // The values edit, changeRemedy and changeAdminUser only navigate. Each stores itself as
	    // the session's configPage, marks web_properties active and redirects before any
	    // properties are read; any other value, or none, continues.
	    String configPage = request.getParameter("configPage");

	    try {
		    //If the configPage parameter indicates is anything other than "display" go to the admin console
		    if (configPage != null && configPage.equals("edit")) {
		    	httpSession.setAttribute("configPage", "edit");
		    	httpSession.setAttribute("curActive", "web_properties");
		    	response.sendRedirect("AdminConsole");
		    	return;
		    //If the configPage parameter indicates is anything other than "display" go to the admin console
		    } else if (configPage != null && configPage.equals("changeRemedy")) {
		    	httpSession.setAttribute("configPage", "changeRemedy");
		    	httpSession.setAttribute("curActive", "web_properties");
		    	response.sendRedirect("AdminConsole");
		    	return;
		    //If the configPage parameter indicates is anything other than "display" go to the admin console
		    } else if (configPage != null && configPage.equals("changeAdminUser")) {
		    	httpSession.setAttribute("configPage", "changeAdminUser");
		    	httpSession.setAttribute("curActive", "web_properties");
		    	response.sendRedirect("AdminConsole");
		        return;
		      }

		    // The path is looked up per request, and both the writability check and
		    // storeProperties use the File built from it.
		    propertiesFilePath = RemedyHandler.getPropertiesFilePath();
		    propertiesFile = new File(propertiesFilePath);

			if (logger.isDebugEnabled())  logger.debug(loggerID+" configuration invoked by [" + userContext.getUserName() + "].");

			// Request is a HTTP Get, redirect to the display page
			if (request.getMethod().equalsIgnoreCase("get")) {
				try {
					if (logger.isDebugEnabled())  logger.debug(loggerID+" ConfigServlet invoked through GET, POSTing instead.");
					httpSession.setAttribute("configPage", "display"); 
			    	httpSession.setAttribute("curActive", "web_properties");
					response.sendRedirect("AdminConsole");
				} catch (Exception e) {
					logger.error(loggerID+" Config Servlet Get Failed: ",e);
				}
			}
			if (!request.getMethod().equalsIgnoreCase("post"))  return;

			// The Properties returned here is modified by the steps below and then stored. The old
			// seed is captured first so stored secrets can still be checked and decrypted after
			// the form supplies a new one.
			CurrentProperties currentProperties = new CurrentProperties();
			Properties properties = currentProperties.getProperties();
			boolean success = false;
			String newEncryptionSeed = null;
			String oldEncryptionSeed = currentProperties.getProperty("ENCRYPTION_SEED");

			Map<String, String[]> requestParameters = request.getParameterMap();
			// Check we actually have something to process - only the form's submit buttons send these keys
			if (!requestParameters.containsKey("UpdateProperties") && !requestParameters.containsKey("ChangeRemedy") && !requestParameters.containsKey("ChangeAdminUser")) {
				try {
					httpSession.setAttribute("configPage", "display");
			    	httpSession.setAttribute("curActive", "web_properties");
			    	response.sendRedirect("AdminConsole");
			        return;
				} catch (Exception e) {
					logger.error(loggerID+ " Redirect Failed: ",e);
				}
				// Got nothing to process in the request, so make sure nothing happens.
				return;
			}

			// Changing the admin password needs the old one, encrypted with the old seed and
			// compared with the stored encrypted value; the two new entries must then match.
			// Either failure returns to changeAdminUser without saving.
			if (requestParameters.containsKey("CONFIG_ADMIN_PWD")) {
				String oldAdminPassword = requestParameters.get("CONFIG_ADMIN_PWD_OLD")[0];
				String existingAdminPassword = currentProperties.getProperty("CONFIG_ADMIN_PWD");
				// The comparison is done on encrypted forms, so the stored admin password is not
				// decrypted for this check.
				String encryptedOldAdminPassword = encryptString(oldAdminPassword, oldEncryptionSeed);
				if (oldAdminPassword == null || !StringUtils.equals(encryptedOldAdminPassword, existingAdminPassword)) {
					String message = "The current password is not correct.";
					userContext.setErrorMessage(message);
					logger.info(loggerID+ " " + message);
					httpSession.setAttribute("configPage", "changeAdminUser");
			    	httpSession.setAttribute("curActive", "web_properties");
			    	response.sendRedirect("AdminConsole");
					return;
				}
				
				String newAdminPassword = requestParameters.get("CONFIG_ADMIN_PWD")[0];
				String newAdminPasswordConfirm = requestParameters.get("CONFIG_ADMIN_PWD_CONFIRM")[0];
				if (newAdminPassword == null || newAdminPasswordConfirm == null || !StringUtils.equals(newAdminPassword, newAdminPasswordConfirm)) {
					String message = "The new password and new password confirmation do not match.";
					userContext.setErrorMessage(message);
					logger.info(loggerID+ " " + message);
					httpSession.setAttribute("configPage", "changeAdminUser");
			    	httpSession.setAttribute("curActive", "web_properties");
			    	response.sendRedirect("AdminConsole");
					return;
				}
				
			}

			// Required fields are rejected only when present and blank, and absent fields are not
			// checked. A blank admin user returns to changeAdminUser, while a blank server or web
			// user in the next checks returns to changeRemedy.
			if (requestParameters.containsKey("CONFIG_ADMIN_USER") && StringUtils.isBlank(requestParameters.get("CONFIG_ADMIN_USER")[0])) {
				String message = "The Administrator user name cannot be blank.";
				userContext.setErrorMessage(message);
				logger.info(loggerID+ " " + message);
				httpSession.setAttribute("configPage", "changeAdminUser");
		    	httpSession.setAttribute("curActive", "web_properties");
		    	response.sendRedirect("AdminConsole");
				return;
			}

			if (requestParameters.containsKey("DEFAULT_SERVER") && StringUtils.isBlank(requestParameters.get("DEFAULT_SERVER")[0])) {
				String message = "The Remedy server cannot be blank.";
				userContext.setErrorMessage(message);
				logger.info(loggerID+ " " + message);
				httpSession.setAttribute("configPage", "changeRemedy");
		    	httpSession.setAttribute("curActive", "web_properties");
		    	response.sendRedirect("AdminConsole");
				return;
			}

			//Web user name cannot be blank
			if (requestParameters.containsKey("DEFAULT_USER") && StringUtils.isBlank(requestParameters.get("DEFAULT_USER")[0])) {
				String message = "The Remedy web user cannot be blank.";
				userContext.setErrorMessage(message);
				logger.info(loggerID+ " " + message);
				httpSession.setAttribute("configPage", "changeRemedy");
		    	httpSession.setAttribute("curActive", "web_properties");
		    	response.sendRedirect("AdminConsole");
				return;
			}

			//If the CONFIG_ADMIN_PWD has been updated then set it to the new password and preserve it, if not then decrypt and preserve it.
			String configAdminPassword = (requestParameters.containsKey("CONFIG_ADMIN_PWD")?requestParameters.get("CONFIG_ADMIN_PWD")[0]:decryptString(properties.getProperty("CONFIG_ADMIN_PWD"), oldEncryptionSeed));

			//If the ENCRYPTION_SEED has been updated to the new value.
			newEncryptionSeed = oldEncryptionSeed;
			// Without an ENCRYPTION_SEED field the old seed stays. The admin password, either the
			// new one or the stored one decrypted with the old seed, is then encrypted with this
			// seed so a seed change does not leave it unreadable.
			if (requestParameters.containsKey("ENCRYPTION_SEED")) newEncryptionSeed = requestParameters.get("ENCRYPTION_SEED")[0];

			//Ensure that the CONFIG_ADMIN_PASSWORD is saved properly with the new encryption seed.
			properties.setProperty("CONFIG_ADMIN_PWD", encryptString(configAdminPassword, newEncryptionSeed));

			// Defaults to false, so DEFAULT_PWD is stored as typed unless the form sends
			// ENCRYPT_PASSWORD with exactly the value true.
			String encryptPassword = "false";
			if (requestParameters.containsKey("ENCRYPT_PASSWORD")) {
				encryptPassword = requestParameters.get("ENCRYPT_PASSWORD")[0];
			}

			//Setting what is in the Form to be the properties
			for (Map.Entry<String, String[]> parameterEntry : requestParameters.entrySet()) {
				// Submit buttons, the three admin password fields and the checkbox helper fields
				// are skipped by case-insensitive match. Skipping CONFIG_ADMIN_PWD keeps the
				// encrypted value set above from being replaced by plain text. Every other
				// parameter, including ENCRYPTION_SEED and ENCRYPT_PASSWORD, is copied into the
				// properties.
				String key = parameterEntry.getKey();
				if (key.equalsIgnoreCase("updateproperties")) {
				} else if (key.equalsIgnoreCase("changeremedy")) {
				} else if (key.equalsIgnoreCase("changeadminuser")) {
				} else if (key.equalsIgnoreCase("config_admin_pwd")) {
				} else if (key.equalsIgnoreCase("config_admin_pwd_old")) {
				} else if (key.equalsIgnoreCase("config_admin_pwd_confirm")) {
				} else if (key.equalsIgnoreCase("encrypt_password_chk")) {
				} else if (key.equalsIgnoreCase("kinetic_task_delay_chk")) {
	            } else if (key.equalsIgnoreCase("kinetic_task_notify_owner_chk")) {
	            } else if (key.equalsIgnoreCase("poller_sleep_delay_chk")) {
	            } else {
	            	String[] value = parameterEntry.getValue();
					// Only the first submitted value is used, and keys here are matched
					// case-sensitively. For example, DEFAULT_TCP submitted blank is stored as 0,
					// API_CONNECTION_LIMIT blank becomes 80, and DEFAULT_PWD with encryption on is
					// replaced by its ciphertext under the new seed.
					String valueString = value[0];

                    // Blank numeric settings get their default values
                    if (key.equals("DEFAULT_TCP") && StringUtils.isBlank(valueString)) {
                    	valueString = "0";
                    } else if (key.equals("DEFAULT_RPC") && StringUtils.isBlank(valueString)) {
                    	valueString = "0";
                    } else if (key.equals("ANSWER_THREAD_RPC") && StringUtils.isBlank(valueString)) {
                         	valueString = "0";
                    } else if (key.equals("API_CONNECTION_LIMIT") && StringUtils.isBlank(valueString)) {
                        	valueString = "80";
                    } else if (key.equals("DEFAULT_PWD") && StringUtils.equals(encryptPassword, "true")) {
                    	//Encrypt Password - if requested
                      	valueString = encryptString(valueString, newEncryptionSeed);
                    }
	                properties.setProperty(key, valueString);
				}
			}

			//If the initial startup has been loaded then remove it from the properties file.
			properties.remove("INITIAL_STARTUP");

	        // Checking canWrite first turns an unwritable file into a message and a return to the
	        // edit view instead of an exception.
	        if (propertiesFile.canWrite()) {
	          try {
	        	// A refresh is attempted only after a successful write. A refresh failure still
	        	// counts as saved and ends on the display view with an error message.
	        	success = storeProperties(properties);
	            if (!success) {
	            	userContext.setErrorMessage("Properties could not be saved.");
	    			logger.info(loggerID+" properties were not saved or refreshed.");
					httpSession.setAttribute("configPage", "edit"); 
			    	httpSession.setAttribute("curActive", "web_properties");
			    	response.sendRedirect("AdminConsole");
	            	return;
	            }

	            success = currentProperties.refreshProperties(loggerID);
	            if (success) {
	    			userContext.setArServer(RemedyHandler.DEFAULT_SERVER);
	                userContext.setSuccessMessage("Properties were saved and refreshed.");
	    			logger.info(loggerID+" properties were saved and refreshed.");
	            } else {
	            	userContext.setErrorMessage("Properties were saved, but could not be refreshed.<br/>Check your Remedy server and web user settings.");
	    			logger.info(loggerID+" properties were saved but not refreshed.");
	            }
				//Redirect after the saving.
				httpSession.setAttribute("configPage", "display"); 
				httpSession.setAttribute("curActive", "web_properties");
				// The user context, now carrying the message and server, is stored back into the
				// session before the redirect.
				httpSession.setAttribute("UserContext", userContext);
		    	response.sendRedirect("AdminConsole");
	          } catch (Exception e) {
	            logger.error(loggerID+" Write Properties Failed: ",e);
	        	// The exception text follows an HTML line break, so this message carries markup.
	        	userContext.setErrorMessage("There was a problem storing the properties:<br/>" + e);
	            try {
					httpSession.setAttribute("configPage", "display"); 
			    	httpSession.setAttribute("curActive", "web_properties");
			    	response.sendRedirect("AdminConsole");
				} catch (Exception re) {
					logger.error(loggerID+" Redirect Failed: ",re);
				}
	          }
	        } else {
				logger.info(loggerID+" file [" + propertiesFilePath + "] is not writeable.");
	        	userContext.setErrorMessage("Properties could not be saved.");
				httpSession.setAttribute("configPage", "edit"); 
		    	httpSession.setAttribute("curActive", "web_properties");
		    	response.sendRedirect("AdminConsole");
	        }
		} catch (Exception e) {
			// Exceptions not caught by the inner handlers, including redirect failures, are only
			// logged here.
			logger.error(loggerID+" Failure" ,e);
		}
	}

	/**
	 * Writes every property into propertiesFile under a comment header, with try-with-resources
	 * closing the stream. Any failure is logged and reported as false rather than thrown.
	 */
	private boolean storeProperties(Properties properties) {
		boolean retVal = false;
		try (FileOutputStream fos = new FileOutputStream(propertiesFile)) {
		    properties.store(fos, "Properties saved: ");
		    retVal = true;
	    } catch (Exception e) {
		    logger.error("Failed saving the properties file: " + propertiesFile.getAbsolutePath(), e);
	    }
		return retVal;
	}

	/**
	 * Text counts as encrypted when decrypt succeeds and as plain when decrypt throws an
	 * encryption or argument exception.
	 */
	private boolean isEncrypted(StringEncrypter encrypter, String text) {
		boolean retVal = false;
		try {
			encrypter.decrypt(text);
			retVal = true;
		} catch (StringEncrypter.EncryptionException e) {
			retVal = false;
		} catch (IllegalArgumentException iae) {
			retVal = false;
		}
		return retVal;
	}

	private String encryptString(String text, String seed) {
		// Empty text is replaced by the marker NULL before encryption, and decryptString turns a
		// decrypted NULL back into an empty string, so blank values round-trip.
		if (text.equals("") || text.length() == 0) {
			text = "NULL";
		}
		String newString = text;
		StringEncrypter encrypter = null;
		try {
			// The key is the seed plus a fixed suffix, so encryptString and decryptString must be
			// given the same seed. If the encrypter cannot be built, the text comes back
			// unchanged.
			encrypter = new StringEncrypter("DESede", seed+"Kinetic EFM is a great product");
		} catch (StringEncrypter.EncryptionException e) {
			return text;
		}

		// Values that already decrypt are left as they are
		if (!isEncrypted(encrypter, text)) {
			// A failure while encrypting falls back to returning the plain text.
			try {
				newString = encrypter.encrypt(text);
			} catch (IllegalArgumentException ie) {
				newString = text;
			} catch (StringEncrypter.EncryptionException ee) {
				newString = text;
			}
		}
		return newString;
	}

	/**
	 * Returns the decrypted value, or an empty string for the NULL marker. When the encrypter
	 * cannot be built or decryption fails, the input comes back unchanged, so plain values pass
	 * through.
	 */
	public static String decryptString(String text, String seed) {
		if (text.equals("") || text.length() == 0) {
			text = "NULL";
		}
		String newString = text;
		StringEncrypter encrypter = null;
		try {
			encrypter = new StringEncrypter("DESede", seed+"Kinetic EFM is a great product");
		} catch (StringEncrypter.EncryptionException e) {
			return text;
		}

		try {
			newString = encrypter.decrypt(text);
			if (StringUtils.equals(newString, "NULL")) {
				newString = "";
			}
		} catch (IllegalArgumentException ie) {
			newString = text;
		} catch (StringEncrypter.EncryptionException ee) {
			newString = text;
		}
		return newString;
	}

	/**
	 * Compares each new property with the value in oldProps and logs only the key, never the
	 * value, for each difference. A key missing from oldProps compares unequal and is logged.
	 */
	private void logChanges(Properties newProps, CurrentProperties oldProps) {
		Enumeration e = newProps.keys();
		String thisProperty = "";
		String thisValue = "";
		while (e.hasMoreElements()) {
			thisProperty = (String) e.nextElement();
			thisValue = newProps.getProperty(thisProperty);
			if (!thisValue.equals(oldProps.getProperty(thisProperty))) {
				logger.info(loggerID+" [" + thisProperty + "] has been changed.");
			}
		}
	}

}
