package fr.mivavik.jacacoco.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * Closes quietly; null is ignored.
	 */
	public static void closeFile(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
			// Nothing to do
		}
	}

	/**
	 * Every file below the folder, its path built on the folder as given.
	 */
	public static List<File> getFilesInSubDir(File directory) {
		List<File> files = new ArrayList<File>();
		File[] children = directory.listFiles();
		if (children == null)
			return files;
		for (File child : children) {
			if (child.isDirectory())
				files.addAll(getFilesInSubDir(child));
			else
				files.add(child);
		}
		return files;
	}
}
