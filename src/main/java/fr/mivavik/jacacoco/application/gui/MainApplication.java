package fr.mivavik.jacacoco.application.gui;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * JavaFX application of the GUI: shows the main view.
 */
public class MainApplication extends Application {

	private Controller controller;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) throws Exception {
		FXMLLoader loader = new FXMLLoader(Controller.class.getResource("main.fxml"));
		Parent root = loader.load();
		controller = loader.getController();

		primaryStage.setTitle("JavaCard Code Coverage");
		primaryStage.setScene(new Scene(root));
		primaryStage.show();
	}

	/**
	 * Saves the recent projects and the configuration.
	 */
	@Override
	public void stop() {
		controller.stop();
	}
}
