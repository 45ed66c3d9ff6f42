package com.dranelix.gps;

import java.util.Vector;

/**
 * A base class for event sources.
 * @see Event
 * @see EventListener
 */
public abstract class EventSource
{
	/** The device is idle. **/
	public static final int STATE_IDLE = 0;

	/** The device or session is being started. **/
	public static final int STATE_STARTING = 1;

	/** The device or session is running. **/
	public static final int STATE_RUNNING = 2;

	/** The device or session is being stopped. **/
	public static final int STATE_STOPPING = 3;

	/** The device or session has been stopped. **/
	public static final int STATE_STOPPED = 4;
	
	/** The list of listeners for this source. **/
	private Vector listeners = new Vector();

	/** The state of this source. **/
	private int state = STATE_STARTING;
	
	/**
	 * Adds an event listener.
	 * @param listener the listener to add.
	 * @throws IllegalArgumentException if <code>listener</code> is
	 * <code>null</code>.
	 */
	public void addListener(EventListener listener) {
		// Null is rejected before locking; a listener already present is not added a second time.
		if(listener == null) {
			throw new IllegalArgumentException();
		}
		
		synchronized(this) {
			if(!this.listeners.contains(listener)) {
				this.listeners.addElement(listener);
			}
		}
	}
	
	/**
	 * Removes an event listener.
	 * @param listener the listener to remove.
	 */
	public void removeListener(EventListener listener) {
		synchronized(this) {
			this.listeners.removeElement(listener);
		}
	}
	
	/**
	 * Returns the state of this source.
	 * @return {@link #STATE_IDLE}, {@link #STATE_STARTING},
	 * {@link #STATE_RUNNING}, {@link #STATE_STOPPING}, or
	 * {@link #STATE_STOPPED}. The default state is
	 * {@link #STATE_STARTING}.
	 */
	public int getState() {
		return (this.state);
	}
	
	/**
	 * Cancels this source.  Implementations stop what they are doing
	 * and enter the stopping state.
	 */
	public abstract void cancel();
	
	/**
	 * Updates the state of this source.  This method issues the
	 * matching status change event.  Use this
	 * method instead of setting <code>state</code> directly.
	 * @param state the new state.
	 * @throws IllegalArgumentException if <code>state</code> is not
	 * {@link #STATE_RUNNING}, {@link #STATE_STOPPING} or
	 * {@link #STATE_STOPPED}.
	 */
	protected void setState(int state) {
		// Only running, stopping and stopped are accepted; idle and starting throw because no
		// event type matches them.
		int t = -1;
		
		switch(state) {
			case STATE_RUNNING:
				t = Event.TYPE_OPENED;
				break;
			case STATE_STOPPED:
				t = Event.TYPE_CLOSED;
				break;
			case STATE_STOPPING:
				t = Event.TYPE_STOPPING;
				break;
			default:
				throw new IllegalArgumentException();
		}
		
		synchronized(this) {
			this.state = state;
			// Wakes threads waiting on this source for a state change; the event is dispatched
			// after the lock is released.
			this.notifyAll();
		}
		
		dispatch(new Event(this, t));
	}
	
	/**
	 * Fires an information message to all listeners.
	 * @param message the message to give.
	 */
	protected void fireInfo(String message)
	{
		dispatch(new Event(this, Event.TYPE_MESSAGE, message));
	}
	
	/**
	 * Fires an error message to all listeners.
	 * @param error the error message to give.
	 */
	protected void fireError(String error)
	{
		dispatch(new Event(this, Event.TYPE_ERROR, error));
	}
	
	/**
	 * Fires a data event to all listeners.
	 * @param device the device that provided the data.
	 */
	protected void fireData(Device device)
	{
		dispatch(new Event(this, Event.TYPE_DATA, device));
	}
	
	/**
	 * Dispatches an event to all listeners.
	 * @param event the event to dispatch.
	 */
	protected void dispatch(Event event)
	{
		// Listeners get a snapshot, so one added or removed during dispatch skips no other.
		EventListener[] listeners;
		synchronized(this) {
			listeners = new EventListener[this.listeners.size()];
			this.listeners.copyInto(listeners);
		}
		for(int i = 0; i < listeners.length; i++) {
			listeners[i].onEvent(event);
		}
	}
}
