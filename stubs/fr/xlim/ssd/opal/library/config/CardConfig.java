/*
 * Stand-in for the OPAL GlobalPlatform library's card description, written for this project's
 * tests/Terminal.java: a card of cards.txt and the command implementation that talks to it. It holds no keys,
 * since the stand-in computes no cryptogram.
 */
package fr.xlim.ssd.opal.library.config;

import fr.xlim.ssd.opal.library.commands.Commands;

public class CardConfig {

	private final String name;
	private final byte[] isd;
	private final byte initUpdateP1;
	private final byte initUpdateP2;
	private final byte scpMode;
	private final Commands implementation = new Commands();

	public CardConfig(String name, byte[] isd, byte initUpdateP1, byte initUpdateP2, byte scpMode) {
		this.name = name;
		this.isd = isd;
		this.initUpdateP1 = initUpdateP1;
		this.initUpdateP2 = initUpdateP2;
		this.scpMode = scpMode;
	}

	public String getName() {
		return name;
	}

	/**
	 * The same object for every call, so the channel set on it is the one the security domain uses.
	 */
	public Commands getImplementation() {
		return implementation;
	}

	/** AID of the issuer security domain. */
	public byte[] getIsd() {
		return isd;
	}

	/** No keys: no cryptogram is computed. */
	public byte[][] getSCKeys() {
		return new byte[0][];
	}

	public byte getDefaultInitUpdateP1() {
		return initUpdateP1;
	}

	public byte getDefaultInitUpdateP2() {
		return initUpdateP2;
	}

	public byte getScpMode() {
		return scpMode;
	}
}
