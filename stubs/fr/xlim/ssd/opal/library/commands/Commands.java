/*
 * Stand-in for the OPAL GlobalPlatform library's command implementation, written for this project's
 * tests/Terminal.java: it only sends commands on the card channel it is given, with no secure messaging.
 */
package fr.xlim.ssd.opal.library.commands;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class Commands {

	private CardChannel channel;

	public void setCardChannel(CardChannel channel) {
		this.channel = channel;
	}

	public ResponseAPDU send(CommandAPDU command) throws CardException {
		return channel.transmit(command);
	}
}
