/*
 * Starting the test server runs the application's startup. Afterwards the default helper context
 * is logged in as Demo, the default server is localhost, and the DeployResource page answers 200.
 */
package com.kd.kineticSurvey.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.kd.testsupport.TestServer;

import org.junit.Test;

public class StartupTest {

	@Test
	public void surveyInitConnectsToTheStandInServer() throws Exception {
		TestServer.start();
		assertNotNull("SurveyInit logged the web user in", RemedyHandler.getDefaultHelperContext());
		assertEquals("Demo", RemedyHandler.getDefaultHelperContext().getUserName());
		assertEquals("localhost", RemedyHandler.DEFAULT_SERVER);
		assertEquals(200, new TestServer.Browser().get("/DeployResource").status);
	}
}
