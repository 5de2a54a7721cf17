/*
 * Backs the configuration dialog by filling its fields from SessionData and formatting the two ID
 * fields as uppercase hex byte pairs while the user types. The three directory buttons write the
 * chosen paths straight into SessionData. done() parses the IDs into bytes, stores them and
 * validates the whole configuration, closing the dialog only on success. setDialogStage must be
 * called before done() can succeed, since that is the stage it closes.
 */
package fr.mivavik.jacacoco.application.gui;

import fr.mivavik.jacacoco.SessionData;
import fr.mivavik.jacacoco.application.gui.util.DirectoryChooserUtil;
import fr.mivavik.jacacoco.application.gui.util.ExceptionDialog;
import fr.mivavik.jacacoco.utils.BytesUtil;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerConfiguration implements Initializable {
	private static final Logger log = LoggerFactory.getLogger(ControllerConfiguration.class);

	@FXML
	private TextField tfPID;
	@FXML
	private TextField tfAID;
	@FXML
	private TextField tfApiEF;
	@FXML
	private Button btnApiEF;
	@FXML
	private TextField tfApiGP;
	@FXML
	private Button btnApiGP;
	@FXML
	private TextField tfApiMine;
	@FXML
	private Button btnApiMine;
	@FXML
	private Button btnDone;

	private Stage dialogStage;
	private boolean okClicked;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		okClicked = false;
		// Loading runs before the listeners are attached, so filling the fields from the session
		// does not trigger reformatting or the copy into the AID field.
		loadSessionData();

		// A string of 16 bytes written as pairs separated by spaces is 16*2 + 15 = 47 characters
		// long.
		final int length_max_string_AID = 47;

		tfPID.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue,
					String newValue) {
				// Input that would go past the limit is refused by restoring the previous text.
				if (newValue.length() > length_max_string_AID) {
					tfPID.setText(oldValue.toUpperCase());
				} else if (oldValue.length() < newValue.length()) {
					// This is true at lengths 2, 5, 8 and so on, which is when a pair has just
					// been completed; for example "AB" gives (2+1)%3 == 0. The check runs only
					// while the text grows, so deleting never adds a space back.
					if (((newValue.length() + 1) % 3) == 0) {
						newValue = newValue.toUpperCase();
						Pattern pattern = Pattern.compile("^([A-F0-9]{2} )*[A-F0-9]{2}$");
						Matcher matcher = pattern.matcher(newValue);
						// Check if all strings matche with the pattern
						if (!matcher.matches()) {
							tfPID.setText(oldValue);
							return;
						} else {
							// This call re-enters the listener with "AB " (length 3), and since
							// (3+1)%3 != 0 nothing more happens.
							tfPID.setText(newValue + " ");
						}
					}
				}
				// We use the PID to update AID if the string of AID is smaller
				if (tfAID.getText().length() < newValue.length()) {
					tfAID.setText(newValue);
				}
			}

		});

		tfAID.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue,
					String newValue) {
				if (newValue.length() > length_max_string_AID) {
					tfAID.setText(oldValue.toUpperCase());
				} else if (oldValue.length() < newValue.length()) {
					if (((newValue.length() + 1) % 3) == 0) {
						newValue = newValue.toUpperCase();
						Pattern pattern = Pattern.compile("^([A-F0-9]{2} )*[A-F0-9]{2}$");
						Matcher matcher = pattern.matcher(newValue);
						// Check if all strings matche with the pattern
						if (!matcher.matches()) {
							tfAID.setText(oldValue);
							log.debug("no matche " + newValue);
							return;
						} else {
							tfAID.setText(newValue + " ");
						}
					}
				}
			}
		});
	}

	private void loadSessionData() {
		try {
			// When the stored configuration is incomplete, validation throws NullPointerException
			// or IllegalArgumentException, which are swallowed so the fields simply stay empty.
			SessionData.configurationIsValid();
			tfAID.setText(BytesUtil.getHexaStrings(SessionData.getAppletID()));
			tfPID.setText(BytesUtil.getHexaStrings(SessionData.getPackageID()));
			tfApiGP.setText(SessionData.getApiGP());
			tfApiEF.setText(SessionData.getApiEF());
			tfApiMine.setText(SessionData.getApiMine());
		} catch (NullPointerException | IllegalArgumentException e) {
			// NOT to PRINT
		} catch (Exception e) {
			// Any other failure is both logged and shown to the user.
			log.error("Error during load configuration", e);
			ExceptionDialog.showException(e);
		}
	}

	@FXML
	public void selectApiEF() {
		File dir = DirectoryChooserUtil.createDirectoryChooser(btnApiEF.getScene().getWindow(),
				"Select Api Export File", tfApiEF, SessionData.getProjectDirectory());
		// A null result leaves SessionData unchanged, which also applies to the two methods below.
		if (dir != null) {
			SessionData.setApiEF(dir.toString());
		}
	}

	@FXML
	public void selectApiGP() {
		File dir = DirectoryChooserUtil.createDirectoryChooser(btnApiGP.getScene().getWindow(),
				"Select Api Global Platform", tfApiGP, SessionData.getProjectDirectory());
		if (dir != null) {
			SessionData.setApiGP(dir.toString());
		}
	}

	@FXML
	public void selectApiMine() {
		File dir = DirectoryChooserUtil.createDirectoryChooser(btnApiMine.getScene().getWindow(),
				"Select Api Destination", tfApiMine, SessionData.getProjectDirectory());
		if (dir != null) {
			SessionData.setApiMine(dir.toString());
		}
	}

	@FXML
	public void done() {
		try {
			// The hex text is converted and stored before validation runs, so SessionData already
			// holds the new IDs even when validation then rejects them.
			SessionData.setPackageID(BytesUtil.getBytes(tfPID.getText()));
			SessionData.setAppletID(BytesUtil.getBytes(tfAID.getText()));
			SessionData.configurationIsValid();
		} catch (NullPointerException | IllegalArgumentException e) {
			log.error(e.getMessage());
			ExceptionDialog.showException(e);
			// Returning keeps the dialog open so the user can correct the input; okClicked stays
			// false.
			return;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			ExceptionDialog.showException(e);
			return;
		}
		// All is ok
		okClicked = true;
		// okClicked is set before closing, so a caller waiting on the dialog reads true once it
		// returns.
		dialogStage.close();
	}

	public Stage getDialogStage() {
		return dialogStage;
	}

	public void setDialogStage(Stage dialogStage) {
		this.dialogStage = dialogStage;
	}

	/**
	 * This stays false when the dialog was closed any way other than a successful done().
	 */
	public boolean isOkClicked() {
		return okClicked;
	}
}
