/*
 * Exercises the configuration servlet through a browser logged in as admin. form reads a console
 * page's text and password inputs and its selected ENCRYPT_PASSWORD option into name/value pairs,
 * applies the changes and appends the submit button, so a post resubmits the page as a browser
 * would. Each test saves the properties file's bytes first and, in finally, writes them back and
 * refreshes the properties, so later tests see the original settings.
 */
package com.kd.kineticSurvey.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kd.kineticSurvey.beans.CurrentProperties;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.testsupport.TestServer;
import com.kd.testsupport.TestServer.Browser;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ConfigServletTest {

	private static Browser admin(String password) throws Exception {
		Browser browser = new Browser();
		browser.get("/AdminConsole");
		// Logs in as admin with the given password and returns the response, whose location shows
		// whether the login reached the console.
		return browser.post("/Login", "UserName", "admin", "Password", password, "Authentication", "");
	}

	/** The fields of the console form on configPage, as a browser would post them, with the changes applied. */
	private static String[] form(Browser browser, String configPage, String... changes) throws Exception {
		browser.get("/ConfigServlet?configPage=" + configPage).follow();
		List<String> fields = new ArrayList<String>();
		// Captures the name and optional value of each text or password input; an input without a
		// value attribute is posted as an empty string.
		Matcher input = Pattern.compile("<input type=\"(?:text|password)\" name=\"(\\w+)\"(?: value=\"([^\"]*)\")?").matcher(browser.body);
		while (input.find()) {
			fields.add(input.group(1));
			fields.add(input.group(2) == null ? "" : input.group(2));
		}
		// The lazy group of options skips the unselected ones, so the capture is the option marked
		// selected; the test fails when none is.
		Matcher select = Pattern.compile("<select name=\"ENCRYPT_PASSWORD\">\\s*(?:<option[^>]*>\\w+</option>\\s*)*?<option value=\"(\\w+)\" selected").matcher(browser.body);
		assertTrue(select.find());
		fields.add("ENCRYPT_PASSWORD");
		fields.add(select.group(1));
		for (int i = 0; i < changes.length; i += 2) {
			// changes alternates names and values, and each value replaces the entry right after
			// its field name, so every changed name must be a field on the form.
			fields.set(fields.indexOf(changes[i]) + 1, changes[i + 1]);
		}
		// The button name picks which save the servlet runs: a page carrying UpdateProperties
		// posts that, and any other page posts ChangeRemedy.
		fields.add(browser.body.contains("name=\"UpdateProperties\"") ? "UpdateProperties" : "ChangeRemedy");
		fields.add("Save");
		return fields.toArray(new String[0]);
	}

	private static void restore(byte[] original) throws Exception {
		Files.write(TestServer.getPropertiesFile().toPath(), original);
		// Refreshes the properties from the restored file so the settings in memory match it
		// again.
		new CurrentProperties().refreshProperties("");
	}

	@Test
	public void savingTheFormsWritesAndReloadsTheProperties() throws Exception {
		TestServer.start();
		byte[] original = Files.readAllBytes(TestServer.getPropertiesFile().toPath());
		try {
			Browser admin = admin("configadmin");
			admin.post("/ConfigServlet", form(admin, "edit", "SUBMITTER_MODE", "LOCKED")).follow();
			assertTrue(admin.body, admin.body.contains("Properties were saved and refreshed."));
			assertEquals("LOCKED", new CurrentProperties().getProperty("SUBMITTER_MODE"));
			// The save also updates the static submitter mode that the rest of the application
			// reads.
			assertEquals("LOCKED", RemedyHandler.SUBMITTER_MODE);

			admin.post("/ConfigServlet", form(admin, "changeRemedy", "ENCRYPT_PASSWORD", "true")).follow();
			assertTrue(admin.body, admin.body.contains("Properties were saved and refreshed."));
			String stored = new CurrentProperties().getProperty("DEFAULT_PWD");
			// With encryption on, the stored default password is no longer the plain value demo.
			assertFalse("demo".equals(stored));
			// Reloading the file and reconnecting checks that the saved, encrypted settings can
			// still be loaded and used to connect.
			RemedyHandler.loadProperties(RemedyHandler.getPropertiesFilePath());
			RemedyHandler.connect();

			admin.post("/ConfigServlet", form(admin, "edit", "SUBMITTER_MODE", "CHANGEABLE")).follow();
			// Saving the edit page must leave the stored encrypted password exactly as it was.
			assertEquals("the edit form keeps the encrypted password", stored, new CurrentProperties().getProperty("DEFAULT_PWD"));

			// The admin form is posted directly, without reading its page first.
			admin.post("/ConfigServlet", "CONFIG_ADMIN_USER", "admin", "CONFIG_ADMIN_PWD_OLD", "configadmin", "CONFIG_ADMIN_PWD", "changed",
					"CONFIG_ADMIN_PWD_CONFIRM", "changed", "ChangeAdminUser", "Save");
			// Only the new password logs in afterwards; the old one ends back on the login page.
			assertTrue(admin("changed").location.endsWith("/AdminConsole"));
			assertTrue(admin("configadmin").location.endsWith("/login.jsp"));

			admin.post("/ConfigServlet", form(admin, "changeRemedy", "DEFAULT_SERVER", "unknown-server")).follow();
			// An unknown server still gets saved to the file but the refresh fails, and the page
			// reports both.
			assertTrue(admin.body, admin.body.contains("saved, but could not be refreshed"));
			assertEquals("unknown-server", new CurrentProperties().getProperty("DEFAULT_SERVER"));
		} finally {
			// Restoring in finally undoes the changed password, the encryption and the server even
			// when an assertion fails.
			restore(original);
		}
	}

	@Test
	public void eachRefusedChangeShowsItsMessageOnItsPageAndWritesNothing() throws Exception {
		TestServer.start();
		byte[] original = Files.readAllBytes(TestServer.getPropertiesFile().toPath());
		try {
			Browser admin = admin("configadmin");
			// Each case is the button name, the expected message, then the field name/value pairs
			// to post.
			String[][] cases = {
					{ "ChangeAdminUser", "The current password is not correct.", "CONFIG_ADMIN_USER", "admin", "CONFIG_ADMIN_PWD_OLD", "wrong", "CONFIG_ADMIN_PWD", "a", "CONFIG_ADMIN_PWD_CONFIRM", "a" },
					{ "ChangeAdminUser", "do not match", "CONFIG_ADMIN_USER", "admin", "CONFIG_ADMIN_PWD_OLD", "configadmin", "CONFIG_ADMIN_PWD", "a", "CONFIG_ADMIN_PWD_CONFIRM", "b" },
					{ "ChangeAdminUser", "The Administrator user name cannot be blank.", "CONFIG_ADMIN_USER", " ", "CONFIG_ADMIN_PWD_OLD", "configadmin", "CONFIG_ADMIN_PWD", "a", "CONFIG_ADMIN_PWD_CONFIRM", "a" },
					{ "ChangeRemedy", "The Remedy server cannot be blank.", "DEFAULT_SERVER", "", "DEFAULT_USER", "Demo" },
					{ "ChangeRemedy", "The Remedy web user cannot be blank.", "DEFAULT_SERVER", "localhost", "DEFAULT_USER", "" } };
			for (String[] refused : cases) {
				List<String> fields = new ArrayList<String>();
				for (int i = 2; i < refused.length; i++) {
					fields.add(refused[i]);
				}
				// The button name follows the fields and Save comes last, the same order form
				// builds.
				fields.add(refused[0]);
				fields.add("Save");
				admin.post("/ConfigServlet", fields.toArray(new String[0])).follow();
				// The message must appear on the page whose form uses that button, which shows the
				// servlet stayed on the refused page.
				assertTrue(refused[1], admin.body.contains(refused[1]) && admin.body.contains("name=\"" + refused[0] + "\""));
			}
			// A file identical to the saved text shows that none of the refused saves wrote
			// anything.
			assertEquals(new String(original, "UTF-8"), new String(Files.readAllBytes(TestServer.getPropertiesFile().toPath()), "UTF-8"));
		} finally {
			restore(original);
		}
	}
}
