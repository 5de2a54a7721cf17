/*
 * Holds one process-wide session as static state: a coverage data store, a project directory, two
 * identifier byte arrays, three API strings and a list of test file paths. Setting a different
 * project directory wipes every other field through reset, so the directory must be set before the
 * other values. The values can be loaded from or saved to a properties file, and
 * configurationIsValid checks them before use. No locking is done around these fields.
 */
package fr.mivavik.jacacoco;

import fr.mivavik.jacacoco.core.DataStore;
import fr.mivavik.jacacoco.utils.BytesUtil;
import fr.mivavik.jacacoco.utils.FileUtil;
import fr.mivavik.jacacoco.utils.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.jacoco.core.data.ExecutionDataStore;
import org.jacoco.core.data.SessionInfoStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionData {
	
	private static final Logger log = LoggerFactory.getLogger(SessionData.class);
	/**
	 * The bounds are inclusive and are shared by the appletID and packageID checks: a 5-byte array
	 * passes, while a 4-byte or 17-byte array is rejected.
	 */
	public static final int MIN_LENGTH_AID = 5;
	public static final int MAX_LENGTH_AID = 16;
	
	private static DataStore dataStore = new DataStore();
	private static File projectDirectory = null;
	private static byte[] appletID = null;
	private static byte[] packageID = null;
	private static String apiMine = null;
	private static String apiEF = null;
	private static String apiGP = null;
	/**
	 * Holds paths as File.toString text, so duplicate detection compares exact strings;
	 * getListTests hands out this live list, not a copy.
	 */
	private static List<String> listTests = new ArrayList<String>();
	
	private SessionData() {	
	}
	
	/**
	 * Reset the static class attributes
	 */
	public static void reset() {
		// New objects are created instead of clearing the old ones, so references handed out
		// earlier keep their old contents.
		dataStore = new DataStore();
		projectDirectory = null;
		appletID = null;
		packageID = null;
		apiMine = null;
		apiEF = null;
		apiGP = null;
		listTests = new ArrayList<String>();
	}
	
	public static DataStore getDataStore() {
		return dataStore;
	}
	
	public static ExecutionDataStore getExecutionData() {
		return dataStore.getExecutionStore();
	}
	
	public static SessionInfoStore getInfosStore() {
		return dataStore.getInfosStore();
	}

	public static void setInfosStore(SessionInfoStore infosStore) {
		SessionData.dataStore.setInfosStore(infosStore);
	}

	public static File getProjectDirectory() {
		return projectDirectory;
	}

	public static void setProjectDirectory(File directoryProject) {		
		// The same directory keeps the session. A different one, or the first call while the field
		// is null, clears all state first. A null argument throws NullPointerException here.
		if (!directoryProject.equals(projectDirectory)) {
		    reset();
		}
		projectDirectory = directoryProject;
	}
	
	public static byte[] getAppletID() {
		return appletID;
	}

	public static void setAppletID(byte[] appletID) {
		// The length is validated before assignment, so a rejected array leaves the previous value
		// in place, and a null array fails on its length.
		verifyAppletIDLength(appletID);
		SessionData.appletID = appletID;
	}

	public static void verifyAppletIDLength(byte[] appletID) {
		if (appletID.length < SessionData.MIN_LENGTH_AID || appletID.length > SessionData.MAX_LENGTH_AID)
			throw new IllegalArgumentException("AppletID's length must be between " + SessionData.MIN_LENGTH_AID + " and " + SessionData.MAX_LENGTH_AID);
	}

	public static byte[] getPackageID() {
		return packageID;
	}

	public static void setPackageID(byte[] packageID) {
		verifyPackageIDLength(packageID);
		SessionData.packageID = packageID;
	}
	
	public static void verifyPackageIDLength(byte[] packageID) {

		if (packageID.length < SessionData.MIN_LENGTH_AID || packageID.length > SessionData.MAX_LENGTH_AID)
			throw new IllegalArgumentException("PackageID's length must be between " + SessionData.MIN_LENGTH_AID + " and " + SessionData.MAX_LENGTH_AID);
	}

	public static String getApiMine() {
		return apiMine;
	}

	public static void setApiMine(String apiMine) {
		SessionData.apiMine = apiMine;
	}

	public static String getApiEF() {
		return apiEF;
	}

	public static void setApiEF(String apiEF) {
		SessionData.apiEF = apiEF;
	}

	public static String getApiGP() {
		return apiGP;
	}

	public static void setApiGP(String apiGP) {
		SessionData.apiGP = apiGP;
	}
	
	public static List<String> getListTests() {
		return listTests;
	}

	public static boolean addTest(File path) throws FileNotFoundException {
		// Existence is checked before duplication, so a missing file throws even if its path is
		// already listed. The method returns false for a duplicate and true when the path is
		// added.
		if (!path.exists())
			throw new FileNotFoundException("File " + path.toString() + " not found.");
		if (listTests.contains(path.toString()))
			return false;
		listTests.add(path.toString());
		return true;
	}

	public static boolean removeTest(String path) {
		// List.remove(Object) drops only the first equal string and returns false when none
		// matches.
		return listTests.remove(path);
	}

	public static void loadConfigFile(String filePath) throws IOException {
		Properties prop = new Properties();
		FileInputStream input = new FileInputStream(filePath);
		try {
			prop.load(input);
		} finally {
			// The stream is closed even when parsing fails, and no field changes unless the load
			// succeeded.
			FileUtil.closeFile(input);
		}
		// These assignments skip the setters' length checks; configurationIsValid applies those
		// checks later. The project directory and data store are left as they were.
		SessionData.packageID 	= BytesUtil.getBytes(prop.getProperty("packageID"));
		SessionData.appletID 	= BytesUtil.getBytes(prop.getProperty("appletID"));
		
		SessionData.apiMine 	= prop.getProperty("apiMine");
		SessionData.apiEF 		= prop.getProperty("apiEF");
		SessionData.apiGP 		= prop.getProperty("apiGP");
		
		// The list object is replaced, so lists obtained earlier from getListTests stop tracking
		// the session.
		SessionData.listTests = PropertiesUtil.getPropertyStringList(prop, "tests");
	}
	
	/**
	 * Every field must be non-null here, because Properties rejects null values with a
	 * NullPointerException, thrown before the file is opened.
	 */
	public static void saveConfiguration(String filePath) throws IOException {
		Properties prop = new Properties();
		prop.setProperty("packageID", BytesUtil.getHexaStrings(packageID));
		prop.setProperty("appletID", BytesUtil.getHexaStrings(appletID));

		prop.setProperty("apiMine", apiMine);
		prop.setProperty("apiEF", apiEF);
		prop.setProperty("apiGP", apiGP);
		
		PropertiesUtil.setPropertyStringList(prop, "tests" , listTests);
		
		// The file is opened, and so truncated, only after every property has been set
		// successfully.
		FileOutputStream out = new FileOutputStream(new File(filePath));
		try {
			prop.store(out, "");
		} finally {
			FileUtil.closeFile(out);
		}
	    log.debug("Configuration file saved.");
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: the IDs, then whether they
	 * differ, then the three API strings.
	 */
	public static void configurationIsValid() {
		if (packageID == null)
		{
			throw new NullPointerException("PackageID can't be null.");
		}
		SessionData.verifyPackageIDLength(packageID);
		
		if (appletID == null)
		{
			throw new NullPointerException("AppletID can't be null.");
		}
		SessionData.verifyAppletIDLength(appletID);
		
		// Arrays.equals compares contents, so two distinct arrays holding the same bytes are
		// rejected.
		if (Arrays.equals(appletID, packageID))
		{
			throw new IllegalArgumentException("AppletID and PackageID must not equals");
		}
		if (apiEF == null)
		{
			throw new NullPointerException("Api Export File can't be null.");
		}
		if (apiGP == null)
		{
			throw new NullPointerException("Api Global Platform can't be null.");
		}
		if (apiMine == null)
		{
			throw new NullPointerException("Api Destination can't be null.");
		}

	}
	
	
}
