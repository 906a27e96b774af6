package com.kd.kineticSurvey.impl;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.Message;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Provides functionality to interact with Messages stored
 * locally or on the ARS
 *
 */
public class MessageHandler {

    /**
     * Cached list of every Message; null means not loaded yet. getMessages loads it on first use,
     * and initialize replaces the whole list at once.
     */
    private static List messages = null;
    private static Logger logger = SurveyLogger.getLogger();

    public MessageHandler() {

    }

    /**
     * Creates a new copy of a Message object
     * using the Clone method passing properties to the new object
     *
     */
    public static Message cloneMessage(Message message) {
        // A null message throws NullPointerException here rather than returning null.
        return (Message) message.clone();
    }
    
    /**
     * Retrieves a requested Message object.  If there is
     * no ID or null ID is provided, a null value is
     * returned with no error.  If the message is not found, a null is
     * returned with no error.
     * Initially check the remedy form [KS_SRV_WebUserMessage] to see if 
     * a matching entry exists that is linked to a survey.  If it does matching on locale is attempted, if not locale is ignored.
     * If no match found, $retrieveMessage$ will be called in order to
     * check the cached list till a match is found.
     *
     */
    public static Message retrieveMessage(String messageIdentifier,
    		String locale,
    		String surveyTemplateInstanceID,
    		RemedyHandler remedyHandler
        ) throws Exception {
    	
    	// Without a RemedyHandler the context stays null, which skips the form search below and
    	// goes straight to the cached list.
    	HelperContext context=null;
    	
    	if (remedyHandler != null) {
    		context = remedyHandler.getHelperContext();
    	} 
    	
    	// The per-survey form is searched only when there is a non-blank survey instance ID and a
    	// context. Otherwise only the cache is used.
    	if(surveyTemplateInstanceID != null && surveyTemplateInstanceID.trim().length()>0 && context != null) {
    		
    		ArsHelper ars = new ArsHelper(context,"KS_SRV_WebUserMessage");
    		StringBuffer qual=new StringBuffer();
    		Message nolocaleMessage = null;
    		// Builds 'MessageIdentifier'="<id>" AND 'SurveyInstanceID'="<srv>". Each value is
    		// escaped so an embedded quote cannot end the literal early.
    		qual.append("'MessageIdentifier'=\"");
    		qual.append(escapeQualifierValue(messageIdentifier));
    		qual.append("\" AND 'SurveyInstanceID'=\"");
    		qual.append(escapeQualifierValue(surveyTemplateInstanceID));
    		qual.append("\"");
    		
    		List messageMap = ars.doGetSimpleEntryList(qual.toString());
    		
    		SimpleEntry messageEntry = null;
    		
    		if (messageMap != null && messageMap.size() > 0) {
    			
    	        if (logger.isDebugEnabled()){ 
		        logger.debug("MessageHandler: qual ["+ qual +"] on form [KS_SRV_WebUserMessage] resulted in ["+messageMap.size() +"] entries.");		          
    	        }

                Iterator it = messageMap.iterator();           
               
                while (it.hasNext()) {                	
                    messageEntry = (SimpleEntry) it.next();
                    Message newMessage = new Message();
                    // These field IDs must stay the same as the ones initialize reads, so both
                    // lookups fill a Message the same way.
                    newMessage.setLocale(messageEntry.getEntryFieldValue("160"));
                    newMessage.setMessageIdentifier(messageEntry.getEntryFieldValue("700002315"));
                    newMessage.setMessageText(messageEntry.getEntryFieldValue("700002319"));
                    newMessage.setMessageTextStyle(messageEntry.getEntryFieldValue("700002309"));
                    newMessage.setPageBackgroundColor(messageEntry.getEntryFieldValue("700002297"));
                    newMessage.setPageBackgroundImage(messageEntry.getEntryFieldValue("700002329"));
                    newMessage.setPageName(messageEntry.getEntryFieldValue("700002323"));
                    newMessage.setPageStylesheet(messageEntry.getEntryFieldValue("700002334"));
                    newMessage.setHeaderFile(messageEntry.getEntryFieldValue("700002342"));

                    // A blank-locale entry is kept as the fallback. If several exist, the last one
                    // returned wins.
                    if (newMessage.getLocale()== null ||
                    		newMessage.getLocale().trim().length() == 0) {
                    	nolocaleMessage = newMessage;
                    }

                    // An exact, case-sensitive locale match returns at once, even if a
                    // blank-locale entry was already seen.
                    if (locale != null && locale.trim().length()>0 &&
                       newMessage.getLocale()!=null &&
        		       newMessage.getLocale().equals(locale)){
                    	return newMessage;
                    }
                }
                
                // If there is no exact match and no blank-locale entry, entries in other locales
                // are ignored and the lookup falls through to the cache.
                if (nolocaleMessage != null){
                	return nolocaleMessage;
                }
        	
    		} else if (logger.isDebugEnabled()){	
    			    // log zero retrieved messages
			    logger.debug("MessageHandler: qual ["+ qual +"] on form [KS_SRV_WebUserMessage] resulted in zero entries.");
    		}
    	}
    		
    	// if the forced search above doesn't find the message, then check locally
    	
        return retrieveMessage(messageIdentifier, locale);
    }

    /**
     * Doubles embedded double quotes so a value stays inside its quoted qualification literal.
     */
    private static String escapeQualifierValue(String value) {
        // Doubling quotes turns a"b into a""b. A null value is passed through unchanged.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    
    /**
     * 
     * Retrieves a requested Message object.  If there is
     * no ID or null ID is provided, a null value is
     * returned with no error.  If the message is not found, a null is
     * returned with no error.  If a matching locale entry is available that is returned.  If if not, then a no locale entry should be returned.
     *
     */
    public static Message retrieveMessage(String messageIdentifier, String locale) throws Exception {
      
    	// A null ID returns before the cache is touched, so it never triggers a load.
    	if (messageIdentifier == null) {
            return null;
        }
     
        Message nextMessage = null;
       
    	
        Iterator iterator = null;

        // First pass, used only for a non-blank locale: the ID and an exact locale must both
        // match.
        if (locale!=null && locale.trim().length()>0) {
        	iterator =  getMessages().iterator();
        	while (iterator.hasNext()) {
              nextMessage = (Message) iterator.next();
              if (nextMessage.getMessageIdentifier().equals(messageIdentifier)){
            	  if (nextMessage.getLocale() !=null && nextMessage.getLocale().equals(locale)){
            		    return nextMessage;
            	  }
              }
            }
        }
        

        // Second pass: returns the first entry with this ID in load order, whatever its locale.
        iterator = getMessages().iterator();

        while (iterator.hasNext()) {
          nextMessage = (Message) iterator.next();
          if (nextMessage.getMessageIdentifier().equals(messageIdentifier)) {
            return nextMessage;
          }
        }

        return null;
    }
    
    
    /**
     * Retrieves the cached list of Message objects
     */
    private static List getMessages() throws Exception {
        // If loading fails, the cause is logged and a generic exception is thrown. messages stays
        // null, so the next call tries to load again.
        if (messages == null) {
          try {
            initialize();
          } catch (Exception e) {
            logger.error("MessageHandler getMessages Failed: ", e);
            throw new Exception("There was a problem retrieving messages from the server");
          }
        }

        return messages;
    }

    private static void setMessages(List messages) {
        MessageHandler.messages = messages;
    }

    /**
     * Runs java code to forward to a given JSP and pass to it all the parms in the request
     *
     */
    public static void sendMessage(RequestDispatcher dispatcherWithURL, HttpServletRequest request, HttpServletResponse response, Message messageInfo)
    	throws Exception {

      // The session is validated before anything is stored in it. A null messageInfo leaves any
      // earlier "messageInfo" attribute in place.
      HttpSession session = com.kd.kineticSurvey.servlets.Session.validateSession(request);

      if (messageInfo != null) {
        session.setAttribute("messageInfo", messageInfo);
      }

      dispatcherWithURL.forward(request, response);


    }

    /**
     * Used to load the Message Remedy Forms.  All data is cached
     * and stored until needed.
     */
    public static void initialize() throws Exception {
    	// The new list is filled completely before setMessages swaps it in. If loading throws, the
    	// previous cache (or null) stays as it was.
    	List messageSimpleEntries = RemedyHandler.loadMessages();
        List messages = new Vector();
        Iterator iterator = messageSimpleEntries.iterator();
        while (iterator.hasNext()) {
            SimpleEntry messageEntry = (SimpleEntry) iterator.next();
            Message newMessage = new Message();
            newMessage.setLocale(messageEntry.getEntryFieldValue("160"));
            newMessage.setMessageIdentifier(messageEntry.getEntryFieldValue("700002315"));
            newMessage.setMessageText(messageEntry.getEntryFieldValue("700002319"));
            newMessage.setMessageTextStyle(messageEntry.getEntryFieldValue("700002309"));
            newMessage.setPageBackgroundColor(messageEntry.getEntryFieldValue("700002297"));
            newMessage.setPageBackgroundImage(messageEntry.getEntryFieldValue("700002329"));
            newMessage.setPageName(messageEntry.getEntryFieldValue("700002323"));
            newMessage.setPageStylesheet(messageEntry.getEntryFieldValue("700002334"));
            newMessage.setHeaderFile(messageEntry.getEntryFieldValue("700002342"));
            messages.add(newMessage);
        }
        if (logger.isDebugEnabled()){
        		logger.debug("Loaded " + messages.size() + " messages.");
        }

        setMessages(messages);
    }
}
