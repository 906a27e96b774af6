/*
 * Checks how FormComparison sorts source and destination records into create, update and delete
 * lists by instance id. Each test record carries its instance id in field 179: KSNEW exists only
 * in the source, KSBOTH in both and KSGONE only in the destination.
 */
package com.kd.kineticSurvey.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.kd.arsHelpers.SimpleEntry;

import java.util.Arrays;

import org.junit.Test;

public class FormComparisonTest {

	/** Keyed by instance id: new records lose their id, matched ones take the destination's, the rest are deleted. */
	@Test
	public void sortsRecordsIntoCreateUpdateAndDelete() {
		SimpleEntry newRecord = record("000000000000007", "KSNEW");
		SimpleEntry changed = record("000000000000008", "KSBOTH");
		SimpleEntry destChanged = record("000000000000002", "KSBOTH");
		SimpleEntry destOnly = record("000000000000003", "KSGONE");

		UpdatedRecords records = new FormComparison(Arrays.asList(newRecord, changed),
				Arrays.asList(destChanged, destOnly), MigrationConstants.KS_KEY_FIELD_ID).buildUpdatedRecords();

		assertEquals(Arrays.asList(newRecord), records.getRecordsToCreate());
		// A record to create has its entry id and field 1 cleared, so it does not reuse the
		// source's entry id at the destination.
		assertNull(newRecord.getEntryId());
		assertNull(newRecord.getEntryFieldValue("1"));
		assertEquals(Arrays.asList(changed), records.getUpdatedRecords());
		// The matched record takes the destination entry id 000000000000002 in place of its own
		// 000000000000008, in both its entry id and field 1, so the update is aimed at the
		// existing destination record.
		assertEquals("000000000000002", changed.getEntryId());
		assertEquals("000000000000002", changed.getEntryFieldValue("1"));
		assertEquals(Arrays.asList(destOnly), records.getRecordsToDelete());
	}

	private static SimpleEntry record(String entryId, String instanceId) {
		SimpleEntry entry = new SimpleEntry();
		entry.setEntryId(entryId);
		// Field 1 repeats the entry id so the test can check that both are rewritten together.
		entry.setEntryFieldValue("1", entryId);
		entry.setEntryFieldValue("179", instanceId);
		return entry;
	}
}
