package fr.mivavik.jacacoco.instrument;

import fr.mivavik.jacacoco.SessionData;
import fr.mivavik.jacacoco.core.internal.CardInstrumenter;
import fr.mivavik.jacacoco.exceptions.InstrumentationException;
import fr.mivavik.jacacoco.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

import org.jacoco.core.runtime.OfflineInstrumentationAccessGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instruments the compiled classes of the project's bin directory.
 */
public class InstrumentTask {

	/**
	 * LOGGER
	 */
	private static final Logger log = LoggerFactory
			.getLogger(InstrumentTask.class);

	/**
	 * Target directory of instrumented class
	 */
	private File destdir;

	/**
	 * Removes all signatures from the original jar file during instrumentation.
	 */
	private boolean removesignatures = true;

	/**
	 * Set the destination directory of the instrumented classes. When not
	 * set, the "bin-instr" directory of the project is used.
	 * 
	 * @param destdir
	 */
	public void setDestdir(final File destdir) {
		// A null value makes execute() fall back to the project's "bin-instr" directory.
		this.destdir = destdir;
	}

	/**
	 * Removes all signatures from the original jar file during instrumentation.
	 * By default, signatures are removed unless you set this option to false.
	 * 
	 * @param removesignatures
	 */
	public void setRemovesignatures(final boolean removesignatures) {
		this.removesignatures = removesignatures;
	}
	
	/**
	 * Execute actions
	 * 
	 * @throws InstrumentationException
	 */
	public void execute() throws InstrumentationException {
		log.info("Begin instrumentation.");
		
		final File binDirectory = new File(SessionData.getProjectDirectory(),"bin");
		if(!binDirectory.isDirectory()){
			throw new IllegalStateException("The project directory must be contains a bin directory");
		}
		final Path binDirectoryPath = binDirectory.toPath();
		if(destdir == null){
			destdir = new File(SessionData.getProjectDirectory(),"bin-instr");
		}
		if(!destdir.isDirectory()){
			// Only the last directory level is created here; parent directories for each output
			// file are created in instrument().
			destdir.mkdir();
		}
		
		final List<File> listFiles = FileUtil.getFilesInSubDir(binDirectory);
		for(final File fileSrc : listFiles){
			Path p = fileSrc.toPath();
			// Strips the bin directory prefix so the class keeps its relative path under destdir.
			// For example, bin "/p/bin" has 2 names and "/p/bin/a/B.class" has 4, so subpath(2, 4)
			// gives "a/B.class". This assumes FileUtil returns paths built the same way as
			// binDirectory.
			p = p.subpath(binDirectoryPath.getNameCount(), p.getNameCount());
			final File fileDest = new File(destdir,p.toString());
			
			// A result of 0 covers directories and resources in which nothing was instrumented.
			if(instrument(fileSrc, fileDest) == 0){
				log.warn("{} is not instrumente." , fileSrc);
			}else{
				// The probe count is looked up by source file in the shared data store, which the
				// instrumenter filled during instrumentAll.
				final int counter = SessionData.getDataStore().getExecutionData(fileSrc).getProbes().length;
				log.info("{} is instumente with {} probes." ,fileDest, counter);
			}
		}

		log.info("Instrumentation done.");
	}

	/**
	 * Instrument resource
	 * 
	 * @param resource
	 * @param destination
	 * @return
	 * @throws InstrumentationException 
	 */
	public int instrument(final File resource, final File destination)
			throws InstrumentationException {
		if (resource.isDirectory()) {
			// Directories produce no output and report 0, so execute() only logs a warning for
			// them.
			return 0;
		}
		CardInstrumenter instrumenter= new CardInstrumenter(new OfflineInstrumentationAccessGenerator(), SessionData.getDataStore());
		instrumenter.setRemoveSignatures(removesignatures);
		// Creates the relative sub-directories computed in execute() before the output stream is
		// opened.
		destination.getParentFile().mkdirs();	
		try {
			InputStream input = null;
			OutputStream output = null;
			try {
				input = new FileInputStream(resource);
				output = new FileOutputStream(destination);
				return instrumenter.instrumentAll(input, output, resource.getName());
			} finally {
				FileUtil.closeFile(input);
				FileUtil.closeFile(output);
			}
		} catch (final Exception e) {
			// Removes the partial output so that a failed run leaves no truncated class in
			// destdir.
			destination.delete();
			throw new InstrumentationException("Error while instrumenting " + resource.getName(), e);
		}
	}
}
