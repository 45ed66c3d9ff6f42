/*
 * Checks that FallbackConnection, told that the current bus's session has finished, tries each
 * registered bus in turn. Each bus whose session fails to open is reported to the listeners with
 * the exception's message, and one final event follows.
 */
package com.dranelix.gps.impl;

import static org.junit.Assert.*;

import com.dranelix.gps.Event;
import com.dranelix.gps.EventListener;
import com.dranelix.gps.EventSource;
import com.dranelix.gps.impl.bluetooth.BluetoothBus;

import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

public class FallbackConnectionTest {
	@Test
	public void aBusWhoseSessionFailsToOpenIsReportedAndTheNextOneTried() {
		CompositeBus registry = new CompositeBus();
		for(int i = 0; i < 2; i++) {
			// Both buses refuse every session with the same message, so none of them can succeed.
			registry.addBus("bus" + i, new BluetoothBus() {
				public EventSource openSession(EventListener listener) throws IOException {
					throw new IOException("off");
				}
			});
		}
		FallbackConnection connection = new FallbackConnection(registry);
		final Vector events = new Vector();
		connection.addListener(new EventListener() {
			public void onEvent(Event event) {
				events.addElement(event.getType() + " " + event.getData());
			}
		});
		// What the current bus's session sends when it has finished.
		connection.onEvent(new Event(connection, Event.TYPE_OPENED));
		// Each of the two failing buses yields one type 6 event carrying "off", and then a single
		// type 2 event with no data follows.
		assertEquals("[6 off, 6 off, 2 null]", events.toString());
	}
}
