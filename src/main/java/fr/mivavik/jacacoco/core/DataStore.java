/*
 * Holds the coverage state shared by instrumentation and result collection: a JaCoCo execution
 * data store keyed by the CRC64 of each class's original bytes, the session infos, and a register
 * of one applet name plus the other classes, each with a one-based short id. Non-applet classes
 * must be registered before the applet class is instrumented, because the probe strategies read
 * this register when they generate code.
 */
package fr.mivavik.jacacoco.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jacoco.core.data.ExecutionData;
import org.jacoco.core.data.ExecutionDataStore;
import org.jacoco.core.data.SessionInfoStore;
import org.jacoco.core.internal.data.CRC64;
import org.objectweb.asm.ClassReader;

public class DataStore {

	private ExecutionDataStore executionStore;
	private SessionInfoStore infosStore;
	private ArrayList<String> classNotApplet;
	private String appletName;

	public DataStore() {
		executionStore = new ExecutionDataStore();
		infosStore = new SessionInfoStore();
		appletName = null;
		classNotApplet = new ArrayList<String>();
	}

	public ExecutionDataStore getExecutionStore() {
		return executionStore;
	}

	/**
	 * The lookup uses the CRC64 of the file's raw bytes, so it matches only when the file holds
	 * the same uninstrumented bytes that were instrumented; a read failure becomes an
	 * IllegalArgumentException.
	 */
	public ExecutionData getExecutionData(File file) {
		ClassReader reader;
		try (FileInputStream input = new FileInputStream(file)) {
			reader = new ClassReader(input);
		} catch (IOException e) {
			throw new IllegalArgumentException("File can't open", e);
		}
		return executionStore.get(CRC64.checksum(reader.b));
	}

	public void mergeExecutionData(Long id, String name, boolean probes[]) {
		// The id must already have an entry, which instrumenting the class creates; the merge
		// keeps a probe set if either side has it, so name and probe count must agree with that
		// entry.
		executionStore.get(id).merge(new ExecutionData(id, name, probes));
	}

	public SessionInfoStore getInfosStore() {
		return infosStore;
	}

	public void setInfosStore(SessionInfoStore infosStore) {
		this.infosStore = infosStore;
	}

	public void resetClassRegister() {
		// A new list is made rather than cleared, so a view returned earlier by
		// getClassNotApplet() keeps showing the old names.
		classNotApplet = new ArrayList<String>();
		appletName = null;
	}

	public List<String> getClassNotApplet() {
		return Collections.unmodifiableList(classNotApplet);
	}

	/**
	 * Duplicates are rejected, and at most 32767 names are kept so every id fits in a short. The
	 * returned id is one-based, as getClassNotApplet(Short) takes it.
	 */
	public Short addClassNotApplet(String name) {
		if (classNotApplet.contains(name))
			throw new IllegalArgumentException(name + " is already register.");
		if (classNotApplet.size() >= Short.MAX_VALUE)
			throw new IllegalStateException(
					"Number of classes are not applet is > Short.MAX_VALUE (32767)");
		else {
			// Ids follow insertion order: the first name gets 1 and sits at index 0, the second
			// gets 2.
			Short newId = (short) (classNotApplet.size() + 1);
			classNotApplet.add(name);
			return newId;
		}
	}

	public String getClassNotApplet(Short classId) {
		// Undoes the one-based shift; id 0 or an id past the end throws IndexOutOfBoundsException.
		return classNotApplet.get(classId - 1);
	}

	public short getClassIdNotApplet(String name) {
		// An unregistered name gives indexOf -1, so this returns 0.
		return (short) (classNotApplet.indexOf(name) + 1);
	}

	public boolean thereAreClassNotApplet() {
		return !classNotApplet.isEmpty();
	}

	public String getAppletName() {
		return appletName;
	}

	public void setAppletName(String name) {
		// Only the first name is kept; later calls throw until resetClassRegister() clears it.
		if (appletName == null)
			appletName = name;
		else
			throw new IllegalStateException("There is already an applet.");
	}

	public String getAppletPackageName() {
		// Needs an applet name containing '/'; for example "a/b/MyApplet" gives "a/b".
		return appletName.substring(0, appletName.lastIndexOf('/'));
	}

}
