package com.dranelix.gps;

/**
 * A class that holds generic information for events fired by a source.
 * @see EventSource
 * @see EventListener
 */
public class Event
{
	/** The device has received data. **/
	public static final int TYPE_DATA = 1;

	/** The device or session has opened. **/
	public static final int TYPE_OPENED = 2;

	/** The device or session has closed. **/
	public static final int TYPE_CLOSED = 3;

	/** Fired when the device or session enters the stopping state. **/
	public static final int TYPE_STOPPING = 4;
	
	/** The device has some kind of informational message. **/
	public static final int TYPE_MESSAGE = 5;

	/** The device has some kind of error message. **/
	public static final int TYPE_ERROR = 6;

	/** The event source. **/
	private EventSource source;
	
	/** The event type. **/
	private int type;
	
	/** The event data. **/
	private Object data;
	
	/**
	 * Creates a new event with no data.
	 * @param source the event source.
	 * @param type the event type.
	 */
	public Event(EventSource source, int type) {
		// The data is null, so getData returns null for events made this way, such as the state
		// change events.
		this(source, type, null);
	}
	
	/**
	 * Creates a new event with the specified data.
	 * @param source the event source.
	 * @param type the event type.
	 * @param data the event data object.
	 */
	public Event(EventSource source, int type, Object data) {
		this.source = source;
		this.type = type;
		// The data is stored as given; for TYPE_DATA it is the Device passed to fireData.
		this.data = data;
	}
	
	/**
	 * Returns the source of this event.
	 * @return the event source.
	 */
	public EventSource getSource() {
		return (this.source);
	}
	
	/**
	 * Returns the type of this event.
	 * @return one of the <code>TYPE_</code> constants.
	 */
	public int getType() {
		return (this.type);
	}
	
	/**
	 * Returns the data of this event.  The data object is a generic
	 * object that must be cast to some known type before it can be used.
	 * @see Event#TYPE_DATA
	 */
	public Object getData() {
		return (this.data);
	}
}
