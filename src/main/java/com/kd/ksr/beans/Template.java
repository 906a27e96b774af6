/*
 * Read-only view of a template record: each getter reads one fixed field id from the wrapped entry
 * when called, and the three boolean getters interpret their flag fields in two different ways.
 * FORM and the field ids are also used to build queries, as SurveyUtilities does to find the
 * password change template in the same catalog.
 */
package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;

/**
 * A survey or request template, read from a KS_SRV_SurveyTemplate record.
 */
public class Template {
	public static final String FORM = "KS_SRV_SurveyTemplate";
	public static final String FIELDID_REQUEST_ID = "1";
	public static final String FIELDID_MODIFIED_DATE = "6";
	/**
	 * Uses the same id as MigrationConstants.KS_KEY_FIELD_ID, so migration matches templates
	 * between servers by this field.
	 */
	public static final String FIELDID_INSTANCE_ID = "179";
	public static final String FIELDID_NAME = "700001000";
	public static final String FIELDID_APPLICATION = "700001282";
	/**
	 * Matches Catalog.FIELDID_INSTANCE_ID, which links a template to its catalog record.
	 */
	public static final String FIELDID_CATALOG_INSTANCE_ID = "700001923";
	public static final String FIELDID_ACCESS_GROUP = "700001040";
	public static final String FIELDID_DISPLAY_PAGE = "700001290";
	public static final String FIELDID_LOCKABLE = "700002500";
	public static final String FIELDID_AUTO_LOCKABLE = "700002501";
	public static final String FIELDID_AUTH_REQUIRED = "700003001";

	private SimpleEntry entry;

	public Template(SimpleEntry entry) {
		this.entry = entry;
	}

	public String getRequestId() {
		return entry.getEntryFieldValue(FIELDID_REQUEST_ID);
	}

	public String getInstanceId() {
		return entry.getEntryFieldValue(FIELDID_INSTANCE_ID);
	}

	public String getModifiedDate() {
		return entry.getEntryFieldValue(FIELDID_MODIFIED_DATE);
	}

	public String getName() {
		return entry.getEntryFieldValue(FIELDID_NAME);
	}

	public String getApplication() {
		return entry.getEntryFieldValue(FIELDID_APPLICATION);
	}

	public String getCatalogInstanceId() {
		return entry.getEntryFieldValue(FIELDID_CATALOG_INSTANCE_ID);
	}

	/** The group a user must belong to, blank when the template is open to all. */
	public String getAccessGroup() {
		return entry.getEntryFieldValue(FIELDID_ACCESS_GROUP);
	}

	/** The JSP that shows this template's pages, blank for the default one. */
	public String getDisplayPage() {
		return entry.getEntryFieldValue(FIELDID_DISPLAY_PAGE);
	}

	public boolean isAuthenticationRequired() {
		// Any value with non-space text makes authentication required, and only null, empty or
		// whitespace gives false.
		String value = entry.getEntryFieldValue(FIELDID_AUTH_REQUIRED);
		return value != null && value.trim().length() > 0;
	}

	public boolean isLockable() {
		// Only "Yes" in any letter case gives true. Calling equalsIgnoreCase on the constant means
		// a missing field returns false instead of throwing.
		return "Yes".equalsIgnoreCase(entry.getEntryFieldValue(FIELDID_LOCKABLE));
	}

	public boolean isAutoLockable() {
		return "Yes".equalsIgnoreCase(entry.getEntryFieldValue(FIELDID_AUTO_LOCKABLE));
	}
}
