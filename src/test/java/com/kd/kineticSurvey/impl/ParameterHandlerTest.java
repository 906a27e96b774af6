package com.kd.kineticSurvey.impl;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ParameterHandlerTest {

	/** ParameterHandler's own cases, each raw and XML-encoded; a failing case prints "Failed Test". */
	@Test
	public void redirectRulesPassTheirOwnCases() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true, "UTF-8"));
		try {
			ParameterHandler.testBuildDisplayPageRedirectionUrl();
		} finally {
			System.setErr(err);
		}
		assertEquals("", printed.toString("UTF-8"));
	}
}
