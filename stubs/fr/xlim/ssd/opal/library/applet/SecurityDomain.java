/*
 * Stand-in for the OPAL GlobalPlatform library's security domain, written for this project's
 * tests/Terminal.java: it sends the GlobalPlatform 2.1.1 commands that Terminal uses, and a status other than
 * 9000 throws CardException. It opens no secure channel: no cryptogram is computed or checked, and host
 * challenge, host cryptogram and MAC are zeros.
 */
package fr.xlim.ssd.opal.library.applet;

import fr.xlim.ssd.opal.library.commands.Commands;
import fr.xlim.ssd.opal.library.commands.SecLevel;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class SecurityDomain {

	private final Commands implementation;
	private final byte[] aid;

	public SecurityDomain(Commands implementation, byte[] aid) {
		this.implementation = implementation;
		this.aid = aid;
	}

	/** The keys are not used: no cryptogram is computed. */
	public void setOffCardKeys(byte[][] keys) {
	}

	public void select() throws CardException {
		command(0x00, 0xA4, 0x04, 0x00, aid);
	}

	/** The secure channel protocol is not used: no cryptogram is computed. */
	public void initializeUpdate(byte keyVersion, byte keyId, byte scpMode) throws CardException {
		command(0x80, 0x50, keyVersion, keyId, new byte[8]);
	}

	public void externalAuthenticate(SecLevel secLevel) throws CardException {
		check(send(new CommandAPDU(0x84, 0x82, secLevel.getValue(), 0x00, new byte[16])));
	}

	/** With cascade, the object's related objects are deleted too (P2 80). */
	public void deleteOnCardObj(byte[] aid, boolean cascade) throws CardException {
		command(0x80, 0xE4, 0x00, cascade ? 0x80 : 0x00, tlv(0x4F, aid));
	}

	/** A null security domain is the card's default one; a null hash is none. */
	public void installForLoad(byte[] packageAid, byte[] securityDomainAid, byte[] hash) throws CardException {
		command(0x80, 0xE6, 0x02, 0x00, lv(packageAid, securityDomainAid, hash, null, null));
	}

	/** Sends the file in a C4 block, cut into blockSize pieces. */
	public void load(byte[] file, byte blockSize) throws CardException {
		byte[] block = concat(new byte[] { (byte) 0xC4 }, berLength(file.length), file);
		for (int offset = 0, number = 0; offset < block.length; offset += blockSize, number++) {
			int end = Math.min(offset + blockSize, block.length);
			command(0x80, 0xE8, end == block.length ? 0x80 : 0x00, number, Arrays.copyOfRange(block, offset, end));
		}
	}

	/** Null parameters send the install parameters C9 00. */
	public void installForInstallAndMakeSelectable(byte[] packageAid, byte[] moduleAid, byte[] instanceAid,
			byte[] privileges, byte[] parameters) throws CardException {
		byte[] installParameters = tlv(0xC9, parameters == null ? new byte[0] : parameters);
		command(0x80, 0xE6, 0x0C, 0x00, lv(packageAid, moduleAid, instanceAid, privileges, installParameters, null));
	}

	/** Sends the command as it is, whatever its status. */
	public ResponseAPDU send(CommandAPDU command) throws CardException {
		return implementation.send(command);
	}

	private void command(int cla, int ins, int p1, int p2, byte[] data) throws CardException {
		check(send(new CommandAPDU(cla, ins, p1, p2, data, 256)));
	}

	private static void check(ResponseAPDU response) throws CardException {
		if (response.getSW() != 0x9000) {
			throw new CardException("Status " + Integer.toHexString(response.getSW()));
		}
	}

	/** Each field with its length; a null field is the length 0. */
	private static byte[] lv(byte[]... fields) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] field : fields) {
			byte[] value = field == null ? new byte[0] : field;
			out.write(value.length);
			out.writeBytes(value);
		}
		return out.toByteArray();
	}

	private static byte[] tlv(int tag, byte[] value) {
		return concat(new byte[] { (byte) tag }, lv(value));
	}

	/** BER-TLV length: one byte below 128, else 81 or 82 then one or two bytes. */
	private static byte[] berLength(int length) {
		if (length < 0x80) {
			return new byte[] { (byte) length };
		}
		if (length < 0x100) {
			return new byte[] { (byte) 0x81, (byte) length };
		}
		return new byte[] { (byte) 0x82, (byte) (length >> 8), (byte) length };
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}
}
