/*
 * Checks that a ConnectionManager stopped and started again connects to the GPS reported after the
 * restart, not to one reported before the stop. The bus refuses every session, so the test feeds
 * the discovery results through onEvent itself: a data event carrying a provider, then an opened
 * event for the finished search. The connection may appear only later, so the test polls for up to
 * five seconds before comparing.
 */
package com.dranelix.gpsgate;

import static org.junit.Assert.*;

import com.dranelix.gps.Event;
import com.dranelix.gps.EventListener;
import com.dranelix.gps.EventSource;
import com.dranelix.gps.impl.ConnectorDevice;
import com.dranelix.gps.impl.bluetooth.BluetoothBus;
import com.dranelix.gps.impl.nmea.NmeaGpsProvider;
import com.dranelix.properties.PropertyMap;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;

public class ConnectionManagerTest {
	@Test
	public void aRestartedManagerConnectsToADeviceItFoundAfterTheRestart() throws Exception {
		ServerSocket server = new ServerSocket(0);
		Settings settings = new Settings();
		// Empty in-memory maps; the only entry set is the server URL, which points at a listening
		// local socket.
		settings.setUserConfig(new PropertyMap());
		settings.setAppConfig(new PropertyMap());
		settings.getAppConfig().setString("gpsgate.connection.url", "localhost:" + server.getLocalPort());
		// The scan itself is what a discovery session reports; here the test reports it.
		settings.setBus(new BluetoothBus() {
			public EventSource openSession(EventListener listener) throws IOException {
				throw new IOException("no radio");
			}
		});
		ConnectionManager manager = new ConnectionManager(settings);
		manager.start();
		// Reported before the stop, so it must not be the one connected to after the restart.
		manager.onEvent(new Event(null, Event.TYPE_DATA, new NmeaGpsProvider(new ConnectorDevice("earlier"))));
		manager.stop();
		manager.start();
		NmeaGpsProvider found = new NmeaGpsProvider(new ConnectorDevice("later"));
		manager.onEvent(new Event(null, Event.TYPE_DATA, found));
		manager.onEvent(new Event(null, Event.TYPE_OPENED));
		for(long end = System.currentTimeMillis() + 5000; manager.getConnection() == null
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		// The primary must be the very provider reported after the restart.
		assertSame(found, manager.getConnection().getPrimary());
		manager.stop();
		server.close();
	}
}
