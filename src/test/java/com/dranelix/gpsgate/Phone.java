package com.dranelix.gpsgate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the packaged MIDlet in MicroEmulator, in this JVM, through lcdui types: the app's own
 * classes are loaded by the emulator's class loader.
 */
public class Phone {
	/** How long a screen may take to show what a test waits for. */
	static final long TIMEOUT = 30000;

	/**
	 * Writes a JAD for the built jar with the given Dranelix-URL (none when null).
	 */
	static File jad(String url) throws IOException {
		// Written in target, where the built jar the JAD names lies.
		File jad = File.createTempFile("app", ".jad", new File("target"));
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: GPS Relay,,com.dranelix.gpsgate.GpsGateMIDlet\nMIDlet-Name: GPS Relay\n"
				+ "MIDlet-Vendor: Dranelix\nMIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\n"
				+ "MicroEdition-Configuration: CLDC-1.1\nMIDlet-Jar-URL: "
				+ new File("target/gps-relay.jar").getAbsoluteFile().toURI() + "\n"
				+ (url == null ? "" : "Dranelix-URL: " + url + "\n"));
		out.close();
		return jad;
	}

	/**
	 * Starts the MIDlet; a first run when <code>firstRun</code>, else with the RecordStores the
	 * last run left.
	 */
	static void start(File jad, boolean firstRun) {
		File[] stores = new File(System.getProperty("user.home"), ".microemulator/suite-GPS Relay").listFiles();
		// Deleting the suite's stored files makes a first run. listFiles returns null while the
		// folder does not exist yet.
		for(int i = 0; firstRun && stores != null && i < stores.length; i++) {
			stores[i].delete();
		}
		// With file RMS the record stores live under the user's .microemulator folder, where this
		// method deletes them and AppIT reads them.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", jad.toURI().toString()});
	}

	/**
	 * Ends the MIDlet as the phone would, unless it has ended itself.
	 */
	static void stop() throws Exception {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		// Matched by class name rather than by type, because the MIDlet's classes come from the
		// emulator's class loader.
		if(access != null && access.midlet.getClass().getName().startsWith("com.dranelix")) {
			access.destroyApp(true);
		}
	}

	static Displayable screen() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/**
	 * Does what pressing the command with this label, type and priority does on the shown screen.
	 */
	static void press(String label, int type, int priority) {
		press(screen(), label, type, priority);
	}

	static void press(Displayable screen, String label, int type, int priority) {
		((CommandListener) screen).commandAction(new Command(label, type, priority), screen);
	}

	static void press(String label) {
		press(label, Command.SCREEN, 1);
	}

	/**
	 * Returns the title, the commands' labels and the labels and texts of the shown form's items,
	 * one to a line.
	 */
	static String text() throws Exception {
		Displayable screen = screen();
		if(screen == null) {
			return "";
		}
		StringBuffer text = new StringBuffer(String.valueOf(screen.getTitle()));
		// getCommands is reached by reflection with access forced.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector list = (Vector) commands.invoke(screen);
		for(int i = 0; i < list.size(); i++) {
			text.append("\n[").append(((Command) list.elementAt(i)).getLabel()).append(']');
		}
		if(screen instanceof Form) {
			Form form = (Form) screen;
			try {
				for(int i = 0; i < form.size(); i++) {
					Item item = form.get(i);
					text.append('\n').append(item.getLabel());
					if(item instanceof StringItem) {
						text.append(' ').append(((StringItem) item).getText());
					}
				}
			} catch(IndexOutOfBoundsException changedMeanwhile) {
				// The app can change the form while it is being read, so reading starts over.
				return text();
			}
		}
		return text.toString();
	}

	/**
	 * Waits until the shown screen's text holds the given text, and returns the screen.
	 */
	static Displayable await(String expected) throws Exception {
		seen(expected);
		return screen();
	}

	/**
	 * Waits until the shown screen's text holds the given text, and returns every text shown
	 * until then.
	 */
	static String seen(String expected) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		StringBuffer seen = new StringBuffer();
		String text;
		// Polls every millisecond and keeps each text seen before the match, one per line.
		while((text = text()).indexOf(expected) == -1) {
			if(System.currentTimeMillis() > end) {
				// Fails the test with the last text shown.
				throw new AssertionError("no \"" + expected + "\" in:\n" + text);
			}
			seen.append(text).append('\n');
			Thread.sleep(1);
		}
		return seen.append(text).toString();
	}
}
