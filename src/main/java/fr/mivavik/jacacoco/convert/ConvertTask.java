/*
 * Converts the instrumented class files into a Java Card CAP file with the Java Card converter.
 * The constructor captures three export paths from SessionData. execute() then collects one class
 * file per execution data entry and builds an applet profile, a package profile and a conversion
 * profile from the session. It runs the converter and then CAP generation, and wraps any failure
 * in a ConversionException.
 */
package fr.mivavik.jacacoco.convert;

import com.sun.javacard.converter.AppletProfile;
import com.sun.javacard.converter.ConversionProfile;
import com.sun.javacard.converter.Converter;
import com.sun.javacard.converter.PackageProfile;
import com.sun.javacard.jcasm.cap.CapgenWrapper;

import fr.mivavik.jacacoco.SessionData;
import fr.mivavik.jacacoco.exceptions.ConversionException;

import java.io.File;

import org.jacoco.core.data.ExecutionData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertTask {

	private static final Logger log = LoggerFactory.getLogger(ConvertTask.class);

	private String[] api;

	/**
	 * This is set once a CAP file has been generated; being static, it is shared by all instances
	 * and stays set.
	 */
	private static boolean alreadyGenerate = false;

	public ConvertTask() {
		// The paths are read once here, so later changes in SessionData are not seen by this
		// instance.
		api = new String[3];
		api[0] = SessionData.getApiMine();
		api[1] = SessionData.getApiEF();
		api[2] = SessionData.getApiGP();
	}

	/**
	 * This method convert the Java Card class file to CAP file.
	 * 
	 * 
	 * @throws ConversionException
	 */
	public void execute() throws ConversionException {
		log.info("Begin Conversion.");

		// The array is sized to the number of execution data entries, and the loop fills exactly
		// one slot per entry.
		File[] classes = new File[SessionData.getExecutionData().getContents().size()];

		int i = 0;
		for (ExecutionData execData : SessionData.getExecutionData().getContents()) {
			// Each path is built from the execution data name under bin-instr; for example "a/b/C"
			// becomes <project>/bin-instr/a/b/C.class.
			classes[i++] = new File(SessionData.getProjectDirectory(), "bin-instr/"
					+ execData.getName()
					+ ".class");
		}

		AppletProfile ap = new AppletProfile();
		ap.aid = SessionData.getAppletID();
		ap.install_class = SessionData.getDataStore().getAppletName();
		// Exactly one applet is described.
		AppletProfile[] tabAP = new AppletProfile[1];
		tabAP[0] = ap;

		PackageProfile pp = new PackageProfile();
		pp.aid = SessionData.getPackageID();
		// The package version is always set to 1.0.
		pp.major_version = 1;
		pp.minor_version = 0;
		pp.package_name = SessionData.getDataStore().getAppletPackageName();

		ConversionProfile cp = new ConversionProfile();
		cp.applets_profile = tabAP;
		cp.class_root = SessionData.getProjectDirectory().toString();
		cp.classes = classes;
		cp.debug = false;
		cp.deleteJCA = false;
		cp.export_path = api; // apiMine apiEF apiGP
		cp.int_supported = false;
		cp.mask = false;
		cp.noVerify = true;
		// The value 7 has bits 1, 2 and 4 set; only bit 1 is tested below.
		cp.output = 7;
		cp.output_dir = SessionData.getApiMine();
		cp.package_profile = pp;
		cp.packageUpgrade = true;
		cp.profile = true;
		cp.this_exp_provided = false;
		cp.verify = false;

		Converter cv = new Converter(cp);
		try {
			cv.convert();
			// With output fixed at 7, 7 & 1 == 1, so CAP generation always runs after a successful
			// conversion.
			if ((cp.output & 1) != 0) {
				CapgenWrapper.generateCAPFile(cp, cv);
				alreadyGenerate = true;
			}
		} catch (Exception e) {
			// Only the message is logged, but the full exception is kept as the cause of the
			// ConversionException.
			log.error("Conversion error : {}", e.getMessage());
			throw new ConversionException("Error during convertion", e);
		}
	}

}
