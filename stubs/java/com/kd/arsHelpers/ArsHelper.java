/* Stand-in for the helper library over the AR server Java API (not served by any registry): a small working replacement for this project's build and tests. */
package com.kd.arsHelpers;

import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and writes SimpleEntry records of one form through a HelperContext.
 */
public class ArsHelper {
	private final HelperContext context;
	private final String formName;

	public ArsHelper(HelperContext context, String formName) {
		this.context = context;
		this.formName = formName;
	}

	public ARServerUser getContext() {
		return context.getContext();
	}

	public String getFormName() {
		return formName;
	}

	/** The matching records with all fields, in stored order. */
	public List doGetSimpleEntryList(String qualification) throws Exception {
		List<SimpleEntry> result = new ArrayList<SimpleEntry>();
		for (Entry entry : getContext().getListEntryObjects(formName, qualification, null, null)) {
			result.add(SimpleEntry.fromEntry(formName, entry));
		}
		return result;
	}

	/**
	 * Creates the record when the entry has no id (and sets the new id on it), else updates that
	 * record with the entry's items. Uses the entry's form name when set. Returns the id.
	 */
	public String doSetSimpleEntry(SimpleEntry entry, boolean ignored) throws Exception {
		String form = StringUtils.isBlank(entry.getFormName()) ? formName : entry.getFormName();
		String entryId = entry.getEntryId();
		if (StringUtils.isBlank(entryId)) {
			entryId = getContext().createEntry(form, entry.toEntry());
			entry.setEntryId(entryId);
		} else {
			getContext().setEntry(form, entryId, entry.toEntry());
		}
		return entryId;
	}

	/** Each SimpleEntry as an Entry with the same id and fields. */
	public Entry[] transformToArsEntryArray(List simpleEntries, ARServerUser context) {
		Entry[] entries = new Entry[simpleEntries.size()];
		for (int i = 0; i < entries.length; i++) {
			try {
				entries[i] = ((SimpleEntry) simpleEntries.get(i)).toEntry();
			} catch (ParseException e) {
				throw new IllegalArgumentException("Date field value does not match " + ArsPrecisionHelper.DATE_FORMAT, e);
			}
		}
		return entries;
	}
}
