package com.dranelix.gpsgate;

/**
 * This class contains information about the current status of
 * a {@link ConnectionManager}. Possible event types are:
 * 
 * <ul>
 *  <li>{@link #TYPE_CONNECTED}: A connection has been established
 * 		and is used to transmit GPS data.
 *  <li>{@link #TYPE_ERROR}: An error has occurred. The payload
 * 		describes the error message.
 * 	<li>{@link #TYPE_PROGRESS}: Some progress has been made in the process
 * 		of establishing a connection. The payload of this kind of event
 * 		contains a text message describing the progress in human readable
 * 		format.
 * </ul>
 */
public class StatusEvent {
	/**
	 * TYPE_IDLE is also defined here but is not produced by ConnectionManager.
	 */
	public static final int TYPE_CONNECTED = 1;
	public static final int TYPE_IDLE = 2;
	public static final int TYPE_ERROR = 3;
	public static final int TYPE_PROGRESS = 4;
	
	private ConnectionManager owner;
	private int type;
	private Object payload;
	
	public StatusEvent(ConnectionManager owner, int type) {
		this(owner, type, null);
	}
	
	public StatusEvent(ConnectionManager owner, int type, Object payload) {
		this.owner = owner;
		this.type = type;
		this.payload = payload;
	}
	
	public ConnectionManager getOwner() {
		return owner;
	}
	
	public int getType() {
		return type;
	}
	
	public Object getPayload() {
		return payload;
	}
}
