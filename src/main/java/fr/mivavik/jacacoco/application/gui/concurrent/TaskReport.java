/*
 * Runs AnalyseTask as a JavaFX background Task, using the merge flag and test name given at
 * construction. IO, class-loading and smart card errors are each logged and wrapped in a
 * TaskException, which fails the Task; any other exception propagates as thrown.
 */
package fr.mivavik.jacacoco.application.gui.concurrent;

import fr.mivavik.jacacoco.analyse.AnalyseTask;

import java.io.IOException;

import javafx.concurrent.Task;

import javax.smartcardio.CardException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskReport extends Task<Void> {
	private static final Logger log = LoggerFactory.getLogger(TaskReport.class);

	private boolean mergePrevious;
	private String testName;

	public TaskReport(boolean mergePrevious, String testName) {
		this.mergePrevious = mergePrevious;
		this.testName = testName;
	}

	@Override
	protected Void call() throws Exception {
		try {
			// A new AnalyseTask is built on each call, so the constructor arguments are the only
			// state carried in.
			new AnalyseTask(mergePrevious, testName).execute();
		} catch (IOException e) {
			log.error("Error IO", e);
			throw new TaskException(e);
		} catch (ClassNotFoundException e) {
			log.error("Error ", e);
			throw new TaskException(e);
		} catch (CardException e) {
			log.error("Error Card", e);
			throw new TaskException(e);
		}
		return null;
	}

}
