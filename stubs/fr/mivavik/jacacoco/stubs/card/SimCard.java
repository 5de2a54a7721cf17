/*
 * Part of the stand-in card reader (see SimCardProvider): the simulated card and its basic channel, which gives
 * each command to jCardSim's CardSimulator as it is (a CLA of 10 too, the coverage command). No logical
 * channels, no exclusive access, no control commands; disconnecting leaves the card as it is.
 */
package fr.mivavik.jacacoco.stubs.card;

import com.licel.jcardsim.smartcardio.CardSimulator;

import java.nio.ByteBuffer;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

final class SimCard extends Card {

	private final CardSimulator simulator;
	private final ATR atr;
	private final CardChannel channel = new CardChannel() {

		@Override
		public Card getCard() {
			return SimCard.this;
		}

		@Override
		public int getChannelNumber() {
			return 0;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU command) {
			return simulator.transmitCommand(command);
		}

		@Override
		public int transmit(ByteBuffer command, ByteBuffer response) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() {
			throw new IllegalStateException("The basic channel cannot be closed");
		}
	};

	SimCard(CardSimulator simulator, ATR atr) {
		this.simulator = simulator;
		this.atr = atr;
	}

	@Override
	public ATR getATR() {
		return atr;
	}

	@Override
	public String getProtocol() {
		return "T=1";
	}

	@Override
	public CardChannel getBasicChannel() {
		return channel;
	}

	@Override
	public CardChannel openLogicalChannel() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void beginExclusive() {
	}

	@Override
	public void endExclusive() {
	}

	@Override
	public byte[] transmitControlCommand(int controlCode, byte[] command) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void disconnect(boolean reset) {
	}
}
