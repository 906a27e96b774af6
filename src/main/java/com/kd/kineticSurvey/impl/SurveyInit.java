package com.kd.kineticSurvey.impl;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ProxyManager;
import com.kd.kineticSurvey.beans.SystemInfo;
import com.kd.kineticSurvey.servlets.UploadFile;
import com.kd.ksr.bridges.KsrBridgePropertyManager;
import com.kd.ksr.caching.ArsCachePropertyManager;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * This class performs the survey initialization.
 */

public class SurveyInit extends HttpServlet {

	public SurveyInit () {
		super();
	}
	
	public void init(ServletConfig config) throws ServletException {
	   super.init(config);
	   
		// Load failures are printed rather than thrown, so init goes on to log and set up whatever
		// it can.
		try {
			SurveyUtilities.loadSurveyProperties(config);
		} catch(ARException ae) {
		    // report the failure unless the last status is message number 90
			if (ae.getLastStatus() == null || ae.getLastStatus().isEmpty()
				|| ae.getLastStatus().get(0).getMessageNum() != 90)
			{
				// The properties did load, so startup continues without a server connection.
				System.out.println("Properties were loaded, but could not connect to the Remedy server: " + ae);
			}
		} catch(Exception e){
			System.out.println("Exception occurred in loading properties file: " + e);		    
		}
		finally {
		    // Pooling is enabled only for a positive limit. Zero or below leaves ProxyManager's
		    // own settings.
		    if (RemedyHandler.API_CONNECTION_LIMIT > 0) {
			    ProxyManager.setConnectionLimits(RemedyHandler.API_CONNECTION_LIMIT);
			    ProxyManager.setUseConnectionPooling(true);
		    }
		    
		    SystemInfo.printSystemInfo(this.getServletContext());
		    SystemInfo.printApplicationInfo();
		    // On an initial startup there is no server to describe, so AR server details are
		    // skipped.
		    if (!RemedyHandler.isInitialStartup()) {
			    SystemInfo.printArServerInfo();
		    }
		    SystemInfo.printConnectionPooling();
		    SystemInfo.printSystemInfoEnd();
		}
		
		// Perform other initialization steps
		try
		{
			// Clean up the JRuby temp directory.
			SurveyUtilities.cleanUpJRubyTemp();
			// Clean up our temp directory.
			UploadFile.cleanUpFile(RemedyHandler.FULL_PATH_TO_CONTEXT);
			
			// Skip cache and bridge setup on an initial startup.
			if (! RemedyHandler.isInitialStartup()) {
			 
				// Set up the KSR cache context using the system helper context.
				ArsCachePropertyManager.setContext(RemedyHandler.getSystemContext());
			    
				// Set up the KSR bridge context using the system helper context.
				KsrBridgePropertyManager.setContext(RemedyHandler.getSystemContext());				
			}
			else {
				System.out.println("Skipping cache initialization in SurveyInit.");
			}
        }
		catch (Throwable e)
		{
			// Any Throwable is printed and init still returns normally, so no ServletException
			// reaches the container.
			System.out.println("Exception occurred during startup: " + e);
			destroy();
		}
	}
}
