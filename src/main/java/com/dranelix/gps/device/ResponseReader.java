package com.dranelix.gps.device;

import com.dranelix.gps.DuplexDevice;
import com.dranelix.gps.EventSource;
import com.dranelix.nmea.NmeaParser;
import com.dranelix.nmea.NmeaSentence;
import com.dranelix.nmea.SentenceListener;

import java.io.IOException;

/**
 * This class is responsible for reading a single command response from a
 * Device. On first use, it creates an NmeaParser which is reused to ensure
 * performance. A subclass can then attach to read a specific response by
 * using the readResponse-method. The reader also supports a simple timeout
 * mechanism, which cancels the reading after a certain interval. The default
 * timeout is 1.5 seconds.
 */
public abstract class ResponseReader extends EventSource implements SentenceListener {
	/**
	 * The template parser that should be reused to ensure the performance of
	 * this instance.
	 */
	private NmeaParser parser = null;

	/**
	 * Set once the parser exists. resetParser drops the parser so the next read builds a new one.
	 */
	private boolean parserStarted = false;

	/** Whether or not the response has been parsed. */
	private boolean done = false;

	Object pending = null;

	public void resetParser() {
		if(parserStarted) {
			parser = null;
			parserStarted = false;
		}
	}

	public void onSentence(NmeaSentence sentence) {
		// Any complete sentence ends the read loop.
		this.done = true;
	}

	/**
	 * Alternative for method: readResponse(conn,long) using the default
	 * timeout of 1500 milliseconds.
	 */
	protected boolean readResponse(DuplexDevice conn) throws IOException {
		return this.readResponse(conn, 1500);
	}

	/**
	 * Attaches to the specified device and attempts to parse out a single
	 * response. If the end of response line is detected (via the parser's
	 * NmeaSentenceListener.onSentence-callback), this method will return.
	 * 
	 * @param conn
	 *            the input stream that should contain a single response on
	 *            behalf of the command
	 * @param timeout
	 *            how long to wait for the response. When unit is
	 *            milliseconds
	 * @return whether or not a response was actually read
	 * @throws IOException
	 *             if there was an error reading the response
	 */
	protected boolean readResponse(DuplexDevice conn, long timeout)
		throws IOException {
		byte[] tmp = new byte[128];
		int readChars = 0;

		TimeoutTask task = new TimeoutTask(conn);
		int timerToken = 0;
		TimerQueue queue = TimerQueue.getInstance();

		if(!parserStarted) {
			parserStarted = true;
			parser = new NmeaParser();
			parser.setListener(this);
		}

		conn.setEnabled(true);
		try {
			// The handle is kept in a field so cancel() can cancel the timeout from another thread.
			pending = queue.schedule(timeout, task);
			// The loop ends on a sentence, on the timeout firing, or when the device is disabled.
			// Disabling the device is also how the timeout unblocks a pending read.
			while(!this.done && !task.isCancelled() && conn.isEnabled()) {
				readChars = conn.read(tmp, 0, tmp.length);
				for(int i = 0; i < readChars; i++) {
					parser.parseChar((char) tmp[i]);
				}
			}
		} finally {
			// A failure to disable is ignored so the timer is still cancelled and any read
			// exception propagates.
			try {
				conn.setEnabled(false);
			} catch(IOException ex) {
			}

			if(pending != null) {
				queue.cancel(pending);
			}
		}

		// The result is captured before done is cleared for the next read.
		boolean ret = this.done;
		// Reset the state so the instance may be reused.
		this.done = false;
		synchronized(this) {
			pending = null;
		}
		return ret;
	}

	/**
	 * Cancels the pending timeout, if any.
	 */
	public void cancel() {
		// This only cancels the timer. A running read continues until a sentence arrives or the
		// device is disabled.
		synchronized(this) {
			if(pending != null) {
				TimerQueue.getInstance().cancel(pending);
			}
		}
	}
}
