/*
 * Part of the stand-in card (see SimCardProvider): jCardSim's runtime with a security domain in front. While the
 * security domain is selected it answers the GlobalPlatform 2.1.1 commands of the GlobalPlatform stand-in:
 * SELECT, INITIALIZE UPDATE, EXTERNAL AUTHENTICATE, GET STATUS of the applications, DELETE, INSTALL [for load],
 * LOAD and INSTALL [for install and make selectable]. It checks no cryptogram, keeps no privileges and no card
 * data, and loads as a load file the JAR that the converter stand-in (com.sun.javacard) writes: its classes,
 * through a class loader over jCardSim's, and the applet named in its manifest. Every other command goes to
 * jCardSim, so the selected applet answers it.
 */
package fr.mivavik.jacacoco.stubs.card;

import com.licel.jcardsim.base.LoadFile;
import com.licel.jcardsim.base.Module;
import com.licel.jcardsim.base.SimulatorRuntime;
import com.licel.jcardsim.utils.AIDUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javacard.framework.AID;
import javacard.framework.Applet;

import javax.smartcardio.CommandAPDU;

class SecurityDomainRuntime extends SimulatorRuntime {

	private static final byte[] OK = { (byte) 0x90, 0x00 };

	private final byte[] aid;
	private boolean selected;
	private AID loadFileAid;
	private ByteArrayOutputStream loadFile;

	SecurityDomainRuntime(byte[] aid) {
		this.aid = aid;
	}

	@Override
	public byte[] transmitCommand(byte[] bytes) {
		CommandAPDU command = new CommandAPDU(bytes);
		if (command.getCLA() == 0x00 && command.getINS() == 0xA4 && command.getP1() == 0x04) {
			selected = Arrays.equals(command.getData(), aid);
		}
		if (!selected) {
			return super.transmitCommand(bytes);
		}
		try {
			return answer(command);
		} catch (Exception e) {
			return new byte[] { 0x6F, 0x00 };
		}
	}

	private byte[] answer(CommandAPDU command) throws Exception {
		byte[] data = command.getData();
		switch (command.getINS()) {
		case 0xA4: // SELECT
		case 0x82: // EXTERNAL AUTHENTICATE
			return OK;
		case 0x50: // INITIALIZE UPDATE: diversification data, key version 01, SCP 02, challenge, cryptogram
			byte[] response = new byte[30];
			response[10] = 0x01;
			response[11] = 0x02;
			response[28] = (byte) 0x90;
			return response;
		case 0xF2: // GET STATUS: each applet as length, AID, life cycle SELECTABLE, privileges
			ByteArrayOutputStream status = new ByteArrayOutputStream();
			for (AID applet : applets.keySet()) {
				byte[] entry = new byte[19];
				byte length = applet.getBytes(entry, (short) 1);
				entry[0] = length;
				entry[length + 1] = 0x07;
				status.write(entry, 0, length + 3);
			}
			status.writeBytes(OK);
			return status.toByteArray();
		case 0xE4: // DELETE an applet or a load file: 4F, length, AID
			AID object = aid(data, 1);
			if (lookupApplet(object) != null) {
				deleteApplet(object);
			} else if (loadFiles.remove(object) == null) {
				return new byte[] { 0x6A, (byte) 0x88 };
			}
			return OK;
		case 0xE6: // INSTALL
			if (command.getP1() == 0x02) {
				loadFileAid = aid(data, 0);
				loadFile = new ByteArrayOutputStream();
			} else {
				install(data);
			}
			return OK;
		case 0xE8: // LOAD
			loadFile.writeBytes(data);
			if ((command.getP1() & 0x80) != 0) {
				load(loadFile.toByteArray());
			}
			return OK;
		default:
			return new byte[] { 0x6D, 0x00 };
		}
	}

	/**
	 * INSTALL [for install and make selectable]: load file, module and instance AIDs, privileges, C9 parameters.
	 * The applet's install gets the instance AID, no control information and the C9 value, each with its length.
	 */
	private void install(byte[] data) {
		AID[] aids = new AID[3];
		int offset = 0;
		int instance = 0;
		for (int i = 0; i < 3; i++) {
			instance = offset;
			aids[i] = aid(data, offset);
			offset += 1 + data[offset];
		}
		// Past the privileges, the length of the parameters field and the tag C9.
		int c9 = offset + 1 + data[offset] + 2;
		ByteArrayOutputStream parameters = new ByteArrayOutputStream();
		parameters.write(data, instance, 1 + data[instance]);
		parameters.write(0);
		parameters.write(data, c9, 1 + data[c9]);
		byte[] arguments = parameters.toByteArray();
		installApplet(aids[0], aids[1], aids[2], arguments, (short) 0, (byte) arguments.length);
	}

	/** The load file: C4, its length in one to three bytes, then the JAR. */
	private void load(byte[] file) throws IOException, ClassNotFoundException {
		int start = 2 + (file[1] < 0 ? file[1] & 0x7F : 0);
		JarInputStream archive = new JarInputStream(new ByteArrayInputStream(file, start, file.length - start));
		Map<String, byte[]> classes = new HashMap<String, byte[]>();
		for (JarEntry entry = archive.getNextJarEntry(); entry != null; entry = archive.getNextJarEntry()) {
			classes.put(entry.getName(), archive.readAllBytes());
		}
		ClassLoader loader = new ClassLoader(Applet.class.getClassLoader()) {

			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				byte[] bytes = classes.get(name.replace('.', '/') + ".class");
				if (bytes == null) {
					throw new ClassNotFoundException(name);
				}
				return defineClass(name, bytes, 0, bytes.length);
			}
		};
		Attributes manifest = archive.getManifest().getMainAttributes();
		Class<? extends Applet> applet = loader.loadClass(manifest.getValue("Java-Card-Applet-Class"))
				.asSubclass(Applet.class);
		loadLoadFile(new LoadFile(loadFileAid,
				new Module(AIDUtil.create(manifest.getValue("Java-Card-Applet-AID")), applet)));
	}

	/** The AID at offset, after its length. */
	private static AID aid(byte[] data, int offset) {
		return AIDUtil.create(Arrays.copyOfRange(data, offset + 1, offset + 1 + data[offset]));
	}
}
