/*
 * Keeps the web properties as static fields that the whole application shares, together with one
 * default AR context. loadProperties must run before connect, because connect logs in with the
 * loaded server, user, password and ports. initialize refuses to work until connect has succeeded,
 * and copies the default context into the instance. Instance methods query and write with that
 * per-request context, while isForcePwdChange, loadMessages and the submission lock use the
 * default one. Most text put into qualification strings goes through escape.
 */
package com.kd.kineticSurvey.impl;

import com.bmc.arsys.api.ARException;
import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.servlets.ConfigServlet;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.TemplateCache;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Holds the settings of the web properties file and the default connection to the Remedy server,
 * and reads and writes the records that the survey pages need.
 */
public class RemedyHandler {
	// Settings from the web properties file
	public static String DEFAULT_SERVER = "";
	/**
	 * Public and mutable; each loadProperties call overwrites every one of these, so readers see
	 * reloaded values without a restart.
	 */
	public static String DEFAULT_USER = "";
	public static int DEFAULT_TCP = 0;
	public static int DEFAULT_RPC = 0;
	public static int ANSWER_THREAD_RPC = 0;
	public static int API_CONNECTION_LIMIT = 0;
	public static String CONFIG_ADMIN_USER = "";
	public static String CONFIG_ADMIN_PWD = "";
	public static String INITIAL_STARTUP = "false";
	public static String SSO_ADAPTER_CLASS = "";
	public static String SSO_ADAPTER_PROPERTIES = "";
	public static String SUBMITTER_MODE = "";
	public static boolean supportForUserPasswordChange = false;
	public static String FULL_PATH_TO_CONTEXT = "";

	public static final String SURVEY_CLOSED_MESSAGE = "SurveyClosed";
	public static final String CUSTOMER_SURVEY_STATUS_FIELDID = "7";

	// Forms and fields read here
	public static final String CONFIGURATION_FORM = "KS_SRV_Configuration";
	public static final String FIELDID_CONFIGURATION_NAME = "700000010";
	public static final String FIELDID_CONFIGURATION_VALUE = "700000011";
	public static final String MESSAGE_FORM = "KS_SRV_WebUserMessage";
	public static final String ANSWER_FORM = "KS_SRV_SurveyAnswer";
	public static final String FIELDID_ANSWER_SUBMISSION = "700001850";
	public static final String FIELDID_ANSWER_QUESTION = "700001890";
	public static final String FIELDID_ANSWER_VALUE = "700002832";
	public static final String FIELDID_ANSWER_QUESTION_LABEL = "700001832";
	public static final String ATTACHMENT_FORM = "KS_SRV_SurveyAnswerAttachment";
	public static final String FIELDID_ATTACHMENT_ANSWER = "700001851";
	public static final String FIELDID_ATTACHMENT_NAME = "700002835";
	public static final String FIELDID_ATTACHMENT_CONTENT = "700002836";
	public static final String USER_FORM = "User";
	public static final String FIELDID_USER_LOGIN_NAME = "101";
	public static final String FIELDID_USER_FORCE_PWD_CHANGE = "700000250";

	/**
	 * Null until the first loadProperties call, so getPropertiesFilePath returns null before then.
	 */
	private static String propertiesFilePath = null;
	private static String defaultPassword = "";
	private static boolean impersonateUsers = false;
	/**
	 * Set only by a successful connect; null until the first one.
	 */
	private static HelperContext defaultHelperContext = null;

	/**
	 * The context this instance's queries and writes use; set by initialize, by the constructor or
	 * by CustomerSession.
	 */
	private HelperContext helperContext = null;

	public RemedyHandler() {
	}

	public RemedyHandler(HelperContext helperContext) {
		this.helperContext = helperContext;
	}

	/**
	 * Reads the web properties file into the settings. Passwords are kept decrypted.
	 */
	public static synchronized void loadProperties(String path) throws Exception {
		Properties properties = new Properties();
		FileInputStream in = new FileInputStream(path);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		// Kept as an absolute path so later rereads open the same file even if the working
		// directory changes.
		propertiesFilePath = new File(path).getAbsolutePath();
		// The seed is used for both passwords. The default password is decrypted only when
		// ENCRYPT_PASSWORD is "true" in any case, while CONFIG_ADMIN_PWD is always passed through
		// decryptString.
		String seed = properties.getProperty("ENCRYPTION_SEED", "");
		DEFAULT_SERVER = properties.getProperty("DEFAULT_SERVER", "");
		DEFAULT_USER = properties.getProperty("DEFAULT_USER", "");
		defaultPassword = properties.getProperty("DEFAULT_PWD", "");
		if ("true".equalsIgnoreCase(properties.getProperty("ENCRYPT_PASSWORD"))) {
			defaultPassword = ConfigServlet.decryptString(defaultPassword, seed);
		}
		DEFAULT_TCP = intProperty(properties, "DEFAULT_TCP", 0);
		DEFAULT_RPC = intProperty(properties, "DEFAULT_RPC", 0);
		ANSWER_THREAD_RPC = intProperty(properties, "ANSWER_THREAD_RPC", 0);
		// The connection limit defaults to 80 when absent or blank; the other numbers default to
		// 0.
		API_CONNECTION_LIMIT = intProperty(properties, "API_CONNECTION_LIMIT", 80);
		CONFIG_ADMIN_USER = properties.getProperty("CONFIG_ADMIN_USER", "");
		CONFIG_ADMIN_PWD = ConfigServlet.decryptString(properties.getProperty("CONFIG_ADMIN_PWD", ""), seed);
		INITIAL_STARTUP = properties.getProperty("INITIAL_STARTUP", "false");
		SSO_ADAPTER_CLASS = properties.getProperty("SSO_ADAPTER_CLASS", "");
		SSO_ADAPTER_PROPERTIES = properties.getProperty("SSO_ADAPTER_PROPERTIES", "");
		SUBMITTER_MODE = properties.getProperty("SUBMITTER_MODE", "");
		// Only "true", in any case, turns these on; a missing key gives false.
		supportForUserPasswordChange = "true".equalsIgnoreCase(properties.getProperty("SUPPORT_PASSWORD_CHANGE"));
		impersonateUsers = "true".equalsIgnoreCase(properties.getProperty("IMPERSONATE_USER"));
	}

	private static int intProperty(Properties properties, String key, int defaultValue) {
		String value = properties.getProperty(key);
		// Blank falls back to the default, so "DEFAULT_TCP= " gives 0. A non-numeric value throws
		// NumberFormatException and stops loadProperties with the earlier fields already updated.
		return (value == null || value.trim().length() == 0) ? defaultValue : Integer.parseInt(value.trim());
	}

	/**
	 * Logs the web user in to the Remedy server; the context replaces the default one only when the
	 * login succeeds.
	 */
	public static synchronized void connect() throws ARException {
		HelperContext context = new HelperContext(DEFAULT_USER, defaultPassword, DEFAULT_SERVER, DEFAULT_TCP, DEFAULT_RPC);
		context.login();
		// Both static methods are synchronized on the class, so a reload cannot change the
		// settings while a login is in progress.
		defaultHelperContext = context;
	}

	public static HelperContext getDefaultHelperContext() {
		return defaultHelperContext;
	}

	public static HelperContext getSystemContext() {
		return getDefaultHelperContext();
	}

	public static String getPropertiesFilePath() {
		return propertiesFilePath;
	}

	public static boolean isInitialStartup() {
		// Only "true", in any case, counts; any other text is false.
		return "true".equalsIgnoreCase(INITIAL_STARTUP);
	}

	public static boolean usesImpersonatedUser() {
		return impersonateUsers;
	}

	public static boolean isDefaultUserAdmin() {
		// False when there is no default connection.
		return defaultHelperContext != null && defaultHelperContext.isAdminUser();
	}

	public static boolean isForcePwdChange(HelperContext context) throws Exception {
		String value = new ArsPrecisionHelper(getDefaultHelperContext()).getSimpleFieldValue(USER_FORM,
				"'" + FIELDID_USER_LOGIN_NAME + "' = \"" + escape(context.getUserName()) + "\"", FIELDID_USER_FORCE_PWD_CHANGE);
		// Any value other than "Yes" in any case, null included, means no forced change.
		return "Yes".equalsIgnoreCase(value);
	}

	/**
	 * The messages that belong to no template.
	 */
	public static List loadMessages() throws Exception {
		// The lookup uses the default context rather than a request context.
		return new ArsHelper(getDefaultHelperContext(), MESSAGE_FORM).doGetSimpleEntryList("'SurveyInstanceID' = $NULL$");
	}

	/**
	 * Each request works on its own copy of the default context.
	 */
	public void initialize(Map parameterMap) throws Exception {
		// Checked first so that a request made before any successful connect fails with the server
		// name in the message.
		if (getDefaultHelperContext() == null) {
			throw new Exception("There is no connection to the Remedy server [" + DEFAULT_SERVER + "].");
		}
		helperContext = getDefaultHelperContext().getCopy();
	}

	public HelperContext getHelperContext() {
		return helperContext;
	}

	public void setHelperContext(HelperContext helperContext) {
		this.helperContext = helperContext;
	}

	/**
	 * The value of a configuration record, "" when there is none.
	 */
	public String getConfigurationValue(String name) throws Exception {
		// A null field value becomes "", so callers cannot tell a missing record from an empty
		// value.
		String value = new ArsPrecisionHelper(helperContext).getSimpleFieldValue(CONFIGURATION_FORM,
				"'" + FIELDID_CONFIGURATION_NAME + "' = \"" + escape(name) + "\"", FIELDID_CONFIGURATION_VALUE);
		return value == null ? "" : value;
	}

	public int getLicensedSurveyCount() throws Exception {
		return countTemplates(LicenseValidation.KINETIC_SURVEY);
	}

	public int getLicensedRequestCount() throws Exception {
		return countTemplates(LicenseValidation.KINETIC_REQUEST);
	}

	private int countTemplates(String application) throws Exception {
		// Fetches the whole list and takes its length; an application with no templates gives 0.
		return new ArsPrecisionHelper(helperContext).getSimpleEntryList(Template.FORM,
				"'" + Template.FIELDID_APPLICATION + "' = \"" + application + "\"").length;
	}

	/**
	 * Throws when the template names an access group that the user is not a member of.
	 */
	public void checkAccessToTemplate(UserContext userContext, String templateInstanceId) throws Exception {
		Template template = TemplateCache.getTemplateByInstanceId(templateInstanceId);
		String group = template.getAccessGroup();
		// A blank group leaves the template open to everyone, including users with no AR context.
		if (group == null || group.trim().length() == 0) {
			return;
		}
		// A user without an AR context is refused for any template that names a group.
		if (userContext.getArContext() == null || !userContext.getArContext().userIsMemberOfGroup(group)) {
			throw new Exception("User [" + userContext.getUserName() + "] does not have access to [" + template.getName() + "].");
		}
	}

	public String getSurveyInstanceID(String requestId) throws Exception {
		// Field '1' is the same id as CustomerSurvey.FIELDID_REQUEST_ID; the value returned is the
		// record's instance id.
		return new ArsPrecisionHelper(helperContext).getSimpleFieldValue(CustomerSurvey.FORM,
				"'1' = \"" + escape(requestId) + "\"", CustomerSurvey.FIELDID_INSTANCE_ID);
	}

	private SimpleEntry getAnswer(String surveyInstanceID, String questionInstanceID) throws Exception {
		// Both the submission id and the question id must match for a record to be returned.
		return new ArsPrecisionHelper(helperContext).getSingleSimpleEntry(ANSWER_FORM,
				"'" + FIELDID_ANSWER_SUBMISSION + "' = \"" + escape(surveyInstanceID) + "\" AND '"
				+ FIELDID_ANSWER_QUESTION + "' = \"" + escape(questionInstanceID) + "\"");
	}

	/**
	 * The answer record's entry id, null when the question has no answer.
	 */
	public String getAnswerInstanceID(String surveyInstanceID, String questionInstanceID) throws Exception {
		SimpleEntry answer = getAnswer(surveyInstanceID, questionInstanceID);
		return answer == null ? null : answer.getEntryId();
	}

	public String getAnswerValue(String surveyInstanceID, String questionInstanceID) throws Exception {
		SimpleEntry answer = getAnswer(surveyInstanceID, questionInstanceID);
		return answer == null ? null : answer.getEntryFieldValue(FIELDID_ANSWER_VALUE);
	}

	/**
	 * Stores the file, Base64 encoded, as an attachment record of the answer.
	 */
	public String createAttachmentEntry(String surveyInstanceID, String questionInstanceID, String answerInstanceID,
			String filePath, String fileName) throws Exception {
		SimpleEntry attachment = new SimpleEntry();
		attachment.setFormName(ATTACHMENT_FORM);
		attachment.setEntryFieldValue(FIELDID_ANSWER_SUBMISSION, surveyInstanceID);
		attachment.setEntryFieldValue(FIELDID_ANSWER_QUESTION, questionInstanceID);
		attachment.setEntryFieldValue(FIELDID_ATTACHMENT_ANSWER, answerInstanceID);
		attachment.setEntryFieldValue(FIELDID_ATTACHMENT_NAME, fileName);
		attachment.setEntryFieldValue(FIELDID_ATTACHMENT_CONTENT,
				Base64.getEncoder().encodeToString(Files.readAllBytes(new File(filePath).toPath())));
		return new ArsHelper(helperContext, ATTACHMENT_FORM).doSetSimpleEntry(attachment, true);
	}

	/**
	 * Writes the field values onto the submission record with the given context.
	 */
	public void runPostAnswerSubmit(HelperContext context, String requestId, Map fieldMap) throws Exception {
		SimpleEntry submission = new SimpleEntry();
		// Copied into a Hashtable, which throws NullPointerException for a null key or value in
		// fieldMap.
		submission.setEntryItems(new Hashtable<String, Object>(fieldMap));
		submission.setFormName(CustomerSurvey.FORM);
		submission.setEntryId(requestId);
		new ArsHelper(context, CustomerSurvey.FORM).doSetSimpleEntry(submission, true);
	}

	/**
	 * Doubles embedded double quotes so a value stays inside its quoted qualification literal.
	 */
	public static String escape(String value) {
		// For example, ab"c becomes ab""c; null stays null.
		return value == null ? null : value.replace("\"", "\"\"");
	}
}
