package com.dranelix.gps.impl.nmea;

import com.dranelix.gps.Consumer;
import com.dranelix.gps.DataSource;
import com.dranelix.gps.Device;
import com.dranelix.gps.DualDevice;
import com.dranelix.gps.OutputDevice;
import com.dranelix.gps.Request;
import com.dranelix.gps.device.BaseDevice;
import com.dranelix.gps2.Coordinate;
import com.dranelix.gps2.TimeOfDay;
import com.dranelix.nmea.NmeaSentence;
import com.dranelix.nmea.SentenceListener;

import java.io.IOException;

/**
 * NMEA dispatcher.
 */
public class NmeaDispatcher extends BaseDevice implements Consumer, DualDevice {

	private OutputDevice output;
	private SentenceListener listener;
	private DataSource source = null;
	private boolean active = false;
	private boolean paused = false;
	/**
	 * Zero sends on every update; larger values drop updates arriving sooner, e.g. 1000 gives at
	 * most one per second.
	 */
	private long minIntervalMillis = 0;

	/**
	 * Starts at zero so the first update is always sent.
	 */
	private long lastSentMillis = 0;

	/**
	 * Constructor.
	 * 
	 * @param source
	 *            position source
	 * @param output
	 *            output device
	 */
	public NmeaDispatcher(DataSource source, OutputDevice output) {
		if (output == null)
			throw new IllegalArgumentException();

		this.output = output;
		this.setSource(source);
	}

	/**
	 * Checks if sending of sentences is paused.
	 * 
	 * @return true if sending is paused
	 */
	public boolean isPaused() {
		return this.paused;
	}

	/**
	 * Sets whether sending of sentences is paused.
	 * 
	 * @param paused
	 *            true if sending should be paused
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Returns minimum required interval between sentences in ms.
	 * 
	 * @return interval
	 */
	public long getMinIntervalMillis() {
		return this.minIntervalMillis;
	}

	/**
	 * Sets minimum required interval between sentences in ms.
	 * 
	 * @param minIntervalMillis
	 *            interval
	 */
	public void setMinIntervalMillis(long minIntervalMillis) {
		this.minIntervalMillis = minIntervalMillis;
	}

	/**
	 * Gets the currently used position source.
	 * 
	 * @return source
	 */
	public DataSource getSource() {
		return this.source;
	}

	/**
	 * Sets the NMEA data source.
	 * 
	 * @param source
	 *            data source
	 */
	public void setSource(DataSource source) {
		if (source == null)
			throw new IllegalArgumentException();

		synchronized (this) {
			// Detaches from the old source so it stops calling consume.
			if (this.source != null)
				this.source.removeConsumer(this);

			this.source = source;
			this.source.addConsumer(this);
		}
	}

	/**
	 * Gets the sentence listener.
	 * 
	 * @return sentence listener
	 */
	public SentenceListener getSentenceListener() {
		return this.listener;
	}

	/**
	 * Sets the sentence listener.
	 * 
	 * @param listener
	 *            sentence listener
	 */
	public void setSentenceListener(SentenceListener listener) {
		this.listener = listener;
	}

	public void consume(Request request) {
		if (!this.paused) {
			DataSource source = request.getSource();
			NmeaSentence sentence = null;

			long now = System.currentTimeMillis();
			// Only updates carrying the position produce a sentence; others are skipped without
			// resetting the interval.
			if (request.containsId(DataSource.KEY_POSITION) &&
				now - this.lastSentMillis >= this.minIntervalMillis) {

				TimeOfDay time = (TimeOfDay)source.getValue(DataSource.KEY_TIME);
				Coordinate position = (Coordinate)source.getValue(DataSource.KEY_POSITION);
				Double speed = (Double)source.getValue(DataSource.KEY_SPEED);
				Double direction = (Double)source.getValue(DataSource.KEY_DIRECTION);
				Object utcDate = source.getValue(DataSource.KEY_DATE);
				Double magVar = (Double)source.getValue(DataSource.KEY_MAGNETIC_VARIATION);

				sentence = new NmeaSentence(NmeaSentence.RMC);

				// Missing values become empty fields so field positions stay fixed.
				sentence.addField(time == null ? "" : time.toString());
				sentence.addField("A");
				sentence.setPosition(position);
				sentence.addField(speed == null ? "" : speed.toString());
				sentence.addField(direction == null ? "" : direction.toString());
				sentence.addField(utcDate == null ? "" : utcDate.toString());
				sentence.addField(magVar == null ? "" : magVar.toString());

				// Set only when a sentence is built, so skipped updates don't delay the next one.
				this.lastSentMillis = now;
			}

			if (sentence != null)
				try {
					this.sendSentence(sentence);

				} catch (IOException e) {
					try {
						// A write failure disables the dispatcher and its source and output.
						this.setEnabled(false);
					} catch (IOException e2) {
					}
				}
		}
	}

	protected void sendSentence(NmeaSentence sentence) throws IOException {
		byte[] buff = (sentence.toString() + "\r\n").getBytes();
		this.output.write(buff, 0, buff.length);

		if (this.listener != null)
			try {
				this.listener.onSentence(sentence);

			} catch (Throwable e) {
				e.printStackTrace();
			}
	}

	public void setEnabled(boolean enabled) throws IOException {
		this.ensureOpen();

		boolean oldActive = this.active;
		// Set before the devices change and restored if either throws, so isEnabled matches the
		// last success.
		this.active = enabled;

		try {
			// The source is enabled before the output; if the output fails, the source is left as
			// set.
			this.source.setEnabled(enabled);
			this.output.setEnabled(enabled);

		} catch (IOException e) {
			this.active = oldActive;
			throw e;
		}

		setStatus(this.active ? STATUS_ENABLED : STATUS_DISABLED);
	}

	public boolean isEnabled() {
		return this.active;
	}

	public String getName() {
		return "NMEA Dispatcher";
	}

	// Implementation of DualDevice

	public Device getPrimary() {
		return this.source;
	}

	public Device getSecondary() {
		return this.output;
	}

}
