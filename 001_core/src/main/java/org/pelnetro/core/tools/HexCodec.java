package org.pelnetro.core.tools;

/**
 * Hexadecimal display of bytes
 */
public class HexCodec {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * @return the bytes as upper case hexadecimal pairs separated by a space ("04 14 A1"), "" for
	 *         null
	 */
	public static String printHexString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			// The mask drops the sign bits that the shift keeps: byte 0xA1 is -95, -95 >> 4 is -6,
			// and -6 & 0x0F is 0x0A, giving "A".
			sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}
}
