/*
 * Stand-in for the OPAL GlobalPlatform library's hexadecimal conversions, written for this project's
 * tests/Terminal.java: bytes to and from hex digits without separators, e.g. "A000".
 */
package fr.xlim.ssd.opal.library.utilities;

import java.util.HexFormat;

public final class Conversion {

	private Conversion() {
	}

	public static String arrayToHex(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}

	public static byte[] hexToArray(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
