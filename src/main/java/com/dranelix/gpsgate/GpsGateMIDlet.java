/*
 * Handles the MIDlet lifecycle. The first startApp builds the navigator and Settings, shows the
 * main form, and on a first run puts the settings form on top; later calls only restore the
 * current screen. loadSettings reads the user config, the bundled config.properties and the bus
 * classes it lists, and copies the JAD's Dranelix-URL into gpsgate.connection.url. shutdown
 * disables the dispatcher and bus, saves the user config and destroys the MIDlet; destroyApp and
 * the navigator's onExit both lead here.
 */
package com.dranelix.gpsgate;

import com.dranelix.gps.DeviceManager;
import com.dranelix.gps.DualDevice;
import com.dranelix.gps.impl.CompositeBus;
import com.dranelix.gpsgate.ui.MainForm;
import com.dranelix.gpsgate.ui.MessageForm;
import com.dranelix.gpsgate.ui.SettingsForm;
import com.dranelix.properties.PropertyFormat;
import com.dranelix.properties.PropertyFormatException;
import com.dranelix.properties.PropertyMap;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GpsGateMIDlet extends MIDlet {
    private Settings settings = null;
    private DisplayNavigator navigator = null;

    public GpsGateMIDlet() {
        super();
    }
    
    public void shutdown() {
    	// Settings that failed to load leave nothing to close or save.
    	if(settings != null) {
    		DualDevice dispatcher = settings.getDispatcher();
    		DeviceManager bus = settings.getBus();
    		
    		if(dispatcher != null)
    			try { dispatcher.setEnabled(false); } catch (IOException ex) {}
    		if(bus != null)
    			try { bus.setEnabled(false); } catch (IOException ex) {}
    		
			// Save failures are printed and ignored so that notifyDestroyed still runs.
			try {
				ConfigStore.saveUserConfig(settings.getUserConfig());
			} catch (Throwable ignore) {
				ignore.printStackTrace();
			}
    	}
    	
        notifyDestroyed();
    }

    protected void startApp() throws MIDletStateChangeException {
        if(navigator != null) {
            navigator.restore();
        } else {
            navigator = new DisplayNavigator(Display.getDisplay(this)) {
                public void onExit() {
                    shutdown();
                }
            };
            try {
                settings = loadSettings();
                navigator.navigate(new MainForm(navigator, settings));
                if(settings.isFirstRun())
                    navigator.navigate(new SettingsForm(navigator, settings));
            } catch (Exception ex) {
                // Any failure while loading or building the main form shows a message form
                // instead; settings may stay null, which shutdown tolerates.
                navigator.navigate(
                        new MessageForm(this, ex.getMessage()));
            }
        }
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean known) throws MIDletStateChangeException {
    	shutdown();
    }
    
    private Settings loadSettings() throws PropertyFormatException, IOException {
    	Settings settings = new Settings(); 
    	PropertyMap userConfig = null;
    	PropertyMap appConfig = null;
    	
    	try {
    		// Any exception is swallowed, so an unreadable record counts as a first run and is
    		// overwritten by the next shutdown.
    		userConfig = ConfigStore.loadUserConfig();
    	} catch (Exception ex) {}
    	
    	settings.setFirstRun(userConfig == null);
    	// Normalize values
    	if(userConfig == null)
    		userConfig = new PropertyMap();
    	appConfig = PropertyFormat.load(
    			getClass().getResourceAsStream("config.properties"));
    	
    	settings.setUserConfig(userConfig);
    	settings.setAppConfig(appConfig);
    	
    	/* Bind the bus implementations listed in the
    	 * application configuration to the program. */
    	CompositeBus bus = ConfigStore.loadDevices(appConfig);
    	settings.setBus(bus);
    	
    	// An empty bus means no configured bus class could be instantiated.
    	if(bus.getBuses().length <= 0)
    		throw new IOException(
    				"Your device is not supported. " +
    				"Currently only JSR-82 compatible phones are supported.");
    	
    	// Location of the service
    	String url = getAppProperty("Dranelix-URL");
    	if(url == null)
    		throw new IOException(
    				"No url defined in GpsGate Mobile.jad. Please " +
    				"ensure that Dranelix-URL is set to a proper URL.");
    	// Only a colon is checked: "host:30175" passes, while "host" fails.
    	if(url.indexOf(':') == -1)
    		throw new IOException(
    				"No port number was provided in the " +
    				"GpsGate online url. The expected format is " +
    				"domain:port. The default port is 30175.");
    	
    	appConfig.setString("gpsgate.connection.url", url);
    	
    	return settings;
    }
}
