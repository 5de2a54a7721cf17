package fr.mivavik.jacacoco.xml;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Reads and writes one byte as two hex digits, e.g. "A0".
 */
public class ByteAdapter extends XmlAdapter<String, Byte> {

	@Override
	public Byte unmarshal(String value) {
		return (byte) Integer.parseInt(value.trim(), 16);
	}

	@Override
	public String marshal(Byte value) {
		return String.format("%02X", value);
	}
}
