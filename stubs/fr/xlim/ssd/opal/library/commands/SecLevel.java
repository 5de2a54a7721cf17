/*
 * Stand-in for the OPAL GlobalPlatform library's security levels, written for this project's
 * tests/Terminal.java: only the level it uses, no secure messaging.
 */
package fr.xlim.ssd.opal.library.commands;

public enum SecLevel {

	NO_SECURITY_LEVEL((byte) 0x00);

	private final byte value;

	SecLevel(byte value) {
		this.value = value;
	}

	/** P1 of EXTERNAL AUTHENTICATE. */
	public byte getValue() {
		return value;
	}
}
