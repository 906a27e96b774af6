/*
 * Holds the request parameter names used by the survey pages and sorts incoming parameters into
 * system and custom ones, so custom ones can be carried onto a DisplayPage redirect.
 * getCustomQueryParameters (from a raw query string) or getCustomParameters (from a servlet
 * parameter map) drops the names the application owns and keeps the rest in order.
 * buildDisplayPageRedirectionUrl then appends the result after the csrv prefix. The main method
 * runs a table of query strings through the first path and prints any mismatch.
 */
package com.kd.kineticSurvey.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains constant strings for parameters used by
 * Kinetic Survey and provides convenience methods for working with them.
 * 
 */
public abstract class ParameterHandler
{
	/**
	 * These are public static but not final, so any caller can reassign them; the DT_ values are
	 * prefixes, matched with startsWith in isSystemParameter.
	 */
	public static String CALLERID_PARAM = "ani", 
			SURVEYINSTANCEID_PARAM = "srv", 
			SURVEYREQUESTID_PARAM = "srvReqID", 
			SURVEYNAME_PARAM = "name", 
			CUSTOMERSURVEY_INSTANCEID_PARAM = "csrv", 
			CUSTOMERSURVEY_REQUESTID_PARAM = "ksr", 
			USER_PARAM = "usr", 
			PWD_PARAM = "pwd", 
			QUERY_STRING_PARAM = "queryString", 
			REDIRECT_PARAM="redirect", 
			SERVER_PARAM="server", 
			DT_LOCAL_PARAM = "local_", 
			DT_MONTH_PARAM = "month_", 
			DT_YEAR_PARAM = "year_", 
			
			DT_DAY_PARAM = "day_", 
			DT_HOUR_PARAM = "hour_", 
			DT_MIN_PARAM = "min_", 
			DT_AMPM_PARAM = "ampm_", 
			DT_HOURS_PARAM = "hours", 
			DT_MINUTES_PARAM = "minutes", 
			DT_SECONDS_PARAM = "seconds";
	
	/**
	 *  Utility method for building the redirection URL, which has a known prefix ("DisplayPage?csrv=&lt;surveyRequestID&gt;&amp;")
	 * @param customerSurveyRequestID the ID of the survey request.
	 * @param customQueryParameters the parameters required in the forwarding URL.
	 * @throws UnsupportedEncodingException if the expected "UTF-8" is not valid.
	 */
	public static String buildDisplayPageRedirectionUrl(String customerSurveyRequestID, Map<String, List<String>> customQueryParameters) throws UnsupportedEncodingException
	{
		StringBuilder urlBuilder = new StringBuilder();
		
		// Only the csrv ID is URL-encoded as UTF-8 here; custom names and values go in as given,
		// so getCustomParameters pre-encodes values while getCustomQueryParameters keeps them
		// exactly as written.
		urlBuilder.append("DisplayPage?csrv=").append(URLEncoder.encode(customerSurveyRequestID, "UTF-8"));
		
		for (String name : customQueryParameters.keySet())
		{
			for (String value : customQueryParameters.get(name))
			{
				// A null value gives a bare name and an empty list adds nothing, so {name:[Fu],
				// novalue:[null]} yields "DisplayPage?csrv=CSRV&name=Fu&novalue".
				urlBuilder.append('&').append(name);
				if (value != null)
				{
					urlBuilder.append('=').append(value);
				}
			}			
		}
		
		return urlBuilder.toString();
	}
	
	/**
	 *  Returns true if the request parameters contain request or instance identifiers.  Does not perform additional validation.
	 * @param parameters the request parameter map.
	 */
	public static boolean isATargetedSurvey(Map parameters)
	{
		// Values are String arrays as in a servlet parameter map, and only the first value of
		// "csrv" or "ksr" is checked for being non-empty.
		String[] customerSurveyInstanceIDs = (String[])parameters.get(CUSTOMERSURVEY_INSTANCEID_PARAM);
		String[] customerSurveyRequestIDs = (String[])parameters.get(CUSTOMERSURVEY_REQUESTID_PARAM);
		
		if ((customerSurveyInstanceIDs != null) && (customerSurveyInstanceIDs[0].length() > 0)) {
			return true;		
		}
		
		if ((customerSurveyRequestIDs != null) && (customerSurveyRequestIDs[0].length() > 0)) {
			return true;
		}
		
		return false;
	}

	/**
	 * getCustomQueryParameters drops these three names, so a query string cannot add a second
	 * csrv: "csrv=Fu&name=Fu&srv=Fu" ends as "DisplayPage?csrv=CSRV&name=Fu".
	 */
	public static boolean isReservedParameter(String parameterName)
	{
		return ((parameterName.equals(CUSTOMERSURVEY_INSTANCEID_PARAM)) || (parameterName.equals(CUSTOMERSURVEY_REQUESTID_PARAM)) || (parameterName.equals(SURVEYINSTANCEID_PARAM)));
	}
	
	/**
	 * A name counts as system if it is one of the listed exact names, contains "SRVQSTN_", or
	 * starts with a date/time prefix; "name" and "server" are not listed, so they pass through as
	 * custom.
	 */
	public static boolean isSystemParameter(String parameterName)
	{
		// KSR parameters
		if( parameterName.equals(CALLERID_PARAM) || 
			parameterName.equals(CUSTOMERSURVEY_INSTANCEID_PARAM) || 
			parameterName.equals(CUSTOMERSURVEY_REQUESTID_PARAM) ||
			parameterName.equals(PWD_PARAM) || 
			parameterName.equals(QUERY_STRING_PARAM) ||
			parameterName.equals(REDIRECT_PARAM) || 
			parameterName.equals(SURVEYINSTANCEID_PARAM) || 
			parameterName.equals(SURVEYREQUESTID_PARAM) ||
			parameterName.equals(USER_PARAM)) {
				return true;
	    }
		
		// KS parameters
		if (parameterName.equals("templateID") || 
		    parameterName.equals("sessionID") || 
			parameterName.equals("surveyRequestID") || 
			parameterName.equals("pageID")) {
				return true;
		}
		
		// KS question parameters
		if (parameterName.indexOf("SRVQSTN_") !=-1) {
				// This uses indexOf, not startsWith, so "xSRVQSTN_1" also matches.
				return true;
		}

		// datetime parameters
		if (parameterName.startsWith(DT_LOCAL_PARAM) ||
		    parameterName.startsWith(DT_MONTH_PARAM) ||
			parameterName.startsWith(DT_YEAR_PARAM) ||
			parameterName.startsWith(DT_DAY_PARAM) ||
			parameterName.startsWith(DT_HOUR_PARAM) ||
			parameterName.startsWith(DT_MIN_PARAM) ||
			parameterName.startsWith(DT_AMPM_PARAM) ||
			parameterName.startsWith(DT_HOURS_PARAM) ||
			parameterName.startsWith(DT_MINUTES_PARAM) ||
			parameterName.startsWith(DT_SECONDS_PARAM)) {
				return true;
		}

		// The prefix checks above are loose: "hoursWorked" starts with "hours" and is treated as
		// system.
		return false;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, List<String>> getCustomParameters(Map<String, String[]> parameters) throws UnsupportedEncodingException 
	{
		// LinkedHashMap keeps the input map's key order in the redirect URL.
		Map<String, List<String>> customParams = new LinkedHashMap();
		
		for (String name : parameters.keySet())
		{
			if (!isSystemParameter(name))
			{				
				// Keys of the input map are unique, so this creates a new list for each name; only
				// values are URL-encoded, names are copied unchanged.
				List<String> values = customParams.get(name);
				if (values == null) {
					values = new ArrayList<String>();
					customParams.put(name, values);
				}
				
				for (String value : parameters.get(name))
				{
					values.add(URLEncoder.encode(value, "UTF-8"));
				}
			}
		}
		
		return customParams;
	}
	
	public static Map<String, List<String>> getCustomQueryParameters(String queryString) 
	{
		Map<String, List<String>> customParams = new LinkedHashMap();
		
		if ((queryString == null) || ("".equals(queryString.trim()))) {
			// An empty map makes buildDisplayPageRedirectionUrl return just the csrv prefix.
			return customParams;
		}
		
		// XML-decoding first lets "a=1&amp;b=2" split the same way as "a=1&b=2". Values are not
		// URL-decoded, so "me%26you" stays as written.
		String[] parameters = SurveyUtilities.decodeXMLContent(queryString).split("&");
		// String.split drops trailing empty strings, so "fu=bar&" gives one parameter and "&"
		// alone gives none.
		for (String parameter : parameters)
		{
			// Limit 2 splits only at the first '=', so "query=1==1" keeps the value "1==1".
			String[] tuple = parameter.split("=", 2);
			if (!isReservedParameter(tuple[0]))
			{
				// Repeated names collect their values in order, so "param[]=1&param[]=2" keeps
				// both.
				List<String> values = customParams.get(tuple[0]);
				if (values == null) {
					values = new ArrayList<String>();
					customParams.put(tuple[0], values);
				}
				
				// "novalue=" stores an empty string and redirects as "novalue=", while "novalue"
				// stores null and redirects as a bare "novalue".
				if (tuple.length == 2) {
					values.add(tuple[1]);
				}
				else {
					values.add(null);
				}
			}
		}
		
		return customParams;
	}
	
	public static void main(String[] args) throws Exception
	{
		testBuildDisplayPageRedirectionUrl();
	}
	
	/**
	 * Each case runs both raw and XML-encoded, and both must give the expected URL; mismatches go
	 * to standard error, nothing is thrown, and passing cases print nothing.
	 */
	public static void testBuildDisplayPageRedirectionUrl() throws Exception
	{
		Map<String, String> tests = new LinkedHashMap<String, String>();
		// LinkedHashMap allows a null key; null and blank query strings both expect only the
		// prefix.
		tests.put(null, "DisplayPage?csrv=CSRV");
		tests.put("", "DisplayPage?csrv=CSRV");
		tests.put("csrv=Fu", "DisplayPage?csrv=CSRV");
		tests.put("name=Fu", "DisplayPage?csrv=CSRV&name=Fu");
		tests.put("srv=Fu", "DisplayPage?csrv=CSRV");
		tests.put("csrv=Fu&name=Fu&srv=Fu", "DisplayPage?csrv=CSRV&name=Fu");
		tests.put("name=Fu&debugjs=true", "DisplayPage?csrv=CSRV&name=Fu&debugjs=true");
		tests.put("1=1&3=3&5=5&7=7&9=9&2=2&6=6&8=8&4=4", "DisplayPage?csrv=CSRV&1=1&3=3&5=5&7=7&9=9&2=2&6=6&8=8&4=4");
		tests.put("novalue", "DisplayPage?csrv=CSRV&novalue");
		tests.put("novalue=&novalue2=", "DisplayPage?csrv=CSRV&novalue=&novalue2=");
		tests.put("name=Fu&param[]=1&param[]=2", "DisplayPage?csrv=CSRV&name=Fu&param[]=1&param[]=2");
		
		tests.put("we=me%26you", "DisplayPage?csrv=CSRV&we=me%26you");
		tests.put("query=1==1", "DisplayPage?csrv=CSRV&query=1==1");
		
		// Extreme Urls
		tests.put("&", "DisplayPage?csrv=CSRV");
		tests.put("fu=bar&", "DisplayPage?csrv=CSRV&fu=bar");
		tests.put("fu=bar%26", "DisplayPage?csrv=CSRV&fu=bar%26");
		tests.put("you%26me=us", "DisplayPage?csrv=CSRV&you%26me=us");
		
		for (String test : tests.keySet())
		{
			// Get the test in an unencoded/encoded state.
			String encodedTest = SurveyUtilities.encodeXMLContent(test);
			String expectedResult = tests.get(test);
			String actualResult = buildDisplayPageRedirectionUrl("CSRV", getCustomQueryParameters(test));
			String actualEncodedResult = buildDisplayPageRedirectionUrl("CSRV", getCustomQueryParameters(encodedTest));
			
			// Expect both results to match the expected string.
			if (!expectedResult.equals(actualResult) || !expectedResult.equals(actualEncodedResult))
			{
				System.err.println("Failed Test: " + test);
				System.err.println("   Expected: " + expectedResult);
				System.err.println("  Unencoded: " + actualResult);
				System.err.println("    Encoded: " + actualEncodedResult);
			}
		}
	}
}
