/* Stand-in for the AR server Java API (not served by any registry): a small working replacement for this project's build and tests. */
package com.bmc.arsys.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * One user's connection to one server. The server's records live in a JSON file (see ArStore);
 * users are the records of form User: 101 Login Name, 102 Password, 104 Group List.
 */
public class ARServerUser {
	private final String user;
	private final String password;
	private final String server;
	private String impersonatedUser;
	private int privateRpcQueue;

	public ARServerUser(String user, String password, String server) {
		this.user = user;
		this.password = password;
		this.server = server;
	}

	/** Drops the cached server stores, so the next use reads the data files again. */
	public static void resetStores() {
		ArStore.reset();
	}

	public String getServer() {
		return server;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/** Checks the user name and password against the User form. */
	public void login() throws ARException {
		if (user == null || user.trim().length() == 0) {
			throw new ARException(149, "A user name must be supplied");
		}
		Map<String, String> record = findUser(user);
		String storedPassword = record == null ? null : record.get("102");
		if (record == null || !nullToEmpty(storedPassword).equals(nullToEmpty(password))) {
			throw new ARException(623, "Authentication failed");
		}
	}

	/** Acts as the named user from now on; null ends the impersonation. */
	public void setImpersonatedUser(String name) {
		this.impersonatedUser = name;
	}

	public String getImpersonatedUser() {
		return impersonatedUser;
	}

	public String getEffectiveUser() {
		return impersonatedUser != null ? impersonatedUser : user;
	}

	/** The groups of the effective user's User record (field 104, ";"-separated). */
	public List<String> getUserGroups() {
		List<String> groups = new ArrayList<String>();
		Map<String, String> record = findUser(getEffectiveUser());
		if (record != null && record.get("104") != null) {
			for (String group : record.get("104").split(";")) {
				if (group.trim().length() > 0) {
					groups.add(group.trim());
				}
			}
		}
		return groups;
	}

	public void usePrivateRpcQueue(int rpcQueue) {
		this.privateRpcQueue = rpcQueue;
	}

	/**
	 * Matching records in stored order, then sorted ascending by the sort fields (the first one
	 * leading). Null fieldIds returns every field.
	 */
	public List<Entry> getListEntryObjects(String form, String qualification, int[] fieldIds, int[] sortFieldIds) throws ARException {
		ArStore store = store();
		Predicate<Map<String, String>> test = Qualification.parse(qualification, store.fieldIds(form));
		List<Map<String, String>> matches = new ArrayList<Map<String, String>>();
		for (Map<String, String> record : store.list(form)) {
			if (test.test(record)) {
				matches.add(record);
			}
		}
		if (sortFieldIds != null && sortFieldIds.length > 0) {
			Comparator<Map<String, String>> order = null;
			for (int sortFieldId : sortFieldIds) {
				String id = String.valueOf(sortFieldId);
				Comparator<Map<String, String>> byField = (a, b) -> Qualification.compareValues(a.get(id), b.get(id));
				order = order == null ? byField : order.thenComparing(byField);
			}
			Collections.sort(matches, order);
		}
		List<Entry> result = new ArrayList<Entry>();
		for (Map<String, String> record : matches) {
			result.add(toEntry(record, fieldIds));
		}
		return result;
	}

	/** Saves a new record and returns its id. */
	public String createEntry(String form, Entry entry) throws ARException {
		return store().create(form, null, values(entry), getEffectiveUser());
	}

	/** Updates the given fields of a record. */
	public void setEntry(String form, String entryId, Entry entry) throws ARException {
		if (!store().update(form, entryId, values(entry), getEffectiveUser(), false)) {
			throw new ARException(302, "Entry does not exist in database");
		}
	}

	public void deleteEntry(String form, String entryId, int option) throws ARException {
		if (!store().delete(form, entryId)) {
			throw new ARException(302, "Entry does not exist in database");
		}
	}

	/**
	 * Type 2 (mergeType &amp; 1023) creates a record with a new id. Type 3 overwrites the record
	 * with the entry's id (field 1 when set, else getEntryId()), or creates it with that id.
	 */
	public String mergeEntry(String form, Entry entry, int mergeType) throws ARException {
		int type = mergeType & 1023;
		if (type == 2) {
			return store().create(form, null, values(entry), getEffectiveUser());
		}
		if (type == 3) {
			Value requestId = entry.get(1);
			String entryId = requestId != null && requestId.toString().length() > 0 ? requestId.toString() : entry.getEntryId();
			return store().merge(form, entryId, values(entry), getEffectiveUser());
		}
		throw new ARException(8, "Unsupported merge type");
	}

	private ArStore store() {
		return ArStore.forServer(server);
	}

	private Map<String, String> findUser(String name) {
		for (Map<String, String> record : store().list("User")) {
			if (name != null && name.equals(record.get("101"))) {
				return record;
			}
		}
		return null;
	}

	private static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}

	private static Entry toEntry(Map<String, String> record, int[] fieldIds) {
		Entry entry = new Entry();
		entry.setEntryId(record.get("1"));
		if (fieldIds == null) {
			for (Map.Entry<String, String> field : record.entrySet()) {
				entry.put(Integer.valueOf(field.getKey()), new Value(field.getValue()));
			}
		} else {
			for (int fieldId : fieldIds) {
				String value = record.get(String.valueOf(fieldId));
				if (value != null) {
					entry.put(Integer.valueOf(fieldId), new Value(value));
				}
			}
		}
		return entry;
	}

	/** Field id to text; a null value (clear the field) stays null. */
	private static Map<String, String> values(Entry entry) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Map.Entry<Integer, Value> field : entry.entrySet()) {
			Value value = field.getValue();
			values.put(String.valueOf(field.getKey()), value == null || value.getValue() == null ? null : value.getValue().toString());
		}
		return values;
	}
}
