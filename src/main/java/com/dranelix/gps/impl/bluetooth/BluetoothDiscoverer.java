package com.dranelix.gps.impl.bluetooth;

import com.dranelix.gps.device.ResponseReader;
import com.dranelix.gps.impl.ConnectorDevice;
import com.dranelix.gps.impl.ReconnectingStream;
import com.dranelix.gps.impl.nmea.NmeaGpsProvider;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Runs a device inquiry first, then one service search per found device, in sequence. It finishes
 * by probing the collected serial services on a worker thread.
 */
public class BluetoothDiscoverer extends ResponseReader implements DiscoveryListener, Runnable {
	private DiscoveryAgent discoveryAgent;
	private Vector devices = new Vector();
	private Vector services = new Vector();
	private int nextDeviceIndex = 0;
	/**
	 * A value of -1 means the inquiry phase is running. Any other value is the active service
	 * search, and cancel() uses this to decide what to stop.
	 */
	private int searchId = -1;
	
	public BluetoothDiscoverer() throws BluetoothStateException {
		super();
		discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
	}
	
	public void cancel() {
		setState(STATE_STOPPING);
		if(searchId == -1)
			discoveryAgent.cancelInquiry(this);
		else
			discoveryAgent.cancelServiceSearch(searchId);
	}
	
	public void deviceDiscovered(RemoteDevice device, DeviceClass dc) {
		try {
			fireInfo(device.getFriendlyName(false));
		} catch (IOException e) {}
		devices.addElement(device);
	}
	
	/**
	 * Only a response carrying exactly one record is examined. Attribute 0x0001 holds the
	 * service's class ID list, which is matched against the serial port profile UUID.
	 */
	public void servicesDiscovered(int id, ServiceRecord[] records) {
		ServiceRecord record = null;
		boolean serial = false;
		// Only a single returned record is examined
		if(records.length == 1) {
			// See if we have a service record that supports serial communication
			DataElement element = records[0].getAttributeValue(0x0001);
			record = records[0];
			Enumeration elements = (Enumeration) element.getValue();
			while(elements.hasMoreElements()) {
				element = (DataElement) elements.nextElement();
				UUID uuid = (UUID) element.getValue();
				if(uuid.toString().indexOf("110100001000800000805F9B34FB") != -1) {
					serial = true;
					break;
				}
			}
		}
		
		// If we found a serial port service -> add to list
		if(serial && records.length == 1)
			services.addElement(record);
	}
	
	public void serviceSearchCompleted(int id, int response) {
		// We're done with this one -> process next one
		searchNextDevice();
	}
	
	public void inquiryCompleted(int response) {
		int newState = 0;
		// From here on, cancel() targets service searches rather than the inquiry.
		searchId = -1;
		switch(response) {
		case INQUIRY_COMPLETED:
		case INQUIRY_TERMINATED:
			// The stopping state means cancel() was called, so no service searches are started
			// after a cancellation.
			if(getState() != STATE_STOPPING)
				searchNextDevice();
			break;
		case INQUIRY_ERROR:
			newState = STATE_STOPPED;
			break;
		}
		if(newState != 0)
			setState(newState);
	}
	
	protected void startInquiry() throws BluetoothStateException {
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		fireInfo("Looking for bluetooth GPS");
		discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
	}
	
	/**
	 * Probes every collected serial service on this worker thread. Each connector is disabled once
	 * it has been probed, even when probing throws.
	 */
	public void run() {
		for(int i = 0; i < services.size(); i++) {
    		ConnectorDevice p = ConnectorDevice.fromUrl(
    				((ServiceRecord) services.elementAt(i)).getConnectionURL(0, false));
			
    		try {
	    		if(readResponse(p)) 
	    			fireData(new NmeaGpsProvider(new ReconnectingStream(p)));
    		} catch (Exception ex) {
				ex.printStackTrace();
    		} finally {
	    		try {	
    				p.setEnabled(false);
    			} catch (IOException ioEx) {}
			}
    	}
		services.removeAllElements();
		devices.removeAllElements();
		// The lists are dropped once probing ends, so this discoverer cannot run a second time.
		services = null;
		devices = null;
    	setState(STATE_RUNNING);
	}
	
	protected void startWorker() {
		(new Thread(this)).start();
	}
	
	/**
	 * Chooses the next device under the lock while it is starting and hands that device to a
	 * service search. Once all devices have been searched, it starts the probing worker.
	 */
	private void searchNextDevice() {
		RemoteDevice device = null;
		int deviceIndex = -1;
		boolean doWork = false;
		
		synchronized(this) {
			if(getState() == STATE_STARTING) {
				if(nextDeviceIndex < devices.size())
					deviceIndex = nextDeviceIndex++;
				else
					doWork = true;
			}
		}
		
		if(doWork)
			startWorker();
		else if(deviceIndex != -1) {
			device = (RemoteDevice) devices.elementAt(deviceIndex);
			try {
				searchId = discoveryAgent.searchServices(null,
    					new UUID[] {new UUID(0x0003)}, device, this);
			} catch (IOException e) {
				// Move on to next device
				try {
					fireError("Services of " + device.getFriendlyName(false) +
							" could not be discovered (" + e.getMessage() + ")");
				} catch (IOException ignore) {}
				// Calls itself to skip the failing device. Recursion depth grows with the number
				// of devices that fail in a row.
				searchNextDevice();
			}
		}
	}
}
