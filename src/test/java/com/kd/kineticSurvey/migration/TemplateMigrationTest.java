/*
 * Runs the template migration and its import report end to end, with localhost as source and
 * ars-dest.example as destination, each test on a fresh copy of the seed data. The first test
 * migrates a template, edits one source record and deletes another, migrates again and checks that
 * the destination changed in place. The second captures the report's HTML and checks its sections.
 * Console input and output are swapped in and restored around each program run.
 */
package com.kd.kineticSurvey.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bmc.arsys.api.ARServerUser;
import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.migration.report.TemplateImportReportExample;
import com.kd.testsupport.TestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The migration and the import report between two stand-in servers in a temporary data folder. */
public class TemplateMigrationTest {
	private String dataDirBefore;

	@Before
	public void copySeedData() throws Exception {
		// Each test gets a new temporary folder, so its writes reach neither the seed data nor the
		// other test.
		File dataDir = Files.createTempDirectory("migration-test").toFile();
		TestServer.copySeedData(dataDir);
		// The previous value is saved so restoreDataDir can put it back, or clear the property
		// when none was set.
		dataDirBefore = System.getProperty("ar.data.dir");
		System.setProperty("ar.data.dir", dataDir.getPath());
		// The stores are reset after the property is set, so they start from the copied folder.
		ARServerUser.resetStores();
	}

	@After
	public void restoreDataDir() {
		if (dataDirBefore == null) {
			System.clearProperty("ar.data.dir");
		} else {
			System.setProperty("ar.data.dir", dataDirBefore);
		}
		ARServerUser.resetStores();
	}

	@Test
	public void migrationCopiesTemplateAndUpdatesInPlaceOnRerun() throws Exception {
		// The typed input is three lines: an empty line, the template instance id, then the source
		// server name.
		String printed = migrate("\nKSTEMPLATESURVEY01\nlocalhost\n");
		assertTrue(printed, printed.contains("COMPLETED FORM: KS_SRV_SurveyTemplate,"));
		assertTrue(printed, printed.contains("COMPLETED FORM: KS_SRV_PageQuestions,"));
		// The output must not mention the task tree form at all.
		assertFalse(printed, printed.contains("KS_SRV_TaskTree"));

		List elements = records("ars-dest.example", "KS_SRV_ContentsElementHTML");
		assertEquals("KSELEMENT0001 KSELEMENT0002 KSELEMENT0003", ids(elements));
		// The first element gets destination entry id 000000000000001, and its field 1002 carries
		// the same text as at the source.
		assertEquals("000000000000001", entry(elements, "KSELEMENT0001").getEntryId());
		assertEquals("About You", entry(elements, "KSELEMENT0001").getEntryFieldValue("1002"));
		assertEquals("Customer Satisfaction",
				entry(records("ars-dest.example", "KS_SRV_SurveyTemplate"), "KSTEMPLATESURVEY01").getEntryFieldValue("700001000"));

		// The destination entry id of KSQUESTION0003 is noted before the rerun, to show later that
		// the rerun updated that record and did not create a new one.
		String questionId = entry(records("ars-dest.example", "KS_SRV_PageQuestions"), "KSQUESTION0003").getEntryId();
		SimpleEntry source = entry(records("localhost", "KS_SRV_PageQuestions"), "KSQUESTION0003");
		source.setEntryFieldValue("700001833", "Any comments?");
		// The source question is written back with new text in field 700001833 so the rerun has a
		// change to carry over.
		new ArsHelper(new HelperContext("Demo", "", "localhost", 0, 0), "KS_SRV_PageQuestions").doSetSimpleEntry(source, false);
		SimpleEntry dataSetItem = entry(records("localhost", "KS_SRV_DataSet"), "KSDATASET0002");
		// Deleting dataset item KSDATASET0002 at the source lets the rerun show that records gone
		// from the source are removed at the destination.
		new HelperContext("Demo", "", "localhost", 0, 0).getContext().deleteEntry("KS_SRV_DataSet", dataSetItem.getEntryId(), 0);

		migrate("\nKSTEMPLATESURVEY01\nlocalhost\n");
		List questions = records("ars-dest.example", "KS_SRV_PageQuestions");
		assertEquals("KSQUESTION0001 KSQUESTION0002 KSQUESTION0003", ids(questions));
		// The same entry id together with the new text shows the question was updated in place.
		assertEquals(questionId, entry(questions, "KSQUESTION0003").getEntryId());
		assertEquals("Any comments?", entry(questions, "KSQUESTION0003").getEntryFieldValue("700001833"));
		// Only the two dataset items still at the source remain at the destination.
		assertEquals("KSDATASET0001 KSDATASET0003", ids(records("ars-dest.example", "KS_SRV_DataSet")));
	}

	@Test
	public void reportShowsExportInfoAndEachFormsChanges() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// The arguments are the example export folder, the template instance id and the two
			// server names.
			TemplateImportReportExample.main(new String[] { "examples/KSTEMPLATESURVEY01", "KSTEMPLATESURVEY01", "localhost", "ars-dest.example" });
		} finally {
			System.setOut(out);
		}
		String report = printed.toString("UTF-8");
		assertTrue(report, report.contains("<li> Template Name: Customer Satisfaction</li><li> Created From: localhost</li><li> Created On: 2026-12-01 09:30:00</li>"));
		// The rows are matched as exact HTML strings, so any change to the report's tags or
		// spacing breaks these checks.
		assertTrue(report, report.contains("<tr valign='top'><td>Template</td><td><ul></ul></td><td><ul></ul></td><td><ul><li>1 item will be overwritten</li>"));
		assertTrue(report, report.contains("<td>Elements</td><td><ul><li>DynamicText: Introduction</li><li>Page: Your Rating</li></ul></td><td><ul><li>Page: Removed Page</li></ul></td>"));
		assertTrue(report, report.contains("<td>Questions</td><td><ul><li>Your name</li><li>Department</li><li>Comments</li></ul></td><td><ul></ul></td><td><ul><li>0 items will be overwritten</li>"));
		assertTrue(report, report.contains("<li>DataSet: Departments - Label: Sales</li>"));
		// The report must have no row for the branching options form.
		assertFalse(report, report.contains("KS_SRV_PageBranchingOptions"));
		// The report ends with the overwrite confirmation request followed by the platform's line
		// separator.
		assertTrue(report, report.endsWith(MigrationConstants.TEMPLATE_CONFIRM_OVERWRITE_REQ + System.lineSeparator()));
	}

	private static String migrate(String typed) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard input is replaced so the program reads the typed answers, and UTF-8 is used on
		// both sides so the captured text compares exactly.
		System.setIn(new ByteArrayInputStream(typed.getBytes("UTF-8")));
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			TemplateMigration.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	private static List records(String server, String form) throws Exception {
		// The LIKE "%" qualifier on field 179 selects every record that has an instance id, read
		// as user Demo on the given server.
		return new ArsHelper(new HelperContext("Demo", "", server, 0, 0), form).doGetSimpleEntryList("'179' LIKE \"%\"");
	}

	private static String ids(List records) {
		StringBuilder ids = new StringBuilder();
		for (Object record : records) {
			// Instance ids are joined with single spaces in the order the server returns them, so
			// the expected strings rely on that order.
			ids.append(ids.length() == 0 ? "" : " ").append(((SimpleEntry) record).getEntryFieldValue("179"));
		}
		return ids.toString();
	}

	private static SimpleEntry entry(List records, String instanceId) {
		for (Object record : records) {
			if (instanceId.equals(((SimpleEntry) record).getEntryFieldValue("179"))) {
				return (SimpleEntry) record;
			}
		}
		// A missing id fails the test with its name instead of returning null.
		throw new AssertionError(instanceId + " not found");
	}
}
