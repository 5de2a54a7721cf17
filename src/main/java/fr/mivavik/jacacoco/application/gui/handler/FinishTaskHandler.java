package fr.mivavik.jacacoco.application.gui.handler;

import fr.mivavik.jacacoco.application.gui.Controller;

import java.util.List;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TitledPane;

/**
 * Meant to be registered for a worker's completion event: it reports "Done." through the
 * controller and re-enables every titled pane in the list given at construction. The list is kept
 * as passed, not copied.
 */
public class FinishTaskHandler implements EventHandler<WorkerStateEvent> {

	private Controller controller;
	private List<TitledPane> activeTitledPane;

	public FinishTaskHandler(Controller controller, List<TitledPane> activeTitledPane) {
		this.controller = controller;
		this.activeTitledPane = activeTitledPane;
	}

	@Override
	public void handle(WorkerStateEvent event) {
		controller.finishAction("Done.");
		for (TitledPane activePane : activeTitledPane) {
			activePane.setDisable(false);
		}
	}

}
