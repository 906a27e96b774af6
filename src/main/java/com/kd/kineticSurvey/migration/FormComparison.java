package com.kd.kineticSurvey.migration;

import com.kd.arsHelpers.SimpleEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compares a form's source and destination records by a key field.
 */
public class FormComparison {
	private List sourceRecords;
	private List destRecords;
	private String keyFieldId;
	private UpdatedRecords updatedRecords = new UpdatedRecords();

	public FormComparison(List sourceRecords, List destRecords, String keyFieldId) {
		this.sourceRecords = sourceRecords;
		this.destRecords = destRecords;
		this.keyFieldId = keyFieldId;
	}

	/**
	 * Source records missing at the destination are to be created (without an entry id), those
	 * present are to update it (with the destination's entry id), and destination records missing
	 * at the source are to be deleted.
	 */
	public UpdatedRecords buildUpdatedRecords() {
		Map<String, SimpleEntry> destByKey = new LinkedHashMap<String, SimpleEntry>();
		if (destRecords != null) {
			for (Iterator it = destRecords.iterator(); it.hasNext();) {
				SimpleEntry dest = (SimpleEntry) it.next();
				destByKey.put(dest.getEntryFieldValue(keyFieldId), dest);
			}
		}
		List create = new ArrayList();
		List update = new ArrayList();
		for (Iterator it = sourceRecords.iterator(); it.hasNext();) {
			SimpleEntry source = (SimpleEntry) it.next();
			SimpleEntry dest = destByKey.remove(source.getEntryFieldValue(keyFieldId));
			if (dest == null) {
				source.setEntryId(null);
				source.setEntryFieldValue("1", null);
				create.add(source);
			} else {
				source.setEntryId(dest.getEntryId());
				source.setEntryFieldValue("1", dest.getEntryId());
				update.add(source);
			}
		}
		updatedRecords.setRecordsToCreate(create);
		updatedRecords.setUpdatedRecords(update);
		updatedRecords.setRecordsToDelete(new ArrayList(destByKey.values()));
		return updatedRecords;
	}

	public UpdatedRecords getUpdatedRecords() {
		return updatedRecords;
	}
}
