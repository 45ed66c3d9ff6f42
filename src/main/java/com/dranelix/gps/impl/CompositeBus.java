/*
 * Registers device managers under names and acts as one always-enabled manager over them. A
 * session opens a FallbackConnection over the managers registered at that moment. describe asks
 * each manager in turn and prefixes the name of the first that answers, and openDevice splits an
 * address at its first colon to pick the manager and forwards the rest. Registration, lookup and
 * listing share this object's lock.
 */
package com.dranelix.gps.impl;

import com.dranelix.gps.Device;
import com.dranelix.gps.DeviceManager;
import com.dranelix.gps.EventListener;
import com.dranelix.gps.EventSource;
import com.dranelix.gps.device.BaseDevice;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class CompositeBus extends BaseDevice implements DeviceManager {

	private Hashtable devicesByName = new Hashtable();

	public CompositeBus() {
		super();
		// The status starts disabled, so this changes it; no listener can be set yet, so none is
		// notified.
		setStatus(STATUS_ENABLED);
	}

	/**
	 * Registers a DeviceManager for a given name.
	 * 
	 * @param name
	 *            the name
	 * @param dm
	 *            the device manager
	 */
	public void addBus(String name, DeviceManager dm) {
		if(name == null || dm == null) {
			throw new IllegalArgumentException();
		}
		synchronized(this) {
			// A second registration under the same name replaces the first.
			devicesByName.put(name, dm);
		}
	}

	/**
	 * Unregister.
	 * 
	 * @param name
	 *            the name
	 */
	public void unregister(String name) {
		if(name == null) {
			throw new IllegalArgumentException();
		}
		synchronized(this) {
			devicesByName.remove(name);
		}
	}

	/**
	 * Gets the device managers that can be used to establish a Connection.
	 * 
	 * @return the buses
	 */
	public synchronized DeviceManager[] getBuses() {
		int i = 0;
		// The array is a snapshot in the table's enumeration order, not registration order.
		DeviceManager[] list = new DeviceManager[devicesByName.size()];
		for(Enumeration e = devicesByName.keys(); e.hasMoreElements();) {
			list[i++] = (DeviceManager) devicesByName
					.get(e.nextElement());
		}
		return list;
	}

	/**
	 * Gets the device names.
	 * 
	 * @return the device names
	 */
	public synchronized Enumeration deviceNames() {
		return devicesByName.keys();
	}

	/**
	 * @see com.dranelix.gps.DeviceManager#openSession
	 */
	public EventSource openSession(EventListener listener) throws IOException {
		// The connection copies getBuses now, so managers added later are not tried by this
		// session.
		FallbackConnection conn = new FallbackConnection(this);
		if(listener != null) {
			conn.addListener(listener);
		}
		// The listener is attached before connecting so it sees events from the first bus.
		conn.connect();
		return conn;
	}

	/**
	 * @see com.dranelix.gps.DeviceManager#getSession
	 */
	public EventSource getSession() throws IOException {
		return openSession(null);
	}

	/**
	 * @see com.dranelix.gps.DeviceManager#describe
	 */
	public synchronized String describe(Device device) throws IOException {
		for(Enumeration e = devicesByName.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			DeviceManager mgr = (DeviceManager) devicesByName.get(key);
			try {
				// An IOException means the manager does not handle this device, so the next one is
				// tried; the first success wins, as in "name:" followed by that manager's text.
				return key + ":" + mgr.describe(device);
			} catch(IOException e1) {
			}
		}
		// Reached when there are no managers or every one refused.
		throw new IOException("Invalid device type "
				+ device.getClass().getName());
	}

	/**
	 * @see com.dranelix.gps.DeviceManager#openDevice
	 */
	public Device openDevice(String id) throws IOException {
		// For "bus:dev", p is 3, the manager name is "bus" and "dev" is passed on.
		int p = id.indexOf(':');
		if(p == -1) {
			Device ret = (Device) devicesByName.get(id);
			if(ret == null) {
				throw new IOException("Invalid device address '" + id + "'");
			} else {
				return ret;
			}
		} else {
			String mgrName = id.substring(0, p);
			DeviceManager mgr = null;
			synchronized(this) {
				mgr = (DeviceManager) devicesByName.get(mgrName);
				if(mgr == null) {
					throw new IOException(
							"Invalid device address; unknown bus '" + mgrName
									+ "'");
				}
				// The lock stays held while the chosen manager opens the device.
				return mgr.openDevice(id.substring(p + 1));
			}
		}
	}

	/**
	 * Enabling has no effect; isEnabled always reports true.
	 */
	public void setEnabled(boolean enabled) throws IOException {
	}

	public boolean isEnabled() {
		return true;
	}

	public String getName() {
		return "Bridge";
	}

}
