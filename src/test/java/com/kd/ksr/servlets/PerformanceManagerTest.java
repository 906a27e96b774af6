/*
 * Integration test for the PerformanceManager page through TestServer. With global analytics on,
 * two anonymous displays show as two Display Page timings, overall and filtered by template. With
 * analytics off, a recording started from the manager's session counts only that session's
 * displays made before it is ended. Deleting the recording makes it unknown.
 */
package com.kd.ksr.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kd.ksr.profiling.Profiler;
import com.kd.testsupport.TestServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class PerformanceManagerTest {

	@Test
	public void analyticsProfileDisplayPageAndARecordingKeepsOnlyItsSessionsTimings() throws Exception {
		String base = TestServer.start();
		TestServer.Browser manager = new TestServer.Browser().get("/PerformanceManager");
		manager.post("/Login", "UserName", "manager", "Password", "manager");
		assertEquals(base + "/PerformanceManager", manager.location);
		try {
			// Each action clears or switches the profiler and redirects back to the page.
			manager.get("/PerformanceManager?action=clear");
			manager.get("/PerformanceManager?action=enable");
			assertEquals(base + "/PerformanceManager", manager.location);
			TestServer.Browser visitor = new TestServer.Browser();
			// Two displays by the same visitor, both ending on the license notice, give the
			// expected count of 2.
			for (int i = 0; i < 2; i++) {
				visitor.get("/DisplayPage?srv=KSTEMPLATESURVEY01");
				assertTrue(visitor.location, visitor.location.endsWith("/resources/surveyLicenseError.html"));
			}
			manager.get("/PerformanceManager");
			assertTrue(manager.body.contains("Global analytics are <b>on</b>"));
			assertRow(manager.body, "Display Page", 2);
			assertRow(manager.get("/PerformanceManager?srv=KSTEMPLATESURVEY01&view=list").body, "Display Page", 2);

			// With analytics off, a recording times its own session until it is ended
			manager.get("/PerformanceManager?action=disable");
			// Only the manager's display counts: the visitor's belongs to another session, and the
			// display after the end comes too late, so the recording holds 1 while the global
			// profile stays at 2.
			manager.get("/PerformanceManager?action=startRecording");
			manager.get("/DisplayPage?srv=KSTEMPLATESURVEY01");
			visitor.get("/DisplayPage?srv=KSTEMPLATESURVEY01");
			// The recording id is read from the page's end link.
			Matcher end = Pattern.compile("action=endRecording&id=([^\"]+)\"").matcher(manager.get("/PerformanceManager").body);
			assertTrue(manager.body, end.find());
			String rid = end.group(1);
			manager.get("/PerformanceManager?action=endRecording&id=" + rid);
			manager.get("/DisplayPage?srv=KSTEMPLATESURVEY01");
			assertRow(manager.get("/PerformanceManager?rid=" + rid).body, "Display Page", 1);
			assertRow(manager.get("/PerformanceManager?srv=KSTEMPLATESURVEY01&rid=" + rid + "&view=groupedList").body, "Display Page", 1);
			assertRow(manager.get("/PerformanceManager?rid=Global").body, "Display Page", 2);

			manager.get("/PerformanceManager?action=deleteRecording&id=" + rid);
			assertTrue(manager.get("/PerformanceManager?rid=" + rid).body.contains("No such recording"));
		} finally {
			// Resets the static profiler state so later tests in the same JVM start clean.
			Profiler.disableGlobalAnalytics();
			Profiler.resetGlobalProfiler();
			Profiler.clearRecordings();
		}
	}

	private static void assertRow(String body, String name, int count) {
		// Matches a name cell followed by its count cell, with any whitespace between them.
		assertTrue(body, Pattern.compile("<td>" + name + "</td>\\s*<td>" + count + "</td>").matcher(body).find());
	}
}
