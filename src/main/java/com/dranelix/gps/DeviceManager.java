package com.dranelix.gps;

import java.io.IOException;

/**
 * A base interface for objects that provide methods to gain access to
 * devices.
 * @see Device
 */
public interface DeviceManager extends Device
{
	/**
	 * Gets the event source of the current session.
	 * @return the event source.
	 * @throws IOException if there is an I/O error while accessing the device.
	 * @see #openSession(EventListener)
	 */
	public EventSource getSession() throws IOException;
	
	/**
	 * Opens an event source for the specified listener.
	 * @param listener the listener for the session.
	 * @return the event source that has been created.
	 * @throws IOException if there is an I/O error while accessing the device.
	 * @see #getSession()
	 */
	public EventSource openSession(EventListener listener)
		throws IOException;

	/**
	 * Opens a device object.
	 * @param name the name of the device to open.
	 * @return a reference to the requested device.
	 * @throws IOException if there is an I/O error while accessing the device.
	 */
	public Device openDevice(String name)
		throws IOException;

	/**
	 * Returns a text description of the given device; I/O errors while reaching it are thrown as
	 * IOException.
	 */
	public String describe(Device device) throws IOException;
}
