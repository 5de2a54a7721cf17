package fr.mivavik.jacacoco.application.gui.util;

import java.io.File;

import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

public final class DirectoryChooserUtil {

	private DirectoryChooserUtil() {
	}

	/**
	 * Asks for a directory, starting at the field's folder when it names one, else at initial.
	 * The choice is written into the field.
	 * 
	 * @return the chosen directory, or null when cancelled
	 */
	public static File createDirectoryChooser(Window owner, String title, TextField field, File initial) {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle(title);
		File current = new File(field.getText());
		chooser.setInitialDirectory(current.isDirectory() ? current : initial);

		File dir = chooser.showDialog(owner);
		if (dir != null) {
			field.setText(dir.toString());
		}
		return dir;
	}
}
