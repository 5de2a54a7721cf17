package fr.mivavik.jacacoco.application.cli;

import fr.mivavik.jacacoco.SessionData;
import fr.mivavik.jacacoco.analyse.AnalyseTask;
import fr.mivavik.jacacoco.convert.ConvertTask;
import fr.mivavik.jacacoco.exceptions.ConversionException;
import fr.mivavik.jacacoco.exceptions.InstrumentationException;
import fr.mivavik.jacacoco.exceptions.TestException;
import fr.mivavik.jacacoco.instrument.InstrumentTask;
import fr.mivavik.jacacoco.register.RegisterTask;
import fr.mivavik.jacacoco.tests.TestTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

import javax.smartcardio.CardException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandInterface {

	private static final Logger log = LoggerFactory.getLogger(CommandInterface.class);
	private static final String NAME_CONF = "jacacoco.conf";
	/**
	 * The configuration file, loaded and saved at the same path: the second command-line argument
	 * as given, else the project directory's jacacoco.conf.
	 */
	private static String nameConfigFile = NAME_CONF;
	/**
	 * Set only after a successful conversion, so conversion runs at most once per process and is
	 * tried again on the next test launch after a failure.
	 */
	private static boolean alreadyConvert = false;

	private CommandInterface() {};

	/**
	 * Starts the JaCaCoCo application in Command line mode. The application
	 * argument is the location of the folder to instrument. If no argument is
	 * given, the employed folder is the current folder "./". The folder must
	 * contain the configuration file required to JaCaCoCo. If there is no, the
	 * application will ask some questions in order to create the configuration
	 * file.
	 *
	 * @param args
	 *            Argument containing the path of the folder to instrument.
	 **/
	public static void main(String[] args) {
		start(args);
	}

	/**
	 * Starts the JaCaCoCo application in Command line mode. The application
	 * argument is the location of the folder to instrument. If no argument is
	 * given, the employed folder is the current folder "./". The folder must
	 * contain the configuration file required to JaCaCoCo. If there is no, the
	 * application will ask some questions in order to create the configuration
	 * file.
	 *
	 * @param args
	 *            Argument containing the path of the folder to instrument.
	 **/
	public static void start(String[] args) {

		boolean isTested = false;
		boolean reportGenerate = false;
		// -1 keeps the loop's exit check from firing before the first menu choice.
		int actionToDo = -1;
		// Instrumentation state carried through launchInstrumentation: -1 means never
		// instrumented, 1 means instrumented at least once, 3 means skip re-instrumentation
		// without asking.
		int instrumented = -1;

		System.out.println("Welcome in JaCaCoCo !");

		if (args.length == 0) {
			SessionData.setProjectDirectory(new File("./"));
			System.out.println(
					"Warning : no argument given : the project directory is the current directory.");
		} else {
			SessionData.setProjectDirectory(new File(args[0]));
			// With more than two arguments only the first is used, and the project's own
			// configuration file applies.
			if (args.length > 2) {
				System.err.println("There is too many arguments.");
				System.out.println("Only one arguments required : \n"
						+ "\t - the path of the project directory\n"
						+ "\t - the JaCaCoCo configuration file. (optional)");
			}
		}
		if (args.length == 2) {
			// Loaded and saved as given, not joined with the project directory.
			nameConfigFile = args[1];
			try {
				SessionData.loadConfigFile(nameConfigFile);
			} catch (FileNotFoundException e) {
				System.err.println("Error, the configuration file given in arguments does not exists.\n"
								+ " Please, answer the next questions to create a valid configuration file or restart JaCaCoCo.");
				generateConfigFile();
			} catch (IOException e) {
				System.err.println("You don't have the permission to access the file given.\n"
								+ " Please, answer the next questions to create a valid configuration file or restart JaCaCoCo.");
				generateConfigFile();
			}
		} else {
			nameConfigFile = SessionData.getProjectDirectory().toString() + "/" + NAME_CONF;
			try {
				SessionData.loadConfigFile(nameConfigFile);
			} catch (FileNotFoundException e) {
				System.err.println("No configuration file found.");
				generateConfigFile();
			} catch (IOException e) {
				// Any other read error is printed, then the questions make a new configuration.
				e.printStackTrace();
				generateConfigFile();
			}
		}

		try {
			new RegisterTask().execute();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			log.error("Register class Failed : {}", e.getMessage(), e);
			close();
			return;
		}

		while(true) {
			if(actionToDo == 0)
				break;

			actionToDo = selectActionPrincipal();
			switch (actionToDo) {
				case 0: 	// CLOSE JaCaCoCo
					close();
					return;

				case 1: 	// LAUNCH INSTRUMENTATION
					instrumented = launchInstrumentation(instrumented);
					if (instrumented != -1)
						System.out.println("\nInstrumentation done.\n");
					break;

				case 2: 	// LAUNCH TESTS
					System.out.println("\nConversion.\n");
					// Conversion precedes testing; the tests are launched even if conversion
					// failed.
					launchConversion();

					// False when the project is not instrumented or TestTask threw.
					isTested = launchTest(instrumented);
					if (isTested)
						System.out.println("\nTests done.\n");
					break;

				case 3: 	// GENERATE REPORT
					reportGenerate = generateReport(isTested, reportGenerate);
					if (reportGenerate)
						System.out.println("\nReport generate in your Project Directory!\n");
					break;

				case 4: 	// GENERATE CONFIGURATION FILE
					generateConfigFile();
					System.out.println("\nConfiguration File created.\n");
					break;

				case 5: 	// BACKUP CONFIGURATION FILE
					saveConfiguration();
					break;

				default:
					System.err.println("You break the machine !");
					break;
			}
		}
	}

	/**
	 * Save the current configuration
	 */
	private static void saveConfiguration() {
		try {
			SessionData.saveConfiguration(nameConfigFile);
			System.out.println("Configuration saved in file : " + nameConfigFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Launch convertion of folder's class to CAP file.
	 */
	private static void launchConversion() {
		if (!alreadyConvert) {
			ConvertTask task = new ConvertTask();
			try {
				task.execute();
				alreadyConvert = true;
			} catch (ConversionException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Close JaCaCoCO.
	 */
	private static void close() {
		Scanner sc = new Scanner(System.in);
		System.out.println("Before leaving, do you want to save your configuration ?"
				+ "\n\t 1. Yes (default)"
				+ "\n\t 0. No");
		int choice = sc.nextInt();
		// Any number other than 0 saves, negative ones included.
		if(choice != 0) {
			saveConfiguration();
		}
		System.out.println("Thank you, goodbye !");
		// Closing the Scanner also closes System.in, so no Scanner created afterwards can read
		// input; this must stay the last console read of the session.
		sc.close();
	}

	/**
	 * Generate the configuration of JaCaCoCo. Must be call at least once per
	 * project.
	 */
	private static void generateConfigFile() {
		Scanner sc = new Scanner(System.in);
		System.out.println("Please enter Package ID's length (between 5 and 16)");
		int length = sc.nextInt();
		while (length < SessionData.MIN_LENGTH_AID || length > SessionData.MAX_LENGTH_AID) {
			System.out.println("The length must be between 5 and 16, please enter it again.");
			length = sc.nextInt();
		}
		System.out.println("Please, enter the Package ID ("
				+ length
				+ " bytes required)");

		byte[] packageID = new byte[length];

		for (int i = 0; i < length; i++) {
			System.out.print(" Byte " + (i + 1) + ": ");
			// nextByte accepts -128 to 127, so a byte above 0x7F must be typed as its signed
			// value, e.g. 0xA0 as -96.
			packageID[i] = sc.nextByte();
		}
		SessionData.setPackageID(packageID);

		System.out.println("Please enter Applet ID's length (between 5 and 16)");
		length = sc.nextInt();
		while (length < SessionData.MIN_LENGTH_AID || length > SessionData.MAX_LENGTH_AID) {
			System.out.println("The length must be between 5 and 16, please enter it again.");
			length = sc.nextInt();
		}
		System.out.println("Please, enter the Applet ID ("
				+ length
				+ " bytes required)");
		byte[] appletID = new byte[length];
		for (int i = 0; i < length; i++) {
			System.out.print(" Byte " + (i + 1) + ": ");
			appletID[i] = sc.nextByte();
		}
		SessionData.setAppletID(appletID);

		System.out.print("Please enter the path for the API Export File : ");
		// next() reads a single whitespace-delimited token, so a path containing spaces is cut at
		// the first space.
		SessionData.setApiEF(sc.next());

		System.out.print("Please enter the path for the API Global Platform  : ");
		SessionData.setApiGP(sc.next());

		System.out.print("Please enter the path where you want to find the file converted : ");
		SessionData.setApiMine(sc.next());

		// Written at once to nameConfigFile, which may be the second argument.
		saveConfiguration();
	}

	/**
	 * Execute the {@link TestTask}
	 * @param instrumented
	 * 			Variable significative of the state of instrumentation, incase of instrumentation
	 * 			is not done the test can't be launch.
	 * @return
	 * 			Return true if the test is done, false if the instrumentation is not done or the
	 * 			test failed.
	 */
	private static boolean launchTest(int instrumented) {
		// Only -1 blocks testing; states 1 and 3 both count as instrumented.
		if(instrumented == -1) {
			System.err.println("\nYou have to instrument your project before launching the tests.");
			return false;
		}

		try {
			// The test description is always read from tests.xml in the project directory.
			new TestTask(new File(SessionData.getProjectDirectory() + "/tests.xml")).execute();
		} catch (TestException e) {
			log.error(e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Execute the {@link AnalyseTask}
	 * @param isTested
	 * 			True if the test is done.
	 * @param reportGenerate
	 * 			True if an information report have already been generated.
	 * @return
	 * 			False if the project has not been tested yet or the analysis failed, true otherwise.
	 */
	private static boolean generateReport(boolean isTested, boolean reportGenerate) {
		if(!isTested) {
			System.err.println("\nYou have to test your project before generate the report.");
			return false;
		}

		Scanner sc = new Scanner(System.in);
		if(reportGenerate) {
			System.out.println("Do you want to re-generate the report ? \n\t1. Yes \n\t2. No (default)");
			// Any answer other than 1 keeps the existing report.
			if(sc.nextInt() != 1) {
				return true;
			}
		}

		AnalyseTask analyseTask = new AnalyseTask(false, null);
		try {
			analyseTask.execute();
		} catch (ClassNotFoundException | IOException | CardException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Execute the {@link InstrumentTask}
	 * @param instrumented
	 * 			The state of the previous instrumentation.
	 * @return
	 * 			3 if the user asked not to be asked again, -1 if the first instrumentation failed,
	 * 			1 otherwise.
	 */
	private static int launchInstrumentation(int instrumented) {
		InstrumentTask task = new InstrumentTask();
		// First run: the state becomes 1 only if instrumentation succeeded.
		if(instrumented == -1) { // FIRST INSTRUMENTATION
			try {
				task.execute();
			} catch (InstrumentationException e) {
				e.printStackTrace();
				return -1;
			}
			return 1;
		}
		else if (instrumented == 3) {
			return 3;
		}
		else {
			// selectActionInstrumentation can answer 1, 2 or 3; 3 is kept so the question is not
			// asked again.
			instrumented = selectActionInstrumentation(instrumented);
			if(instrumented == 1) {
				try {
					task.execute();
				} catch (InstrumentationException e) {
					e.printStackTrace();
				}
				return 1;
			}
			return instrumented == 3 ? 3 : 1;
		}
	}

	/**
	 * Choose the action to do with the interface
	 * @return
	 * 			Return the number corresponding to the option. Asks again
	 * 			if the option is not recognized.
	 */
	public static int selectActionPrincipal() {
		Scanner sc = new Scanner(System.in);
		System.out.println("Menu : \n");
		System.out.println("\t1. Launch Instrumentation");
		System.out.println("\t2. Launch Tests");
		System.out.println("\t3. Generate Report");
		System.out.println("\t4. Generate new configuration file");
		System.out.println("\t5. Save configuration file");
		System.out.println("\t0. Exit");
		System.out.println("\n What do you want to do ?");

		// A non-integer token makes nextInt throw InputMismatchException; only out-of-range
		// integers are asked again.
		int choice = sc.nextInt();
		if(choice <= 5 && choice >= 0) {
			return choice;
		}
		System.out.println("The choice you made is incorrect, please enter a good input.\n\n");
		// Each rejected choice adds one recursive call to the stack.
		return selectActionPrincipal();
	}

	/**
	 * Menu for the choice to do concerning the instrumentation.
	 * @param action
	 * 			The state of the previous instrumentation
	 * @return
	 * 			The new option, or 2 (No) if the answer is not recognized.
	 */
	public static int selectActionInstrumentation(int action) {
		// 3 ("Don't ask again") is returned unchanged without prompting.
		if(action == 3) { return action; }
		if(action == -1) {
			System.out.println("Instrumentation in progress...");
			return 1;
		}
		else {
			Scanner sc = new Scanner(System.in);
			System.out.println("Do you want to re-instrument the project ? Default 2"
					+ "\n\t 1. Yes"
					+ "\n\t 2. No"
					+ "\n\t 3. Don't ask again");
			int choice = sc.nextInt();
			// Any other number, including 2, is treated as No.
			if(choice == 1 || choice == 3)
				return choice;
			return 2;
		}
	}
}
