package com.dranelix.gps;

/**
 * An interface for objects that want to listen for changes in a device.
 */
public interface DeviceListener {
	/**
	 * Occurs when a device has changed.
	 * @param device the device.
	 */
	public void onDeviceChanged(Device device);
}
