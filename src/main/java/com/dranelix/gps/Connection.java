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

	/**
	 * Returns a value indicating if this connection keeps its session
	 * when it is disabled.
	 * @return <code>true</code> if the session survives a disable;
	 * <code>false</code> if a new login is needed.
	 */
	public boolean isPassive();

	/**
	 * Logs in to the server; the answer arrives through the
	 * {@link ConnectionHandler}.
	 * @param user the user name.
	 * @param pass the password.
	 * @throws IOException if there was an error writing to the device.
	 */
	public void login(String user, String pass) throws IOException;
}
