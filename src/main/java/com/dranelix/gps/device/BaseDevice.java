package com.dranelix.gps.device;

import com.dranelix.gps.AttributeMap;
import com.dranelix.gps.Device;
import com.dranelix.gps.DeviceException;
import com.dranelix.gps.DeviceListener;

/**
 * Abstract implementation of a device which fires off status changes when
 * its status is changed, but otherwise provides no functionality.
 */
public abstract class BaseDevice implements Device {
	/** The listener. */
	private DeviceListener listener;

	/** The current status of the BaseDevice. */
	private int status = STATUS_DISABLED;

	/** The attribute map, created on first use. */
	private volatile AttributeMap attributes = null;

	/**
	 * @see com.dranelix.gps.Device#getStatus
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @see com.dranelix.gps.Device#setListener
	 */
	public synchronized void setListener(DeviceListener listener) {
		this.listener = listener;
	}

	public DeviceListener getListener() {
		return listener;
	}

	/**
	 * @see com.dranelix.gps.Device#getAttributes
	 */
	public AttributeMap getAttributes() {
		// The map is created once, on first request.
		if(attributes == null) {
			synchronized(this) {
				if(attributes == null) {
					attributes = new AttributeMap();
				}
			}
		}
		return attributes;
	}

	/**
	 * Changes the {@link Device} status (i.e. its current usability) of
	 * this {@link BaseDevice}. If the status has changed, all registered
	 * {@link DeviceListener} will be notified.
	 * 
	 * @param status
	 *            the new status
	 */
	protected void setStatus(int status) {
		boolean fireChanged = false;
		synchronized(this) {
			// The listener is called only on a real change, and outside the lock.
			fireChanged = this.status != status;
			this.status = status;
		}
		if(fireChanged && listener != null) {
			listener.onDeviceChanged(this);
		}
	}

	/**
	 * Precondition for changing the enabled state. Nothing marks a device closed for good, so
	 * there is nothing to refuse.
	 */
	protected void ensureOpen() {
	}

	public Object invoke(int operation, Object[] params) throws DeviceException {
		// By default every operation is rejected. Subclasses handle the operations they support.
		throw new DeviceException("Operation not supported");
	}
}
