/*
 * Checked exception whose only constructor takes a message and a cause.
 */
package fr.mivavik.jacacoco.exceptions;

public class InstrumentationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InstrumentationException(String message, Throwable cause) {
		super(message, cause);
	}
}
