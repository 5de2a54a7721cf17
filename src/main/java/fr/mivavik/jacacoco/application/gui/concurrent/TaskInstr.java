/*
 * Runs InstrumentTask as a JavaFX background Task. An InstrumentationException is logged and
 * rethrown as a TaskException carrying its message, which makes the Task fail; other exceptions
 * propagate unchanged.
 */
package fr.mivavik.jacacoco.application.gui.concurrent;

import fr.mivavik.jacacoco.exceptions.InstrumentationException;
import fr.mivavik.jacacoco.instrument.InstrumentTask;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskInstr extends Task<Void> {
	private static final Logger log = LoggerFactory.getLogger(TaskInstr.class);

	@Override
	protected Void call() throws Exception {
		InstrumentTask task = new InstrumentTask();
		try {
			task.execute();
		} catch (InstrumentationException e) {
			log.error("Error during instrumentation", e);
			throw new TaskException("Error during instrumentation : " + e.getMessage(), e);
		}

		// The Task is typed Void, so null is the only possible result.
		return null;
	}

}
