package fr.mivavik.jacacoco;

import fr.mivavik.jacacoco.application.cli.CommandInterface;
import fr.mivavik.jacacoco.application.gui.MainApplication;

import java.util.ArrayList;

/**
 * Main class, the entry point of my Application (CLI & GUI) JaCoCo :)
 */
public class Main {


    private Main() {
        // Do nothing
    }

    /**
     * Main method, the entry point of the application
     * @param args arugments passed to the application by the cmd
     */
    public static void main(final String[] args) {
        // Any "--gui" flag, wherever it appears, selects the GUI. The flag is removed so neither
        // front end receives it, and all other arguments keep their order.
        boolean gui = false;
        ArrayList<String> newArgs = new ArrayList<String>();
        for(String arg : args) {
            if ("--gui".equals(arg)) {
            	gui = true;
            } else {
                newArgs.add(arg);
            }
        }
        String[] argArray = newArgs.toArray(new String[newArgs.size()]);
        if(gui) {
        	MainApplication.main(argArray);
        } else {
        	CommandInterface.start(argArray);
        }
    }
}
