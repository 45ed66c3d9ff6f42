package com.dranelix.gps.impl;

import com.dranelix.gps.Connection;
import com.dranelix.gps.ConnectionHandler;

/**
 * Holds the handler set through setHandler and provides encode for subclasses.
 */
public abstract class AbstractConnection implements Connection {
	private ConnectionHandler handler;

	/**
	 * @see com.dranelix.gps.Connection#setHandler
	 */
	public void setHandler(ConnectionHandler handler) {
		this.handler = handler;
	}

	/**
	 * Returns the handler set by setHandler.
	 */
	public ConnectionHandler getHandler() {
		return this.handler;
	}

	/**
	 * Reverses the string and mirrors each digit (0 to 9) and letter (a to Z,
	 * A to z); other characters are dropped.
	 */
	protected String encode(String s) {
		// Stays null for a null input, so null and not an empty string is returned.
		StringBuffer reverse = null;
		if(s != null) {
			reverse = new StringBuffer(s.length());
			for(int i = s.length() - 1; i >= 0; i--) {
				char val = s.charAt(i);
				if(val >= '0' && val <= '9') {
					// Examples: '2' gives '7', 'a' gives 'Z', 'c' gives 'X', 'B' gives 'y'. Output
					// is in reversed order.
					reverse.append((char) (9 - (val - 48) + 48));
				} else if(val >= 'a' && val <= 'z') {
					reverse.append((char) (25 - (val - 97) + 65));
				} else if(val >= 'A' && val <= 'Z') {
					reverse.append((char) (25 - (val - 65) + 97));
				}
			}

		}
		// A null input gives null. An empty string gives an empty string.
		return reverse != null ? reverse.toString() : null;
	}
}
