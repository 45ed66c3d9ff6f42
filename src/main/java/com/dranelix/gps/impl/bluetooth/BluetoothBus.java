/*
 * Exposes Bluetooth serial-port (btspp) GPS receivers through the DeviceManager interface.
 * openSession starts a BluetoothDiscoverer inquiry whose events reach the caller's listener.
 * openDevice turns a stored address back into an NMEA provider over a reconnecting connector
 * stream, and describe recovers that address from such a device. The bus always reports itself
 * enabled and refuses to be disabled.
 */
package com.dranelix.gps.impl.bluetooth;

import com.dranelix.gps.DelegatingDevice;
import com.dranelix.gps.Device;
import com.dranelix.gps.DeviceManager;
import com.dranelix.gps.EventListener;
import com.dranelix.gps.EventSource;
import com.dranelix.gps.device.BaseDevice;
import com.dranelix.gps.impl.ConnectorDevice;
import com.dranelix.gps.impl.ReconnectingStream;
import com.dranelix.gps.impl.nmea.NmeaGpsProvider;

import java.io.IOException;

/**
 * An implementation of {@link com.dranelix.gps.DeviceManager} for
 * JSR-82 compliant devices.
 */
public class BluetoothBus extends BaseDevice implements DeviceManager {
	public static final String PROTOCOL_NAME = "btspp";
	
	public BluetoothBus() {
		setStatus(STATUS_ENABLED);
	}
	
	/**
	 * The listener is attached before the inquiry starts, so it receives the discoverer's first
	 * events; the returned source is already searching.
	 */
	public EventSource openSession(EventListener listener) throws IOException {
		BluetoothDiscoverer discoverer = new BluetoothDiscoverer();
		if(listener != null)
			discoverer.addListener(listener);
		discoverer.startInquiry();
		return discoverer;
	}
	
	public EventSource getSession() throws IOException {
		return openSession(null);
	}
	
	public Device openDevice(String descriptor) throws IOException {
		ConnectorDevice p = new ConnectorDevice(PROTOCOL_NAME, descriptor);
		return new NmeaGpsProvider(new ReconnectingStream(p));
	}
	
	public void setEnabled(boolean enable) throws IOException {
		if(!enable)
			throw new IOException();
	}
	
	public boolean isEnabled() {
		return true;
	}
	
	/**
	 * Recursively unwraps delegating devices until it reaches a ConnectorDevice. An address is
	 * returned only for the btspp protocol; any other protocol or device type throws.
	 */
	public String describe(Device device) throws IOException {
		if(device instanceof ConnectorDevice) {
			ConnectorDevice p = (ConnectorDevice) device;
			String protocol = p.getProtocol();
			if(protocol != null && protocol.equals(PROTOCOL_NAME))
				return p.getAddress();
		} else if(device instanceof DelegatingDevice)
			return describe(((DelegatingDevice) device).getDelegate());
		throw new IOException();
	}
	
	public String getName() {
		return "Bluetooth";
	}
}
