/*
 * Stand-in for the Java Card converter's options, written for this project's convert/ConvertTask.java: the
 * fields it sets. Only classes, output_dir, package_profile and applets_profile are used; the others are
 * kept and ignored.
 */
package com.sun.javacard.converter;

import java.io.File;

public class ConversionProfile {

	public AppletProfile[] applets_profile;
	public String class_root;
	public File[] classes;
	public boolean debug;
	public boolean deleteJCA;
	public String[] export_path;
	public boolean int_supported;
	public boolean mask;
	public boolean noVerify;
	public int output;
	public String output_dir;
	public PackageProfile package_profile;
	public boolean packageUpgrade;
	public boolean profile;
	public boolean this_exp_provided;
	public boolean verify;
}
