package com.dranelix.gps;

import java.io.IOException;

/**
 * An interface for devices that are able to send raw data to some
 * endpoint.
 */
public interface OutputDevice extends Device
{
	/**
	 * Writes data to this device.  This method writes <code>length</code>
	 * bytes from <code>buffer</code>, starting at <code>offset</code> of
	 * the buffer.
	 * @param buffer the buffer to read data from.
	 * @param offset the start position in <code>buffer</code>.
	 * @param length the number of bytes to write.
	 * @throws IOException if an I/O error occurs on the device.
	 */
	public void write(byte[] buffer, int offset, int length)
		throws IOException;
}
