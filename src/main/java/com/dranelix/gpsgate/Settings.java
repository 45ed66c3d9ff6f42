/*
 * Holds shared settings as a Hashtable of named values under the *_KEY constants. Typed accessors
 * cover the user and app PropertyMaps, the first-run flag, the bus and the dispatcher. Reads and
 * writes lock the instance, while listeners are called after the lock is released, on the thread
 * that made the change.
 */
package com.dranelix.gpsgate;

import com.dranelix.gps.DeviceManager;
import com.dranelix.gps.DualDevice;
import com.dranelix.properties.PropertyMap;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A bean class containing all user settable configuration
 * properties. The application layer can listen for changes of
 * the settings in order to react appropriately.
 */
public class Settings {
	public static final String USER_CONFIG_KEY = "conf.user";
	public static final String APP_CONFIG_KEY = "conf.app";
	public static final String FIRST_RUN_KEY = "app.first";
	public static final String BUS_KEY = "app.bus";
	public static final String DISPATCHER_KEY = "app.dispatcher";
	
	public static final String DISTRIBUTION_KEY = "gpsgate.distribution";
	
	public static final int TIER_TINY = 1;
	public static final int TIER_RICH = 2;
	
	/**
	 * A Hashtable cannot hold null, which is why setProperty removes keys instead of storing null.
	 */
	private Hashtable properties = new Hashtable();
	private Vector listeners = new Vector();

	public Settings() {
		super();
	}
	
	/**
	 * A null value removes the key; listeners get the value it held as oldValue either way.
	 */
	public void setProperty(String name, Object value) {
		if(name == null)
			throw new IllegalArgumentException();
		Object oldValue = null;
		synchronized(this) {
			if(value == null)
				oldValue = properties.remove(name);
			else
				oldValue = properties.put(name, value);
		}
		// Listeners are called even when the value is unchanged or the key was absent (oldValue
		// null).
		notifyListeners(name, oldValue, value);
	}
	
	public Object getProperty(String name) {
		if(name == null)
			throw new IllegalArgumentException();
		synchronized(this) {
			return properties.get(name);
		}
	}
	
	public void addListener(SettingsListener listener) {
		if(listener == null) 
			throw new IllegalArgumentException();
		synchronized(this) {
			listeners.addElement(listener);
		}
	}
	
	public void removeListener(SettingsListener listener) {
		if(listener == null) return;
		synchronized(this) {
			listeners.removeElement(listener);
		}
	}
	
	/**
	 * Only "rich" (after trimming, case-sensitive) yields TIER_RICH. Any other value, or an absent
	 * key (default "tiny"), yields TIER_TINY.
	 */
	public int getDistributionTier() {
		String tier = getAppConfig().getString(
				DISTRIBUTION_KEY, "tiny").trim();
		if(tier.equals("rich"))
			return TIER_RICH;
		else
			return TIER_TINY;
	}
	
	public PropertyMap getAppConfig() {
		return (PropertyMap) getProperty(APP_CONFIG_KEY);
	}
	
	public void setAppConfig(PropertyMap map) {
		setProperty(APP_CONFIG_KEY, map);
	}
	
	public PropertyMap getUserConfig() {
		return (PropertyMap) getProperty(USER_CONFIG_KEY);
	}
	
	public void setUserConfig(PropertyMap map) {
		setProperty(USER_CONFIG_KEY, map);
	}
	
	/**
	 * setFirstRun must have been called first; a missing value cannot be unboxed.
	 */
	public boolean isFirstRun() {
		return ((Boolean) getProperty(FIRST_RUN_KEY)).booleanValue();
	}
	
	public void setFirstRun(boolean flag) {
		setProperty(FIRST_RUN_KEY, new Boolean(flag));
	}
	
	public DeviceManager getBus() {
		return (DeviceManager) getProperty(BUS_KEY);
	}
	
	public void setBus(DeviceManager bus) {
		setProperty(BUS_KEY, bus);
	}
	
	public DualDevice getDispatcher() {
		return (DualDevice) getProperty(DISPATCHER_KEY);
	}
	
	public void setDispatcher(DualDevice dispatcher) {
		setProperty(DISPATCHER_KEY, dispatcher);
	}
	
	/**
	 * Listeners run in the order they were added.
	 */
	private void notifyListeners(String name, Object oldValue, Object newValue) {
		SettingsListener listener;
		for(int i = 0; i < listeners.size(); i++) {
			listener = (SettingsListener) listeners.elementAt(i);
			listener.onSettingChanged(name, oldValue, newValue);
		}
	}
}
