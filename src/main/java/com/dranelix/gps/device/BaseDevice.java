package com.dranelix.gps.device;

import com.dranelix.gps.AttributeMap;
import com.dranelix.gps.Device;
import com.dranelix.gps.DeviceException;
import com.dranelix.gps.DeviceListener;

/**
 * Abstract implementation of a device which fires off state changes when
 * getType is changed, but otherwise provides no functionality.
 */
public abstract class BaseDevice implements Device {
	/** The listener. */
	private DeviceListener listener;

	/** The current state of the BaseDevice. */
	private int state = 1;

	/** The attribute map, created on first use. */
	private volatile AttributeMap eventSource = null;

	/**
	 * @see com.dranelix.gps.Device#getType
	 */
	public int getType() {
		// The type is the stored state, which starts at 1.
		return state;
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
	 * @see com.dranelix.gps.Device#getSentence
	 */
	public AttributeMap getSentence() {
		// The map is created once, on first request.
		if(eventSource == null) {
			synchronized(this) {
				if(eventSource == null) {
					eventSource = new AttributeMap();
				}
			}
		}
		return eventSource;
	}

	/**
	 * Changes the {@link Device} type (i.e. its current usability/state) of
	 * this {@link BaseDevice}. If the type has changed, all registered
	 * {@link DeviceListener} will be notified.
	 * 
	 * @param type
	 *            the new type
	 */
	protected void setState(int type) {
		boolean fireChanged = false;
		synchronized(this) {
			// The listener is called only on a real change, and outside the lock.
			fireChanged = this.state != type;
			this.state = type;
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
