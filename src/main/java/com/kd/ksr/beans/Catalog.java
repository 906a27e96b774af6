/*
 * Read-only view of a service catalog record: each getter reads one fixed field id from the
 * wrapped entry when it is called.
 */
package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;

/**
 * A service catalog, read from a KS_RQT_ServiceCatalog_base record.
 */
public class Catalog {
	public static final String FIELDID_REQUEST_ID = "1";
	public static final String FIELDID_MODIFIED_DATE = "6";
	public static final String FIELDID_NAME = "600000500";
	/**
	 * Uses the same id as Template.FIELDID_CATALOG_INSTANCE_ID, the field that ties templates to
	 * their catalog.
	 */
	public static final String FIELDID_INSTANCE_ID = "700001923";

	private SimpleEntry entry;

	public Catalog(SimpleEntry entry) {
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
}
