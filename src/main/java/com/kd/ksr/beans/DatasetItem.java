package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;

/**
 * One item of a dataset (KS_SRV_DataSet): the choices of a list question.
 */
public class DatasetItem {
	public static final String FIELDID_DATASET = "700000829";
	public static final String FIELDID_LABEL = "700000810";
	public static final String FIELDID_VALUE = "700000811";
	/** The fields DatasetCache retrieves, the modified date among them. */
	public static final String[] FIELDS = { "1", "6", FIELDID_DATASET, FIELDID_LABEL, FIELDID_VALUE };

	private String dataset;
	private String label;
	private String value;

	public DatasetItem(SimpleEntry entry) {
		this.dataset = entry.getEntryFieldValue(FIELDID_DATASET);
		this.label = entry.getEntryFieldValue(FIELDID_LABEL);
		this.value = entry.getEntryFieldValue(FIELDID_VALUE);
	}

	public String getDataset() {
		return dataset;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
