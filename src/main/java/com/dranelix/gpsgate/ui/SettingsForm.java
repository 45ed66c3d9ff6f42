/*
 * Edits the username, password and transmit interval stored in the user config. The interval is
 * kept in milliseconds but shown and entered in seconds. Ok writes all values and returns; Cancel
 * returns without saving.
 */
package com.dranelix.gpsgate.ui;

import com.dranelix.gpsgate.DisplayNavigator;
import com.dranelix.gpsgate.Settings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form that displays available settings.
 */

public class SettingsForm extends Form implements CommandListener
{
	private Settings app = null;
	private TextField usernameField = null, passwordField = null, intervalField = null;
	private DisplayNavigator navigator = null;
	
	public SettingsForm(DisplayNavigator navigator, Settings app)
	{
		super("Settings");
		this.navigator = navigator;
		this.app = app;
		usernameField = new TextField("Username",app.getUserConfig().getString("username", ""),50,TextField.NON_PREDICTIVE);
		passwordField = new TextField("Password",app.getUserConfig().getString("password", ""),50,TextField.PASSWORD);
		// The default of 15000 ms shows as 15; integer division drops any sub-second part.
		intervalField = new TextField("Transmit Interval (s)",String.valueOf(app.getUserConfig().getInt("gpsgate.connection.interval", 15000) / 1000),50,TextField.NUMERIC);
		
		setCommandListener(this);
		addCommand(new Command("Ok",Command.OK,1));
		addCommand(new Command("Cancel",Command.CANCEL,1));
		append(usernameField);
		append(passwordField);
		append(intervalField);
	}
	
	public void commandAction(Command command,Displayable displayable)
	{
		switch(command.getCommandType())
		{
			case Command.CANCEL:
				navigator.goBack();
				break;
			case Command.OK:
				try {
					// Parsing happens before the first write, so an empty or invalid interval
					// throws before anything is saved and the form stays open behind the alert.
					// Entering 20 stores 20000 as the interval and 20 as the proximity.
					app.getUserConfig().setString("gpsgate.connection.interval",String.valueOf(Integer.parseInt(intervalField.getString()) * 1000));
					app.getUserConfig().setString("gpsgate.connection.proximity",String.valueOf(Integer.parseInt(intervalField.getString())));
					app.getUserConfig().setString("username",usernameField.getString());
					app.getUserConfig().setString("password",passwordField.getString());
					navigator.goBack();
				}
				catch(NumberFormatException nfe) {
					navigator.showAlert("Invalid number");
				}
				break;
		}
	}
}
