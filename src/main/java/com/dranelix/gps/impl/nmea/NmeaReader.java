package com.dranelix.gps.impl.nmea;

import com.dranelix.gps.AttributeMap;
import com.dranelix.gps.DeviceException;
import com.dranelix.gps.InputDevice;
import com.dranelix.gps.device.BaseDevice;
import com.dranelix.nmea.NmeaParser;
import com.dranelix.nmea.NmeaSentence;
import com.dranelix.nmea.SentenceListener;

import java.io.IOException;

/**
 * An asynchronous NMEA reader.
 * 
 */
public class NmeaReader extends BaseDevice implements SentenceListener, Runnable {

	private NmeaParser parser;
	private InputDevice stream;
	private volatile boolean running;
	private SentenceListener listener;
	private int bufferSize;
	private boolean keepAlive;

	/**
	 * Constructs a new NMEA reader.
	 * 
	 * @param stream
	 *            binary input stream
	 */
	public NmeaReader(InputDevice stream) {
		this(stream, 32);
	}

	/**
	 * Constructs a new NMEA reader.
	 * 
	 * @param stream
	 *            binary input stream
	 * @param bufferSize
	 *            read buffer size
	 */
	public NmeaReader(InputDevice stream, int bufferSize) {
		// A zero or negative size would give a read buffer that never fills.
		if (stream == null || bufferSize <= 0)
			throw new IllegalArgumentException();

		this.stream = stream;
		this.parser = new NmeaParser();
		this.bufferSize = bufferSize;
		this.parser.setListener(this);
	}

	/**
	 * Returns the parser associated with this reader.
	 * 
	 * @return parser
	 */
	public NmeaParser getParser() {
		return this.parser;
	}

	/**
	 * Checks if stream is kept open when the reader thread stops.
	 * 
	 * @return true if stream is kept open
	 */
	public boolean isKeepAlive() {
		return this.keepAlive;
	}

	/**
	 * Sets whether to keep the stream open when the reader thread stops.
	 * 
	 * @param keepAlive
	 *            true if stream should be kept open
	 */
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	/**
	 * Returns the read buffer size.
	 * 
	 * @return buffer size
	 */
	public int getBufferSize() {
		return this.bufferSize;
	}

	/**
	 * Sets the read buffer size.
	 * <p>
	 * The new buffer size takes effect on the next read.
	 * 
	 * @param bufferSize
	 *            read buffer size
	 */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * Returns the backing stream.
	 * 
	 * @return stream
	 */
	public InputDevice getStream() {
		return this.stream;
	}

	public AttributeMap getAttributes() {
		AttributeMap attributes = super.getAttributes();
		attributes.setAttribute(AttributeMap.BYTES_READ, this.stream.getAttributes().getAttribute(AttributeMap.BYTES_READ));

		return attributes;
	}

	/**
	 * Enables or disables the reader.
	 * <p>
	 * The backing stream will be enabled recursively.
	 * <p>
	 * If keep-alive has been set to true, the backing stream is left enabled when the reader
	 * stops and is sent a command through invoke instead. Otherwise the backing stream is
	 * disabled.
	 * 
	 * @param running
	 *            true if reader thread should keep reading bytes and dispatching them to the
	 *            listener
	 * @throws IOException
	 *             on error
	 */
	public void setEnabled(boolean running) throws IOException {
		synchronized (this) {
			if (running != this.running) {
				boolean oldRunning = this.running;
				this.running = running;

				// With keep-alive the stream stays enabled on stop; it is only enabled when
				// starting.
				if (running || !this.keepAlive)
					try {
						this.stream.setEnabled(running);
					} catch (IOException e) {
						// Restores the flag so a failed start or stop leaves the state as before.
						this.running = oldRunning;
						throw e;
					}

				// Each start spawns a new thread; the old one exits when it next sees running
				// false.
				if (this.running)
					new Thread(this).start();

				else if (this.keepAlive)
					try {
						this.stream.invoke(16, null);
					} catch (DeviceException e) {
						// Ignore
					}
			}
		}

		// Fire this after changing the actual running flag
		setStatus(running ? STATUS_ENABLED : STATUS_DISABLED);
	}

	/**
	 * Returns the current listener.
	 * 
	 * @return listener
	 */
	public SentenceListener getSentenceListener() {
		return this.listener;
	}

	/**
	 * Sets the listener to post NMEA sentences to.
	 * 
	 * @param listener
	 *            listener
	 */
	public void setSentenceListener(SentenceListener listener) {
		this.listener = listener;
	}

	/**
	 * Checks if reader thread is running.
	 * 
	 * @return true if reader thread is running
	 */
	public boolean isEnabled() {
		return this.running;
	}

	public String getName() {
		return "NMEA Reader";
	}

	public void onSentence(NmeaSentence sentence) {
		if (this.listener != null)
			this.listener.onSentence(sentence);
	}

	public void run() {

		byte[] buffer = new byte[this.bufferSize];
		while (this.running) {
			// Picks up a size changed by setBufferSize without restarting the thread.
			if (buffer.length != this.bufferSize)
				buffer = new byte[this.bufferSize];

			int size;
			try {
				size = this.stream.read(buffer, 0, buffer.length);

				// A negative count means end of stream; stopping clears running so the loop ends.
				if (size < 0) {
					this.setEnabled(false);
					continue;
				}

				for (int i = 0; i < size; i++) {
					// Each byte is widened as a single character, so input is assumed to be
					// one-byte text.
					this.parser.parseChar((char) buffer[i]);
				}

			} catch (IOException e) {
				try {
					// A read error also stops the reader; a failure to stop ends the loop all the
					// same.
					this.setEnabled(false);
				} catch (IOException e1) {
					this.running = false;
				}
			}
		}
	}
}
