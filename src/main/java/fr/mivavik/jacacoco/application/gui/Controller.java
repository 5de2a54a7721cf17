/*
 * Drives the main JavaFX window. Choosing a project directory loads its jacacoco.conf, or opens
 * the configuration dialog when that file is missing. It then checks the configuration, registers
 * the project's classes, moves the directory to the front of the recent-projects menu and refills
 * the test combo box. Instrumentation, testing and report generation each run on a background
 * Service, started after inAction has disabled the panes; a success handler or the shared failure
 * handler then runs. A test run first converts the project, once per loaded project. The
 * recent-projects list is read from a classpath resource at start-up, and stop writes it back
 * together with the project configuration.
 */
package fr.mivavik.jacacoco.application.gui;

import fr.mivavik.jacacoco.SessionData;
import fr.mivavik.jacacoco.application.gui.concurrent.TaskInstr;
import fr.mivavik.jacacoco.application.gui.concurrent.TaskReport;
import fr.mivavik.jacacoco.application.gui.concurrent.TaskTest;
import fr.mivavik.jacacoco.application.gui.handler.FinishTaskHandler;
import fr.mivavik.jacacoco.application.gui.util.DirectoryChooserUtil;
import fr.mivavik.jacacoco.application.gui.util.ExceptionDialog;
import fr.mivavik.jacacoco.convert.ConvertTask;
import fr.mivavik.jacacoco.exceptions.ConversionException;
import fr.mivavik.jacacoco.register.RegisterTask;
import fr.mivavik.jacacoco.utils.FileUtil;
import fr.mivavik.jacacoco.utils.PropertiesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller of the main view.
 * 
 *@see {@link javafx.fxml.Initializable}
 */
public class Controller implements Initializable {

	private static final Logger log = LoggerFactory.getLogger(Controller.class);
	

	private static final String NAME_CONF = "jacacoco.conf";
	/**
	 * Cap on the recent-projects list. When it is full, the entry at index 4 (the oldest) is
	 * dropped before a new directory is inserted at index 0.
	 */
	private static final short MAX_PREVIOUS_PROJECT = 5;
	/**
	 * Becomes true only after ConvertTask succeeds in startTest, and loadConfiguration resets it,
	 * so each loaded project is converted again before its first test.
	 */
	private boolean alreadyConvert = false;
	private static final String PROPERTY_PREVIOUS = "PREVIOUS";
	/**
	 * Holds project paths with the most recent first. loadPreviousProjects replaces it with the
	 * stored list, and stop persists it.
	 */
	private List<String> previousProjects = new ArrayList<String>();

	
	@FXML private Menu mnPreviousProject;
	@FXML private MenuItem itemConfig;
	@FXML private Button btnSelectDir;
	@FXML private TextField tfProject;
	
	/**
	 * These three panes are enabled and disabled together by setTitledPaneDisable.
	 */
	@FXML private TitledPane tpInstr;
	@FXML private TitledPane tpTest;
	@FXML private TitledPane tpReport;
	@FXML private Button btnInstr;
	@FXML private Button btnTest;
	@FXML private CheckBox cbUpdateApplet;
	@FXML private CheckBox cbMergePrevious;
	@FXML private Button btnReport;
	@FXML private HBox statusBar;
	@FXML private Label statusBarEtat;
	@FXML private ProgressBar statusBarProgressBar;
	/**
	 * Index 0 is the "Select" placeholder. Every later item is the full path of a test file.
	 */
	@FXML private ComboBox<String> cbTests;
	@FXML private Button btnRemoveTest;
	
	// Instrumentation Service
	private Service<Void> instrumentService;
	
	// Test Service
	private Service<Void> testService;

	// Report generation Service
	private Service<Void> generateReportService;
	
	/**
	 * Initializes the controller.
	 */
	public void initialize(URL location, ResourceBundle resources) {
		// A Service only starts from the READY state, so every start is preceded by reset().
		// createTask builds a fresh task for each run.
		instrumentService = new Service<Void>() {
		    @Override
		    protected Task<Void> createTask() {
		        return new TaskInstr();
		    }
		};
		
		testService = new Service<Void>() {
		    @Override
		    protected Task<Void> createTask() {
		        // The combo selection and the update checkbox are read when the task is created,
		        // so changes made between runs take effect.
		        return new TaskTest(cbTests.getSelectionModel().getSelectedItem(), cbUpdateApplet.isSelected());
		    }
		};
		
		generateReportService = new Service<Void>() {
		    @Override
		    protected Task<Void> createTask() {
		        // Reads the selected item, the "Select" placeholder when no test is chosen.
		        return new TaskReport(cbMergePrevious.isSelected(), cbTests.getSelectionModel().getSelectedItem().toString());
		    }
		};

		/*
		 OnFailedHandler for all service
		 */
		EventHandler<WorkerStateEvent> onServiceFailedHandler = new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent event) {
				// Shows the task's exception and marks the status "Error". Only the
				// instrumentation pane is enabled again; the test and report panes stay disabled
				// from inAction.
				ExceptionDialog.showException((Exception)event.getSource().getException());
				finishAction("Error");
				tpInstr.setDisable(false);
			}
		};

		// Instrumentation passes only the instrumentation and test panes to its handler. Test and
		// report runs pass all three.
		instrumentService.setOnSucceeded(new FinishTaskHandler(this, Arrays.asList(tpInstr, tpTest)));
		testService.setOnSucceeded(new FinishTaskHandler(this, Arrays.asList(tpInstr, tpTest, tpReport)));
		generateReportService.setOnSucceeded(new FinishTaskHandler(this, Arrays.asList(tpInstr, tpTest, tpReport)));

		instrumentService.setOnFailed(onServiceFailedHandler);
		testService.setOnFailed(onServiceFailedHandler);
		generateReportService.setOnFailed(onServiceFailedHandler);

		// The stored list must be loaded before the menu is built from it.
		loadPreviousProjects();
		updateMenuPreviousProjects();
	}
	
	/**
	 * Rebuilds the menu of previously used projects. Maximum is equal to {@link #MAX_PREVIOUS_PROJECT MAX_PREVIOUS_PROJECT}
	 */
	private void updateMenuPreviousProjects() {
		// Removes every existing item so entries are not duplicated on each rebuild.
		mnPreviousProject.getItems().remove(0, mnPreviousProject.getItems().size());
		
		for(String previousProject: previousProjects) {
			MenuItem itemPrevious = new MenuItem(previousProject);
			mnPreviousProject.getItems().add(itemPrevious);
			// Each handler captures its own path, so choosing the item reloads that project
			// exactly as the directory chooser does.
			itemPrevious.setOnAction(new EventHandler<ActionEvent>() {

				@Override
				public void handle(ActionEvent event) {
					tfProject.setText(previousProject);
					loadConfiguration(new File(previousProject));
				}
			});
		}

		// The placeholder goes at index 0 and is selected, so the listener below starts with the
		// test and remove buttons tied to a real selection.
		cbTests.getItems().add(0, "Select");
		cbTests.getSelectionModel().select(0);
		cbTests.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
				// Only index 0, the placeholder, blocks testing and removal; every other index
				// enables both buttons.
				if (newValue.equals(0)) {
					btnRemoveTest.setDisable(true);
					btnTest.setDisable(true);
				} else {
					btnRemoveTest.setDisable(false);
					btnTest.setDisable(false);
				}
			}
		});

		// Dropdown cells show only the file name. For example "/p/tests.xml" shows as "tests.xml",
		// and the placeholder "Select" has no separator, so it shows unchanged.
		cbTests.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> stringListView) {
				return new ListCell<String>() {
					@Override
					public void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null) {
							setText(new File(item).getName());
						} else {
							setText(null);
						}
					}
				};
			}
		});

		// The button cell shows the current selection with the same file-name rule as the dropdown
		// cells.
		cbTests.setButtonCell(new ListCell<String>() {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if(item != null) {
					setText(new File(item).getName());
				} else {
					setText(null);
				}
			}
		});
	}
	
	private void loadPreviousProjects() {
		Properties previousProjectProp = new Properties();
		InputStream fileProp = getClass().getResourceAsStream("/previousProject.prop");
		// With no resource on the classpath, the list stays empty and the menu is built with no
		// entries.
		if(fileProp == null) {
			return;
		}
		
		try {
			previousProjectProp.load(fileProp);
			previousProjects = PropertiesUtil.getPropertyStringList(previousProjectProp, PROPERTY_PREVIOUS);
		} catch (IOException e) {
			log.error("Can't load previousProject.prop : ", e.getMessage(), e);
		} finally {
			FileUtil.closeFile(fileProp);
		}
	}
	
	@FXML
	public void selectDirectoryProject() {
		File dir = DirectoryChooserUtil.createDirectoryChooser(btnSelectDir.getScene().getWindow(), "Select Project Directory", tfProject, SessionData.getProjectDirectory());

		// The chooser gives null when cancelled, and the current project is then left unchanged.
		if(dir != null) {
			tfProject.setText(dir.toString());
			loadConfiguration(dir);
		}
	}
	/**
	 * Loads the configuration for the selected folder
	 * @param dir
	 * 			folder selected
	 */
	private void loadConfiguration(File dir) {
		itemConfig.setDisable(false);
		SessionData.setProjectDirectory(dir);
		// Reset so that the next test run converts the newly selected project.
		alreadyConvert = false;

		try {
			// A missing file opens the configuration dialog, and the validity check below still
			// runs whether or not the dialog was confirmed. Any other read error shows a dialog
			// and stops here, before register.
			SessionData.loadConfigFile(SessionData.getProjectDirectory().toString() + "/" + NAME_CONF);
		} catch (FileNotFoundException e) {
			log.info("Configuration not found : " + e.getMessage());
			startConfiguration();
		} catch (IOException e) {
			log.error("Can't read " + NAME_CONF + ".", e);
			ExceptionDialog.showException(e);
			return;
		}

		try {
			// An invalid configuration throws, which disables every pane and returns. Neither the
			// recent list nor the test list is touched in that case.
			SessionData.configurationIsValid();
		} catch (Exception e) {
			log.error("Configuration is not valid", e);
			ExceptionDialog.showException(e);
			setTitledPaneDisable(true);
			return;
		}

		register();		
		updatePreviousProjects(dir);
		// Removes everything after the placeholder, then appends the new project's tests so the
		// list never mixes projects.
		if(cbTests.getItems().size() > 1) {
			cbTests.getItems().remove(1, cbTests.getItems().size());
		}
		for(String str : SessionData.getListTests()) {
			cbTests.getItems().add(str);
		}
	}

	/**
	 * Update the table {@link #previousProjects} and reload the menu.
	 * Dir is moved to the top of the Menu. If the maximum is reached
	 * the oldest is erased.
	 * 
	 * @param dir
	 * 			select directory
	 */
	private void updatePreviousProjects(File dir) {
		if(previousProjects.contains(dir.toString())) {
			// Example: the list [A, B, C] with dir C found at index 2. The loop swaps (2,1) and
			// then (1,0), giving [C, A, B], so the other entries keep their relative order.
			int end = previousProjects.indexOf(dir.toString());
			for(int i = end; i > 0; i--) {
				Collections.swap(previousProjects, i, i-1);
			}
		} 
		else {
			// With five entries, index 4 is removed, then the new directory is inserted at index
			// 0, which keeps the size at five.
			if(previousProjects.size() >= MAX_PREVIOUS_PROJECT) {
				previousProjects.remove(MAX_PREVIOUS_PROJECT -1);
			}
			previousProjects.add(0, dir.toString());
		}
		updateMenuPreviousProjects();
	}
	
	/**
	 * Starts the configuration of the application
	 */
	private void startConfiguration() {
		// Loading configuration.fxml
		FXMLLoader loader = new FXMLLoader(Controller.class.getResource("configuration.fxml"));
		
		try {		
			Pane pane = loader.load();
			
			// Create Dialog Stage
			Stage dialogStage = new Stage(); 
			dialogStage.setTitle("Project configuration");
			// The dialog is window-modal and owned by the main window. showAndWait blocks this
			// handler until the dialog closes.
			dialogStage.initModality(Modality.WINDOW_MODAL);
			dialogStage.initOwner(btnSelectDir.getScene().getWindow());
			Scene scene = new Scene(pane);
			dialogStage.setScene(scene);
			
			// Load controller
			ControllerConfiguration controller = loader.getController();
			controller.setDialogStage(dialogStage);
			
			// Show dialog
			dialogStage.showAndWait();
			
			// Only a confirmed dialog writes the configuration into the project's jacacoco.conf. A
			// cancelled dialog disables every pane.
			if(controller.isOkClicked()) {
				SessionData.saveConfiguration(SessionData.getProjectDirectory() + "/" + NAME_CONF);
			} else {
				setTitledPaneDisable(true);
			}
			
		} catch (IOException e1) {
			// An IOException from either loading the FXML or saving the configuration is only
			// logged. The panes are then left as they were.
			log.error("Error when loading configuration.fxml", e1);
		} 
	}
	
	private void register() {		
		// Runs synchronously on the JavaFX thread. On success only the instrumentation pane is
		// enabled, and the test and report panes stay disabled from inAction.
		try {
			inAction("Register class..");
			new RegisterTask().execute();
			tpInstr.setDisable(false);
			finishAction("Done.");
		} catch (IOException | IllegalStateException e) {
			log.error("Register class Failed : {}", e.getMessage(), e);
			finishAction("Error "+ e.getMessage());
			setTitledPaneDisable(true);
		} 
	}
	
	@FXML
	public void startInstr() {
		inAction("Instrumentation");
		// inAction first disables the panes and shows the progress bar, so the same action cannot
		// be started twice while the service runs.
		instrumentService.reset();
		instrumentService.start();
	}

	
	@FXML
	public void addTest() {
		FileChooser chooser = new FileChooser();
		chooser.setTitle("Select xml test file");
		chooser.setInitialDirectory(SessionData.getProjectDirectory());
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML file (.xml)", "*.xml"));
		File fileTest = chooser.showOpenDialog(btnInstr.getScene().getWindow());
		
		if(fileTest == null) return;
			
		try {
			// The path is appended only when addTest returns true. Either way the path is then
			// selected, and if it is in the list the listener enables the test and remove buttons.
			if(SessionData.addTest(fileTest)) {
				cbTests.getItems().add(fileTest.toString());
			}
			cbTests.getSelectionModel().select(fileTest.toString());
		} catch (FileNotFoundException e) {
			log.error("Error when search test file : " + e.getMessage(), e);
			ExceptionDialog.showException(e);
		}
	}
	
	@FXML
	public void removeTest() {
		String selectString = cbTests.getSelectionModel().getSelectedItem();
		// The placeholder is selected first, so the listener disables test and removal.
		cbTests.getSelectionModel().select(0);

		if(SessionData.removeTest(selectString)) {
			cbTests.getItems().remove(selectString);
		}
	}
	
	@FXML
	public void startTest() {
		// Guards against running with the placeholder selected, even though the listener normally
		// keeps the test button disabled in that case.
		if(cbTests.getSelectionModel().getSelectedIndex() == 0) return;

		if(!alreadyConvert) {
			inAction("Convert");
			try {
				// Conversion runs synchronously on the JavaFX thread before the test service
				// starts. A failure ends the action, and alreadyConvert stays false so the next
				// attempt converts again.
				new ConvertTask().execute();
			} catch (ConversionException e) {
				log.error(e.getMessage(), e);
				ExceptionDialog.showException(e);
				finishAction("Error");
				return;
			}
			// Set only after success and cleared by loadConfiguration, so a project is converted
			// once per load.
			alreadyConvert = true;
		}
		inAction("Testing");
		testService.reset();
		testService.start();
	}
	
	@FXML
	public void generateReport() {
		inAction("Generation report");	
		generateReportService.reset();
		generateReportService.start();
	}
	
	@FXML
	public void close() {
		Platform.exit();
	}
	
	@FXML
	public void configure() {		
		if(SessionData.getProjectDirectory() != null) {
			startConfiguration();
		}
	}
	
	@FXML
	public void about() {
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle("About JavaCard Code Coverage");
		alert.setHeaderText("JavaCard Code Coverage");
		alert.getDialogPane().setContent(new Label("Library based on Jacoco (https://github.com/jacoco/jacoco)"
				+ "\n\nProject realized by Alice Martin (alice.martin@mail.example) \n"
				+ "and Bruno Petit (bruno.petit@mail.example) \n"
				+ "headed by Claire Durand (claire.durand@mail.example).\n\n"
				+ "Facult\u00e9 des Sciences et Techniques de Limoges"));	
		alert.showAndWait();
	}
	
	public void stop() {		
		Properties prop = new Properties();

		// A fresh Properties object is used, so only the PREVIOUS list is written to the file.
		try {
			// Writes back to the file behind the classpath resource read at startup, if there is one.
			URL previousProp = getClass().getResource("/previousProject.prop");
			if (previousProp == null)
				throw new FileNotFoundException("previousProject.prop is not on the class path");
			// The resource URL's path is used as the file to overwrite. try-with-resources closes
			// the stream even when store fails.
			try (FileOutputStream out = new FileOutputStream(previousProp.getFile())) {
				PropertiesUtil.setPropertyStringList(prop, PROPERTY_PREVIOUS, previousProjects);
				prop.store(out, null);
			}
		} catch (FileNotFoundException e) {
			log.error("Can't load previousProject.prop : ", e.getMessage(), e);
		} catch (IOException e) {
			log.error("Can't write previous project", e);
		}
		
		if(SessionData.getProjectDirectory() != null) {
			try {
				// The configuration is saved only when the validity check passes. An invalid
				// configuration is logged and not written.
				SessionData.configurationIsValid();
				SessionData.saveConfiguration(SessionData.getProjectDirectory() + "/" + NAME_CONF);
			} catch (IOException e) {
				log.error("Can't write configuration file : ", e);
				ExceptionDialog.showException(e);
			} catch (Exception e) {
				log.error(e.getMessage(),e);
			}
		}
	}
	
	private void setTitledPaneDisable(boolean value) {
		tpInstr.setDisable(value);
		tpTest.setDisable(value);
		tpReport.setDisable(value);
		
		// When the panes are enabled, the test button is enabled only if a real test is selected.
		// When they are disabled, the button is left as it is inside its disabled pane.
		if (!value && cbTests.getSelectionModel().getSelectedIndex() != 0) {
			btnTest.setDisable(value);
		}
	}
	
	private void inAction(String message) {
		statusBarEtat.setText(message);
		setTitledPaneDisable(true);
		statusBarProgressBar.setVisible(true);
	}
	
	public void finishAction(String message) {
		// Only updates the status bar. Re-enabling panes is done by the caller, as the failure
		// handler and register do.
		statusBarEtat.setText(message);
		statusBarProgressBar.setVisible(false);
	}
}
