package com.dranelix.gpsgate;

/**
 * A listener for {@link StatusEvent}s.
 */
public interface StatusListener {
	/**
	 * Called while the ConnectionManager lock is held. Exceptions thrown here are caught and
	 * printed.
	 */
	public void onStatus(StatusEvent e);
}
