/*
 * Drives the main window and the configuration dialog from JUnit on the JavaFX application thread.
 * Every UI action goes through fx, which queues a Callable with Platform.runLater and blocks for
 * its result, while get reads private fields by reflection. Background tasks are awaited by
 * polling in awaitEnabled, and refusal finds and closes the alert raised by the dialog.
 * SessionData is static, so it is reset before each test, and two tests replace the
 * previousProject.prop resource and put it back in a finally block.
 */
package fr.mivavik.jacacoco.application.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fr.mivavik.jacacoco.AppletProject;
import fr.mivavik.jacacoco.SessionData;
import fr.mivavik.jacacoco.utils.BytesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window and the configuration dialog, driven on the JavaFX thread (run under Xvfb).
 */
public class GuiTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startFx() {
		// Keeps the platform running after a test's windows close, so later tests can still queue
		// work on it.
		Platform.setImplicitExit(false);
		// startup may succeed only once per JVM, hence a class-level setup with an empty first
		// task.
		Platform.startup(() -> {
		});
	}

	@Before
	public void resetSession() {
		// SessionData holds static state that would otherwise carry over from one test into the
		// next.
		SessionData.reset();
	}

	@Test
	public void windowOpensWithEveryFieldInjected() throws Exception {
		// Stages can only be built on the FX thread.
		Stage stage = fx(() -> new Stage());
		Controller controller = start(new MainApplication(), stage);

		assertTrue(stage.isShowing());
		// Any @FXML field left null would mean main.fxml and Controller disagree on an fx:id.
		for (Field field : Controller.class.getDeclaredFields()) {
			if (field.isAnnotationPresent(FXML.class)) {
				assertNotNull(field.getName(), get(controller, field.getName()));
			}
		}
		// With no project loaded, the three working panes, the configuration item and the test
		// button start disabled and the progress bar hidden.
		for (String pane : new String[] { "tpInstr", "tpTest", "tpReport" }) {
			assertTrue(pane, this.<TitledPane> get(controller, pane).isDisable());
		}
		assertTrue(this.<MenuItem> get(controller, "itemConfig").isDisable());
		assertTrue(this.<Button> get(controller, "btnTest").isDisable());
		assertFalse(this.<ProgressBar> get(controller, "statusBarProgressBar").isVisible());
	}

	@Test
	public void openingRecentProjectLoadsItAndStopSavesIt() throws Exception {
		File dir = AppletProject.create(tmp.newFolder("project"), true);
		String tests = new File(dir, "tests.xml").toString();
		Files.write(new File(dir, "jacacoco.conf").toPath(), ("tests=" + tests + "\n").getBytes(),
				StandardOpenOption.APPEND);
		// The recent-projects list is a resource file on the test classpath; its bytes are kept so
		// the finally block can put it back.
		File prop = new File(Controller.class.getResource("/previousProject.prop").toURI());
		byte[] saved = Files.readAllBytes(prop.toPath());
		try {
			Properties previous = new Properties();
			// PREVIOUS holds one path per line, so the project is the second entry after a dummy
			// path.
			previous.setProperty("PREVIOUS", "/elsewhere\n" + dir);
			try (FileOutputStream out = new FileOutputStream(prop)) {
				previous.store(out, null);
			}
			MainApplication app = new MainApplication();
			Controller controller = start(app, fx(() -> new Stage()));
			// Item 1 is taken as the project's entry, following the order written to PREVIOUS.
			MenuItem recent = this.<Menu> get(controller, "mnPreviousProject").getItems().get(1);
			fx(() -> {
				recent.fire();
				return null;
			});

			assertEquals(dir, SessionData.getProjectDirectory());
			assertArrayEquals(BytesUtil.getBytes(AppletProject.APPLET_ID), SessionData.getAppletID());
			// The combo box starts with a Select placeholder before the test file named in the
			// configuration.
			assertEquals(Arrays.asList("Select", tests), this.<ComboBox<String>> get(controller, "cbTests").getItems());
			assertFalse(this.<TitledPane> get(controller, "tpInstr").isDisable());
			assertFalse(this.<MenuItem> get(controller, "itemConfig").isDisable());

			fx(() -> {
				app.stop();
				return null;
			});
			previous.clear();
			try (FileInputStream in = new FileInputStream(prop)) {
				previous.load(in);
			}
			// After stop the opened project heads the list, ahead of the path that was first
			// before.
			assertEquals(dir + "\n/elsewhere", previous.getProperty("PREVIOUS"));
		} finally {
			Files.write(prop.toPath(), saved);
		}
	}

	@Test
	public void closingWithoutTheRecentProjectsFileStillSavesTheConfiguration() throws Exception {
		File dir = AppletProject.create(tmp.newFolder("project"), true);
		File prop = new File(Controller.class.getResource("/previousProject.prop").toURI());
		File aside = tmp.newFile("previousProject.prop");
		// Moving the resource aside makes the recent-projects file absent while the application
		// runs and stops.
		Files.move(prop.toPath(), aside.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try {
			MainApplication app = new MainApplication();
			Controller controller = start(app, fx(() -> new Stage()));
			// loadConfiguration is private, so it is reached by reflection and still run on the FX
			// thread.
			Method load = Controller.class.getDeclaredMethod("loadConfiguration", File.class);
			load.setAccessible(true);
			fx(() -> load.invoke(controller, dir));
			SessionData.addTest(new File(dir, "tests.xml"));
			fx(() -> {
				app.stop();
				return null;
			});
			String conf = new String(Files.readAllBytes(new File(dir, "jacacoco.conf").toPath()));
			// The test added after loading must appear in jacacoco.conf although the
			// recent-projects file was absent.
			assertTrue(conf, conf.contains("tests="));
		} finally {
			Files.move(aside.toPath(), prop.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	public void removingTheChosenTestLeavesGenerateReportWorking() throws Exception {
		File dir = AppletProject.create(tmp.newFolder("project"), true);
		Files.write(new File(dir, "jacacoco.conf").toPath(), ("tests=" + new File(dir, "tests.xml") + "\n").getBytes(),
				StandardOpenOption.APPEND);
		Controller controller = start(new MainApplication(), fx(() -> new Stage()));
		Method load = Controller.class.getDeclaredMethod("loadConfiguration", File.class);
		load.setAccessible(true);
		TitledPane report = get(controller, "tpReport");
		fx(() -> load.invoke(controller, dir));
		fx(() -> {
			// Instrumentation runs as a background task; the test pane becomes enabled when it
			// succeeds.
			controller.startInstr();
			return null;
		});
		awaitEnabled(get(controller, "tpTest"));
		fx(() -> {
			this.<CheckBox> get(controller, "cbUpdateApplet").setSelected(true);
			// Index 0 is the Select placeholder, so 1 picks tests.xml.
			this.<ComboBox<String>> get(controller, "cbTests").getSelectionModel().select(1);
			controller.startTest();
			return null;
		});
		awaitEnabled(report);

		fx(() -> {
			controller.removeTest();
			return null;
		});
		// With the chosen test removed, the test and remove buttons must be disabled.
		assertTrue(this.<Button> get(controller, "btnTest").isDisable());
		assertTrue(this.<Button> get(controller, "btnRemoveTest").isDisable());
		fx(() -> {
			controller.generateReport();
			return null;
		});
		awaitEnabled(report);
		assertEquals("Done.", this.<Label> get(controller, "statusBarEtat").getText());
		File[] reports = new File(dir, "coveragereport").listFiles();
		// The report lands in a subfolder of coveragereport, and the first entry must hold
		// index.html.
		assertTrue(new File(reports[0], "index.html").isFile());
	}

	@Test
	public void configurationFormatsIdsAndDoneChecksThem() throws Exception {
		SessionData.setApiEF("ef");
		SessionData.setApiGP("gp");
		SessionData.setApiMine("mine");
		FXMLLoader loader = new FXMLLoader(Controller.class.getResource("configuration.fxml"));
		ControllerConfiguration conf = fx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(loader.<Parent> load()));
			loader.<ControllerConfiguration> getController().setDialogStage(stage);
			stage.show();
			return loader.getController();
		});
		TextField pid = get(conf, "tfPID");
		TextField aid = get(conf, "tfAID");

		// Six typed digits become "A0 00 00 ": upper case, each pair followed by a space, and the
		// applet ID field mirrors the package ID.
		type(pid, "a00000");
		assertEquals("A0 00 00 ", pid.getText());
		assertEquals("A0 00 00 ", aid.getText());
		// A three-byte ID is refused with a message about its length.
		assertTrue(refusal(conf).contains("length"));

		type(pid, "006201");
		// Six more digits complete the package ID; the applet ID, still a copy of it, is refused
		// as equal.
		assertEquals("A0 00 00 00 62 01 ", aid.getText());
		assertTrue(refusal(conf).contains("must not equals"));
		assertTrue(conf.getDialogStage().isShowing());
		assertFalse(conf.isOkClicked());

		// One more byte makes the applet ID differ, so done accepts and closes the dialog.
		type(aid, "01");
		fx(() -> {
			conf.done();
			return null;
		});
		assertTrue(conf.isOkClicked());
		assertFalse(conf.getDialogStage().isShowing());
		assertArrayEquals(BytesUtil.getBytes(AppletProject.PACKAGE_ID), SessionData.getPackageID());
		assertArrayEquals(BytesUtil.getBytes(AppletProject.APPLET_ID), SessionData.getAppletID());
	}

	/** Starts the application on the stage and returns the controller of its main view. */
	private Controller start(MainApplication app, Stage stage) throws Exception {
		// start must run on the FX thread; the controller is then read from MainApplication's
		// private field.
		fx(() -> {
			app.start(stage);
			return null;
		});
		return get(app, "controller");
	}

	/** Waits for a task's success handler to enable the pane. */
	private static void awaitEnabled(TitledPane pane) throws Exception {
		// Polls every 100 ms for at most 300 rounds, about 30 seconds, before failing.
		for (int i = 0; pane.isDisable() && i < 300; i++) {
			Thread.sleep(100);
		}
		assertFalse(pane.isDisable());
	}

	/** Types the text one character at a time. */
	private static void type(TextField field, String text) throws Exception {
		for (char c : text.toCharArray()) {
			// Each character is its own FX call, so text listeners react to every keystroke in
			// turn.
			fx(() -> {
				field.appendText(String.valueOf(c));
				return null;
			});
		}
	}

	/** Clicks Done, which must show an error alert; closes it and returns its text. */
	private static String refusal(ControllerConfiguration conf) throws Exception {
		// done() waits in the alert's nested event loop, so it is not awaited here.
		Platform.runLater(conf::done);
		DialogPane alert = null;
		// Up to 100 polls, 100 ms apart, look through all open windows for one whose root is a
		// DialogPane.
		for (int i = 0; alert == null && i < 100; i++) {
			Thread.sleep(100);
			alert = fx(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
					.filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r).findFirst().orElse(null));
		}
		assertNotNull("no error alert", alert);
		// A final copy for the lambda below, as alert is reassigned in the loop.
		DialogPane shown = alert;
		// Pressing OK closes the alert, which lets done return on the FX thread.
		fx(() -> {
			((Button) shown.lookupButton(ButtonType.OK)).fire();
			return null;
		});
		return shown.getContentText();
	}

	@SuppressWarnings("unchecked")
	private <T> T get(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses; the
		// unchecked cast fails at the caller if T is wrong.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	/** Runs the call on the JavaFX thread and waits for its result. */
	private static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		// Gives up after 10 seconds with a TimeoutException; an exception from the call comes back
		// wrapped in ExecutionException.
		return task.get(10, TimeUnit.SECONDS);
	}
}
