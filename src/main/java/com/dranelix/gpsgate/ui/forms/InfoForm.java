/*
 * Hosts a SatelliteView for the given source and subscribes to that source as a consumer while
 * open, so satellite updates redraw the view.
 */
package com.dranelix.gpsgate.ui.forms;

import com.dranelix.gps.Consumer;
import com.dranelix.gps.DataSource;
import com.dranelix.gps.Request;
import com.dranelix.gpsgate.DisplayNavigator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows satellite signal bars for a source and redraws them when it reports satellites.
 */
public class InfoForm extends Form implements Consumer, CommandListener
{
	private DisplayNavigator navigator = null;
	private DataSource source = null;
	private SatelliteView satelliteView = null;
	
	public InfoForm(DisplayNavigator navigator, DataSource source)
	{
		super("Information");	
		this.navigator = navigator;
		this.source = source;
		satelliteView = new SatelliteView(source,getWidth());		
		append(satelliteView);
		// The subscription made here is undone in commandAction when Back is chosen.
		source.addConsumer(this);
		setCommandListener(this);
		addCommand(new Command("Back", Command.BACK, 1));
	}
	
    public void consume(Request request)
    {
		// Only satellite updates trigger a repaint of the satellite view.
		if(request.containsId(DataSource.KEY_SATELLITES))
			satelliteView.refresh();
    }

	public void commandAction(Command command, Displayable displayable)
	{
		switch(command.getCommandType())
		{
			case Command.BACK:
				// Unsubscribing before navigating back stops the closed form from triggering view
				// refreshes.
				source.removeConsumer(this);
				navigator.goBack();
				break;
		}
	}
}
