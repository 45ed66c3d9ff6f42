/*
 * Checks that an NmeaSession whose login throws once the server connection is up ends disabled.
 * Its invoke(9, null) must return the login's error message, and the server connection must be
 * left disabled again.
 */
package com.dranelix.gps.impl.nmea;

import static org.junit.Assert.*;

import com.dranelix.gps.Device;
import com.dranelix.gps.impl.ConnectorDevice;
import com.dranelix.gps.impl.LoginSession;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;

public class NmeaSessionTest {
	@Test
	public void aLoginThatCannotBeSentOnceTheServerConnectionIsUpFailsTheSession() throws Exception {
		ServerSocket server = new ServerSocket(0);
		ConnectorDevice connection = new ConnectorDevice("localhost:" + server.getLocalPort());
		// The GPS side has an address without a port; only the server connection and the failing
		// login matter here.
		NmeaSession session = new NmeaSession(new NmeaGpsProvider(new ConnectorDevice("gps")), connection,
				new LoginSession(connection) {
					public void login(String user, String pass) throws IOException {
						throw new IOException("Server unreachable");
					}
				}, "alice", "Pass42");
		session.setEnabled(true);
		assertEquals(Device.STATUS_DISABLED, session.getStatus());
		assertEquals("Server unreachable", session.invoke(9, null));
		assertFalse(connection.isEnabled());
		server.close();
	}
}
