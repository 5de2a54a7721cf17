/*
 * Stand-in for a smart card reader and its card, on jCardSim, so that tests/Terminal.java finds a card through
 * javax.smartcardio: a security provider offering the TerminalFactory type "SimCard", with one terminal holding
 * one simulated card for the life of the JVM. It is registered by stubs/simcard.security:
 *   -Djava.security.properties=stubs/simcard.security -Djavax.smartcardio.TerminalFactory.DefaultType=SimCard
 * There is no PC/SC: no other reader, no removal or insertion of cards.
 */
package fr.mivavik.jacacoco.stubs.card;

import java.security.Provider;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class SimCardProvider extends Provider {

	public SimCardProvider() {
		super("SimCard", "1.0", "Simulated card reader on jCardSim");
		put("TerminalFactory.SimCard", Factory.class.getName());
	}

	/**
	 * The terminals of the type SimCard: always the one terminal, with its card present.
	 */
	public static final class Factory extends TerminalFactorySpi {

		public Factory(Object parameter) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new CardTerminals() {

				@Override
				public List<CardTerminal> list(State state) {
					return List.of(SimCardTerminal.TERMINAL);
				}

				@Override
				public boolean waitForChange(long timeout) {
					return false;
				}
			};
		}
	}
}
