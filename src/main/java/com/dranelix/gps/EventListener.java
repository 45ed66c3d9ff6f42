package com.dranelix.gps;

/**
 * An interface for event listeners that want to be notified of events
 * from event sources.
 * @see Event
 * @see EventSource
 */
public interface EventListener
{
	/**
	 * Occurs when an event has been fired.
	 * @param event the fired event.
	 */
	public void onEvent(Event event);
}
