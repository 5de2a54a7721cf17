/*
 * Stand-in for the OPAL GlobalPlatform library's card list, written for this project's tests/Terminal.java:
 * it finds a card by its ATR in cards.txt, read from the class path next to this class. It knows no other
 * card than those of that file.
 */
package fr.xlim.ssd.opal.library;

import fr.xlim.ssd.opal.library.config.CardConfig;
import fr.xlim.ssd.opal.library.utilities.Conversion;

import java.util.Arrays;
import java.util.Scanner;

public class CardConfigFactory {

	/**
	 * The card of the list whose ATR is atr, or null.
	 */
	public CardConfig getCardConfigByATR(byte[] atr) {
		try (Scanner list = new Scanner(CardConfigFactory.class.getResourceAsStream("cards.txt"), "UTF-8")) {
			while (list.hasNextLine()) {
				String[] card = list.nextLine().split(" ");
				if (!card[0].startsWith("#") && Arrays.equals(Conversion.hexToArray(card[1]), atr)) {
					return new CardConfig(card[0], Conversion.hexToArray(card[2]),
							Conversion.hexToArray(card[3])[0], Conversion.hexToArray(card[4])[0],
							Conversion.hexToArray(card[5])[0]);
				}
			}
		}
		return null;
	}
}
