/*
 * Checks that Settings.setProperty tells each listener the key with its old and new values, with
 * null for a first set and for a removal.
 */
package com.dranelix.gpsgate;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class SettingsTest {
	@Test
	public void listenersAreToldTheValueASettingHeldWhenItIsReplacedOrRemoved() {
		Settings settings = new Settings();
		final Vector changes = new Vector();
		settings.addListener(new SettingsListener() {
			public void onSettingChanged(String name, Object oldValue, Object newValue) {
				changes.addElement(name + " " + oldValue + " " + newValue);
			}
		});
		settings.setProperty(Settings.DISPATCHER_KEY, "first");
		settings.setProperty(Settings.DISPATCHER_KEY, "second");
		settings.setProperty(Settings.DISPATCHER_KEY, null);
		// Each change prints as name, old value and new value; DISPATCHER_KEY prints as
		// app.dispatcher.
		assertEquals("[app.dispatcher null first, app.dispatcher first second, app.dispatcher second null]",
				changes.toString());
	}
}
