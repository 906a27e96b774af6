/*
 * Runs on its own thread to write one customer survey's answers, then its uploaded attachments,
 * and then to trigger the processor's post-answer step. The constructor picks a helper context:
 * the default one in "CHANGEABLE" submitter mode, otherwise the one from the survey's handler. It
 * may move that context onto a private RPC queue. run() joins an active profiling recording if one
 * is named, then calls submitAnswers inside a profiling span. Each answer gets one immediate retry
 * and one later retry, and answers still failing are logged together. The post-submit step runs
 * even when answer or attachment saving throws an Exception.
 */
package com.kd.kineticSurvey.impl;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.servlets.UploadFile;
import com.kd.ksr.profiling.Profiler;
import com.kd.ksr.profiling.Recording;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AnswerCreator implements Runnable
{
    private Logger logger = SurveyLogger.getLogger();

    private CustomerSurvey customerSurvey = null;
    private String sessionId = null;
    private String recordingId = null;
    private HelperContext helperContext = null;
    /**
     * Only the values are used here; each value is one answer record for the answer form.
     */
    private Map<String, SimpleEntry> answersList = null;
    /**
     * Prefix added to most log lines from this class so messages from this thread can be told
     * apart.
     */
    private String loggerID = "ANS-THREAD: ";
    /**
     * Supplies the customer survey in the constructor and the post-answer step run after saving,
     * so it must be non-null.
     */
    private PostSubmitProcessor submitProcessor = null;


    public AnswerCreator(PostSubmitProcessor processor, Map<String, SimpleEntry> answersMap,
                         String sessionId, String recordingId)
    { 
        this.submitProcessor = processor;
        this.customerSurvey = processor.getCustomerSurvey();
        this.answersList = answersMap;
        this.sessionId = sessionId;
        this.recordingId = recordingId;

        // Any failure here is only logged, so construction never fails, but helperContext may be
        // left null for submitAnswers.
        try
        {
            //For changeable always use the default context, otherwise use
            //the context of the customer survey's handler
            if (RemedyHandler.SUBMITTER_MODE.equals("CHANGEABLE"))
            {
                // Uses getCopy() of the shared default context rather than the context itself,
                // because the RPC queue may be changed below.
                helperContext = RemedyHandler.getDefaultHelperContext().getCopy();
            } else
            {
                helperContext = customerSurvey.getRemedyHandler()
                                              .getHelperContext()
                                              .getCopy();
            }
            
            // A private queue is used only when the configured answer-thread value is positive and
            // differs from the default value.
            if (RemedyHandler.ANSWER_THREAD_RPC != RemedyHandler.DEFAULT_RPC &&
            	RemedyHandler.ANSWER_THREAD_RPC > 0)
            {
                try
                {
                	helperContext.getContext().usePrivateRpcQueue(RemedyHandler.ANSWER_THREAD_RPC);
                    if (logger.isDebugEnabled())
                        logger.debug("Creating answers with private RPC port " + RemedyHandler.ANSWER_THREAD_RPC);
                } catch (Exception e)
                {
                    // A failure to switch queues is only a warning; construction goes on with the
                    // context as it stands.
                    logger.warn("Failed trying to set the answer creator thread to private RPC port " + RemedyHandler.ANSWER_THREAD_RPC, e);
                }
            }
        } catch (Exception e)
        {
            logger.error("AnswerCreator#initialize failure", e);
        }
    }

    @Override
    public void run()
    {
        // The recording is bound to this thread only when the id is given, the recording is found
        // and it is still active; otherwise profiling calls below go to whatever this thread
        // already has.
        if (recordingId != null)
        {
            //Try and get the recording
            Recording recording = Profiler.getRecording(recordingId);

            //If the recording isn't active, don't mess with it
            if (recording != null)
            {
                if (recording.active())
                {
                    //Tell the Profiler that this recording is the current recording
                    //(for this thread)
                    Profiler.setActiveRecording(recording);
                }
            }
        }
        
        Profiler.start("Answer Submission");
        // Tags the span with the template name, template id and page id so the recording can be
        // matched to the survey page.
        Profiler.setAttribute("Template Name", customerSurvey.getSurveyTemplateName());
        Profiler.setAttribute("Template Id", customerSurvey.getSurveyTemplateInstanceID());
        Profiler.setAttribute("Page Id", customerSurvey.getPageInstanceID());
        
        submitAnswers();

        Profiler.stop("Answer Submission");
    }

    private void submitAnswers()
    {
        Profiler.start("AnswerCreator#submitAnswers");
        
        // Holds the action of the answer most recently handled; the retry pass and the outer catch
        // reuse it, so their messages name that last action.
        String logAction = "create ";
        
        try
        {

            // One helper bound to the answer form and to this thread's context is shared by the
            // first pass and the retry pass.
            ArsHelper answerHelper = new ArsHelper(this.helperContext, "KS_SRV_SurveyAnswer");
            
            Profiler.start("AnswerCreator#submitAnswers - Answer Records");
            
            // Failures are keyed by the entry's question field value, so two failed entries with
            // the same question value leave only the later one for retry.
            HashMap<String, SimpleEntry> answerCreationFailures = new HashMap<String, SimpleEntry>();

            //create the answer
            for (SimpleEntry answerEntry : answersList.values())
            {
                Profiler.start("AnswerCreator#submitAnswers - Answer Record");
                // Every entry is stamped with the customer survey instance id before create or
                // update is chosen; an update sends only the fields copied below.
                answerEntry.setEntryFieldValue(RemedyHandler.FIELDID_ANSWER_SUBMISSION, 
                                                customerSurvey.getCustomerSurveyInstanceID());
                //check for previous saved answer, reuse the record with an update
                if (answerEntry.getEntryId() != null && answerEntry.getEntryId().length() > 0)
                {
                    // A non-empty entry id means the answer was saved before, so only its value,
                    // question label and field "7" are sent to the existing record.
                    logAction = "update ";
                    //create a new entry holding only the fields to update
                    SimpleEntry updateEntry = new SimpleEntry();

                    //create the hashtable for the entry items
                    Hashtable<String, Object> entryItems = new Hashtable<String, Object>();
                    // The new entry gets an empty Hashtable before any field is set on it.
                    updateEntry.setEntryItems(entryItems);

                    updateEntry.setEntryId(answerEntry.getEntryId());
                    updateEntry.setFormName(answerEntry.getFormName());

                    //set the fields
                    updateEntry.setEntryFieldValue(RemedyHandler.FIELDID_ANSWER_VALUE,
                                                    answerEntry.getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_VALUE));
                    updateEntry.setEntryFieldValue(RemedyHandler.FIELDID_ANSWER_QUESTION_LABEL, 
                                                    answerEntry.getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_QUESTION_LABEL));
                    // Field "7" is copied only when the original entry holds it, so an update
                    // never adds that field.
                    if (answerEntry.getEntryItems().containsKey("7"))
                    {
                        updateEntry.setEntryFieldValue("7", 
                                                        answerEntry.getEntryFieldValue("7"));
                    }

                    // From here on the reduced entry is what gets submitted, retried and logged.
                    answerEntry = updateEntry;
                } else
                {
                    logAction = "create ";
                }

                try
                {
                    // A blank returned id counts as a failure, and the same entry is submitted
                    // once more straight away.
                    String answerId = answerHelper.doSetSimpleEntry(answerEntry, true);
                    if (StringUtils.isBlank(answerId))
                    {
                    	//retry
                        logger.error(loggerID + "Answer Request Id was blank, retrying to submit the answer");
                    	answerId = answerHelper.doSetSimpleEntry(answerEntry, true);
                    }
                    if (StringUtils.isBlank(answerId))
                    {
                        logger.error(loggerID + "Answer Request Id was blank again, store the answer to try again");
                        // Still blank after two tries, the entry is kept for one more attempt
                        // after all other answers are done.
                        answerCreationFailures.put(answerEntry.getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_QUESTION), answerEntry);
                    }
                    else
                    {
                        if (logger.isTraceEnabled())
                        {
                            logger.trace(loggerID + logAction + "answer record " + answerId);
                        }
                    }

                } catch (Exception are)
                {
                    // An exception skips the immediate retry, and the entry goes straight to the
                    // deferred list.
                    answerCreationFailures.put(answerEntry.getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_QUESTION), answerEntry);
                    logger.error(loggerID +
                                    "Exception trying to " + logAction + "answer" +
                                    "\n   Submission: " + answerEntry.getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_SUBMISSION) + 
                                    "\n   QuestionId: " + answerEntry.getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_QUESTION) +
                                    "\n   Answer Value: " + answerEntry.getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_VALUE),
                                 are);
                }
                Profiler.stop("AnswerCreator#submitAnswers - Answer Record");
            }
            
            // Each deferred answer gets exactly one more attempt; answers that fail again are only
            // reported, never retried.
            if (!answerCreationFailures.isEmpty())
            {
            	//try to save the failed answers again
            	HashMap<String, String> remainingFailures = new HashMap<String, String>();
        	    for (Map.Entry<String, SimpleEntry> failedAnswer : answerCreationFailures.entrySet())
        	    {
                    logger.error(loggerID +
                            "Retrying to submit failed answer " + failedAnswer.getKey());
                    
                    SimpleEntry failedAnswerEntry = failedAnswer.getValue();
                    try
                    {
                    	String answerId = answerHelper.doSetSimpleEntry(failedAnswerEntry, true);
                        if (StringUtils.isBlank(answerId))
                        {
                       		remainingFailures.put(failedAnswer.getKey(), failedAnswerEntry.getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_VALUE));
                        }
        	        }
                    catch (Exception are)
                    {
                    	remainingFailures.put(failedAnswer.getKey(), failedAnswerEntry.getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_VALUE));
                        logger.error(loggerID +
                                        "Exception trying to " + logAction + "answer" +
                                        "\n   Submission: " + failedAnswerEntry.getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_SUBMISSION) + 
                                        "\n   QuestionId: " + failedAnswerEntry.getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_QUESTION) +
                                        "\n   Answer Value: " + failedAnswerEntry.getEntryFieldValue(RemedyHandler.FIELDID_ANSWER_VALUE),
                                     are);        	        	
        	        }
        	    }
        	    
        	    if (!remainingFailures.isEmpty())
        	    {
            	    // With two answers left, the report reads "Failed to write 2 answers for
            	    // Submission: <instance id>", then one "Question Id: …, Answer: …" line for
            	    // each, between dashed rules.
            	    StringBuilder sb = new StringBuilder();
            	    sb.append("\n-------------------------------------------------- ");
            	    sb.append("\nFailed to write ").append(remainingFailures.size());
            	    sb.append(" answers for Submission: ").append(customerSurvey.getCustomerSurveyInstanceID());
            	    for (Map.Entry<String, String> failedAnswer : remainingFailures.entrySet())
            	    {
                        sb.append("\n Question Id: ").append(failedAnswer.getKey());
            	        sb.append(", Answer: ").append(failedAnswer.getValue());
            	    }
            	    sb.append("\n-------------------------------------------------- ");
            	    sb.append("\n");
                    logger.error(sb.toString());
        	    }
            }           
            Profiler.stop("AnswerCreator#submitAnswers - Answer Records");
            
            //Attachments
            submitAttachments();
        } catch (Exception are)
        {
            logger.error(loggerID +
                            "Exception trying to " + 
                            logAction + "answers",
                         are);
        }
        // Kept outside the try so the post-answer step runs whether or not saving answers or
        // attachments threw.
        runPostAnswerSubmitProcess();
        
        Profiler.stop("AnswerCreator#submitAnswers");
        
    }
    
    /**
     * Uploaded files are expected under <context path>/work/<directory>/<question instance id>/;
     * each question folder is saved as an attachment and then deleted.
     */
    private void submitAttachments() throws Exception
    {
        Profiler.start("AnswerCreator#submitAnswers - Attachments");
        //create any attachments needed
        String csrv = UploadFile.stripCharacters(customerSurvey.getCustomerSessionInstanceID());
        
        File uploadedFiles = new File(RemedyHandler.FULL_PATH_TO_CONTEXT + File.separatorChar + "work" + File.separatorChar + csrv);
        
        //If the uploadedFiles directory doesn't exist, check the sessionId for the directory
        if (!uploadedFiles.exists())
        {
            // Fallback when no folder exists for the customer session id: the HTTP session id,
            // cleaned the same way.
            String sessionDir = UploadFile.stripCharacters(this.sessionId);
            uploadedFiles = new File(RemedyHandler.FULL_PATH_TO_CONTEXT + File.separatorChar + "work" + File.separatorChar + sessionDir);
        }
        if (uploadedFiles.exists())
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(loggerID + "{" + customerSurvey.getSurveyTemplateName() + "}: has uploaded attachments.");
            }
            //directory exists, retrieve contents
            File[] loadedFiles = uploadedFiles.listFiles();
            for (int i = 0; i < loadedFiles.length; i++)
            {
                Profiler.start("AnswerCreator#submitAnswers - Attachment");
                
                //each subdirectory is named after its question instance id
                File qstnDir = loadedFiles[i];
                String questionInstanceID = qstnDir.getName();
                
                File[] attachments = qstnDir.listFiles();
                
                // A plain file in the upload directory gives null here and is logged the same way
                // as an empty folder.
                if (attachments == null || attachments.length == 0)
                {
                    logger.info(loggerID + "{" + customerSurvey.getSurveyTemplateName() + "}: no attachment files found to save for question.  Path: " +
                                qstnDir.getAbsolutePath());
                }
                else
                {
                    // The request id leads to the survey instance, which together with the
                    // question id finds the saved answer record and its value; that value becomes
                    // the attachment's file name.
                    String requestID = customerSurvey.getCustomerSurveyRequestID();
                    String surveyInstanceID = customerSurvey.getRemedyHandler()
                                                            .getSurveyInstanceID(requestID);
                    String answerInstanceID = customerSurvey.getRemedyHandler()
                                                            .getAnswerInstanceID(surveyInstanceID, questionInstanceID);
                    String fileName = customerSurvey.getRemedyHandler()
                                                    .getAnswerValue(surveyInstanceID, questionInstanceID);
                    if (answerInstanceID != null)
                    {
                        // Only the first file in the question folder is stored, even when the
                        // folder holds more than one.
                        customerSurvey.getRemedyHandler()
                                      .createAttachmentEntry(surveyInstanceID,
                                                             questionInstanceID,
                                                             answerInstanceID,
                                                             attachments[0].getAbsolutePath(),
                                                             fileName);
                        if (logger.isDebugEnabled())
                        {
                            logger.debug(loggerID + "{" + customerSurvey.getSurveyTemplateName() + "}: saved uploaded file [" + fileName + "].");
                        }
                        //delete that directory
                        UploadFile.deleteDirectory(loadedFiles[i]);
                    } else
                    {
                        logger.info(loggerID + "{" + customerSurvey.getSurveyTemplateName() + "}: unable to read the Answer for SurveyID = " +
                                                surveyInstanceID + " questionID=" + loadedFiles[i].getName());
                    }
                }  
                Profiler.stop("AnswerCreator#submitAnswers - Attachment");
            }
        }
        Profiler.stop("AnswerCreator#submitAnswers - Attachments");
    }
    
    private void runPostAnswerSubmitProcess()
    {
        Profiler.start("AnswerCreator#runPostAnswerSubmitProcess");
        try
        {
            // Exceptions from the post-answer step are written only at debug level, so with debug
            // off a failure here leaves no log entry.
            this.submitProcessor.runPostAnswerSubmitProcess();
        } catch (Exception e)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug(loggerID + "Exception trying to run the post submit process:" + e);
            }
        }
        Profiler.stop("AnswerCreator#runPostAnswerSubmitProcess");
    }


}
