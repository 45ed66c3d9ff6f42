/*
 * Runs a login exchange over a duplex connection. login writes a $FRLIN sentence, then starts an
 * NmeaReader on the same connection and arms a timer that calls run. onSentence passes a $FRSES
 * field to the handler's onMessage, or a $FRERR field to its onStatus, then cancels the timer and
 * stops the reader. If neither reply arrives first, run reports the timeout through onStatus.
 */
package com.dranelix.gps.impl;

import com.dranelix.gps.ConnectionHandler;
import com.dranelix.gps.DuplexDevice;
import com.dranelix.gps.device.TimerQueue;
import com.dranelix.gps.impl.nmea.NmeaReader;
import com.dranelix.nmea.NmeaSentence;
import com.dranelix.nmea.SentenceListener;

import java.io.IOException;

/**
 * NMEA extension login session.
 * 
 */
public class LoginSession extends AbstractConnection implements SentenceListener, Runnable {

	private DuplexDevice connection = null;
	private NmeaReader reader = null;
	/**
	 * Default of 10 000 ms; login reads it only when scheduling, so setTimeoutMillis must be
	 * called before login to take effect.
	 */
	private long timeoutMillis = 10 * 1000;
	/**
	 * Written by the reader thread in onSentence and read by the timer thread in run.
	 */
	private boolean responded = false;
	private Object timeoutTask = null;

	/**
	 * Constructor.
	 * 
	 * @param connection
	 *            connection
	 */
	public LoginSession(DuplexDevice connection) {
		this.connection = connection;
	}

	/**
	 * Authenticates with the server.
	 * 
	 * @param user
	 *            user
	 * @param pass
	 *            password
	 * @throws IOException
	 *             on error
	 */
	public void login(String user, String pass) throws IOException {

		NmeaSentence sentence = new NmeaSentence("$FRLIN");
		sentence.addField("");
		sentence.addField(user);
		sentence.addField(encode(pass));

		this.connection.setEnabled(true);

		byte[] buff = (sentence.toString() + "\r\n").getBytes();
		this.connection.write(buff, 0, buff.length);

		this.reader = new NmeaReader(connection);
		this.reader.setSentenceListener(this);
		// Keep-alive leaves the connection enabled when onSentence stops the reader, so the
		// connection stays usable after login.
		this.reader.setKeepAlive(true);
		this.reader.setEnabled(true);

		// A timeout of -1 disables the response timer
		if (this.timeoutMillis != -1)
			this.timeoutTask = TimerQueue.getInstance().schedule(this.timeoutMillis, this);
	}

	/**
	 * Sets the timeout when waiting for a identifier.
	 * 
	 * @param connectTimeoutMillis
	 *            timeout (ms)
	 */
	public void setTimeoutMillis(long connectTimeoutMillis) {
		this.timeoutMillis = connectTimeoutMillis;
	}

	public void send(String relativeUrl, String params) throws IOException {
		byte[] buff = (relativeUrl + params).getBytes();
		this.connection.write(buff, 0, buff.length);
	}

	public boolean isConnected() {
		return this.connection.isEnabled();
	}

	public boolean isPassive() {
		return false;
	}

	public void onSentence(NmeaSentence sentence) {
		ConnectionHandler handler = this.getHandler();

		// With no handler, no sentence counts as a reply.
		boolean responded = handler != null;
		if (responded) {
			if (sentence.getCommand().equals("$FRSES"))
				handler.onMessage(this, sentence.getFieldOrDefault(0, null));

			else if (sentence.getCommand().equals("$FRERR"))
				handler.onStatus(this, sentence.getFieldOrDefault(1, null));

			else
				responded = false;
		}

		// An unrecognised sentence sets the flag back to false, so the timer still reports.
		this.responded = responded;
		if (responded) {
			if (this.timeoutTask != null)
				TimerQueue.getInstance().cancel(this.timeoutTask);

			try {
				this.reader.setEnabled(false);
			} catch (IOException e) {
			}
		}
	}

	public void run() {
		if (!this.responded) {
			ConnectionHandler handler = this.getHandler();
			if (handler != null)
				handler.onStatus(this, "Server did not respond");

			// Marks the timeout as reported, so a later run stays silent.
			this.responded = true;
		}
	}

}
