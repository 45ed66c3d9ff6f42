package com.dranelix.gps;

import java.io.IOException;

/**
 * A base interface that exposes fundamentals of a GPS device.  This
 * interface is extended by device objects so that they can be
 * identified as being of a known type.
 * @see InputDevice
 * @see OutputDevice
 * @see DataSource
 */
public interface Device
{
	public static final int STATUS_DISABLED = 1;
	
	public static final int STATUS_ENABLED = 2;
	
	public static final int STATUS_RECONNECTING = 3;
	
	public static final int STATUS_CONNECTING = 4;
	
	/**
	 * Sets a value indicating if this device should be enabled.
	 * @param enabled <code>true</code> to enable the device;
	 * <code>false</code> to disable.
	 * @throws IOException if any kind of I/O error occurs on the
	 * device.
	 */
	public void setEnabled(boolean enabled) throws IOException;

	/**
	 * Returns a value indicating if this device is enabled and can
	 * be used.
	 * @return <code>true</code> if this device is enabled;
	 * <code>false</code> otherwise.
	 */
	public boolean isEnabled();

	/**
	 * Returns the name of this device
	 * @return the name of the device
	 */
	public String getName();
	
	/**
	 * Returns the device status.
	 * @return one of the <code>STATUS_</code> constants.
	 */
	public int getStatus();
	
	public void setListener(DeviceListener listener);
	
	public DeviceListener getListener();

	/**
	 * Returns this device's attribute map.
	 */
	public AttributeMap getAttributes();
	
	/**
	 * Calls the method numbered by the first argument with the given parameters; failures are
	 * reported as DeviceException.
	 */
	public Object invoke(int method, Object[] parameters)
		throws DeviceException;
}
