/*
 * Scans every file under the project's bin directory with ASM and sorts the classes into the
 * applet and the non-applet classes kept in the session data store. The project directory and its
 * bin subdirectory are checked first, and the register is reset before scanning so results of an
 * earlier run do not remain.
 */
package fr.mivavik.jacacoco.register;

import fr.mivavik.jacacoco.SessionData;
import fr.mivavik.jacacoco.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register class of the applet
 * 
 */
public class RegisterTask {

	/**
	 * LOGGER
	 */
	private static final Logger log = LoggerFactory
			.getLogger(RegisterTask.class);

	/**
	 * Start registering the class.
	 * 
	 * @throws IOException
	 */
	public void execute() throws IOException {
		log.info("Begin register");

		if (SessionData.getProjectDirectory() == null) {
			throw new NullPointerException("Project directory must be supplied");
		}
		if (!SessionData.getProjectDirectory().isDirectory()) {
			throw new IllegalStateException(
					"The project directory must be a directory");
		}
		final File binDirectory = new File(SessionData.getProjectDirectory(),
				"bin");
		if (!binDirectory.isDirectory()) {
			throw new IllegalStateException(
					"The project directory must be contains a bin directory");
		}
		final List<File> listFiles = FileUtil.getFilesInSubDir(binDirectory);
		SessionData.getDataStore().resetClassRegister();
		final Iterator<File> iterator = listFiles.iterator();
		while (iterator.hasNext()) {
			final File f = iterator.next();
			try (FileInputStream input = new FileInputStream(f)) {
				
				final ClassReader classReader  = new ClassReader(input);
				// Flags 0 parse the whole class, though the visitor only acts in visit on the
				// class header.
				classReader.accept(new ClassNotAppletRegister(), 0);
			} catch (Exception e) {
				log.warn("Error when register {}, file ignored.", f, e);
				// Files that cannot be read as classes are dropped from the list, so the logged
				// file count covers parsed files only.
				iterator.remove();
			}
		}
		log.info("{} file(s) found, {} file(s) are not applet.",
				listFiles.size(), SessionData.getDataStore()
						.getClassNotApplet().size());
		log.info("Register done.");
	}
}
