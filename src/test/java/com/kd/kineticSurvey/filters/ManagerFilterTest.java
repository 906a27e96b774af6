/*
 * Checks who the filter on the cache manager lets in. The configuration admin and a manager get
 * through and a plain user is refused. Changing that user's group list on the server then shows
 * that a migrator group is enough, while manager groups that lack one required group are not. The
 * finally block clears the user's groups so later tests do not see the changed list.
 */
package com.kd.kineticSurvey.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.testsupport.TestServer;

import org.junit.Test;

public class ManagerFilterTest {
	private static final String CREDENTIALS_MESSAGE = "This user does not have the required credentials for this resource";

	@Test
	public void managersMigratorsAndTheConfigurationAdminGetInOthersAreRefused() throws Exception {
		TestServer.start();
		assertEquals(200, login("admin", "configadmin").status);
		assertEquals(200, login("manager", "manager").status);
		assertRefused(login("user", "user"));
		try {
			setGroups("user", "KS_SRV;KS_SRV_Migrator");
			assertEquals(200, login("user", "user").status);
			// Every required manager group is needed, not just the designated one
			setGroups("user", "KS_SRV;KS_CORE;KS_SRV_Manager");
			// This list has a manager group but not every group the filter requires, so the login
			// must still be refused.
			assertRefused(login("user", "user"));
		} finally {
			setGroups("user", "");
		}
	}

	/** An unauthenticated visitor is sent to log in and comes back to the cache manager. */
	private static TestServer.Browser login(String user, String password) throws Exception {
		TestServer.Browser browser = new TestServer.Browser().get("/CacheManager?cache=template");
		// Each login starts with no session, so the first request must be a 302 to the login page.
		assertEquals(302, browser.status);
		assertTrue(browser.location, browser.location.contains("/login.jsp"));
		browser.post("/Login", "UserName", user, "Password", password);
		// After login the browser goes back to the page it first asked for; the expected location
		// is the string TestServer.start() returns with the cache manager path added.
		assertEquals(TestServer.start() + "/CacheManager?cache=template", browser.location);
		return browser.follow();
	}

	private static void assertRefused(TestServer.Browser browser) throws Exception {
		// A refused user is redirected to login again, and the login page then shows the
		// credentials message.
		assertEquals(302, browser.status);
		assertTrue(browser.location, browser.location.contains("/login.jsp"));
		assertTrue(browser.follow().body.contains(CREDENTIALS_MESSAGE));
	}

	private static void setGroups(String user, String groups) throws Exception {
		ArsHelper users = new ArsHelper(RemedyHandler.getDefaultHelperContext(), "User");
		// Finds the user whose field 101 matches the name and takes the first hit; get(0) throws
		// when no user matches.
		SimpleEntry entry = (SimpleEntry) users.doGetSimpleEntryList("'101' = \"" + user + "\"").get(0);
		// Only the entry id and field 104 are set on this entry, so the update sends just the
		// group list.
		SimpleEntry change = new SimpleEntry();
		change.setEntryId(entry.getEntryId());
		change.setEntryFieldValue("104", groups);
		users.doSetSimpleEntry(change, true);
	}
}
