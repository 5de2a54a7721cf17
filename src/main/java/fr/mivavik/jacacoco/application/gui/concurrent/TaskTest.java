/*
 * Runs TestTask as a JavaFX background Task on the file at the given path, passing on the flag for
 * updating the applet on the card. Any exception, including one from building the File, is logged
 * and rethrown as a TaskException that includes its message.
 */
package fr.mivavik.jacacoco.application.gui.concurrent;

import fr.mivavik.jacacoco.tests.TestTask;

import java.io.File;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskTest extends Task<Void> {
	private static final Logger log = LoggerFactory.getLogger(TaskTest.class);

	private boolean updateApplet;

	private String test;

	public TaskTest(String test, boolean updateApplet) {
		this.test = test;
		this.updateApplet = updateApplet;
	}

	@Override
	protected Void call() throws Exception {

		try {
			TestTask task = new TestTask(new File(test));
			task.setUpdateAppletOnCard(updateApplet);
			task.execute();
		} catch (Exception e) {
			log.error("Error during test.", e);
			throw new TaskException("Error during test : " + e.getMessage(), e);
		}

		return null;
	}
}
