/*
 * Drives the admin console through its login page with a test browser. The configuration
 * administrator reaches the console and each of its three configuration forms, and the Demo user
 * gets in with default authentication. A wrong password, a blank name and a user without the
 * credentials all end on the login page with their own message.
 */
package com.kd.kineticSurvey.consoles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kd.testsupport.TestServer;
import com.kd.testsupport.TestServer.Browser;

import org.junit.Test;

public class AdminConsoleTest {

	/** Logs in through the login page and returns where the login sent the browser. */
	static Browser login(Browser browser, String user, String password) throws Exception {
		browser.get("/AdminConsole");
		// Asking for the console without logging in must redirect to the login page first; the
		// location is the failure message.
		assertTrue(browser.location, browser.location.contains("/login.jsp"));
		return browser.post("/Login", "UserName", user, "Password", password, "Authentication", "");
	}

	@Test
	public void adminsLogInToTheConsoleAndOthersAreTurnedAway() throws Exception {
		TestServer.start();
		Browser admin = login(new Browser(), "admin", "configadmin");
		assertTrue(admin.location, admin.location.endsWith("/AdminConsole"));
		admin.follow();
		assertEquals(200, admin.status);
		// The console shows DEFAULT_SERVER and masks the password as asterisks, and the next check
		// confirms that one specific value is absent from the page.
		assertTrue(admin.body, admin.body.contains("DEFAULT_SERVER") && admin.body.contains("********"));
		assertFalse("no password value is shown", admin.body.contains("3JUq4MIqFkuAVy8lfZocjR"));
		for (String page : new String[] { "edit:UpdateProperties", "changeRemedy:ChangeRemedy", "changeAdminUser:ChangeAdminUser" }) {
			// Each entry is configPage:formName; the part before the colon picks the page and the
			// part after is the submit button name its form must carry.
			admin.get("/ConfigServlet?configPage=" + page.split(":")[0]).follow();
			assertTrue(page, admin.body.contains("action=\"/survey/ConfigServlet\"") && admin.body.contains("name=\"" + page.split(":")[1] + "\""));
		}

		// The Demo login is followed straight through to a page that reports default
		// authentication.
		Browser arAdmin = login(new Browser(), "Demo", "demo").follow();
		assertEquals(200, arAdmin.status);
		assertTrue(arAdmin.body.contains("Authentication type: Default"));

		String[][] refused = { { "admin", "wrong", "Authentication failed" }, { "", "x", "A user name must be supplied" },
				{ "manager", "manager", "does not have the required credentials" } };
		for (String[] attempt : refused) {
			Browser browser = login(new Browser(), attempt[0], attempt[1]);
			// Some refusals redirect to the console first, which then sends the browser on to the
			// login page, so that extra hop is followed before the location is checked.
			if (browser.location.endsWith("/AdminConsole")) {
				browser.follow();
			}
			assertTrue(attempt[0] + " " + browser.location, browser.location.contains("/login.jsp"));
			assertTrue(attempt[2], browser.follow().body.contains(attempt[2]));
		}
	}
}
