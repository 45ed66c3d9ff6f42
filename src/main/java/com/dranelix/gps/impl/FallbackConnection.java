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
	 * @see com.dranelix.gps.EventSource#cancel
	 */
	public synchronized void cancel() {
		// Detaches before cancelling so events from the old session are no longer handled. The
		// stopping state then stops connectNext from advancing.
		if(current != null) {
			current.removeListener(this);
			current.cancel();
		}
		setState(STATE_STOPPING);
	}

	/**
	 * @see com.dranelix.gps.EventListener#onEvent
	 */
	public void onEvent(Event event) {
		// Opened and closed both move on to the next bus. Closed also forwards its data as an error.
		// A bus whose session fails to open is reported as an error and passed over.
		switch(event.getType()) {
			case Event.TYPE_DATA:
				fireData((Device) event.getData());
				break;
			case Event.TYPE_OPENED:
				try {
					connectNext();
				} catch(IOException ex) {
					fireError(ex.getMessage());
					onEvent(new Event(this, Event.TYPE_OPENED));
				}
				break;
			case Event.TYPE_CLOSED:
				try {
					connectNext();
				} catch(IOException ex) {
					fireError(ex.getMessage());
					onEvent(new Event(this, Event.TYPE_OPENED));
				}
				fireError((String) event.getData());
				break;
			case Event.TYPE_STOPPING:
				cancel();
				break;
			case Event.TYPE_MESSAGE:
				dispatch(event);
				break;
			case Event.TYPE_ERROR:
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
		// Advances only while starting. Once every bus has been tried, the state becomes running.
		if(getState() == STATE_STARTING) {
			if(nextIndex >= connections.length) {
				setState(STATE_RUNNING);
			} else {
				// nextIndex only grows, so each bus is tried at most once, in the order getBuses
				// returned at construction.
				current = connections[nextIndex++].openSession(this);
			}
		}
	}
}
