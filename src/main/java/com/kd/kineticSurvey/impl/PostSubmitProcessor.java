/*
 * Sends the scoring and post-submit trigger values to the Remedy server for one submitted survey
 * page. The constructor fixes the state: the survey, the page whose answers are cached, the next
 * page, and a copied helper context. runPostAnswerSubmitProcess builds a map from field ID to
 * trigger value and passes it to RemedyHandler.runPostAnswerSubmit for the survey's request ID. If
 * that call fails, it retries once with the default helper context. In every outcome it then
 * clears the page's cached answers from AnswerCache.
 */
package com.kd.kineticSurvey.impl;

import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.ksr.cache.AnswerCache;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Runs the scoring and post submit workflow after a page's answers have been submitted.
 * 
 */
public class PostSubmitProcessor {

	private String pageInstanceId = null;
	private com.kd.ksr.beans.Page nextPage = null;
	private CustomerSurvey customerSurvey = null;
	private Logger logger = SurveyLogger.getLogger();
	private String loggerId = "POST-SUBMIT: ";
	private HelperContext helperContext = null;
	/**
	 * When true, runPostAnswerSubmitProcess also sends "770000500" set to "True".
	 */
	private boolean runCreateTaskFilters;
	
	public PostSubmitProcessor(CustomerSurvey cs, String pageInstanceId, com.kd.ksr.beans.Page nextPage, boolean runCreateTaskFilters) {
		super();
		this.customerSurvey = cs;
		this.pageInstanceId = pageInstanceId;
		this.nextPage = nextPage;
		this.runCreateTaskFilters = runCreateTaskFilters;
		
		try {
			// In "CHANGEABLE" mode the work runs under a copy of the default helper context; in
			// any other mode it runs under a copy of the survey's own RemedyHandler context.
			if (RemedyHandler.SUBMITTER_MODE.equals("CHANGEABLE")) {
				// Run as the default web user
				helperContext = RemedyHandler.getDefaultHelperContext().getCopy();
			} else {
				// Run as the survey's own Remedy user
				helperContext = cs.getRemedyHandler().getHelperContext().getCopy();
			}
		}
		catch (Exception e) {
			// An error occurred creating the HelperContext - clear the cached page answers
			logger.error(loggerId + "Exception initializing the post submit process for request [ " + this.customerSurvey.getCustomerSurveyInstanceID() + "]", e);
			// helperContext stays null after this failure, and the page's cached answers are
			// cleared here because processing may never reach runPostAnswerSubmitProcess.
			if (customerSurvey != null && pageInstanceId != null) {
			  AnswerCache.removePageQuestions(customerSurvey.getSurveyTemplateInstanceID(), customerSurvey.getCustomerSurveyInstanceID(), pageInstanceId);
			}
		}
	}
	
	public void runPostAnswerSubmitProcess(){
		// Keys are field IDs as strings; every run sends "GetScores" and "AnswerSubmitComplete".
		HashMap fieldMap = new HashMap();
		fieldMap.put("600000042", "GetScores");
		fieldMap.put("600000043",  "AnswerSubmitComplete");
		
		//if we need to run the create filters, update the field accordingly
		if(runCreateTaskFilters) {
			fieldMap.put("770000500",  "True");
		}
		
		// The type compare ignores case, and a null nextPage never sets the status to Completed.
		if (nextPage != null && nextPage.getPageType().equalsIgnoreCase("Confirmation")) { //If next page is confirmation page
			// change CustomerSurvey status to Completed
			fieldMap.put(RemedyHandler.CUSTOMER_SURVEY_STATUS_FIELDID, "Completed");
			if (this.logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder(this.loggerId);
				sb.append("runPostAnswerSubmitProcess - answers have been submitted, ");
				sb.append("now triggering scoring, post submit workflow, ");
				if(this.runCreateTaskFilters) {
					sb.append("'Create' triggers, ");
				}
				sb.append("and setting status to Completed for template: ");
				sb.append(this.customerSurvey.getSurveyTemplateInstanceID()).append(", submission: ");
				sb.append(this.customerSurvey.getCustomerSurveyInstanceID());
				
				this.logger.debug(sb.toString());
			}
		} else {
			if (this.logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder(this.loggerId);
				sb.append("runPostAnswerSubmitProcess - answers have been submitted, ");
				sb.append("now triggering scoring ");
				if(this.runCreateTaskFilters) {
					sb.append(", post submit workflow, and 'Create' triggers ");
				} else {
					sb.append(" and post submit workflow ");
				}
				sb.append("for template: ");
				sb.append(this.customerSurvey.getSurveyTemplateInstanceID()).append(", submission: ");
				sb.append(this.customerSurvey.getCustomerSurveyInstanceID());
				
				this.logger.debug(sb.toString());	
			}
			
		}
		
		try{
			// If the constructor failed, helperContext is null here and any exception it causes
			// falls through to the default-context retry.
			customerSurvey.getRemedyHandler().runPostAnswerSubmit(helperContext, customerSurvey.getCustomerSurveyRequestID(), fieldMap);									
		} catch (Exception e){
			logger.error(this.loggerId + "Exception trying to run post submit process for request [" + this.customerSurvey.getCustomerSurveyInstanceID() + "] as user [" + (helperContext == null ? null : helperContext.getUserName()) + "], try again as default web user.", e);
			
			HelperContext defaultHelperContext = null;
			try {
				// The retry uses the default context itself, not a copy as the constructor does.
				defaultHelperContext = RemedyHandler.getDefaultHelperContext();

				customerSurvey.getRemedyHandler().runPostAnswerSubmit(defaultHelperContext, customerSurvey.getCustomerSurveyRequestID(), fieldMap);			
			} catch (Exception e2) {
				// A second failure is only logged and is not rethrown.
				logger.error(this.loggerId + "Exception trying to run post submit process as the default" +
						"web user for request [" + this.customerSurvey.getCustomerSurveyInstanceID() + "] as user [" + (defaultHelperContext == null ? null : defaultHelperContext.getUserName()) + "]", e2);
			}
		}
		finally {
		    // Because this is in finally, the page's cached answers are removed after success and
		    // after both attempts fail.
		    AnswerCache.removePageQuestions(customerSurvey.getSurveyTemplateInstanceID(), customerSurvey.getCustomerSurveyInstanceID(), pageInstanceId);
		    
		    if (logger.isDebugEnabled()){
		    	  logger.debug(this.loggerId + "runPostAnswerSubmitProcess - scoring and post submit " +
		    	  			   "workflow has completed for template: " +
		    	  				this.customerSurvey.getSurveyTemplateInstanceID() + ", submission: " +
		    	  				this.customerSurvey.getCustomerSurveyInstanceID()
		    	  );
		    }
		}	
	}

	public CustomerSurvey getCustomerSurvey() {
		return customerSurvey;
	}

	public String getPageInstanceId() {
		return pageInstanceId;
	}
}
