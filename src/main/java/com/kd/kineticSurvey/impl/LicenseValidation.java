/*
 * Lazily created singleton that decides whether the survey or request application is licensed. It
 * reads a key from configuration, turns escape sequences into real characters, decrypts the key
 * with DES, splits it on "---" and then checks the type, application, server and either the expiry
 * date or the item count. A passing check is remembered for each application and repeated only
 * after more than 8,640,000 ms; a failing check is not remembered, so the next call checks again.
 * validateLicenses redirects to an HTML warning page on failure. The site name from the last
 * passing check is what runManagerLicenseCheck uses to tell whether any check has passed.
 */
package com.kd.kineticSurvey.impl;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LicenseValidation
{
	/**
	 * Application names that validateLicenses compares with equals; any other name passes without
	 * a check.
	 */
	public static String KINETIC_SURVEY = "Kinetic Survey";
	public static String KINETIC_REQUEST = "Kinetic Request";
	public static String SURVEY_ERROR_MESSAGE  = "Kinetic Survey is not licensed. A new license must be issued. Please contact sales@vendor.example"; 
	public static String REQUEST_ERROR_MESSAGE  = "Kinetic Request is not licensed. A new license must be issued. Please contact sales@vendor.example"; 
	
	/**
	 * Time of the last passing check; null means none has passed yet, which forces a full check.
	 */
	private Date lastSurveyLicenseCheck = null;
	private Date lastRequestLicenseCheck = null;
	
	/**
	 * Field [1] of the last key that passed, from either application, so a request check can
	 * overwrite a survey site name.
	 */
	private String licenseSiteName = null;
	
	private static LicenseValidation instance = null;
	
	public static synchronized LicenseValidation getInstance()
	{
		if (instance == null)
		{
			instance = new LicenseValidation();
		}
		return instance;
	}
	
	public String getSurveyLicenseWarningFile(HttpServletRequest request)
	{
		String contextPath = request.getContextPath();	
		return contextPath + "/resources/surveyLicenseError.html";
	}
	
	public String getRequestLicenseWarningFile(HttpServletRequest request)
	{
		String contextPath = request.getContextPath();	
		return contextPath + "/resources/requestLicenseError.html";
	}
	

	/**
	 * Turns the two-character sequences backslash plus r, n, t, f, b or 0 into the matching
	 * control character; any other backslash, including a trailing one, is kept as is. Example: a,
	 * b, backslash, n, c becomes a, b, newline, c. The key must be non-null.
	 */
	private String removeEscapeChars(String licenseKey)
	{
		String escapedKey = "";
		for (int i = 0; i < licenseKey.length(); i++)
		{
			char c = licenseKey.charAt(i);
			if (c == '\\' && i+1 < licenseKey.length() &&
					licenseKey.charAt(i+1) == 'r')
			{
				escapedKey += '\r';
				i++;
			}
			else if (c == '\\' && i+1 < licenseKey.length() &&
				licenseKey.charAt(i+1) == 'n')
			{
				escapedKey += '\n';
				i++;
			}
			else if (c == '\\' && i+1 < licenseKey.length() &&
				licenseKey.charAt(i+1) == 't')
			{
				escapedKey += '\t';
				i++;
			}
			else if (c == '\\' && i+1 < licenseKey.length() &&
				licenseKey.charAt(i+1) == 'f')
			{
				escapedKey += '\f';
				i++;
			}
			else if (c == '\\' && i+1 < licenseKey.length() &&
				licenseKey.charAt(i+1) == 'b')
			{
				escapedKey += '\b';
				i++;
			}
			else if (c == '\\' && i+1 < licenseKey.length() &&
				licenseKey.charAt(i+1) == '0')
			{
				escapedKey += '\0';
				i++;
			}
			else
			{
				escapedKey += c;
			}
		}
		return escapedKey;
	}
	
    public boolean validateSurvey(RemedyHandler remedyHandler)
        throws Exception
    {
    	Date now = new Date();
    	Logger logger = SurveyLogger.getLogger();

    	//make sure we only check every 144 minutes
    	if (lastSurveyLicenseCheck == null || 
    	    now.getTime() - lastSurveyLicenseCheck.getTime() > 8640000)
    	{    	
	    	String licenseKey = remedyHandler.getConfigurationValue("Survey License Key");
	    	licenseKey = removeEscapeChars(licenseKey);

	    	// A key that is empty or only whitespace fails before decryption is tried.
	    	if (licenseKey.trim().length() == 0)
	    	{
	    		logger.error("Kinetic Survey product has no license key");
	    		return false;
	    	}
	    	String decryptedValue = "";
	    	try
	    	{
	    		StringEncrypter encrypter = new StringEncrypter("DES", "<LICENSE_PASSPHRASE>");
	    		// Any decryption exception makes the check fail and logs the escaped key.
	    		decryptedValue = encrypter.decrypt(licenseKey);
	    	}
	    	catch (Exception e)
	    	{
	    		logger.error("Invalid License Key [" + licenseKey + "} is not a valid Kinetic Survey license");
	    		return false;
	    	}
	    	// The decrypted text is split into positional fields; a key with fewer than six fields
	    	// throws ArrayIndexOutOfBoundsException at values[5], and the caller receives it.
	    	String[] values = decryptedValue.split("---");
	    	//new licensing format handled here
	    	if(values[0].equalsIgnoreCase("unrestricted") || values[0].equalsIgnoreCase("item count") || values[0].equalsIgnoreCase("days count"))
	    	{
	    		boolean checkResult = newLicenseCheck(licenseKey, remedyHandler, values, "KineticSurvey", logger);
	    		if(checkResult)
	    		{
	    			// Only a passing check stores the site name and the time, which starts the
	    			// caching window.
	    			licenseSiteName = values[1];
	    			this.lastSurveyLicenseCheck = now;
	    			return true;
	    		}
	    		
	    		return false;
	    	}
	    	
	    	//Note: values are [0] license type, [1] site name, [2] server,
	    	//[3] expiration (PRODUCTION or date), [5] application
	    	//check if it is an application license
	    	if (!values[0].equals("Application"))
	    	{
	    		logger.error("License Key [" + licenseKey + "} is not a valid Kinetic Survey license");
	    		return false;
	    	}
	    	//check the application
	    	if (!values[5].equals("KineticSurvey"))
	    	{
	    		logger.error("License Key [" + licenseKey + "} is not a valid Kinetic Survey license");
	    		return false;
	    	}
	    	
	    	//check the server
	    	if (!values[2].equals(RemedyHandler.DEFAULT_SERVER.toUpperCase()))
	    	{
	    		logger.error("License Key [" + licenseKey + "} is not a valid Kinetic" +
	    				" Survey license for the server [" + values[2] + "]");
	    		return false;
	    	}
	    	//check the date
	    	String expirationDate = values[3];
	    	if (!expirationDate.equals("PRODUCTION"))
	    	{
	    		// Any expiry other than "PRODUCTION" is read as milliseconds since the epoch; text
	    		// that is not numeric throws NumberFormatException.
	    		Date expDate = new Date(Long.parseLong(expirationDate));
	    		if (expDate.before(new Date()))
	    		{
	    			logger.error("The Kinetic Survey license key has expired [" + expDate + "]");
	    			return false;
	    		}
	    	}
	    	licenseSiteName = values[1];
	    	this.lastSurveyLicenseCheck = now;
    	}
    	
    	return true;
    }
    
    /**
     * Same steps as validateSurvey, but it uses the "Request License Key" setting, its own cache
     * time and the request application name, and it writes the same shared site name.
     */
    public boolean validateRequest(RemedyHandler remedyHandler)
    	throws Exception
    {
    	Date now = new Date();
    	Logger logger = SurveyLogger.getLogger();

    	//make sure we only check every 144 minutes
    	if (lastRequestLicenseCheck == null || 
    		now.getTime() - lastRequestLicenseCheck.getTime() > 8640000)
    	{    	
    		String licenseKey = remedyHandler.getConfigurationValue("Request License Key");
    		licenseKey = removeEscapeChars(licenseKey);

    		if (licenseKey.trim().length() == 0)
    		{
    			logger.error("Kinetic Request product has no license key");
    			return false;
    		}
    		String decryptedValue = "";
    		try
    		{
    			StringEncrypter encrypter = new StringEncrypter("DES", "<LICENSE_PASSPHRASE>");
    			decryptedValue = encrypter.decrypt(licenseKey);
    		}
    		catch (Exception e)
    		{
    			logger.error("Invalid License Key [" + licenseKey + "} is not a valid Kinetic Request license");
    			return false;
    		}
    		String[] values = decryptedValue.split("---");
    		
    		//new licensing format handled here
    		if(values[0].equalsIgnoreCase("unrestricted") || values[0].equalsIgnoreCase("item count") || values[0].equalsIgnoreCase("days count"))
	    	{
	    		boolean checkResult = newLicenseCheck(licenseKey, remedyHandler, values, "KineticRequest", logger);
	    		if(checkResult)
	    		{
	    			licenseSiteName = values[1];
	    			this.lastRequestLicenseCheck = now;
	    			return true;
	    		}
	    		
	    		return false;
	    	}
    		//Note: values are [0] license type, [1] site name, [2] server,
    		//[3] expiration (PRODUCTION or date), [5] application
    		//check if it is an application license
    		if (!values[0].equals("Application"))
    		{
    			logger.error("License Key [" + licenseKey + "} is not a valid Kinetic Request license");
    			return false;
    		}
    		//check the application
    		if (!values[5].equals("KineticRequest"))
    		{
    			logger.error("License Key [" + licenseKey + "} is not a valid Kinetic Request license");
    			return false;
    		}

    		//check the server
    		if (!values[2].equals(RemedyHandler.DEFAULT_SERVER.toUpperCase()))
    		{
    			logger.error("License Key [" + licenseKey + "} is not a valid Kinetic" +
    					" Request license for the server [" + values[2] + "]");
    			return false;
    		}
    		//check the date
    		String expirationDate = values[3];
    		if (!expirationDate.equals("PRODUCTION"))
    		{
    			Date expDate = new Date(Long.parseLong(expirationDate));
    			if (expDate.before(new Date()))
    			{
    				logger.error("The Kinetic Request license key has expired [" + expDate + "]");
    				return false;
    			}
    		}
    		licenseSiteName = values[1];
    		this.lastRequestLicenseCheck = now;
    	}

    	return true;
    }
    
    /**
     * Checks what the new key types share (application in field [5] and server in field [2]);
     * "days count" then also checks the expiry in field [3], and "item count" checks the limit in
     * field [4]; "unrestricted" needs only the shared checks.
     */
    private boolean newLicenseCheck(String licenseKey, RemedyHandler remedyHandler, String[] values, String application, Logger logger) throws Exception
    {
    	//check the application
		if (!values[5].equals(application))
		{
			logger.error("License Key [" + licenseKey + "} is not a valid "+application+" license");
			return false;
		}
		
		//check the server
		if (!values[2].equals(RemedyHandler.DEFAULT_SERVER.toUpperCase()))
		{
			logger.error("License Key [" + licenseKey + "} is not a valid " + application + " license for the server [" + values[2] + "]");
			return false;
		}
		//check the date if this is based on a days count key
		String expirationDate = values[3];	
		if(values[0].equalsIgnoreCase("days count"))
		{
			Date expDate = new Date(Long.parseLong(expirationDate));
			if (expDate.before(new Date()))
			{
				logger.error("The "+ application +" license key has expired [" + expDate + "]");
				return false;
			}
		}
		
		//check the current item count for certain counts
		if(values[0].equalsIgnoreCase("item count"))
		{
			int targetVal = Integer.parseInt(values[4]);
			// Stays at Integer.MAX_VALUE for any other application name, so such an item-count key
			// fails unless its limit is Integer.MAX_VALUE.
			int countVal = Integer.MAX_VALUE;	
			if(application.equalsIgnoreCase("KineticSurvey"))
				countVal = remedyHandler.getLicensedSurveyCount();
			
			if(application.equalsIgnoreCase("KineticRequest"))
				countVal = remedyHandler.getLicensedRequestCount();
			
			// Exceeding means strictly greater: with a limit of 100, a count of 100 passes and a
			// count of 101 fails.
			if(countVal > targetVal)
			{
				logger.error("The "+ application +" license key item count has been exceeded [" + targetVal + "]");
				return false;
			}
		}
		
		return true;
    }
    
    public boolean validateLicenses(RemedyHandler remedyHandler, HttpServletRequest request, 
    								HttpServletResponse response, String applicationName) throws Exception
    {
    	Logger logger = SurveyLogger.getLogger();
    	
    	if (applicationName.equals(KINETIC_SURVEY))
    	{
    		if (!validateSurvey(remedyHandler))
    		{
    			logger.error(SURVEY_ERROR_MESSAGE);
    			// On failure the response is already redirected, so callers must stop writing to
    			// it when false is returned.
    			response.sendRedirect(getSurveyLicenseWarningFile(request));
    			return false;
    		}
    	}
    	else if(applicationName.equals(KINETIC_REQUEST))
    	{
    		if (!validateRequest(remedyHandler))
    		{
    			logger.error(REQUEST_ERROR_MESSAGE);
    			response.sendRedirect(getRequestLicenseWarningFile(request));
    			return false;
    		}
    	}
    	return true;
    }

    /**
     * Runs only while no check has passed. It tries the survey key first and the request key only
     * if that left no site name; the boolean results are ignored.
     */
    public void runManagerLicenseCheck(RemedyHandler remedyHandler)
    	throws Exception
    {
    	if (licenseSiteName == null)
    	{
    		validateSurvey(remedyHandler);
    		if (licenseSiteName == null)
    		{
    			validateRequest(remedyHandler);
    		}
    	}
    }
    
    /**
     * Returns "" when unescaping or decryption throws; the error is logged rather than passed on.
     */
    private String getDecryptedValue(String licenseKey)
    {
    	String decryptedValue = "";
    	try
    	{
    		licenseKey = removeEscapeChars(licenseKey);
    		StringEncrypter encrypter = new StringEncrypter("DES", "<LICENSE_PASSPHRASE>");
    		decryptedValue = encrypter.decrypt(licenseKey);
    	}
    	catch (Exception e)
    	{
    		SurveyLogger.getLogger().error("Invalid License Key [" + licenseKey + "] is not a valid license");
    	}
    	return decryptedValue;
    }
    
    public String[] getLicenseValues(String licenseKey)
    {
    	// A null or empty key gives an empty array, but a key that fails to decrypt gives a
    	// one-element array holding "", because "".split("---") returns [""].
    	if (licenseKey == null || licenseKey.equals(""))
    	{
    		return new String[0];
    	}
    	
    	String[] values = getDecryptedValue(licenseKey).split("---");
    	
    	return values;
    }
}
