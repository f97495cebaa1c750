package com.galrilor.common;

public class HexFormatter {

	/**
	 * Formats bytes as hex, 16 to a line.
	 */
	public static String format(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++) {
			sb.append(String.format("%02X", data[i]));
			sb.append((i % 16 == 15) ? '\n' : ' ');
		}
		return sb.toString();
	}
}
