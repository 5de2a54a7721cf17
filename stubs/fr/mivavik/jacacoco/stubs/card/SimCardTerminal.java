/*
 * Part of the stand-in card reader (see SimCardProvider): the one terminal, whose card is one jCardSim
 * CardSimulator over SecurityDomainRuntime, made once for the life of the JVM. Its ATR and security domain AID
 * are those of the first card of the GlobalPlatform stand-in's card list (fr/xlim/ssd/opal/library/cards.txt).
 * Every connect gives that card as it is: not reset, the selected applet still selected.
 */
package fr.mivavik.jacacoco.stubs.card;

import com.licel.jcardsim.smartcardio.CardSimulator;

import java.util.HexFormat;
import java.util.Scanner;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;

final class SimCardTerminal extends CardTerminal {

	static final SimCardTerminal TERMINAL = new SimCardTerminal();

	private final SimCard card;

	private SimCardTerminal() {
		try (Scanner list = new Scanner(SimCardTerminal.class.getResourceAsStream("/fr/xlim/ssd/opal/library/cards.txt"),
				"UTF-8")) {
			String[] first;
			do {
				first = list.nextLine().split(" ");
			} while (first[0].startsWith("#"));
			HexFormat hex = HexFormat.of();
			card = new SimCard(new CardSimulator(new SecurityDomainRuntime(hex.parseHex(first[2]))),
					new ATR(hex.parseHex(first[1])));
		}
	}

	@Override
	public String getName() {
		return "SimCard";
	}

	@Override
	public Card connect(String protocol) {
		return card;
	}

	@Override
	public boolean isCardPresent() {
		return true;
	}

	@Override
	public boolean waitForCardPresent(long timeout) {
		return true;
	}

	@Override
	public boolean waitForCardAbsent(long timeout) {
		return false;
	}
}
