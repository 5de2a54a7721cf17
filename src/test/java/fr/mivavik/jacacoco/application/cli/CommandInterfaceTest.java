/*
 * Runs the command-line interface end to end on projects built by AppletProject in a temporary
 * folder. Each test calls run, which installs scripted answers through ScriptedConsole, redirects
 * System.out, starts CommandInterface and returns what it printed. The assertions then check the
 * printed text, the configuration files written and the static SessionData state.
 */
package fr.mivavik.jacacoco.application.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fr.mivavik.jacacoco.AppletProject;
import fr.mivavik.jacacoco.ScriptedConsole;
import fr.mivavik.jacacoco.SessionData;
import fr.mivavik.jacacoco.utils.BytesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandInterfaceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PrintStream console = System.out;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	/**
	 * run restores System.out itself only when start returns, so this covers a test that throws
	 * midway.
	 */
	@After
	public void restoreConsole() {
		System.setOut(console);
	}

	private String run(String[] args, String... answers) {
		ScriptedConsole.answer(answers);
		output.reset();
		System.setOut(new PrintStream(output, true));
		CommandInterface.start(args);
		System.setOut(console);
		return new String(output.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void startWithoutConfigurationAsksWritesAndUsesIt() throws Exception {
		File project = AppletProject.create(folder.newFolder("project"), false);
		// The answers give the six bytes of PACKAGE_ID after 6 and the seven of APPLET_ID after 7
		// (0x62 is 98), then this path three times and two zeros.
		String api = new File(project, "api").getPath();
		// Bytes are typed as signed decimals: A0 is -96.
		run(new String[] { project.getPath() }, "6", "-96", "0", "0", "0", "98", "1", "7", "-96",
				"0", "0", "0", "98", "1", "1", api, api, api, "0", "0");

		String conf = new String(Files.readAllBytes(new File(project, "jacacoco.conf").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(conf, conf.contains("packageID=" + AppletProject.PACKAGE_ID));
		assertTrue(conf, conf.contains("appletID=" + AppletProject.APPLET_ID));

		// A second start reads it without a question: the menu answers alone are enough.
		SessionData.reset();
		String second = run(new String[] { project.getPath() }, "0", "0");
		assertFalse(second.contains("Package ID"));
		assertArrayEquals(BytesUtil.getBytes(AppletProject.APPLET_ID), SessionData.getAppletID());
		assertEquals(api, SessionData.getApiMine());
		// The applet is reported by its internal name, with slashes rather than dots.
		assertEquals("sample/SampleApplet", SessionData.getDataStore().getAppletName());
	}

	@Test
	public void configurationGivenAsArgumentIsLoadedAndSavedAtItsPath() throws Exception {
		File project = AppletProject.create(folder.newFolder("project"), false);
		File conf = new File(folder.newFolder("elsewhere"), "my.conf");
		AppletProject.write(conf, "#written by hand\n" + AppletProject.config(project));

		String out = run(new String[] { project.getPath(), conf.getPath() }, "5", "0", "0");

		assertTrue(out, out.contains("Configuration saved"));
		String saved = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
		// The hand-written comment is gone, so the file at the given path was rewritten, and no
		// new file was created in the project.
		assertFalse("not saved over the loaded file", saved.contains("#written by hand"));
		assertTrue(saved, saved.contains("appletID=" + AppletProject.APPLET_ID));
		assertFalse(new File(project, "jacacoco.conf").exists());
	}

	@Test
	public void failedRegistrationEndsTheSession() throws Exception {
		// This project has a configuration but no sources or compiled classes, and a single answer
		// must be enough to reach the goodbye line.
		File project = folder.newFolder("nobin");
		AppletProject.write(new File(project, "jacacoco.conf"), AppletProject.config(project));

		String out = run(new String[] { project.getPath() }, "0");

		assertTrue(out, out.endsWith("goodbye !" + System.lineSeparator()));
	}

	@Test
	public void saveWithAnUnsetFieldKeepsTheFile() throws Exception {
		File conf = folder.newFile("jacacoco.conf");
		// Removing the apiGP line leaves that setting unset after loading.
		String text = AppletProject.config(folder.getRoot()).replaceAll("apiGP=.*\n", "");
		AppletProject.write(conf, text);
		SessionData.loadConfigFile(conf.getPath());
		try {
			SessionData.saveConfiguration(conf.getPath());
			fail();
		} catch (NullPointerException e) {
			// The NullPointerException must leave the file byte for byte as loaded.
			assertEquals(text, new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void dontAskAgainIsKept() throws Exception {
		File project = AppletProject.create(folder.newFolder("project"), true);

		String out = run(new String[] { project.getPath() }, "1", "1", "3", "1", "0", "0");

		// Splitting on the phrase gives one more piece than its occurrences, so this asserts the
		// prompt was printed once.
		assertEquals(1, out.split("re-instrument").length - 1);
		// An instrumented copy of the helper class in bin-instr shows the run went on to
		// instrument.
		assertTrue(new File(project, "bin-instr/sample/Counter.class").isFile());
	}
}
