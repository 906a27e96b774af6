/*
 * Integration test for the CacheManager page through TestServer. The manager logs in and is sent
 * back to the page. An anonymous display, which ends on the license notice, loads the survey's
 * template, catalog and pages into the caches the page lists. Posting a page row's remove form
 * drops only that page, and posting the flush form empties the page cache.
 */
package com.kd.ksr.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kd.testsupport.TestServer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CacheManagerTest {

	@Test
	public void displayedSurveyIsListedAndItsPagesRemovedAndFlushed() throws Exception {
		String base = TestServer.start();
		// An anonymous request is sent to login; after the login post the manager is redirected
		// back to CacheManager.
		TestServer.Browser manager = new TestServer.Browser().get("/CacheManager");
		manager.post("/Login", "UserName", "manager", "Password", "manager");
		assertEquals(base + "/CacheManager", manager.location);

		// The visitor's display is what fills the three caches listed below.
		TestServer.Browser visitor = new TestServer.Browser().get("/DisplayPage?srv=KSTEMPLATESURVEY01");
		assertTrue(visitor.location, visitor.location.endsWith("/resources/surveyLicenseError.html"));
		assertTrue(manager.get("/CacheManager?cache=template").body.contains("<td>KSTEMPLATESURVEY01</td>"));
		assertTrue(manager.get("/CacheManager?cache=catalog").body.contains("<td>KSCATALOG0001</td>"));
		manager.get("/CacheManager?cache=page");
		assertTrue(manager.body.contains("<td>KSPAGE0001</td>"));
		assertTrue(manager.body.contains("<td>KSPAGE0002</td>"));

		// The row's own remove form: only that page goes
		submit(manager, "value=\"KSPAGE0001\"");
		assertEquals(base + "/CacheManager?cache=page", manager.location);
		manager.follow();
		assertFalse(manager.body.contains("<td>KSPAGE0001</td>"));
		assertTrue(manager.body.contains("<td>KSPAGE0002</td>"));

		submit(manager, "value=\"flushCache\"");
		assertEquals(base + "/CacheManager?cache=page", manager.location);
		assertFalse(manager.follow().body.contains("<td>KSPAGE0002</td>"));
	}

	/** Posts the hidden fields of the first form on the page that contains the marker. */
	private static void submit(TestServer.Browser browser, String marker) throws Exception {
		// Non-greedy with DOTALL, so each form body is matched separately across lines and the
		// first one containing the marker wins.
		Matcher form = Pattern.compile("<form action=\"CacheManager\" method=\"post\">(.*?)</form>", Pattern.DOTALL).matcher(browser.body);
		while (form.find()) {
			if (form.group(1).contains(marker)) {
				List<String> fields = new ArrayList<String>();
				// The hidden inputs are flattened into alternating name and value strings, the
				// shape Browser.post takes.
				Matcher input = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(form.group(1));
				while (input.find()) {
					fields.add(input.group(1));
					fields.add(input.group(2));
				}
				browser.post("/CacheManager", fields.toArray(new String[0]));
				return;
			}
		}
		// Reached only when no form contains the marker.
		throw new AssertionError("No form with " + marker);
	}
}
