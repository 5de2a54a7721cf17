/*
 * Checked exception built from a message together with the cause it wraps.
 */
package fr.mivavik.jacacoco.exceptions;

public class ConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
