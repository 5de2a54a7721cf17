/*
 * Stand-in for the Java Card converter's applet description, written for this project's
 * convert/ConvertTask.java: the fields it sets.
 */
package com.sun.javacard.converter;

public class AppletProfile {

	public byte[] aid;

	/** VM name of the applet class, e.g. "a/b/MyApplet". */
	public String install_class;
}
