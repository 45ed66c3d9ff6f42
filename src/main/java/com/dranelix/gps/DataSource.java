package com.dranelix.gps;

/**
 * An interface for devices that supply high-level data to consumers.
 * @see InputDevice
 * @see OutputDevice
 * @see Consumer
 * @see Request
 */
public interface DataSource extends Device
{
	public static final int MODE_NO_FIX = 1;
	
	public static final int MODE_FIX = 2;

	public static final int KEY_POSITION = 0;
	
	public static final int KEY_SPEED = 1;

	public static final int KEY_DATE = 2;
	
	public static final int KEY_TIME = 3;
	
	public static final int KEY_DIRECTION = 4;
	
	public static final int KEY_MAGNETIC_VARIATION = 5;
	
	public static final int KEY_6 = 6;

	public static final int KEY_SATELLITES = 7;
	
	public static final int KEY_FIX_MODE = 8;

	/**
	 * Returns the value mapped to <code>id</code>.
	 * @param id the id of the value to retrieve.
	 * @return the value of <code>id</code>.
	 * @see #isSupported(int)
	 */
	public Object getValue(int id);

	/**
	 * Returns a value indicating if the specified id is supported by
	 * this data source.
	 * @param id the id to test.
	 * @return <code>true</code> if <code>id</code> is supported;
	 * <code>false</code> otherwise.
	 * @see #getValue(int)
	 */
	public boolean isSupported(int id);
	
	/**
	 * Returns the value mapped to the id as a long.
	 */
	public long getLongValue(int id);
	
	/**
	 * Adds a new consumer to this data source.  Consumers added
	 * to the source are notified of new data through the callback
	 * method {@link Consumer#consume(Request)}.
	 * @param consumer the consumer to add.
	 */
	public void addConsumer(Consumer consumer);
	
	/**
	 * Removes a consumer from this data source.
	 * @param consumer the consumer to remove.
	 */
	public void removeConsumer(Consumer consumer);
}
