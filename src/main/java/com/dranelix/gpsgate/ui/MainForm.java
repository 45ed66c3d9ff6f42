/*
 * Main screen that switches between a disconnected layout (logo, Connect and Send Position) and a
 * connected layout (GPS and Internet status icons, a traffic counter, Disconnect and Information).
 * The switch is driven by onSettingChanged for the dispatcher key: it detaches this form from the
 * old device and attaches it as device listener, sentence listener and consumer of the new one.
 * Device, request and sentence callbacks then refresh the icons and the traffic text. Commands
 * open the connect, settings and info forms, or disconnect by clearing the dispatcher in settings.
 */
package com.dranelix.gpsgate.ui;

import com.dranelix.gps.AttributeMap;
import com.dranelix.gps.Consumer;
import com.dranelix.gps.DataSource;
import com.dranelix.gps.Device;
import com.dranelix.gps.DeviceListener;
import com.dranelix.gps.DualDevice;
import com.dranelix.gps.Request;
import com.dranelix.gps.impl.nmea.NmeaDispatcher;
import com.dranelix.gpsgate.DisplayNavigator;
import com.dranelix.gpsgate.Settings;
import com.dranelix.gpsgate.SettingsListener;
import com.dranelix.gpsgate.ui.forms.ConnectForm;
import com.dranelix.gpsgate.ui.forms.InfoForm;
import com.dranelix.nmea.NmeaSentence;
import com.dranelix.nmea.SentenceListener;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * The main menu form.
 */

public class MainForm extends Form implements CommandListener, SettingsListener, Consumer, DeviceListener, SentenceListener
{		
	public static final String CONNECT_LABEL = "Connect";
	public static final String SEND_POSITION_LABEL = "Send Position";
	public static final String SETTINGS_LABEL = "Settings";
	public static final String EXIT_LABEL = "Exit";
	public static final String DISCONNECT_LABEL = "Disconnect";
	public static final String INFORMATION_LABEL = "Information";
	
	/**
	 * Unit suffixes indexed by how many times formatTraffic divided the byte total by 1024.
	 */
	private final String[] UNITS = new String[] { "b", "kb", "Mb", "Gb" };
	
	private DisplayNavigator navigator;
	private Settings app;
	private StringItem trafficItem = null;
	/**
	 * Reassigned on every screen command and true only for Send Position; while true, the next
	 * NMEA sentence disconnects instead of updating the traffic counter.
	 */
	private boolean sending = false;
	/**
	 * connectCommand holds whichever Connect or Disconnect command is currently shown, so
	 * onSettingChanged can swap it.
	 */
	private Command connectCommand,sendCommand;
	/* Icons follow. */
	private Image offlineImage;	
	private Image sendingImage;
	private Image yellowImage;
	private Image logoImage;
	/* Commands follow. */
	private Command infoCommand = new Command(INFORMATION_LABEL, Command.SCREEN, 10);
	/**
	 * Both status items exist only in the connected layout; updateStatusIcons casts them to
	 * ImageItem.
	 */
	private Item gpsStatusItem = null;
	private Item internetStatusItem = null;

	/**
	 * Images are loaded and the logo shown before the commands are added; the settings listener is
	 * registered last.
	 */
	public MainForm(DisplayNavigator navigator, Settings settings)
	{
		super("GpsGate Mobile");
		this.navigator = navigator;
		this.app = settings;
		
		setCommandListener(this);
		loadImages();
		showLogo();
		addCommand(connectCommand = new Command(CONNECT_LABEL, Command.SCREEN, 1));
		addCommand(sendCommand = new Command(SEND_POSITION_LABEL, Command.SCREEN, 2));
		addCommand(new Command(SETTINGS_LABEL, Command.SCREEN, 3));
		addCommand(new Command(EXIT_LABEL, Command.EXIT, 4));
		settings.addListener(this);
	}
	
	public void consume(Request request)
	{
		// Only requests carrying the fix mode change the icons; other ids are ignored, and so is a
		// request still on its way when a disconnect has cleared the dispatcher.
		if(request.containsId(DataSource.KEY_FIX_MODE) && app.getDispatcher() != null)
			updateStatusIcons(app.getDispatcher());
	}
	
	/**
	 * This form is the sentence listener only while a dispatcher is attached; each sentence either
	 * ends a Send Position connection or refreshes the traffic counter.
	 */
	public void onSentence(NmeaSentence sentence)
	{
		if(sending)
			disconnect();
		else
			updateTraffic();
	}
	
	public void commandAction(Command command, Displayable displayable)
	{
		switch(command.getCommandType())
		{
			case Command.SCREEN:
				// The non-short-circuit | evaluates both comparisons, so sending is reassigned on
				// each screen command and both Send Position and Connect open the connect form.
				// The info command is matched by its priority of 10, not by its label.
				if(((sending = command.getLabel().equals(SEND_POSITION_LABEL)) | command.getLabel().equals(CONNECT_LABEL)))
					navigator.navigate(new ConnectForm(navigator, app));
				else if(command.getLabel().equals(DISCONNECT_LABEL))
					disconnect();
				else if(command.getLabel().equals(SETTINGS_LABEL))
					navigator.navigate(new SettingsForm(navigator, app));
				else if(command.getPriority() == 10)
					navigator.navigate(new InfoForm(navigator, (DataSource)app.getDispatcher().getPrimary()));
				break;
			case Command.EXIT:
				navigator.onExit();
				break;
		}
	}
	
	public void onSettingChanged(String key, Object oldValue, Object newValue)
	{
		// Runs for every key, not only the dispatcher key; loadImages picks its icon set from
		// app.getDispatcher(), so it runs before the status items below are built from those
		// images.
		loadImages();
		
		if(key.equals(Settings.DISPATCHER_KEY))
		{
			// Becomes Disconnect when a dispatcher is set and Connect when it is cleared; it
			// replaces connectCommand at the end.
			Command command=null;

			if(oldValue != null)
			{
				// All three callbacks are detached from the previous device so it no longer
				// updates this form.
				DualDevice oldDevice = (DualDevice)oldValue;
				
				((NmeaDispatcher)oldDevice).setSentenceListener(null);
				((DataSource)(oldDevice.getPrimary())).removeConsumer(this);
				oldDevice.setListener(null);
			}
			
			if(newValue != null)
			{
				DualDevice newDevice = (DualDevice)newValue;

				command = new Command(DISCONNECT_LABEL, Command.SCREEN, 1);
				newDevice.getPrimary().setListener(this);
				newDevice.setListener(this);
				((NmeaDispatcher)newDevice).setSentenceListener(this);
				((DataSource)newDevice.getPrimary()).addConsumer(this);

				// Stores the bus description of the primary source in the user config; a failure
				// is only printed and the connected layout is still built.
				try {
					app.getUserConfig().setString("gpsgate.source.address", app.getBus().describe(newDevice.getPrimary()));
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
				}

				// Replaces the logo with the status items; both icons start as sendingImage until
				// updateStatusIcons sets them from the device statuses.
				deleteAll();
				
				/* Display blinker icons */

				append("\n");
				append(gpsStatusItem = new ImageItem("GPS Status",sendingImage,ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_AFTER,null));
				append(internetStatusItem = new ImageItem("Internet Status",sendingImage,ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_AFTER,null));
				append(trafficItem = new StringItem("Internet Traffic\n","0b"));
				updateTraffic();
				updateStatusIcons(newDevice);
				// Send Position is withdrawn while connected and Information is offered instead;
				// the else branch reverses both.
				removeCommand(sendCommand);
				addCommand(infoCommand);
			}
			else
			{
				command = new Command(CONNECT_LABEL, Command.SCREEN, 1);
				deleteAll();
				showLogo();
				super.removeCommand(infoCommand);
				addCommand(sendCommand);				
			}
			
			// Removing the previous command before adding the new one keeps exactly one Connect or
			// Disconnect command on screen.
			removeCommand(connectCommand);
			addCommand(connectCommand = command);
		}				
	}
	
	/**
	 * Reads the dispatcher from settings rather than using the device passed in.
	 */
	public void onDeviceChanged(Device device)
	{
		updateStatusIcons(app.getDispatcher());
	}
	
	
	/**
	 * The Internet icon follows the secondary device alone: enabled shows sendingImage, any other
	 * status offlineImage.
	 */
	private void updateStatusIcons(DualDevice device)
	{
		DataSource primaryDevice = (DataSource)device.getPrimary();

		((ImageItem)internetStatusItem).setImage((device.getSecondary().getStatus() == Device.STATUS_ENABLED) ? sendingImage:offlineImage);
		
		// Disabled and reconnecting show offline; enabled shows yellow when the fix mode is absent
		// or no fix, else the sending icon. Other statuses leave the icon unchanged.
		switch(primaryDevice.getStatus())
		{
			case Device.STATUS_DISABLED:
			case Device.STATUS_RECONNECTING:
				((ImageItem)gpsStatusItem).setImage(offlineImage);
				break;
				
			case Device.STATUS_ENABLED:
				{
					Integer status = (Integer)primaryDevice.getValue(DataSource.KEY_FIX_MODE);
					
					if(status == null || status.intValue() == DataSource.MODE_NO_FIX)
						((ImageItem)gpsStatusItem).setImage(yellowImage);
					else
						((ImageItem)gpsStatusItem).setImage(sendingImage);
				}				
				break;
		}		
	}
	
	/**
	 * Does nothing when no dispatcher is set. Otherwise the dispatcher is cleared in settings even
	 * when disabling the device threw.
	 */
	private void disconnect()
	{
		DualDevice device = app.getDispatcher();

		if(device != null)
		{
			try {
				device.setEnabled(false);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
			}
			app.setDispatcher(null);
		}
	}
	
	/**
	 * Guarded on the dispatcher because trafficItem is only created once a dispatcher is attached.
	 */
	private void updateTraffic()
	{
		DualDevice device = app.getDispatcher();

		if(device != null)
			trafficItem.setText(formatTraffic(device.getSecondary().getAttributes()));
	}
	
	/**
	 * Missing read or written counters count as zero; the sum is divided down by 1024 until it is
	 * below 1024.
	 */
	private String formatTraffic(AttributeMap statistics)
	{
		Object bytesRead = statistics.getAttribute(AttributeMap.BYTES_READ), bytesWritten = statistics.getAttribute(AttributeMap.BYTES_WRITTEN);
		long totalBytes = (bytesRead == null ? 0L : ((Long)bytesRead).longValue()) + (bytesWritten == null ? 0L : ((Long)bytesWritten).longValue());
		int index = 0;
		
		// Integer division truncates: 1536 bytes leaves 1 after one pass, giving "1kb", while 1023
		// bytes stays "1023b".
		for(;totalBytes >= 1024;totalBytes /= 1024)
			index++;
		   
		return String.valueOf(totalBytes) + UNITS[index];
	}
	
	private void showLogo()
	{
		if(logoImage != null)
		{
			// The logo is shown only for the rich distribution tier and only when logo.png loaded.
			if(app.getDistributionTier() == Settings.TIER_RICH)
				append(new ImageItem(null,logoImage,ImageItem.LAYOUT_CENTER,null));
		}
	}
	
	/**
	 * Only the set for the current state is loaded: connected loads the three status icons,
	 * disconnected only the logo. An IOException stops the remaining loads and leaves those fields
	 * as they were.
	 */
	private void loadImages()
	{
		try {
			if(app.getDispatcher() != null)
			{
				sendingImage = loadImage("sending.png");
				offlineImage = loadImage("offline.png");
				yellowImage = loadImage("yellow.png");
				logoImage = null;
			}
			else
			{
				logoImage = loadImage("logo.png");
				sendingImage = null;
				offlineImage = null;
			}
		}
		catch(IOException ioe) {
		}
	}
	
	/**
	 * Returns null when the resource is missing instead of throwing; the stream is closed even
	 * when decoding fails.
	 */
	private Image loadImage(String name)
		throws IOException
	{
		InputStream stream = getClass().getResourceAsStream(name);
		Image image = null;
		
		if(stream != null)
		{
			try {
				image = Image.createImage(stream);
			}
			finally {
				stream.close();
			}
		}
		
		return image;
	}
}
