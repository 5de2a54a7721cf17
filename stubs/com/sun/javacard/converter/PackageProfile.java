/*
 * Stand-in for the Java Card converter's package description, written for this project's
 * convert/ConvertTask.java: the fields it sets.
 */
package com.sun.javacard.converter;

public class PackageProfile {

	public byte[] aid;
	public int major_version;
	public int minor_version;

	/** VM name of the package, e.g. "a/b". */
	public String package_name;
}
