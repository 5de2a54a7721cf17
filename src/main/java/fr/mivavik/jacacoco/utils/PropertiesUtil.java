/*
 * Keeps a list of strings in a Properties object as a single value joined with newlines, and
 * splits that value back into a list.
 */
package fr.mivavik.jacacoco.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stores a list of strings under one key, one item a line.
 */
public final class PropertiesUtil {

	private static final String SEPARATOR = "\n";

	private PropertiesUtil() {
	}

	public static List<String> getPropertyStringList(Properties prop, String key) {
		List<String> list = new ArrayList<String>();
		String value = prop.getProperty(key);
		// Missing or empty values give an empty list, which is also what an empty list writes.
		if (value == null || value.isEmpty())
			return list;
		for (String item : value.split(SEPARATOR)) {
			list.add(item);
		}
		return list;
	}

	public static void setPropertyStringList(Properties prop, String key, List<String> list) {
		prop.setProperty(key, String.join(SEPARATOR, list));
	}
}
