package com.dranelix.gps;

/**
 * An interface for objects that can handle device status changes and receive
 * messages from a device through a {@link Connection connection}.
 */
public interface ConnectionHandler
{
	/**
	 * Occurs when the status of a device has changed.
	 * @param connection the connection that fired the event.
	 * @param status the status of the device.
	 * @see Connection#isConnected()
	 */
	public void onStatus(Connection connection, String status);
	
	/**
	 * Occurs when a connection has received a message from a device.
	 * @param connection the connection that fired the event.
	 * @param message the message that was received.
	 */
	public void onMessage(Connection connection, String message);
}
