/*
 * Stand-in for the tracking server the app logs in to. A TCP server on localhost that reads CR LF
 * lines, checks each NMEA checksum and speaks the app's protocol: $FRLIN,,user,password logs in
 * (the password in the app's encoding) and is answered with $FRSES,id or $FRERR,code,message;
 * $FRWDT and $GPRMC are taken only on a connection with a session, and each position is printed.
 *
 * java com.dranelix.stubs.TrackingServer [PORT [USER PASSWORD]]   (30175 demo demo by default)
 */
package com.dranelix.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class TrackingServer implements Runnable {
	private ServerSocket server;
	private String user;
	private String password;
	private PrintStream log;
	private int sessions = 0;
	private Vector open = new Vector();

	public TrackingServer(int port, String user, String password, PrintStream log) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
		this.user = user;
		this.password = password;
		this.log = log;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/**
	 * Accepts connections until the server is closed, serving each on a thread of its own.
	 */
	public void run() {
		try {
			while(true) {
				final Socket socket = server.accept();
				open.addElement(socket);
				new Thread() {
					public void run() {
						serve(socket);
					}
				}.start();
			}
		} catch(IOException ex) {
			log.println("server stopped");
		}
	}

	/**
	 * Drops every open connection, as a server going away would.
	 */
	public void dropConnections() throws IOException {
		while(open.size() > 0) {
			// Taken off the list before closing, since closing lets its serving thread remove it too.
			Socket socket = (Socket) open.elementAt(0);
			open.removeElementAt(0);
			socket.close();
		}
	}

	private void serve(Socket socket) {
		String session = null;
		log.println("connected " + socket.getPort());
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			OutputStream out = socket.getOutputStream();
			String line;
			while((line = in.readLine()) != null) {
				String body = Nmea.body(line);
				if(body == null) {
					log.println("bad sentence ignored: " + line);
					continue;
				}
				String[] fields = (body + ",end").split(",");
				if(fields[0].equals("FRLIN")) {
					log.println("login " + fields[2] + " " + fields[3]);
					if(fields[2].equals(user) && fields[3].equals(encode(password))) {
						session = String.valueOf(++sessions);
						out.write(Nmea.sentence("FRSES," + session).getBytes());
					} else {
						out.write(Nmea.sentence("FRERR,1,Wrong user name or password").getBytes());
					}
					out.flush();
				} else if(session == null) {
					log.println("no session, ignored: " + line);
				} else if(fields[0].equals("GPRMC")) {
					log.println(user + " " + fields[1] + " " + degrees(fields[3], fields[4]) + " "
							+ degrees(fields[5], fields[6]) + " speed " + fields[7] + " course " + fields[8]);
				} else if(!fields[0].equals("FRWDT")) {
					log.println("ignored: " + line);
				}
			}
		} catch(IOException ex) {
		}
		try {
			socket.close();
		} catch(IOException ignore) {
		}
		open.removeElement(socket);
		log.println("closed " + socket.getPort());
	}

	/**
	 * Converts NMEA's degrees and minutes, e.g. "5930.0000" and "N", to decimal degrees.
	 */
	static String degrees(String value, String hemisphere) {
		int point = value.indexOf('.');
		double degrees = Integer.parseInt(value.substring(0, point - 2))
				+ Double.parseDouble(value.substring(point - 2)) / 60;
		return String.valueOf(hemisphere.equals("S") || hemisphere.equals("W") ? -degrees : degrees);
	}

	/**
	 * The app's password encoding: reversed, each digit and letter mirrored.
	 */
	static String encode(String text) {
		StringBuffer encoded = new StringBuffer();
		for(int i = text.length() - 1; i >= 0; i--) {
			char c = text.charAt(i);
			if(c >= '0' && c <= '9') {
				encoded.append((char) ('9' - (c - '0')));
			} else if(c >= 'a' && c <= 'z') {
				encoded.append((char) ('Z' - (c - 'a')));
			} else if(c >= 'A' && c <= 'Z') {
				encoded.append((char) ('z' - (c - 'A')));
			}
		}
		return encoded.toString();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 30175;
		String user = args.length > 2 ? args[1] : "demo";
		String password = args.length > 2 ? args[2] : "demo";
		TrackingServer server = new TrackingServer(port, user, password, System.out);
		System.out.println("tracking server on localhost:" + server.getPort() + ", account " + user);
		server.run();
	}
}
