package com.dranelix.gps.impl;

import com.dranelix.gps.Device;
import com.dranelix.gps.DeviceManager;
import com.dranelix.gps.Event;
import com.dranelix.gps.EventListener;
import com.dranelix.gps.EventSource;

import java.io.IOException;

public class FallbackConnection extends EventSource implements EventListener {
	/** The connections. */
	private DeviceManager[] connections;

	/** The connection. */
	private EventSource current;

	/** Index of the next bus to try. */
	private int nextIndex;

	/**
	 * Instantiates a new fallback connection.
	 * 
	 * @param registry
	 *            the registry
	 */
	public FallbackConnection(CompositeBus registry) {
		this.connections = registry.getBuses();
	}

	/**
	 * @see com.dranelix.gps.EventSource#poll
	 */
	public synchronized void poll() {
		// Detaches before polling so events from the old session are no longer handled. State 3
		// then stops connectNext from advancing.
		if(current != null) {
			current.removeListener(this);
			current.poll();
		}
		setState(3);
	}

	/**
	 * @see com.dranelix.gps.EventListener#onEvent
	 */
	public void onEvent(Event event) {
		// Types 2 and 3 both move on to the next bus. Type 3 also forwards its data as an error.
		// A bus whose session fails to open is reported as an error and passed over.
		switch(event.getType()) {
			case 1:
				fireData((Device) event.getData());
				break;
			case 2:
				try {
					connectNext();
				} catch(IOException ex) {
					fireError(ex.getMessage());
					onEvent(new Event(this, 2));
				}
				break;
			case 3:
				try {
					connectNext();
				} catch(IOException ex) {
					fireError(ex.getMessage());
					onEvent(new Event(this, 2));
				}
				fireError((String) event.getData());
				break;
			case 4:
				poll();
				break;
			case 5:
				dispatch(event);
				break;
			case 6:
				fireError((String) event.getData());
				break;
		}
	}

	/**
	 * Starts connecting via the first available bus.
	 */
	protected void connect() throws IOException {
		connectNext();
	}

	private synchronized void connectNext() throws IOException {
		if(current != null) {
			current.removeListener(this);
		}
		// Advances only in state 1. Once every bus has been tried, the state becomes 2.
		if(getState() == 1) {
			if(nextIndex >= connections.length) {
				setState(2);
			} else {
				// nextIndex only grows, so each bus is tried at most once, in the order getBuses
				// returned at construction.
				current = connections[nextIndex++].openSession(this);
			}
		}
	}
}
