package fr.mivavik.jacacoco.utils;

public final class BytesUtil {

	private BytesUtil() {
	}

	/**
	 * Reads space-separated hex pairs, e.g. "A0 00 00 00 62 01". Null gives null.
	 */
	public static byte[] getBytes(String hexa) {
		if (hexa == null)
			return null;
		String trimmed = hexa.trim();
		if (trimmed.isEmpty())
			return new byte[0];
		String[] pairs = trimmed.split("\\s+");
		byte[] bytes = new byte[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			bytes[i] = (byte) Integer.parseInt(pairs[i], 16);
		}
		return bytes;
	}

	/**
	 * The two bytes of the value, big-endian.
	 */
	public static byte[] getBytes(short value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/**
	 * Writes the bytes as upper case hex pairs separated by spaces.
	 */
	public static String getHexaStrings(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			if (builder.length() > 0)
				builder.append(' ');
			builder.append(String.format("%02X", b));
		}
		return builder.toString();
	}
}
