package com.dranelix.gps;

/**
 * A device that acts as a wrapper for another device.
 */
public interface DelegatingDevice extends Device
{
	/**
	 * Returns the wrapped device.
	 */
	public Device getDelegate();
}
