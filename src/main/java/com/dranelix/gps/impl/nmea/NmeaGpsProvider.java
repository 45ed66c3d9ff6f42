package com.dranelix.gps.impl.nmea;

import com.dranelix.gps.AttributeMap;
import com.dranelix.gps.Device;
import com.dranelix.gps.DeviceListener;
import com.dranelix.gps.DelegatingDevice;
import com.dranelix.gps.DuplexDevice;
import com.dranelix.gps.device.ValueStore;
import com.dranelix.gps2.Satellite;
import com.dranelix.gps2.SatelliteRegistry;
import com.dranelix.nmea.NmeaSentence;
import com.dranelix.nmea.SentenceListener;

import java.io.IOException;

/**
 * NMEA GPS provider.
 */
public class NmeaGpsProvider extends ValueStore implements DeviceListener, SentenceListener,
	DelegatingDevice {
	public static final int FLAG_RMC = 1;
	public static final int FLAG_GSV = 2;

	private DuplexDevice connection = null;
	private NmeaReader reader = null;
	private boolean running = false;
	/**
	 * Starts as -1, all bits set, so every sentence type is parsed by default.
	 */
	private int enabledSentences = -1;

	/**
	 * Constructor.
	 * 
	 * @param connection
	 *            connection to GPS receiver
	 */
	public NmeaGpsProvider(DuplexDevice connection) {
		if (connection == null)
			throw new IllegalArgumentException();

		this.connection = connection;
		// Status changes of the connection are forwarded as this provider's status.
		this.connection.setListener(this);
	}

	public void onDeviceChanged(Device device) {
		setStatus(device.getStatus());
	}

	public AttributeMap getAttributes() {
		AttributeMap attributes = super.getAttributes();
		if (this.reader != null)
			attributes.setAttribute(AttributeMap.BYTES_READ, this.reader.getAttributes().getAttribute(AttributeMap.BYTES_READ));

		attributes.setAttribute(AttributeMap.BYTES_WRITTEN, this.connection.getAttributes().getAttribute(AttributeMap.BYTES_WRITTEN));

		return attributes;
	}


	/**
	 * Sets a flag that indicates which sentence types to parse.
	 * 
	 * @param flag
	 *            one of FLAG_RMC, FLAG_GSV
	 * @param enabled
	 *            true if sentences should be parsed
	 */
	public void setSentenceFlag(int flag, boolean enabled) {
		if (enabled)
			this.enabledSentences |= flag;
		else
			this.enabledSentences &= ~flag;
	}

	/**
	 * Checks if a specific sentence flag is set.
	 * 
	 * @param flag
	 *            one of FLAG_RMC, FLAG_GSV
	 * @return true if flag is set
	 */
	public boolean isSentenceFlagSet(int flag) {
		return (this.enabledSentences & flag) != 0;
	}

	public void setEnabled(boolean active) throws IOException {
		if (active != this.isEnabled()) {
			boolean oldRunning = this.running;

			try {
				// Set before the connection changes so callbacks during enabling already see the
				// new state.
				this.running = active;
				this.connection.setEnabled(active);

				if (active) {
					this.connection.setListener(this);
					this.reader = new NmeaReader(this.connection);
					this.reader.setSentenceListener(this);
					this.reader.setEnabled(true);
					// Parser reuse is set after the reader starts, so the first sentences may be
					// parsed without it.
					this.reader.getParser().setReuse(true);

				} else {
					this.reader.setEnabled(false);
					this.reader.setSentenceListener(null);
					// Disabling also unregisters from the connection, so status changes are no
					// longer forwarded until the next enable.
					this.connection.setListener(null);
					this.reader = null;
				}

			} catch (IOException e) {
				this.running = oldRunning;
				throw e;
			}

			setStatus(active ? STATUS_ENABLED : STATUS_DISABLED);
		}
	}

	public boolean isEnabled() {
		return this.running;
	}

	public String getName() {
		return this.connection.getName() + " / NMEA";
	}

	// Implementation of DelegatingDevice

	public Device getDelegate() {
		return this.connection;
	}

	// Implementation of SentenceListener

	public void onSentence(NmeaSentence sentence) {
		String type = sentence.getCommand();
		try {
			// RMC is tested first; a sentence matching neither enabled flag is ignored.
			if (isSentenceFlagSet(FLAG_RMC) && type.equals(NmeaSentence.RMC))
				this.parseRmc(sentence);

			else
				if (isSentenceFlagSet(FLAG_GSV) & type.equals(NmeaSentence.GSV))
					this.parseGsv(sentence);

		} catch (Throwable e) {
			// Parse errors are printed and swallowed so one bad sentence does not stop the reader
			// thread.
			e.printStackTrace();
		}
	}

	/**
	 * Parses RMC sentence.
	 * 
	 * @param sentence
	 *            sentence
	 */
	protected void parseRmc(NmeaSentence sentence) {
		int bearing = 0;
		String quadrant;

		// Field 9 is magnetic variation in degrees and field 10 its direction; a missing direction
		// counts as east.
		bearing = sentence.getIntField(9, 0);

		quadrant = sentence.getFieldOrDefault(10, "E");

		// Status "A" marks a valid fix; anything else, or a missing field, only sets the fix mode
		// to no fix.
		if (sentence.getFieldOrDefault(1, "V").equals("A")) {
			if (quadrant.equals("W"))
				bearing = 360 - bearing;

			super.setUpdating(true);
			// All fix values are set under one lock between setUpdating calls so readers see
			// them together; a field that fails to read still ends the update.
			try {
				synchronized (this) {
					super.setValue(KEY_TIME, sentence.getUtcTime(0));
					super.setValue(KEY_POSITION, sentence.getPosition(2));
					super.setValue(KEY_SPEED, new Double(sentence.getDoubleField(6, 0.0)));
					super.setValue(KEY_DIRECTION, new Double(sentence.getDoubleField(7, 0.0)));
					super.setValue(KEY_DATE, new Double(sentence.getDoubleField(8, 0.0)));
					super.setValue(KEY_MAGNETIC_VARIATION, new Double(bearing));
					super.setValue(KEY_FIX_MODE, new Integer(MODE_FIX));
				}
			} finally {
				super.setUpdating(false);
			}

		} else
			super.setValue(KEY_FIX_MODE, new Integer(MODE_NO_FIX));
	}

	/**
	 * Parses GSV sentence.
	 * 
	 * @param sentence
	 *            sentence
	 */
	protected void parseGsv(NmeaSentence sentence) {
		Satellite sat;
		int snr, elevation, azimuth, satNo;
		int totalMessages, sequenceNumber;

		// Field 0 is the message count in a GSV group and field 1 this message's number, e.g. 3
		// and 1.
		totalMessages = sentence.getIntField(0, 0);

		sequenceNumber = sentence.getIntField(1, 0);

		SatelliteRegistry satellites = (SatelliteRegistry)this.getValue(KEY_SATELLITES);

		sentence.getIntField(2, 0);

		// Satellite data starts at field 3, after the count fields and the total in view.
		int i = 3;
		super.setUpdating(true);
		if (satellites == null)
			super.setValue(KEY_SATELLITES, satellites = new SatelliteRegistry());

		// Each satellite takes four fields
		while (i < sentence.getFieldCount()) {
			satNo = sentence.getIntField(i++, 0);
			elevation = sentence.getIntField(i++, 0);
			azimuth = sentence.getIntField(i++, 0);
			snr = sentence.getIntField(i++, 0);

			sat = satellites.getOrCreateSatellite(satNo);

			sat.setElevation(elevation);
			sat.setAzimuth(azimuth);
			sat.setSignalToNoiseRatio(snr);
		}


		// Notifies once per group, on the last message; updating stays on until then.
		if (sequenceNumber == totalMessages) {
			super.notifyChanged(new int[] {KEY_SATELLITES});
			super.setUpdating(false);
		}
	}

}
