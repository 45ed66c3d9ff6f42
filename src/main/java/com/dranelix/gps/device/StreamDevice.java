/*
 * Base for duplex stream devices whose checkOpen throws IOException whenever isEnabled is false.
 */
package com.dranelix.gps.device;

import com.dranelix.gps.DuplexDevice;

import java.io.IOException;

public abstract class StreamDevice extends BaseDevice implements DuplexDevice {
	protected void checkOpen() throws IOException {
		if(!isEnabled()) {
			throw new IOException("closed");
		}
	}
}
