/*
 * Stand-in for the OPAL GlobalPlatform library's CAP to load file conversion, written for this project's
 * tests/Terminal.java. The simulated card of fr.mivavik.jacacoco.stubs.card loads the CAP archive itself, so
 * the archive's bytes are the load file: nothing is converted.
 */
package fr.xlim.ssd.opal.library.utilities;

import java.io.IOException;
import java.io.InputStream;

public final class CapConverter {

	private CapConverter() {
	}

	public static byte[] convert(InputStream cap) throws IOException {
		return cap.readAllBytes();
	}
}
