package com.dranelix.gps;

/**
 * An extended device interface that can describe a device that consists
 * of two sub-devices.
 */
public interface DualDevice extends Device
{
	/**
	 * Returns the first of the two sub-devices.
	 */
	public Device getPrimary();
	/**
	 * Returns the second of the two sub-devices.
	 */
	public Device getSecondary();
}
