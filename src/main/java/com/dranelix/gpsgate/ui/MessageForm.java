/*
 * Shows one message with an Exit command; any command on this form ends the MIDlet.
 */
package com.dranelix.gpsgate.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class MessageForm extends Form implements CommandListener
{
	private Command exitCommand = new Command("Exit",Command.EXIT,1);
	private MIDlet midlet;
	
	public MessageForm(MIDlet midlet, String message)
	{
		super("GpsGate Mobile");
		this.midlet = midlet;
		append(message);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	/**
	 * Every command, whatever its type, calls notifyDestroyed.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		midlet.notifyDestroyed();
	}
}
