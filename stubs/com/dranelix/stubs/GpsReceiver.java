/*
 * Stand-in for a Bluetooth GPS receiver, on BlueCove's emulated radio. It offers a serial-port
 * service, accepts one phone after another and writes NMEA 0183 to each once a second: $GPRMC with
 * the current UTC time and the next position of a route, and a $GPGSV group of the satellites.
 *
 * java com.dranelix.stubs.GpsReceiver ROUTE SATELLITES
 *   ROUTE       a file of "latitude,longitude" rows in decimal degrees, walked in order, then again
 *   SATELLITES  "number:elevation:azimuth:snr" entries separated by spaces
 */
package com.dranelix.stubs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class GpsReceiver implements Runnable {
	/** The serial-port profile service. */
	public static final String URL = "btspp://localhost:0000110100001000800000805F9B34FB;name=GPS";

	/** The route, as double[] {latitude, longitude}. */
	private Vector route;

	/** The satellite fields, four to a satellite. */
	private String[] satellites;

	private int next = 0;

	private StreamConnectionNotifier notifier;

	public GpsReceiver(Vector route, String satellites) throws IOException {
		this.route = route;
		this.satellites = satellites.trim().replace(':', ' ').split(" +");
		this.notifier = (StreamConnectionNotifier) Connector.open(URL);
	}

	/**
	 * Reads "latitude,longitude" rows; a row it cannot read is an error.
	 */
	public static Vector readRoute(String file) throws IOException {
		Vector route = new Vector();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line;
		try {
			for(int row = 1; (line = reader.readLine()) != null; row++) {
				String[] fields = line.split(",");
				try {
					route.addElement(new double[] {Double.parseDouble(fields[0]), Double.parseDouble(fields[1])});
				} catch(RuntimeException ex) {
					throw new IOException(file + " row " + row + " is not latitude,longitude: " + line);
				}
			}
		} finally {
			reader.close();
		}
		if(route.size() == 0) {
			throw new IOException(file + " holds no route");
		}
		return route;
	}

	/**
	 * Accepts phones until the notifier is closed, serving each on a thread of its own.
	 */
	public void run() {
		try {
			while(true) {
				final StreamConnection phone = notifier.acceptAndOpen();
				new Thread() {
					public void run() {
						serve(phone);
					}
				}.start();
			}
		} catch(IOException ex) {
			System.out.println("GPS stopped: " + ex.getMessage());
		}
	}

	private void serve(StreamConnection phone) {
		try {
			OutputStream out = phone.openOutputStream();
			while(true) {
				out.write(nextSentences().getBytes());
				out.flush();
				Thread.sleep(1000);
			}
		} catch(Exception ex) {
			try {
				phone.close();
			} catch(IOException ignore) {
			}
		}
	}

	/**
	 * Returns an RMC sentence for the next route position and the GSV group.
	 */
	synchronized String nextSentences() {
		double[] position = (double[]) route.elementAt(next);
		next = (next + 1) % route.size();
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		StringBuffer text = new StringBuffer();
		// Status is always A and speed and course always 0.0 here, whereas a real receiver sends V
		// while it has no fix and reports its measured speed and course.
		text.append(Nmea.sentence("GPRMC," + two(now.get(Calendar.HOUR_OF_DAY)) + two(now.get(Calendar.MINUTE))
				+ two(now.get(Calendar.SECOND)) + ",A," + angle(position[0], 2) + (position[0] < 0 ? ",S," : ",N,")
				+ angle(position[1], 3) + (position[1] < 0 ? ",W," : ",E,") + "0.0,0.0,"
				+ two(now.get(Calendar.DAY_OF_MONTH)) + two(now.get(Calendar.MONTH) + 1)
				+ two(now.get(Calendar.YEAR) % 100) + ",,"));
		int count = satellites.length / 4;
		int messages = (count + 3) / 4;
		for(int m = 0; m < messages; m++) {
			StringBuffer body = new StringBuffer("GPGSV," + messages + "," + (m + 1) + "," + count);
			for(int i = m * 16; i < Math.min(m * 16 + 16, satellites.length); i++) {
				body.append(',').append(satellites[i]);
			}
			text.append(Nmea.sentence(body.toString()));
		}
		return text.toString();
	}

	/** Formats degrees as NMEA's degrees and minutes, e.g. 59.5 as "5930.0000". */
	private static String angle(double degrees, int digits) {
		long tenThousandths = Math.round(Math.abs(degrees) * 600000);
		String text = String.valueOf(tenThousandths / 600000);
		while(text.length() < digits) {
			text = "0" + text;
		}
		long minutes = tenThousandths % 600000;
		return text + two((int) (minutes / 10000)) + "." + String.valueOf(10000 + minutes % 10000).substring(1);
	}

	private static String two(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	public static void main(String[] args) throws Exception {
		if(args.length != 2) {
			System.err.println("usage: GpsReceiver ROUTE SATELLITES");
			System.exit(2);
		}
		Vector route = null;
		try {
			route = readRoute(args[0]);
		} catch(IOException ex) {
			System.err.println(ex.getMessage());
			System.exit(1);
		}
		GpsReceiver gps = new GpsReceiver(route, args[1]);
		System.out.println("GPS ready: " + route.size() + " route points");
		gps.run();
	}
}
