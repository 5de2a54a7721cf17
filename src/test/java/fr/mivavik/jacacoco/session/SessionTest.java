/*
 * Runs one scripted command-line session for the whole class, with standard output captured. It
 * keeps the project, the printed text and the report folders that existed right after the session
 * in static fields. Two tests check the generated CAP file, the terminal status and the line
 * classes in the HTML report. The others add their own test files to the same project and run
 * TestTask or AnalyseTask on it. The report folders are listed once, before any test adds a merged
 * report, so the count of one holds.
 */
package fr.mivavik.jacacoco.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.mivavik.jacacoco.AppletProject;
import fr.mivavik.jacacoco.ScriptedConsole;
import fr.mivavik.jacacoco.SessionData;
import fr.mivavik.jacacoco.analyse.AnalyseTask;
import fr.mivavik.jacacoco.application.cli.CommandInterface;
import fr.mivavik.jacacoco.exceptions.TestException;
import fr.mivavik.jacacoco.tests.TestTask;
import fr.mivavik.jacacoco.tests.Terminal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A whole command-line session on an applet project, with the simulated card of stubs/: menu 2 before 1
 * (refused, and nothing converted), then 1, 2, 3, a second 3 answered no, then 0. The other tests go on from the state it leaves.
 */
public class SessionTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File project;
	private static String console;
	private static File[] reports;

	@BeforeClass
	public static void runSession() throws Exception {
		project = AppletProject.create(folder.newFolder("project"), true);
		// The answers are used in order by successive prompts, so adding or removing a prompt
		// shifts every later answer.
		ScriptedConsole.answer("2", "1", "2", "3", "3", "2", "0", "0");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is restored in finally, so a failing session does not leave the rest of
		// the run captured.
		System.setOut(new PrintStream(printed, true));
		try {
			CommandInterface.start(new String[] { project.getPath() });
		} finally {
			System.setOut(out);
		}
		console = new String(printed.toByteArray(), StandardCharsets.UTF_8);
		// At this point only the session's own report exists, so reports[0] is that report.
		reports = new File(project, "coveragereport").listFiles();
	}

	@Test
	public void reportShowsWhatTheTestsRan() throws Exception {
		// The CAP file lands at api/<package path>/javacard/<last package part>.cap.
		assertTrue(new File(project, "api/sample/javacard/sample.cap").isFile());
		assertTrue(Terminal.getStatus(SessionData.getAppletID()));
		// tests.xml adds 5 and reads the counter: INS 03, the default case and the else branch are not run.
		assertLines(reports[0], "SampleApplet", new int[] { 15, 18, 19 }, new int[] { 22, 25 });
		assertLines(reports[0], "Counter", new int[] { 6, 12 }, new int[] { 8, 15 });
	}

	@Test
	public void secondReportAsksBeforeRegenerating() {
		assertTrue(console.contains("Do you want to re-generate the report ?"));
		// Exactly one report folder shows that the second menu 3 did not generate another.
		assertEquals(1, reports.length);
	}

	@Test
	public void testWithoutInsFails() throws Exception {
		File tests = new File(project, "noins.xml");
		AppletProject.write(tests, "<applet><test name=\"no ins\" CLA=\"80\"/></applet>");
		try {
			new TestTask(tests).execute();
			fail();
		} catch (TestException e) {
			// A test without INS must fail with TestException whose direct cause is
			// IllegalStateException.
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
	}

	@Test
	public void mergedReportKeepsTheEarlierSession() throws Exception {
		File tests = new File(project, "reset.xml");
		AppletProject.write(tests, "<applet><test name=\"reset\" CLA=\"80\" INS=\"03\"/></applet>");
		new TestTask(tests).execute();
		new AnalyseTask(true, "reset").execute();
		File merged = null;
		// The merged report is the folder whose name ends in -Merge; if none is found, read fails
		// on null.
		for (File report : new File(project, "coveragereport").listFiles()) {
			if (report.getName().endsWith("-Merge")) {
				merged = report;
			}
		}
		String sessions = read(new File(merged, "jacoco-sessions.html"));
		assertTrue(sessions.contains(">project<"));
		assertTrue(sessions.contains(">project-reset<"));
		// Lines of the earlier session stay covered beside those of the new one.
		assertLines(merged, "SampleApplet", new int[] { 15, 18, 22 }, new int[] { 25 });
	}

	/**
	 * A covered line may be full (fc) or partial (pc), but a missed line must be exactly nc; a
	 * line with no span gives "none" and fails both.
	 */
	private static void assertLines(File report, String source, int[] covered, int[] missed) throws IOException {
		String html = read(new File(report, "sample/" + source + ".java.html"));
		for (int line : covered) {
			String status = status(html, line);
			assertTrue(source + " line " + line + ": " + status, status.equals("fc") || status.equals("pc"));
		}
		for (int line : missed) {
			assertEquals(source + " line " + line, "nc", status(html, line));
		}
	}

	/** The first class of the line's span, e.g. "fc" for <span class="fc" id="L12">. */
	private static String status(String html, int line) {
		Matcher span = Pattern.compile("<span class=\"(\\w+)[^\"]*\" id=\"L" + line + "\"").matcher(html);
		return span.find() ? span.group(1) : "none";
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
