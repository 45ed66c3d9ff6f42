package com.dranelix.gps;

import java.io.IOException;

/**
 * An interface for devices that are able to read raw data from some
 * endpoint.
 */
public interface InputDevice extends Device
{
	/**
	 * Reads data from the device into <code>buffer</code>, starting at
	 * <code>offset</code>.
	 * @param buffer the buffer to read data into.
	 * @param offset the start position in <code>buffer</code>.
	 * @param length the maximum number of bytes to read.
	 * @return the number of bytes actually read.
	 * @throws IOException if any type of I/O error occurs on the
	 * device.
	 */
	public int read(byte[] buffer, int offset, int length)
		throws IOException;
}
