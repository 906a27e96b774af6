/* Stand-in for the AR server Java API (not served by any registry): a small working replacement for this project's build and tests. */
package com.bmc.arsys.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The records of one server, kept in the file &lt;ar.data.dir&gt;/&lt;server&gt;.json:
 * {"forms": {"FORM": {"fields": {"FieldName": "id"}, "entries": [{"id": "value", ...}]}}}.
 * The file is read on first use and written after every change. Records are maps of field id to
 * string value; callers always get copies.
 */
class ArStore {
	private static final Map<String, ArStore> stores = new HashMap<String, ArStore>();

	/** Fields the store sets itself: Request ID, Submitter, Create Date, Last Modified By, Modified Date. */
	private static final Set<String> CORE_FIELDS = new HashSet<String>(Arrays.asList("1", "2", "3", "5", "6"));

	private final File file;
	private final Map<String, Map<String, String>> formFields = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, List<Map<String, String>>> formEntries = new LinkedHashMap<String, List<Map<String, String>>>();

	/** The store of a server; the name is cut at any ":port". */
	static ArStore forServer(String server) {
		int colon = server.indexOf(':');
		String name = colon >= 0 ? server.substring(0, colon) : server;
		synchronized (stores) {
			ArStore store = stores.get(name);
			if (store == null) {
				store = new ArStore(new File(System.getProperty("ar.data.dir", "target/ar-data"), name + ".json"));
				stores.put(name, store);
			}
			return store;
		}
	}

	/** Drops every cached store, so the next use reads the files again. */
	static void reset() {
		synchronized (stores) {
			stores.clear();
		}
	}

	private ArStore(File file) {
		this.file = file;
		if (file.exists()) {
			load();
		}
	}

	/** Field name to field id for a form; empty when the form defines none. */
	synchronized Map<String, String> fieldIds(String form) {
		Map<String, String> fields = formFields.get(form);
		return fields == null ? new HashMap<String, String>() : new HashMap<String, String>(fields);
	}

	/** Copies of a form's records in stored order. */
	synchronized List<Map<String, String>> list(String form) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		List<Map<String, String>> entries = formEntries.get(form);
		if (entries != null) {
			for (Map<String, String> record : entries) {
				result.add(new LinkedHashMap<String, String>(record));
			}
		}
		return result;
	}

	/**
	 * Adds a record with the given values (nulls skipped) and returns its id. A null id takes the
	 * form's highest numeric id plus one.
	 */
	synchronized String create(String form, String entryId, Map<String, String> values, String user) {
		List<Map<String, String>> entries = formEntries.get(form);
		if (entries == null) {
			entries = new ArrayList<Map<String, String>>();
			formEntries.put(form, entries);
		}
		if (entryId == null) {
			long max = 0;
			for (Map<String, String> record : entries) {
				String id = record.get("1");
				if (id != null && id.matches("\\d+")) {
					max = Math.max(max, Long.parseLong(id));
				}
			}
			entryId = String.format("%015d", max + 1);
		}
		String now = now();
		Map<String, String> record = new LinkedHashMap<String, String>();
		record.put("1", entryId);
		record.put("2", user);
		record.put("3", now);
		apply(record, values);
		record.put("5", user);
		record.put("6", now);
		entries.add(record);
		save();
		return entryId;
	}

	/**
	 * Changes the record with this id: either only the given fields (a null value clears the
	 * field) or, with replace, all of its fields but Request ID, Submitter and Create Date.
	 * Returns false when there is no such record.
	 */
	synchronized boolean update(String form, String entryId, Map<String, String> values, String user, boolean replace) {
		Map<String, String> record = find(form, entryId);
		if (record == null) {
			return false;
		}
		if (replace) {
			record.keySet().retainAll(Arrays.asList("1", "2", "3"));
		}
		apply(record, values);
		record.put("5", user);
		record.put("6", now());
		save();
		return true;
	}

	/** Replaces the record with this id when it exists, else creates it with that id. */
	synchronized String merge(String form, String entryId, Map<String, String> values, String user) {
		if (update(form, entryId, values, user, true)) {
			return entryId;
		}
		return create(form, entryId, values, user);
	}

	/** Removes the record with this id; false when there is none. */
	synchronized boolean delete(String form, String entryId) {
		Map<String, String> record = find(form, entryId);
		if (record == null) {
			return false;
		}
		formEntries.get(form).remove(record);
		save();
		return true;
	}

	private Map<String, String> find(String form, String entryId) {
		List<Map<String, String>> entries = formEntries.get(form);
		if (entries != null && entryId != null) {
			for (Map<String, String> record : entries) {
				if (entryId.equals(record.get("1"))) {
					return record;
				}
			}
		}
		return null;
	}

	private static void apply(Map<String, String> record, Map<String, String> values) {
		for (Map.Entry<String, String> value : values.entrySet()) {
			if (CORE_FIELDS.contains(value.getKey())) {
				continue;
			}
			if (value.getValue() == null) {
				record.remove(value.getKey());
			} else {
				record.put(value.getKey(), value.getValue());
			}
		}
	}

	private static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000L);
	}

	private void load() {
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			JSONObject root = (JSONObject) new JSONParser().parse(reader);
			JSONObject forms = (JSONObject) root.get("forms");
			if (forms == null) {
				return;
			}
			for (Object formName : forms.keySet()) {
				JSONObject form = (JSONObject) forms.get(formName);
				Map<String, String> fields = new LinkedHashMap<String, String>();
				JSONObject jsonFields = (JSONObject) form.get("fields");
				if (jsonFields != null) {
					for (Object name : jsonFields.keySet()) {
						fields.put((String) name, String.valueOf(jsonFields.get(name)));
					}
				}
				List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
				JSONArray jsonEntries = (JSONArray) form.get("entries");
				if (jsonEntries != null) {
					for (Object jsonEntry : jsonEntries) {
						Map<String, String> record = new LinkedHashMap<String, String>();
						for (Object item : ((JSONObject) jsonEntry).entrySet()) {
							Map.Entry<?, ?> field = (Map.Entry<?, ?>) item;
							if (field.getValue() != null) {
								record.put((String) field.getKey(), String.valueOf(field.getValue()));
							}
						}
						entries.add(record);
					}
				}
				formFields.put((String) formName, fields);
				formEntries.put((String) formName, entries);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read AR data file " + file, e);
		} catch (ParseException e) {
			throw new IllegalStateException("Cannot parse AR data file " + file + ": " + e, e);
		}
	}

	private void save() {
		Map<String, Object> forms = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, List<Map<String, String>>> entries : formEntries.entrySet()) {
			Map<String, String> fields = formFields.get(entries.getKey());
			Map<String, Object> form = new LinkedHashMap<String, Object>();
			form.put("fields", fields == null ? new LinkedHashMap<String, String>() : fields);
			form.put("entries", entries.getValue());
			forms.put(entries.getKey(), form);
		}
		Map<String, Object> root = new LinkedHashMap<String, Object>();
		root.put("forms", forms);
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			JSONValue.writeJSONString(root, writer);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write AR data file " + file, e);
		}
	}
}
