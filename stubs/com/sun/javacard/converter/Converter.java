/*
 * Stand-in for the Java Card converter, written for this project's convert/ConvertTask.java: convert() only
 * reads the class files given, and fails on a missing one or, as a real converter does, when an applet's
 * install_class is not among them (an empty list included). It neither checks nor translates bytecode and
 * reads no export file; CapgenWrapper writes the classes as they are.
 */
package com.sun.javacard.converter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class Converter {

	private final ConversionProfile profile;
	private final Map<String, byte[]> classes = new LinkedHashMap<String, byte[]>();

	public Converter(ConversionProfile profile) {
		this.profile = profile;
	}

	public void convert() throws IOException {
		for (File file : profile.classes) {
			classes.put(profile.package_profile.package_name + "/" + file.getName(), Files.readAllBytes(file.toPath()));
		}
		for (AppletProfile applet : profile.applets_profile) {
			if (!classes.containsKey(applet.install_class + ".class")) {
				throw new IOException("The applet class " + applet.install_class + " is not among the classes to convert");
			}
		}
	}

	/** The classes read by convert(), by their path in the package, e.g. "a/b/MyApplet.class". */
	public Map<String, byte[]> getClasses() {
		return classes;
	}
}
