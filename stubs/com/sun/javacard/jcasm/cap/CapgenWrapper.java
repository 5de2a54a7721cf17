/*
 * Stand-in for the Java Card CAP file generator, written for this project's convert/ConvertTask.java. The
 * "CAP file" it writes is a JAR of the converter's classes, unchanged, at their package paths, whose manifest
 * gives the package AID and version and the applet's AID and class: the simulated card of
 * fr.mivavik.jacacoco.stubs.card loads it as it is. No real CAP components nor export files are written.
 */
package com.sun.javacard.jcasm.cap;

import com.sun.javacard.converter.AppletProfile;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.Converter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HexFormat;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public final class CapgenWrapper {

	private CapgenWrapper() {
	}

	/**
	 * Writes <output_dir>/<package>/javacard/<last part of the package>.cap, e.g. a/b/javacard/b.cap.
	 */
	public static void generateCAPFile(ConversionProfile profile, Converter converter) throws IOException {
		String name = profile.package_profile.package_name;
		File cap = new File(profile.output_dir,
				name + "/javacard/" + name.substring(name.lastIndexOf('/') + 1) + ".cap");
		cap.getParentFile().mkdirs();

		HexFormat hex = HexFormat.of().withUpperCase();
		AppletProfile applet = profile.applets_profile[0];
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Java-Card-Package-AID", hex.formatHex(profile.package_profile.aid));
		attributes.putValue("Java-Card-Package-Version",
				profile.package_profile.major_version + "." + profile.package_profile.minor_version);
		attributes.putValue("Java-Card-Applet-AID", hex.formatHex(applet.aid));
		attributes.putValue("Java-Card-Applet-Class", applet.install_class.replace('/', '.'));

		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(cap), manifest)) {
			for (Map.Entry<String, byte[]> entry : converter.getClasses().entrySet()) {
				jar.putNextEntry(new JarEntry(entry.getKey()));
				jar.write(entry.getValue());
			}
		}
	}
}
