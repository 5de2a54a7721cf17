/*
 * Builds an applet project with an extra class, Flow, then registers and instruments it in that
 * order. The instrumented classes from bin-instr are run on jCardSim through APDUs and direct
 * calls. Each class's probes are then fetched from the card with a coverage command. They are
 * merged into the shared SessionData store and analysed against the untouched class in bin to give
 * line and branch coverage. SessionData is static, so each task and readBack sees the project
 * directory and data store that the setup left there.
 */
package fr.mivavik.jacacoco.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.jacoco.core.analysis.ICounter.FULLY_COVERED;
import static org.jacoco.core.analysis.ICounter.NOT_COVERED;

import fr.mivavik.jacacoco.AppletProject;
import fr.mivavik.jacacoco.SessionData;
import fr.mivavik.jacacoco.core.analysis.CardAnalyzer;
import fr.mivavik.jacacoco.exceptions.InstrumentationException;
import fr.mivavik.jacacoco.register.RegisterTask;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javacard.framework.AID;
import javacard.framework.Applet;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.jacoco.core.analysis.CoverageBuilder;
import org.jacoco.core.analysis.IClassCoverage;
import org.jacoco.core.data.ExecutionData;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.licel.jcardsim.smartcardio.CardSimulator;
import com.licel.jcardsim.utils.AIDUtil;

/**
 * Menu 1's job, RegisterTask then InstrumentTask, on the sample project; its classes then run on
 * jCardSim and their probes are read back as AnalyseTask does.
 */
public class InstrumentTaskTest {

	/** Probes on a conditional jump, a table and a lookup switch, their cases falling through. */
	private static final String FLOW = "package sample;\n"
			+ "public class Flow {\n"
			+ "    public static int run(int n) {\n"
			+ "        int s = 0;\n"
			+ "        if (n > 0) s = 1;\n"
			+ "        switch (n) { case 1: s++; case 2: s++; }\n"
			+ "        switch (n) { case 1: s++; case 100: s++; }\n"
			+ "        return s;\n"
			+ "    }\n"
			+ "}\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File project;

	@Before
	public void instrument() throws Exception {
		project = AppletProject.create(tmp.newFolder("project"), false);
		// Flow is written and compiled into bin with the sample sources before registering, so it
		// gets a class id and probes like the applet's own classes.
		AppletProject.write(new File(project, "src/sample/Flow.java"), FLOW);
		AppletProject.compile(new File(project, "src"), new File(project, "bin"));
		// The tasks take the project from this static setting, so it must be set before either
		// task runs.
		SessionData.setProjectDirectory(project);
		new RegisterTask().execute();
		new InstrumentTask().execute();
	}

	@Test
	public void theCardAnswersWithTheProbesOfTheCodeThatRan() throws Exception {
		// Classes come from bin-instr, the instrumenter's output, so running them records probes;
		// the test's own loader is the parent for the Java Card and simulator classes.
		URLClassLoader loader = new URLClassLoader(new URL[] { new File(project,
				"bin-instr").toURI().toURL() }, getClass().getClassLoader());
		CardSimulator sim = new CardSimulator();
		// AIDUtil.create reads hex without spaces, so the spaces in APPLET_ID are removed first.
		AID aid = AIDUtil.create(AppletProject.APPLET_ID.replace(" ", ""));
		sim.installApplet(aid, loader.loadClass("sample.SampleApplet")
				.asSubclass(Applet.class));
		sim.selectApplet(aid);
		// INS 01 with P1 5, then INS 02 asking for two bytes: the low byte of the answer is 5, the
		// value the first command sent.
		assertEquals(0x9000, sim.transmitCommand(new CommandAPDU(0x80, 1, 5, 0)).getSW());
		ResponseAPDU get = sim.transmitCommand(new CommandAPDU(0x80, 2, 0, 0, 2));
		assertEquals(5, get.getData()[1]);
		// Each probed target of the switches is taken once, the jump never.
		for (int n : new int[] { 2, 100 }) {
			// Worked through Flow.run: n=2 gives s=1 from the if, then case 2 makes 2, and the
			// second switch matches nothing; n=100 gives 1, no match, then case 100 makes 2.
			assertEquals(2, loader.loadClass("sample.Flow").getMethod("run", int.class)
					.invoke(null, n));
		}

		IClassCoverage applet = readBack(sim, "SampleApplet");
		assertLine(applet, 10, FULLY_COVERED); // the SELECT's return
		assertLine(applet, 15, FULLY_COVERED); // case 0x01
		assertLine(applet, 19, FULLY_COVERED); // case 0x02
		assertLine(applet, 22, NOT_COVERED); // case 0x03
		assertLine(applet, 25, NOT_COVERED); // default
		IClassCoverage counter = readBack(sim, "Counter");
		assertLine(counter, 6, FULLY_COVERED); // amount > 0
		assertLine(counter, 8, NOT_COVERED); // else
		assertLine(counter, 12, FULLY_COVERED); // get
		assertLine(counter, 15, NOT_COVERED); // reset
		IClassCoverage flow = readBack(sim, "Flow");
		for (int line = 5; line <= 7; line++) {
			assertEquals(1, flow.getLine(line).getBranchCounter().getMissedCount());
		}
		assertLine(flow, 8, FULLY_COVERED);
	}

	@Test
	public void aClassInstrumentedTwiceIsRefused() throws Exception {
		try {
			// The input is the copy already in bin-instr, and instrumenting it again must be
			// refused.
			new InstrumentTask().instrument(new File(project,
					"bin-instr/sample/Counter.class"), tmp.newFile());
			fail("instrumented twice");
		} catch (InstrumentationException e) {
			// The refusal may arrive wrapped, so the deepest cause is the one checked, for its
			// type and for the VM name of the class.
			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			assertTrue(cause.getMessage(), cause instanceof IllegalStateException
					&& cause.getMessage().contains("sample/Counter"));
		}
	}

	/**
	 * Sends the coverage command with the class's id, checks its probes are all there as 0 or 1,
	 * and analyses the original class with them.
	 */
	private IClassCoverage readBack(CardSimulator sim, String name) throws Exception {
		// The store is keyed by the original class file in bin, not by its instrumented copy.
		File original = new File(project, "bin/sample/" + name + ".class");
		ExecutionData data = SessionData.getDataStore().getExecutionData(original);
		short classId = SessionData.getDataStore().getClassIdNotApplet(data.getName());
		assertTrue(new File(project, "bin-instr/sample/" + name + ".class").isFile());
		int count = data.getProbes().length;
		// The count goes in P2 and as Le, so it is kept between 1 and 127.
		assertTrue(count > 0 && count <= 127);
		// Example: class id 3 with 12 probes sends CLA 10, INS 10, P1 00, P2 0C, data 00 03, Le
		// 0C; only the low byte of the id is sent.
		ResponseAPDU resp = sim.transmitCommand(new CommandAPDU(0x10, 0x10, 0, count,
				new byte[] { 0, (byte) classId }, count));
		assertEquals(0x9000, resp.getSW());
		assertEquals(count, resp.getData().length);
		boolean[] probes = new boolean[count];
		for (int i = 0; i < count; i++) {
			// Each probe must come back as exactly 0 or 1; 1 becomes true.
			assertTrue(resp.getData()[i] == 0 || resp.getData()[i] == 1);
			probes[i] = resp.getData()[i] == 1;
		}
		// Merging under the class's id and name lets CardAnalyzer find these probes in
		// SessionData's execution data.
		SessionData.getDataStore().mergeExecutionData(data.getId(), data.getName(), probes);
		CoverageBuilder builder = new CoverageBuilder();
		new CardAnalyzer(SessionData.getExecutionData(), builder).analyzeAll(original);
		// Only one class file is analysed, so the first class built is that class.
		return builder.getClasses().iterator().next();
	}

	private static void assertLine(IClassCoverage c, int line, int status) {
		assertEquals(c.getName() + " line " + line, status, c.getLine(line).getStatus());
	}
}
