package com.dranelix.gps;

import java.io.IOException;

/**
 * A connection to a device that sends data and reports status and
 * messages to a {@link ConnectionHandler}.
 */
public interface Connection
{
	/**
	 * Sends data to this device.
	 * @param relativeUrl the target of the data.
	 * @param params the parameters to send.
	 * @throws IOException if there was an error writing data to this device.
	 */
	public void send(String relativeUrl, String params)
		throws IOException;

	/**
	 * Sets the connection handler for this connection.
	 * @param handler the handler for this connection.
	 */
	public void setHandler(ConnectionHandler handler);
	
	/**
	 * Returns a value indicating if this connection is connected and
	 * ready to be used.
	 * @return <code>true</code> if this connection is connected;
	 * <code>false</code> otherwise.
	 */
	public boolean isConnected();
}
