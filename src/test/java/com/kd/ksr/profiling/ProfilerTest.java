/*
 * Exercises Profiler's static state: nested start and stop sections, attributes that tag sections
 * and group profiles, the global analytics switch, and per-thread recordings. Because the state is
 * shared by the whole JVM, the test switches analytics off and resets first, and it clears
 * everything again in finally.
 */
package com.kd.ksr.profiling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class ProfilerTest {

	@Test
	public void sectionsNestCarryAttributesAndGoWhereTimingIsOn() {
		try {
			Profiler.disableGlobalAnalytics();
			Profiler.resetGlobalProfiler();
			// Started while analytics are off and stopped after they are on, this section is
			// expected to leave no entry.
			Profiler.start("Started While Off");
			Profiler.enableGlobalAnalytics();
			Profiler.stop("Started While Off");

			// Nesting: stopping a section closes the sections opened inside it; unknown names are ignored
			Profiler.start("Outer");
			Profiler.setAttribute("Template Id", "T1");
			Profiler.start("Inner");
			Profiler.setAttribute("Page Name", "P1");
			Profiler.start("Innermost");
			// Stopping an unknown name is ignored; stopping Inner also closes Innermost, and the
			// second stop of Outer changes nothing, so every count stays 1.
			Profiler.stop("Not Open");
			Profiler.stop("Inner");
			Profiler.start("Sibling");
			Profiler.stop("Sibling");
			Profiler.stop("Outer");
			Profiler.stop("Outer");
			Profile profile = Profiler.getGlobalProfile();
			assertEquals(0, count(profile, "Started While Off"));
			assertEquals(1, count(profile, "Outer"));
			assertEquals(1, count(profile, "Inner"));
			assertEquals(1, count(profile, "Innermost"));
			assertEquals(1, count(profile, "Sibling"));
			// Outer encloses Inner, so its total time must be at least Inner's.
			assertTrue(entry(profile, "Outer").getTotal() >= entry(profile, "Inner").getTotal());

			// Attributes tag the innermost open section; closing sections inherit the enclosing ones
			assertEquals(4, profile.forTemplate("T1").getEntries().size());
			assertEquals(0, profile.forTemplate("T2").getEntries().size());
			Map<String, Profile> pages = profile.getGroups("Page Name");
			assertEquals(1, count(pages.get("P1"), "Inner"));
			assertEquals(1, count(pages.get("P1"), "Innermost"));
			assertEquals(1, count(pages.get(""), "Outer"));
			assertEquals(1, count(pages.get(""), "Sibling"));

			// Recordings: only the thread's active recording, only until it is ended, also with analytics off
			Profiler.disableGlobalAnalytics();
			// Started with analytics off; until setActiveRecording is called on this thread,
			// sections go nowhere.
			Recording recording = Profiler.startRecording("r1");
			assertSame(recording, Profiler.getRecording("r1"));
			Profiler.start("Not Active Here");
			Profiler.stop("Not Active Here");
			Profiler.setActiveRecording(recording);
			Profiler.start("Recorded");
			Profiler.stop("Recorded");
			recording.end();
			assertFalse(recording.active());
			Profiler.start("After End");
			Profiler.stop("After End");
			Profile recorded = recording.getProfiler().buildProfile();
			assertEquals(1, count(recorded, "Recorded"));
			assertEquals(0, count(recorded, "Not Active Here"));
			assertEquals(0, count(recorded, "After End"));
			// With analytics off, the recorded section stays out of the global profile.
			assertEquals(0, count(Profiler.getGlobalProfile(), "Recorded"));

			Profiler.removeRecording("r1");
			assertNull(Profiler.getRecording("r1"));
			Profiler.startRecording("r2");
			Profiler.clearRecordings();
			assertTrue(Profiler.getRecordings().isEmpty());
			Profiler.resetGlobalProfiler();
			assertTrue(Profiler.getGlobalProfile().getEntries().isEmpty());
		} finally {
			// Restores the shared static state even when an assertion fails.
			Profiler.clearActiveRecording();
			Profiler.disableGlobalAnalytics();
			Profiler.resetGlobalProfiler();
			Profiler.clearRecordings();
		}
	}

	private static Profile.Entry entry(Profile profile, String name) {
		for (Profile.Entry entry : profile.getEntries()) {
			if (entry.getName().equals(name)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Zero when no entry has the name.
	 */
	private static int count(Profile profile, String name) {
		Profile.Entry entry = entry(profile, name);
		return entry == null ? 0 : entry.getCount();
	}
}
