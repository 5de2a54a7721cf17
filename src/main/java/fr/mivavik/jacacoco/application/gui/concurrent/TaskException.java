/*
 * Checked exception that wraps a cause, with or without a message of its own.
 */
package fr.mivavik.jacacoco.application.gui.concurrent;

public class TaskException extends Exception {

	private static final long serialVersionUID = 1L;

	public TaskException(String message, Throwable cause) {
		super(message, cause);
	}

	public TaskException(Throwable cause) {
		super(cause);
	}
}
