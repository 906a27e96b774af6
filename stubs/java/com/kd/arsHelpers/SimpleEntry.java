/* Stand-in for the helper library over the AR server Java API (not served by any registry): a small working replacement for this project's build and tests. */
package com.kd.arsHelpers;

import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Value;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * A record as text: field id to String value, with its entry id and form name. The date fields
 * 3 (Create Date) and 6 (Modified Date) are held as ArsPrecisionHelper's date format.
 */
public class SimpleEntry {
	private String entryId;
	private String formName;
	private Hashtable<String, Object> entryItems;

	public SimpleEntry() {
		entryItems = new Hashtable<String, Object>();
	}

	public String getEntryId() {
		return entryId;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public Hashtable<String, Object> getEntryItems() {
		return entryItems;
	}

	public void setEntryItems(Hashtable<String, Object> entryItems) {
		this.entryItems = entryItems;
	}

	/** The field's value as text, or null when the entry has no such field. */
	public String getEntryFieldValue(String fieldId) {
		Object value = entryItems.get(fieldId);
		return value == null ? null : String.valueOf(value);
	}

	/** A null value removes the field. */
	public void setEntryFieldValue(String fieldId, String value) {
		if (value == null) {
			entryItems.remove(fieldId);
		} else {
			entryItems.put(fieldId, value);
		}
	}

	/** "" when the field is absent, "TIME" for the date fields 3 and 6, else "CHAR". */
	public String getEntryFieldType(String fieldId) {
		if (!entryItems.containsKey(fieldId)) {
			return "";
		}
		return isDateField(fieldId) ? "TIME" : "CHAR";
	}

	/** The entry of a form as text, dates formatted. */
	static SimpleEntry fromEntry(String formName, Entry entry) {
		SimpleEntry simpleEntry = new SimpleEntry();
		simpleEntry.setFormName(formName);
		simpleEntry.setEntryId(entry.getEntryId());
		for (Map.Entry<Integer, Value> field : entry.entrySet()) {
			if (field.getValue() == null || field.getValue().getValue() == null) {
				continue;
			}
			String fieldId = String.valueOf(field.getKey());
			String value = field.getValue().toString();
			if (isDateField(fieldId)) {
				value = new SimpleDateFormat(ArsPrecisionHelper.DATE_FORMAT).format(new Date(Long.parseLong(value) * 1000L));
			}
			simpleEntry.entryItems.put(fieldId, value);
		}
		return simpleEntry;
	}

	/** This entry as an Entry with the same id, dates back to epoch seconds. */
	Entry toEntry() throws ParseException {
		Entry entry = new Entry();
		entry.setEntryId(entryId);
		for (Map.Entry<String, Object> item : entryItems.entrySet()) {
			String value = String.valueOf(item.getValue());
			if (isDateField(item.getKey())) {
				value = String.valueOf(new SimpleDateFormat(ArsPrecisionHelper.DATE_FORMAT).parse(value).getTime() / 1000L);
			}
			entry.put(Integer.valueOf(item.getKey()), new Value(value));
		}
		return entry;
	}

	private static boolean isDateField(String fieldId) {
		return "3".equals(fieldId) || "6".equals(fieldId);
	}
}
