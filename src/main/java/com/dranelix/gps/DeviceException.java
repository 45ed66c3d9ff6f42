package com.dranelix.gps;

import java.io.IOException;

/**
 * A device-specific exception that occurs as a result of a 
 * <code>Device</code> operation.
 * @see Device
 */
public class DeviceException extends IOException {
	/**
	 * Creates a new <code>DeviceException</code> with the specified
	 * message.
	 * @param message the exception message.
	 */
	public DeviceException(String message) {
		// Extends IOException so that device failures travel through the same throws clauses as
		// other I/O errors.
		super(message);
	}
	
	/**
	 * Creates a new <code>DeviceException</code> without an error
	 * message.
	 */
	public DeviceException() {
		super();
	}
}
