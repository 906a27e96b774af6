package com.kd.ksr.beans;

import com.kd.arsHelpers.SimpleEntry;

/**
 * A branching option of a page (KS_SRV_PageBranchingOptions).
 */
public class PageBranchOption {
	/** The fields PageCache retrieves: template, page and order index. */
	public static final String[] fieldIds = { "1", "700000800", "700002303", "700001211" };

	private SimpleEntry entry;

	public PageBranchOption(SimpleEntry entry) {
		this.entry = entry;
	}
}
