/*
 * Drives the connection sequence for a UI listening through StatusListener. start schedules a
 * discover action on the shared TimerQueue, and run executes it there: it first reopens the
 * address saved under gpsgate.source.address, otherwise it opens a discovery session on the bus,
 * whose events come back through onEvent. When discovery ends with devices found, a connect action
 * opens an NmeaSession to the configured server, fed by the first source found. onDeviceChanged
 * then reports the outcome and, on success, stores the session as the dispatcher in Settings.
 */
package com.dranelix.gpsgate;

import com.dranelix.gps.DataSource;
import com.dranelix.gps.Device;
import com.dranelix.gps.DeviceException;
import com.dranelix.gps.DeviceListener;
import com.dranelix.gps.DualDevice;
import com.dranelix.gps.DuplexDevice;
import com.dranelix.gps.Event;
import com.dranelix.gps.EventListener;
import com.dranelix.gps.EventSource;
import com.dranelix.gps.device.TimerQueue;
import com.dranelix.gps.impl.ConnectorDevice;
import com.dranelix.gps.impl.LoginSession;
import com.dranelix.gps.impl.ReconnectingStream;
import com.dranelix.gps.impl.nmea.NmeaSession;

import java.io.IOException;
import java.util.Vector;

/**
 * A class that manages the process of finding proper devices,
 * establishing a connection to the server and then dispatching
 * GPS data. It is intended to be hooked up to a UI through a
 * {@link StatusListener}.
 */
public class ConnectionManager
implements EventListener, Runnable, DeviceListener {
	public static final int ACTION_NONE = 0;
	public static final int ACTION_CONNECT = 1;
	public static final int ACTION_RESUME = 2;
	public static final int ACTION_DISCOVER = 3;
	
	/**
	 * Filled by TYPE_DATA discovery events; only element 0 is ever connected.
	 */
	private Vector foundDevices = new Vector();
	/**
	 * Cleared by reset, after which discovery results and a reopened previous device are not acted
	 * on.
	 */
	private boolean running = false;
	private StatusListener listener = null;
	private Settings settings = null;
	private EventSource discovery = null;
	/**
	 * The server session, its transport, and the GPS source; stop disables whichever of the three
	 * are set.
	 */
	private DualDevice connection;
	private Device sessionConnection;
	private Device deviceConnection;
	/**
	 * A single slot: scheduling a second action before run reads the slot replaces the first.
	 */
	private int pendingAction = ACTION_NONE;
	
	public ConnectionManager(Settings settings) {
		this.settings = settings;
	}
	
	public synchronized void start() throws IOException {
		// Starting twice without reset or stop is rejected.
		if(running)
			throw new IOException();
		
		running = true;
		// Devices found by an earlier start are not offered again.
		foundDevices.removeAllElements();
		scheduleDiscovery();
	}
	
	public synchronized void stop() {
		reset();
		
		if(connection != null)
			try { connection.setEnabled(false); } catch (IOException ignore) {}
		if(sessionConnection != null)
			try { sessionConnection.setEnabled(false); } 
				catch (IOException ignore) {}
		if(deviceConnection != null)
			try { deviceConnection.setEnabled(false); } 
				catch (IOException ignore) {}
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public synchronized void reset() {
		running = false;
		notifyAll();
		
		if(discovery != null) {
			discovery.cancel();
			discovery = null;
		}
		// Shuts down the TimerQueue shared with scheduleAction, in addition to cancelling any
		// discovery in progress.
		TimerQueue.shutdown();
	}
	
	public StatusListener getListener() {
		return listener;
	}
	
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}
	
	public void onEvent(Event event) {
		switch(event.getType()) {
		case Event.TYPE_DATA: // device found
			foundDevices.addElement(event.getData());
			break;
		case Event.TYPE_OPENED: // discovery ended
		// Opened and stopping both end discovery. The first device found is used, and results
		// that arrive after stop() are ignored.
		case Event.TYPE_STOPPING:
			// A device is used only while running, so results that arrive after stop() are
			// dropped.
			if(running) {
				if(foundDevices.size() == 0)
					notifyStatus(new StatusEvent(this, StatusEvent.TYPE_ERROR, 
							"No GPS found"));
				else 
					scheduleAction(ACTION_CONNECT, 0);
			}
			break;
		case Event.TYPE_CLOSED: // discovery failed
			notifyStatus(new StatusEvent(this, StatusEvent.TYPE_ERROR, 
					event.getData()));
			break;
		case Event.TYPE_MESSAGE: // progress messages
		case Event.TYPE_ERROR:
			notifyStatus(new StatusEvent(this, StatusEvent.TYPE_PROGRESS, 
					event.getData())); 
			break;
		}
	}
	
	public void onDeviceChanged(Device device) {
		switch(device.getStatus()) {
		case Device.STATUS_DISABLED: // connection lost
			// This default is kept when the device cannot supply its own message.
			String errormsg = "Failed to setup connection"; 
			try {
				// Command 9 asks the device for its error message
				errormsg = (String) device.invoke(9, null);
			} catch (DeviceException ex) {}
			notifyStatus(new StatusEvent(this, StatusEvent.TYPE_ERROR, 
					errormsg));
			break;
		case Device.STATUS_ENABLED: // connection active
			// Detaches itself only if it is still the listener, leaving any other listener in
			// place. The live session then becomes the dispatcher.
			if(connection.getListener() == this)
				connection.setListener(null);
			settings.setDispatcher(connection);
			notifyStatus(new StatusEvent(this, StatusEvent.TYPE_CONNECTED));
			break;
		}
	}
	
	public DualDevice getConnection() {
		return connection;
	}
	
	/**
	 * setEnabled(true) is the last step of the try, so error remains true on any SecurityException
	 * or IOException. In that case the source and any connection are disabled again.
	 */
	protected void connect(DataSource source) {
		boolean error = true;
		deviceConnection = source;
		
		try {
			// Create the connection
			connection = createConnection(source);
			connection.setListener(this);
			
			// Start the connection immediately
			notifyStatus(new StatusEvent(this, StatusEvent.TYPE_PROGRESS, 
					"Logging in..."));
			connection.setEnabled(true);
			error = false;
		} catch (SecurityException ex) {
			ex.printStackTrace();
			notifyStatus(new StatusEvent(this, StatusEvent.TYPE_ERROR, 
				"Internet connection was denied."));
		} catch (IOException ex) {
			ex.printStackTrace();
			notifyStatus(new StatusEvent(this, StatusEvent.TYPE_ERROR, 
					"Failed to establish connection (" + ex.getMessage() + ")."));
		} 
		
		if(error) {
			try {
				source.setEnabled(false);
				if(connection != null)
					connection.setEnabled(false);
			} catch (IOException ex2) {}
		}
	}
	
	protected String getUsername() {
		return settings.getUserConfig().getString("username", null);
	}
	
	protected String getPassword() {
		return settings.getUserConfig().getString("password", null);
	}
	
	protected int getInterval() {
		// The default reporting interval is 15000, in the units NmeaSession.setMinIntervalMillis expects.
		return settings.getUserConfig().getInt(
				"gpsgate.connection.interval", 15000);
	}
	
	/**
	 * Set by the MIDlet from the JAD property; trimmed before use.
	 */
	protected String getUrl() {
		return settings.getAppConfig().getString(
				"gpsgate.connection.url", null).trim();
	}
	
	/**
	 * The server connector is enabled before the session is built. Its transport is recorded so
	 * that stop can close it.
	 */
	protected DualDevice createConnection(DataSource source) throws IOException {
		String url = getUrl();
		
		notifyStatus(new StatusEvent(this, StatusEvent.TYPE_PROGRESS, 
				"Connecting to " + url));
		
		// Actually connect
		DuplexDevice duplexDevice = new ConnectorDevice(url);
		duplexDevice.setEnabled(true);
		NmeaSession session = new NmeaSession(source, 
				new ReconnectingStream(duplexDevice), new LoginSession(duplexDevice),
				getUsername(), getPassword());
		sessionConnection = session.getTransport();
		session.setMinIntervalMillis(getInterval());
		return session;
	}
	
	protected void scheduleDiscovery() throws IOException {
		scheduleAction(ACTION_DISCOVER, 0);
	}
	
	protected synchronized void notifyStatus(StatusEvent status) {
		if(listener != null)
			try {
				listener.onStatus(status);
			} catch (Exception ex) {ex.printStackTrace();}
	}
	
	/**
	 * Runs on the TimerQueue thread. The pending action is read and cleared before it is
	 * dispatched.
	 */
	public void run() {
		int action = pendingAction;
		pendingAction = ACTION_NONE;
		
		DataSource source;
		
		switch(action) {
		case ACTION_CONNECT:
			if(foundDevices.size() > 0)
				connect((DataSource) foundDevices.elementAt(0));
			break;
		case ACTION_DISCOVER:
			// See if there's a last device to connect to
			boolean successful = false;
			
			String lastDevice = settings.getUserConfig().getString(
					"gpsgate.source.address", null);
			try {
	    		if(lastDevice != null) {
	    			notifyStatus(new StatusEvent(this, StatusEvent.TYPE_PROGRESS, 
	    					"Trying to connect to previous device"));
	    			// An IOException here falls through to discovery. A SecurityException ends the
	    			// action without discovery.
	    			source = (DataSource) settings.getBus().openDevice(lastDevice);
	    			source.setEnabled(true);
	    			// If stop ran during the open, the source is closed again; it still counts as
	    			// successful, so no discovery follows.
	    			if(isRunning())
	    				connect(source);
	    			else
	    				source.setEnabled(false);
	    			successful = true;
	    		}
			} catch (IOException ex) {
				notifyStatus(new StatusEvent(this, StatusEvent.TYPE_PROGRESS, 
						"Previous device gone; looking for new device"));
			} catch (SecurityException ex) {
				notifyStatus(new StatusEvent(this, StatusEvent.TYPE_ERROR, 
						"Bluetooth connection was denied"));
				return;
			}
    		// Discovery results return through onEvent; the session is kept so reset can cancel
    		// it.
    		if(!successful && isRunning()) {
    			try {
	    			// Scan for a new bluetooth device
	    			discovery = settings.getBus().openSession(this);
    			} catch (IOException ex) {	
    				notifyStatus(new StatusEvent(this, StatusEvent.TYPE_ERROR, 
    		                    ex.getMessage()));
    			}	
    		}
        	break;
		}
	}
	
	/**
	 * With delay 0, run executes as soon as the TimerQueue thread reaches it.
	 */
	private void scheduleAction(int action, long delay) {
		pendingAction = action;
		TimerQueue.getInstance().schedule(delay, this);
	}
}
