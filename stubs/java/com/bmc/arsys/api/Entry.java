/* Stand-in for the AR server Java API (not served by any registry): a small working replacement for this project's build and tests. */
package com.bmc.arsys.api;

import java.util.TreeMap;

/**
 * One record: field id to value, plus the record's entry id.
 */
public class Entry extends TreeMap<Integer, Value> {
	private String entryId;

	public Entry() {
		super();
	}

	public String getEntryId() {
		return entryId;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}
}
