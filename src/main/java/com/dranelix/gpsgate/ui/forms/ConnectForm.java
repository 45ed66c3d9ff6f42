/*
 * Progress screen that starts a ConnectionManager as soon as it is built and reacts to its status
 * events. Progress text is shown under an image animation. On success the connection becomes the
 * settings dispatcher and the form closes; on error the message stays with a Cancel command. If
 * the manager fails to start, an alert is shown and the form closes at once.
 */
package com.dranelix.gpsgate.ui.forms;

import com.dranelix.gpsgate.ConnectionManager;
import com.dranelix.gpsgate.DisplayNavigator;
import com.dranelix.gpsgate.Settings;
import com.dranelix.gpsgate.StatusEvent;
import com.dranelix.gpsgate.StatusListener;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public class ConnectForm extends Form implements CommandListener, StatusListener
{
	private Settings settings = null;
	private ConnectionManager manager = null;
	private StringItem statusItem = new StringItem(null,null);
	private DisplayNavigator navigator = null;
	private SearchAnimation animation = null;
	private ImageItem animationItem = null;
	
	public ConnectForm(DisplayNavigator navigator, Settings settings)
	{
		super("Please Wait");
		
		// Both are required because the connection starts inside the constructor.
		if(navigator == null || settings == null)
			throw new IllegalArgumentException();
		
		this.navigator = navigator;
		this.settings = settings;
		startConnection();
	}
	
	/**
	 * Only Cancel is handled; it stops both the animation thread and the manager before going
	 * back.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		switch(command.getCommandType())
		{
			case Command.CANCEL:
				animation.stopAnimation();
				manager.stop();
				navigator.goBack();
				break;
			}
	}
	
	public void onStatus(StatusEvent event)
	{
		switch(event.getType())
		{
			// An error is failure: a missing message gets a default text, the animation stops, and
			// the form stays open with Cancel.
			case StatusEvent.TYPE_ERROR:
			{	
				String error = (String)event.getPayload();
				
				if(error == null)
					error = "Connection could not be established";
				
				setStatusText(error);
				animation.stopAnimation();
				event.getOwner().reset();
				break;
			}
			// Connected is success: handing the connection to settings triggers MainForm's
			// dispatcher change before returning to it.
			case StatusEvent.TYPE_CONNECTED:
			{
				// The dispatcher is set before goBack, so the previous screen has already switched
				// to its connected layout when it reappears.
				settings.setDispatcher(manager.getConnection());
				event.getOwner().reset();
				animation.stopAnimation();
				navigator.goBack();
				break;
			}
			// Progress carries a message shown under the animation.
			case StatusEvent.TYPE_PROGRESS:
			{
				setStatusText((String)event.getPayload());
				break;
			}
		}
	}
	
	private void setStatusText(String text)
	{
		// The leading newline puts the message on its own line below the animation item.
		statusItem.setText("\n" + text);
	}
	
	private void startConnection()
	{
		manager = new ConnectionManager(settings);
		// The listener is set before start so that status events from the start onward reach
		// onStatus.
		manager.setListener(this);
		
		try {
			manager.start();
			// Cancel, the command listener and the animation are set up only after start succeeds;
			// on IOException the form gets none of them and closes.
			addCommand(new Command("Cancel",Command.CANCEL,1));
			setCommandListener(this);
			animationItem = new ImageItem(null,null,ImageItem.LAYOUT_CENTER,null);
			// SearchAnimation cycles these eight frame names in array order, pausing half a second
			// between frames.
			animation = new SearchAnimation(animationItem,new String[] { "../search.000.png", "../search.045.png", "../search.090.png", "../search.135.png", "../search.180.png", "../search.225.png", "../search.270.png", "../search.315.png" });
			animation.start();
			append(animationItem);
			append(statusItem);
		}
		catch(IOException ioe) {
			navigator.showAlert("Failed to setup connection");
			navigator.goBack();
		}
	}
}
