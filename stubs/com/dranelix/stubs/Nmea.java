/*
 * Part of the stand-ins for the Bluetooth GPS receiver and the tracking server: NMEA 0183 framing.
 */
package com.dranelix.stubs;

/**
 * Builds and checks NMEA 0183 sentences: $BODY*hh, where hh is the XOR of the body's characters.
 */
public class Nmea {
	/**
	 * Returns the checksum of a sentence body, the text between '$' and '*'.
	 */
	public static int checksum(String body) {
		int sum = 0;
		for(int i = 0; i < body.length(); i++) {
			sum ^= body.charAt(i);
		}
		return sum;
	}

	/**
	 * Frames a body as a sentence ending in CR LF.
	 */
	public static String sentence(String body) {
		String hex = Integer.toHexString(checksum(body)).toUpperCase();
		return "$" + body + "*" + (hex.length() < 2 ? "0" : "") + hex + "\r\n";
	}

	/**
	 * Returns the body of a sentence line, or null when its framing or checksum is wrong.
	 */
	public static String body(String line) {
		int star = line.lastIndexOf('*');
		if(!line.startsWith("$") || star == -1 || star + 3 != line.length()) {
			return null;
		}
		String body = line.substring(1, star);
		try {
			return Integer.parseInt(line.substring(star + 1), 16) == checksum(body) ? body : null;
		} catch(NumberFormatException ex) {
			return null;
		}
	}
}
