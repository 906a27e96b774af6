/* Stand-in for the helper library over the AR server Java API (not served by any registry): a small working replacement for this project's build and tests. */
package com.kd.arsHelpers;

import com.bmc.arsys.api.Entry;

import java.util.List;

/**
 * Queries of any form returning SimpleEntry records with their form name and entry id.
 */
public class ArsPrecisionHelper {
	/** The text form of the date fields in a SimpleEntry (default time zone). */
	static final String DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

	private final HelperContext context;

	public ArsPrecisionHelper(HelperContext context) {
		this.context = context;
	}

	public String getSimpleDateFormat() {
		return DATE_FORMAT;
	}

	/** The matching records with all fields, in stored order. */
	public SimpleEntry[] getSimpleEntryList(String form, String qual) throws Exception {
		return getSimpleEntryList(form, qual, null, null);
	}

	/**
	 * The matching records with the given fields (null: all), sorted by the sort fields (null:
	 * stored order).
	 */
	public SimpleEntry[] getSimpleEntryList(String form, String qual, String[] fieldIds, String[] sortFieldIds) throws Exception {
		List<Entry> entries = context.getContext().getListEntryObjects(form, qual, toIds(fieldIds), toIds(sortFieldIds));
		SimpleEntry[] result = new SimpleEntry[entries.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = SimpleEntry.fromEntry(form, entries.get(i));
		}
		return result;
	}

	/** The first match, or an empty SimpleEntry when nothing matches. */
	public SimpleEntry getFirstSimpleEntry(String form, String qual, String[] fieldIds) throws Exception {
		SimpleEntry entry = getSingleSimpleEntry(form, qual, fieldIds);
		return entry == null ? new SimpleEntry() : entry;
	}

	/** The first match with all fields, or null. */
	public SimpleEntry getSingleSimpleEntry(String form, String qual) throws Exception {
		return getSingleSimpleEntry(form, qual, null);
	}

	/** The first match with the given fields, or null. */
	public SimpleEntry getSingleSimpleEntry(String form, String qual, String[] fieldIds) throws Exception {
		SimpleEntry[] entries = getSimpleEntryList(form, qual, fieldIds, null);
		return entries.length > 0 ? entries[0] : null;
	}

	/** The field of the first match, or null. */
	public String getSimpleFieldValue(String form, String qual, String fieldId) throws Exception {
		SimpleEntry entry = getSingleSimpleEntry(form, qual, new String[] { fieldId });
		return entry == null ? null : entry.getEntryFieldValue(fieldId);
	}

	private static int[] toIds(String[] fieldIds) {
		if (fieldIds == null) {
			return null;
		}
		int[] ids = new int[fieldIds.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Integer.parseInt(fieldIds[i]);
		}
		return ids;
	}
}
