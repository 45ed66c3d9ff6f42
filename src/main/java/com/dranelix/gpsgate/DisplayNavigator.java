package com.dranelix.gpsgate;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A helper class to facilitate navigation through screens.
 * Subclasses implement the {@link #onExit()} hook method to
 * handle leaving the application.
 */
public abstract class DisplayNavigator {
	private Vector history = new Vector();
	private Displayable currentDisplayable = null;
	private Display display;
	
	public DisplayNavigator(Display display) {
		this.display = display;
	}
	
	public void hide() {
		display.setCurrent(null);
	}
	
	public void restore() {
		display.setCurrent(currentDisplayable);
	}
	
	/**
	 * The screen being replaced is pushed onto the history unless it is the first screen.
	 */
	public void navigate(Displayable displayable) {
		synchronized(this) {
			if(currentDisplayable != null)
				history.addElement(currentDisplayable);
			currentDisplayable = displayable;
			display.setCurrent(currentDisplayable);
		}
	}
	
	public synchronized Displayable getCurrent() {
		return currentDisplayable;
	}
	
	/**
	 * Takes the most recent history entry. An empty history does nothing.
	 */
	public synchronized void goBack() {
		Displayable back = null;
		if(history.size() > 0) {
			back = (Displayable) history.lastElement();
			history.removeElementAt(history.size() - 1);
			currentDisplayable = back;
			display.setCurrent(currentDisplayable);
		}
	}
	
	public void showAlert(String message) {
		display.setCurrent(new Alert(message));
	}
	
	public Display getDisplay() {
		return display;
	}
	
	public abstract void onExit();
}
