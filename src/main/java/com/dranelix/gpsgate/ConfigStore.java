/*
 * Loads and saves configuration. loadDevices builds a CompositeBus by instantiating each class
 * named under a gpsgate.device-bus. key. loadUserConfig and saveUserConfig keep the user
 * PropertyMap serialized as record 1 of the "user.config" record store.
 */
package com.dranelix.gpsgate;

import com.dranelix.gps.DeviceManager;
import com.dranelix.gps.impl.CompositeBus;
import com.dranelix.properties.PropertyFormat;
import com.dranelix.properties.PropertyFormatException;
import com.dranelix.properties.PropertyMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ConfigStore {
	public static final String DEVICE_BUS_PREFIX = "gpsgate.device-bus.";
	
	public static Settings loadStreams(InputStream user, InputStream app) 
	throws IOException {
		return null;
	}
	
	public static CompositeBus loadDevices(PropertyMap config) throws IOException {
    	CompositeBus bus = new CompositeBus();
    	String key;
    	String busName;
    	String busClass;
    	Object busObject;
    	
    	for(Enumeration keys = config.keys(); keys.hasMoreElements();) {
    		key = (String) keys.nextElement();
    		if(key.startsWith(DEVICE_BUS_PREFIX)) {
    			// The remainder of the key becomes the bus name; for example,
    			// "gpsgate.device-bus.bluetooth" yields "bluetooth".
    			busName = key.substring(DEVICE_BUS_PREFIX.length());
    			busClass = config.getString(key, null).trim();
    			try {
	    			// The class needs a public no-argument constructor and must implement
	    			// DeviceManager. Any failure is printed and only that entry is skipped, so the
	    			// returned bus may contain no buses.
	    			busObject = Class.forName(busClass).newInstance();
					bus.addBus(busName, (DeviceManager) busObject);
    			} catch (Throwable ex) {
    				ex.printStackTrace();
    			}
    		}
    	}
    	
		return bus;
	}
	
	public static PropertyMap loadUserConfig() throws PropertyFormatException, IOException {
		RecordStore store = null;
		InputStream input = null;
		try {
			try {
				// With false, a missing store raises RecordStoreException and returns null;
				// callers treat null as "no saved configuration".
				store = RecordStore.openRecordStore("user.config", false);
				if(store == null || store.getNumRecords() == 0)
					return null;
				input = new ByteArrayInputStream(store.getRecord(1));
			} catch (RecordStoreException ex) {
				return null;
			}
			// A malformed record propagates PropertyFormatException to the caller.
			return PropertyFormat.load(input);
		} finally {
			if(store != null)
				try {store.closeRecordStore();} catch (RecordStoreException ignore) {}
			if(input != null)
				try {input.close();} catch (IOException ignore) {}
		}
	}
	
	public static void saveUserConfig(PropertyMap config) throws 
	IOException, RecordStoreException {
		RecordStore store = RecordStore.openRecordStore("user.config", true);
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream(128);
			PropertyFormat.store(config, output);
			byte[] bytes = output.toByteArray();
			// The first save adds the record, which takes ID 1 in a new store. Later saves
			// overwrite record 1, the only record loadUserConfig reads.
			if(store.getNumRecords() == 0)
				store.addRecord(bytes, 0, bytes.length);
			else
				store.setRecord(1, bytes, 0, bytes.length);
		} finally {
			store.closeRecordStore();
		}
	}
}
