/*
 * Checked exception carrying a message and the cause it wraps.
 */
package fr.mivavik.jacacoco.exceptions;

public class TestException extends Exception {

	private static final long serialVersionUID = 1L;

	public TestException(String message, Throwable cause) {
		super(message, cause);
	}
}
