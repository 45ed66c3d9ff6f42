/*
 * Callback that Settings invokes on each property change, with the old and new values.
 */
package com.dranelix.gpsgate;

public interface SettingsListener {
	public void onSettingChanged(String name, Object oldValue, Object newValue);
}
