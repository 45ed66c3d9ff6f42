/*
 * Checks that an NmeaGpsProvider over a ConnectorDevice gives its attributes while it has never
 * been enabled. It also checks that, after being disabled and enabled again, it still follows its
 * connection's status.
 */
package com.dranelix.gps.impl.nmea;

import static org.junit.Assert.*;

import com.dranelix.gps.AttributeMap;
import com.dranelix.gps.Device;
import com.dranelix.gps.impl.ConnectorDevice;

import java.net.ServerSocket;

import org.junit.Test;

public class NmeaGpsProviderTest {
	@Test
	public void theAttributesCanBeReadWhileDisabled() {
		// Nothing has been read yet, so the byte count attribute is still unset.
		assertNull(new NmeaGpsProvider(new ConnectorDevice("localhost:1")).getAttributes().getAttribute(AttributeMap.BYTES_READ));
	}

	@Test
	public void aProviderEnabledAgainStillFollowsItsConnection() throws Exception {
		ServerSocket server = new ServerSocket(0);
		ConnectorDevice connection = new ConnectorDevice("localhost:" + server.getLocalPort());
		NmeaGpsProvider provider = new NmeaGpsProvider(connection);
		provider.setEnabled(true);
		provider.setEnabled(false);
		provider.setEnabled(true);
		assertEquals(Device.STATUS_ENABLED, provider.getStatus());
		// Disabling only the connection underneath must show through in the provider's status.
		connection.setEnabled(false);
		assertEquals(Device.STATUS_DISABLED, provider.getStatus());
		provider.setEnabled(false);
		server.close();
	}
}
