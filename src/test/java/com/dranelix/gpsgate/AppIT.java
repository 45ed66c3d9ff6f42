/*
 * End-to-end tests that start the tracking server in this JVM and the GPS receiver in a separate
 * JVM, once for the whole class. Each test starts the MIDlet through Phone, presses its commands,
 * and waits for screen texts or for lines in the server's log. The server prints into serverLog,
 * which is emptied before each test, and the MIDlet is ended after each one. The one test that
 * kills the receiver starts it again in a finally block, so the later tests still find a GPS.
 */
package com.dranelix.gpsgate;

import static org.junit.Assert.*;

import com.dranelix.stubs.GpsReceiver;
import com.dranelix.stubs.TrackingServer;
import com.intel.bluetooth.rmi.Server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The app's jobs, driven through its screens in MicroEmulator, with BlueCove's emulated radio in
 * this JVM and the stubs' GPS receiver and tracking server as the far ends.
 */
public class AppIT {
	/**
	 * Five satellites as number:elevation:azimuth:snr, passed to the receiver and compared with
	 * the signal bars the Information screen paints.
	 */
	private static final String SATELLITES = "5:40:120:38 12:65:45:44 17:22:300:30 24:10:200:21 30:55:80:41";
	/** A position line of the server: user, time, latitude, longitude near the route's. */
	private static final String POSITION = "alice \\d+\\.0 59\\.3\\d* 18\\.0\\d* speed 0\\.0 course 0\\.0";
	/**
	 * Everything the server prints, written by the server's thread while the tests read it with
	 * toString.
	 */
	private static ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	private static TrackingServer server;
	private static Process gps;
	private static String url;

	@BeforeClass
	public static void startFarEnds() throws Exception {
		// Starts BlueCove's emulator registry in this JVM; the receiver process reaches it through
		// its rmiRegistryHost property.
		Server.start(null);
		// Port 0 lets the system pick a free port, which is read back into the URL the JADs carry.
		server = new TrackingServer(0, "alice", "Pass42", new PrintStream(serverLog, true));
		new Thread(server).start();
		url = "localhost:" + server.getPort();
		startGps();
	}

	/** Starts the GPS receiver, a device of its own on the radio, and waits until it is ready. */
	private static void startGps() throws Exception {
		// Runs the receiver on the test classpath with the emulated Bluetooth stack, with its
		// error output merged so startup messages come through the same reader.
		gps = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dbluecove.stack=emulator",
				"-Dbluecove.emu.rmiRegistryHost=localhost", GpsReceiver.class.getName(), "stubs/route.csv",
				SATELLITES).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(gps.getInputStream()));
		for(String line = ""; !line.startsWith("GPS ready"); line = out.readLine()) {
			assertNotNull("GPS receiver ended", line);
		}
	}

	@Before
	public void clearLog() {
		// Keeps each test's awaitLog calls and log assertions to its own traffic.
		serverLog.reset();
	}

	@After
	public void stopApp() throws Exception {
		Phone.stop();
	}

	/** Starts a first run, enters the account and a one second interval, and returns to the main form. */
	private static void startWithSettings(String password) throws Exception {
		// The true flag deletes the stored record stores first, so the settings form appears over
		// the main form.
		Phone.start(Phone.jad(url), true);
		enterSettings("alice", password, "1");
		Phone.await("[Send Position]");
	}

	private static Form enterSettings(String user, String password, String seconds) throws Exception {
		// The settings form is recognised by its interval label; items 0, 1 and 2 are user,
		// password and interval.
		Form form = (Form) Phone.await("Transmit Interval (s)");
		((TextField) form.get(0)).setString(user);
		((TextField) form.get(1)).setString(password);
		((TextField) form.get(2)).setString(seconds);
		Phone.press("Ok", Command.OK, 1);
		return form;
	}

	private static void connect() throws Exception {
		startWithSettings("Pass42");
		Phone.press("Connect");
		Phone.await("[Disconnect]");
	}

	/** Waits until the server's log matches the pattern somewhere, and returns the log. */
	private static String awaitLog(String pattern) throws Exception {
		// Polls every 50 ms for at most Phone.TIMEOUT; the (?s) flag lets .* match across the
		// log's line breaks.
		long end = System.currentTimeMillis() + Phone.TIMEOUT;
		while(!serverLog.toString().matches("(?s).*" + pattern + ".*")) {
			assertTrue("no " + pattern + " in:\n" + serverLog, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		return serverLog.toString();
	}

	@Test
	public void startShowsSettingsOverTheMainFormOnlyOnTheFirstRun() throws Exception {
		startWithSettings("Pass42");
		// Exit ends the first run with its settings stored, so the second start, not a first run,
		// must show the main form and keep it shown.
		Phone.press("Exit", Command.EXIT, 4);
		Phone.start(Phone.jad(url), false);
		Displayable main = Phone.await("[Send Position]");
		// Gives a late settings form time to replace the main form, which assertSame would then
		// catch.
		Thread.sleep(500);
		assertSame(main, Phone.screen());
		assertTrue(Phone.text(), Phone.text().startsWith("GpsGate Mobile\n[Connect]"));
	}

	@Test
	public void startRefusesAJadWithoutUrlOrPort() throws Exception {
		// A JAD without a URL attribute must give an error screen with an Exit command.
		Phone.start(Phone.jad(null), true);
		Phone.await("No url defined in GpsGate Mobile.jad");
		Phone.await("[Exit]");
		Phone.press("Exit", Command.EXIT, 1);
		// A URL with no port after it is refused with its own message.
		Phone.start(Phone.jad("localhost"), true);
		Phone.await("No port number was provided");
		Phone.await("[Exit]");
		// The phone may end the app itself, with no settings loaded.
		Phone.stop();
	}

	@Test
	public void settingsStoresValidEntriesAndRefusesAnInvalidInterval() throws Exception {
		startWithSettings("Pass42");
		Phone.press("Settings");
		// An empty interval is refused; Cancel must then leave the stored settings as they were,
		// which the reopened form shows.
		Form settings = enterSettings("bob", "secret", "");
		Phone.await("Invalid number");
		// Cancel is pressed on the settings form itself, since the shown screen at this point may
		// be the one with the error.
		Phone.press(settings, "Cancel", Command.CANCEL, 1);
		Phone.await("[Send Position]");
		Phone.press("Settings");
		settings = (Form) Phone.await("Transmit Interval (s)");
		assertEquals("alice", ((TextField) settings.get(0)).getString());
		assertEquals("Pass42", ((TextField) settings.get(1)).getString());
		assertEquals("1", ((TextField) settings.get(2)).getString());
	}

	@Test
	public void connectFindsTheGpsLogsInAndForwardsPositions() throws Exception {
		startWithSettings("Pass42");
		Phone.press("Connect");
		// seen gathers every screen text until Disconnect shows, so the passing Please Wait screen
		// can still be checked.
		String seen = Phone.seen("[Disconnect]");
		assertTrue(seen, seen.indexOf("Please Wait") != -1);
		assertTrue(Phone.text(), Phone.text().indexOf("[Information]") != -1);
		String log = awaitLog(POSITION);
		// 75HHZk is the encoded form of Pass42, as LoginSessionTest shows.
		assertTrue(log, log.indexOf("login alice 75HHZk") < log.indexOf("alice "));
	}

	@Test
	public void connectShowsTheServersMessageForAWrongPassword() throws Exception {
		startWithSettings("wrong");
		Phone.press("Connect");
		Phone.await("Wrong user name or password");
		// The server's message appears while the Please Wait screen with its Cancel command is
		// still the one shown.
		assertTrue(Phone.text(), Phone.text().startsWith("Please Wait\n[Cancel]"));
	}

	@Test
	public void connectWithNoGpsOnTheRadioShowsNoGpsFound() throws Exception {
		// Kills the receiver and waits for it to exit, so no GPS is on the radio while this test
		// runs.
		gps.destroy();
		gps.waitFor();
		try {
			startWithSettings("Pass42");
			Phone.press("Connect");
			Phone.await("No GPS found");
			// Without a GPS the app must not reach the server at all.
			assertEquals("", serverLog.toString());
		} finally {
			startGps();
		}
	}

	@Test
	public void sendPositionSendsOnePositionAndDisconnects() throws Exception {
		startWithSettings("Pass42");
		Phone.press("Send Position", Command.SCREEN, 2);
		awaitLog(POSITION);
		Phone.await("[Send Position]");
		// With a one second interval, waiting two and a half seconds gives any further sends time
		// to show in the log.
		Thread.sleep(2500);
		// split yields one more piece than there are newlines followed by "alice ", so this counts
		// the position lines and expects exactly one.
		assertEquals(serverLog.toString(), 1, serverLog.toString().split("\nalice ").length - 1);
	}

	@Test
	public void disconnectClosesTheServerConnection() throws Exception {
		connect();
		Phone.press("Disconnect");
		Phone.await("[Connect]");
		// The server logs closed once the app's connection to it has ended.
		awaitLog("closed");
	}

	@Test
	public void informationShowsTheSatellitesNumbersAndSignals() throws Exception {
		connect();
		Phone.press("Information", Command.SCREEN, 10);
		Item view = ((Form) Phone.await("Satellite Info")).get(0);
		final Hashtable bars = new Hashtable();
		// A Graphics that records, for each text drawn, the height of the rectangle filled just
		// before it, so each satellite label maps to its bar's height.
		Graphics graphics = new Graphics() {
			int height;
			public void fillRect(int x, int y, int width, int height) {
				this.height = height;
			}
			public void drawString(String text, int x, int y, int anchor) {
				bars.put(text, new Integer(height));
			}
			public void setColor(int rgb) {
			}
			public void setColor(int red, int green, int blue) {
			}
			public void setFont(Font font) {
			}
			public Font getFont() {
				return Font.getDefaultFont();
			}
		};
		// paint is looked up on the view's own class and made accessible, because it is called
		// here from outside lcdui.
		Method paint = view.getClass().getDeclaredMethod("paint", Graphics.class, int.class, int.class);
		paint.setAccessible(true);
		String[] satellites = SATELLITES.split(" ");
		long end = System.currentTimeMillis() + Phone.TIMEOUT;
		// Repaints every 100 ms until there is a bar for each satellite or the timeout passes,
		// since the satellites arrive with the receiver's sentences.
		while(bars.size() < satellites.length && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			paint.invoke(view, graphics, 176, 100);
		}
		assertEquals(bars.toString(), satellites.length, bars.size());
		for(int i = 0; i < satellites.length; i++) {
			String[] fields = satellites[i].split(":");
			// Field 0 is the label drawn and field 3 the signal, which must equal that bar's
			// height.
			assertEquals(satellites[i], new Integer(fields[3]), bars.get(fields[0]));
		}
	}

	@Test
	public void exitSavesTheGpsAndTheNextStartConnectsToItFirst() throws Exception {
		connect();
		Phone.press("Exit", Command.EXIT, 4);
		// Reads MicroEmulator's file-backed user config store as raw bytes, at most 4096, and
		// looks for the saved bluetooth address.
		FileInputStream in = new FileInputStream(new File(System.getProperty("user.home"),
				".microemulator/suite-GPS Relay/user.config.rs"));
		byte[] store = new byte[4096];
		String config = new String(store, 0, in.read(store), "ISO-8859-1");
		in.close();
		assertTrue(config, config.indexOf("gpsgate.source.address=bluetooth:") != -1);
		// Not a first run, so the saved address must be tried, and no scan must show before
		// Disconnect.
		Phone.start(Phone.jad(url), false);
		Phone.await("[Send Position]");
		Phone.press("Connect");
		String seen = Phone.seen("[Disconnect]");
		assertTrue(seen, seen.indexOf("Trying to connect to previous device") != -1);
		assertEquals(seen, -1, seen.indexOf("Looking for bluetooth GPS"));
	}

	@Test
	public void reconnectLogsInAgainWhenTheServerDropsTheConnection() throws Exception {
		connect();
		awaitLog(POSITION);
		// After the drop the log must show closed, then a fresh login, then a position line, with
		// any lines between them.
		server.dropConnections();
		awaitLog("closed.*login alice 75HHZk\n(.*\n)*" + POSITION);
	}

	@Test
	public void cancelDuringConnectGoesBackAndNeverLogsIn() throws Exception {
		startWithSettings("Pass42");
		Phone.press("Connect");
		Phone.await("Looking for bluetooth GPS");
		Phone.press("Cancel", Command.CANCEL, 1);
		Phone.await("[Send Position]");
		// Waits long enough that a connect still running in the background would have logged in by
		// now.
		Thread.sleep(15000);
		assertEquals("", serverLog.toString());
		assertTrue(Phone.text(), Phone.text().indexOf("[Connect]") != -1);
	}
}
