/*
 * Checks that CompositeBus opens an address through the bus registered under the name before its
 * colon, and that describing the opened device gives back the same address. It also checks that an
 * unregistered bus name, an address with no bus name and a device no registered bus made are each
 * refused with IOException.
 */
package com.dranelix.gps.impl;

import static org.junit.Assert.*;

import com.dranelix.gps.impl.bluetooth.BluetoothBus;

import java.io.IOException;

import org.junit.Test;

public class CompositeBusTest {
	@Test
	public void anAddressOpensADeviceThatDescribesBackToTheSameAddress() throws Exception {
		CompositeBus bus = new CompositeBus();
		bus.addBus("bluetooth", new BluetoothBus());
		String address = "bluetooth:0B1000000001:1;authenticate=false;encrypt=false;master=false";
		assertEquals(address, bus.describe(bus.openDevice(address)));
	}

	@Test
	public void unknownBusesAndDevicesAreRefused() throws Exception {
		CompositeBus bus = new CompositeBus();
		bus.addBus("bluetooth", new BluetoothBus());
		// One names a bus that was never added; the other has no bus name at all.
		String[] addresses = {"usb:0B1000000001:1", "nobus"};
		for(int i = 0; i < addresses.length; i++) {
			try {
				bus.openDevice(addresses[i]);
				fail(addresses[i]);
			} catch(IOException expected) {
			}
		}
		try {
			bus.describe(new ConnectorDevice("localhost:30175"));
			fail();
		} catch(IOException expected) {
		}
	}
}
