package fr.mivavik.jacacoco.application.gui.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

public final class ExceptionDialog {

	private ExceptionDialog() {
	}

	/**
	 * Shows an error alert with the message; the stack trace is in the expandable content.
	 */
	public static void showException(Exception e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		TextArea area = new TextArea(trace.toString());
		area.setEditable(false);

		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("Error");
		alert.setHeaderText(e.getClass().getSimpleName());
		alert.setContentText(e.getMessage());
		alert.getDialogPane().setExpandableContent(area);
		alert.showAndWait();
	}
}
