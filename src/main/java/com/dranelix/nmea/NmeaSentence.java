package com.dranelix.nmea;

import com.dranelix.gps2.Coordinate;
import com.dranelix.gps2.TimeOfDay;
import java.util.Vector;

/**
 * A class that represents a single parsed NMEA 0183 sentence.  A sentence
 * is a collection of "fields", where every field is a string of text.
 * Fields can be read as numbers, positions and UTC times.
 * @see NmeaParser
 * @see SentenceListener
 */
public class NmeaSentence
{
	/** A "GGA" sentence. */
	public static final String GGA = "$GPGGA";

	/** A "GLL" sentence. */
	public static final String GLL = "$GPGLL";

	/** A "GSA" sentence. */
	public static final String GSA = "$GPGSA";

	/** A "GSV" sentence. */
	public static final String GSV = "$GPGSV";

	/** A "RMC" sentence. */
	public static final String RMC = "$GPRMC";

	/** A "VTG" sentence. */
	public static final String VTG = "$GPVTG";

	/** The command "word", e.g. "$GPGGA". */
	private String command = null;

	/** A vector of the fields of this sentence. */
	private Vector fields = new Vector();
	
	/**
	 * Returns a value indicating whether the specified command string is a 
	 * valid NMEA 0183 sentence command.
	 * @param command the command string to test.
	 * @return <code>true</code> if <code>command</code> represents a valid 
	 * NMEA sentence command; <code>false</code> otherwise.
	 */
	public static boolean isValid(String command) {
		// A null command is rejected outright rather than reported as invalid, so callers must
		// check for null first.
		if(command == null) {
			throw new IllegalArgumentException("Parameter 'command' " +
					"cannot be null");
		}
		
		final char prefixes[] = { '$', '!' };
		boolean valid = false;
		
		// Only the length and the first character are checked; the remaining five characters may
		// be anything, so "$12345" passes.
		if(command.length() == 6) {
			for(int i = 0; i < prefixes.length && !valid; i++) {
				valid = (command.charAt(0) == prefixes[i]);
			}
		}

		return (valid);
	}

	/**
	 * Creates a new sentence with <code>command</code> as the sentence command.
	 * @param command the sentence command (e.g. "$GPGGA").
	 */
	public NmeaSentence(String command) {
		if(!isValid(command)) {
			throw new IllegalArgumentException("Invalid command '" + command + "'");
		}
		
		this.command = command;
	}

	/**
	 * Adds a new field to this sentence.  The field is appended to the
	 * end of the list of existing fields.
	 * @param value the value of the new field; cannot be <code>null</code>.
	 * @see #setField(int, String)
	 */
	public void addField(String value) {
		if(value == null) {
			throw new IllegalArgumentException("Parameter 'value' cannot be null");
		}

		this.fields.addElement(value);
	}

	/**
	 * Appends a position as four fields: the latitude degrees field, the
	 * latitude hemisphere field, the longitude degrees field and the
	 * longitude hemisphere field.
	 * @param position an object representing a position.
	 * @throws IllegalArgumentException if <code>position</code> is 
	 * <code>null</code>.
	 */
	public void setPosition(Coordinate position) {
		if(position == null) {
			throw new IllegalArgumentException("Parameter 'value' cannot be null");
		}

		double lat = position.getLatitudeDegrees();
		
		if(lat < 0) {
			lat = Math.abs(lat);
		}
		
		// Determine degrees and round minutes to four decimals
		double latMinutes = (lat - Math.floor(lat)) * 60.0;
		// Adding 0.5 and truncating rounds to four decimals, e.g. 52.5 degrees gives 30.0 minutes,
		// and 0.123456 minutes becomes 0.1235.
		latMinutes = ((long)((latMinutes * 10000.0) + 0.5)) / 10000.0;
		
		double lon = position.getLongitudeDegrees();
		
		// Longitudes other than east are taken as |lon - 360|
		if(position.getLongitudeHemisphere() != Coordinate.HEMISPHERE_EAST) {
			// For a non-east hemisphere the value becomes |lon - 360|, so a stored 350.25 gives
			// 9.75 degrees.
			lon = Math.abs(lon - 360);
		}
		
		// Determine minutes and round to four decimals
		double lonMinutes = (lon - Math.floor(lon)) * 60.0;
		lonMinutes = ((long)((lonMinutes * 10000.0) + 0.5)) / 10000.0;
		
		StringBuffer buffer = new StringBuffer(); 
		
		// Degrees are zero-padded to two digits, so 5.5 degrees north gives "0530.0" because a
		// double minutes value prints as "30.0".
		if(lat < 10) { buffer.append(0); }
		buffer.append((int)Math.floor(lat));
		if(latMinutes < 10) { buffer.append(0); }
		buffer.append(latMinutes);
		addField(buffer.toString());
		
		addField((position.getLatitudeHemisphere() == Coordinate.HEMISPHERE_NORTH) ? "N" : "S");
		// The buffer is reused for the longitude text, so it must be emptied after the latitude
		// field is added.
		buffer.delete(0, buffer.length());
		
		// Longitude degrees are padded to three digits: 7 gives "007" and 45 gives "045".
		if(lon < 10) { buffer.append(0); }
		if(lon < 100) { buffer.append(0); }
		buffer.append((int)Math.floor(lon));
		if(lonMinutes < 10) { buffer.append(0); }
		buffer.append(lonMinutes);
		addField(buffer.toString());
		
		addField((position.getLongitudeHemisphere() == Coordinate.HEMISPHERE_EAST) ? "E" : "W");
	}

	/**
	 * Sets the field value at the specified index.
	 * <code>index</code> can be equal to {@link #getFieldCount()}.  In this
	 * case, a new field is appended.
	 * @param index the index of the field to set.
	 * @param value the new field value.
	 * @throws IllegalArgumentException if <code>value</code> is
	 * <code>null</code>.
	 * @throws IndexOutOfBoundsException if <code>index</code> is not a
	 * valid index.
	 */
	public void setField(int index, String value) {
		// An index equal to the size is allowed and appends, so fields can only grow one at a
		// time, with no gaps.
		if((index < 0) || (index > this.fields.size())) {
			throw new IndexOutOfBoundsException("Invalid index " + index +
					"; expected 0 <= index <= " + this.fields.size());
		}
		
		if(value == null) {
			throw new IllegalArgumentException("Parameter 'value' cannot be null");
		}
		
		if(index == this.fields.size()) {
			this.fields.addElement(value);
		}
		else {
			this.fields.setElementAt(value, index);
		}
	}

	/**
	 * Returns the number of fields in this sentence.
	 * @return the number of fields in this sentence.
	 */
	public int getFieldCount() {
		return (this.fields.size());
	}

	/**
	 * Returns the value of the field at <code>index</code>, or if the
	 * field has an empty value, <code>defaultValue</code>.
	 * @param index the index of the field whose value is requested.
	 * @param defaultValue the value to return for an empty field.
	 * @return the value of the field at <code>index</code>, or
	 * <code>defaultValue</code> if the field value is empty.
	 */
	public String getFieldOrDefault(int index, String defaultValue) {
		// An index outside the vector throws from Vector; a present but empty field is the only
		// case that yields the default.
		String value = (String)this.fields.elementAt(index);
		
		if(value.length() == 0)
		{
			value = defaultValue;
		}
		
		return (value);
	}
	
	/**
	 * Returns the integer value of the field at <code>index</code>, or if
	 * the field is empty, <code>defaultValue</code>.
	 * @param index the index of the field whose integer value is requested.
	 * @param defaultValue the default value to return for an empty field.
	 * @return the integer value of the field at <code>index</code>, or
	 * <code>defaultValue</code> if the field value is empty.
	 */
	public int getIntField(int index, int defaultValue) {
		String value = getFieldOrDefault(index, null);
		
		// A non-empty field that is not a number makes parseInt throw NumberFormatException; only
		// an empty field gives the default.
		return ((value == null) ? defaultValue : Integer.parseInt(value));
	}

	/**
	 * Returns the double value of the field at <code>index</code>, or if
	 * the field is empty, <code>defaultValue</code>.
	 * @param index the index of the field whose double value is requested.
	 * @param defaultValue the default value to return for an empty field.
	 * @return the double value of the field at <code>index</code>, or
	 * <code>defaultValue</code> if the field value is empty.
	 */
	public double getDoubleField(int index, double defaultValue) {
		String value = getFieldOrDefault(index, null);
		
		return ((value == null) ? defaultValue : Double.parseDouble(value));
	}

	/**
	 * Returns the float value of the field at <code>index</code>, or if
	 * the field is empty, <code>defaultValue</code>.
	 * @param index the index of the field whose float value is requested.
	 * @param defaultValue the default value to return for an empty field.
	 * @return the float value of the field at <code>index</code>, or
	 * <code>defaultValue</code> if the field value is empty.
	 */
	public float getFloatField(int index, float defaultValue) {
		String value = getFieldOrDefault(index, null);
		
		return ((value == null) ? defaultValue : Float.parseFloat(value));
	}

	/**
	 * Returns the long value of the field at <code>index</code>, or if
	 * the field is empty, <code>defaultValue</code>.
	 * @param index the index of the field whose long value is requested.
	 * @param defaultValue the default value to return for an empty field.
	 * @return the long value of the field at <code>index</code>, or
	 * <code>defaultValue</code> if the field value is empty.
	 */
	public long getLongField(int index, long defaultValue) {
		String value = getFieldOrDefault(index, null);
		
		return ((value == null) ? defaultValue : Long.parseLong(value));
	}
	
	/**
	 * Returns a position from the specified index.  All fields needed to
	 * describe a position are expected to be present in sequence.
	 * @param index the index of the latitude degrees field.  The longitude
	 * hemisphere is expected to be at <code>index + 3</code>.
	 * @return a position object with the parsed latitude and longitude.
	 * @throws IllegalArgumentException if either one of the hemisphere
	 * fields contains an unsupported value.  Only "N"/"S" and "E"/"W" are
	 * supported as hemisphere indicators.
	 */
	public Coordinate getPosition(int index) {
		// Empty fields come back as null, so an empty hemisphere field makes the equals calls
		// below throw NullPointerException.
		String latDeg = getFieldOrDefault(index, null);
		String latHem = getFieldOrDefault(index + 1, null);
		String lonDeg = getFieldOrDefault(index + 2, null);
		String lonHem = getFieldOrDefault(index + 3, null);
		
		int latHemType = 0, lonHemType = 0;
		int lonLength = 0;
		
		if(latHem.equals("N")) {
			latHemType = Coordinate.HEMISPHERE_NORTH;
		}
		else if(latHem.equals("S")) {
			latHemType = Coordinate.HEMISPHERE_SOUTH;
		}
		else {
			throw new IllegalArgumentException("Invalid latitude hemisphere '" +
					latHem + "'");
		}

		if(lonHem.equals("E")) {
			lonHemType = Coordinate.HEMISPHERE_EAST;
		}
		else if(lonHem.equals("W")) {
			lonHemType = Coordinate.HEMISPHERE_WEST;
		}
		else {
			throw new IllegalArgumentException("Invalid longitude hemisphere '" +
					lonHem + "'");
		}
		
		// If the decimal point is at the 5th position, we should read three
		// digits
		if(lonDeg.indexOf('.') == 5) {
			lonLength = 3;
		}
		else {
			lonLength = 2;
		}
		
		// Latitude degrees are always the first two characters, e.g. "4807.038" gives 48 degrees
		// and 7.038 minutes.
		return (new Coordinate(
			Integer.parseInt(latDeg.substring(0, 2)),
			Double.parseDouble(latDeg.substring(2)),
			latHemType,
			Integer.parseInt(lonDeg.substring(0, lonLength)),
			Double.parseDouble(lonDeg.substring(lonLength)),
			lonHemType,
			0.0
		));
	}
	
	/**
	 * Returns a UTC timestamp from the field at <code>index</code>.  The field
	 * is assumed to be of the general form "hhmmss.ss".
	 * @param index the index of the field to read from.
	 * @return a time stamp object with the parsed UTC time, or <code>null</code>
	 * if the field is empty.
	 * @throws IllegalArgumentException if the field at <code>index</code> does
	 * not contain a valid UTC time.
	 */
	public TimeOfDay getUtcTime(int index) {
		String s = getFieldOrDefault(index, null);
		
		if(s == null) {
			return null;
		}
		else if(s.length() < 6) {
			throw new IllegalArgumentException(
				"Field does not contain UTC time");
		}
		else
		{
			return (new TimeOfDay(
				Short.parseShort(s.substring(0, 2)),
				Short.parseShort(s.substring(2, 4)),
				Float.parseFloat(s.substring(4))
			));
		}
	}
	
	/**
	 * Returns the sentence command for this sentence.
	 * @return the command for this sentence, or <code>null</code> if a
	 * <code>null</code> command has been set.
	 */
	public String getCommand() {
		return (this.command);
	}

	/**
	 * Sets the sentence command for this sentence and clears any existing
	 * fields.  Unlike the constructor, the command is not validated.
	 * @param command the command to use.
	 * @see #NmeaSentence(String)
	 */
	public void setCommand(String command) {
		// Clearing the fields keeps a reused sentence from carrying over fields from the previous
		// one.
		this.command = command;
		this.fields.removeAllElements();
	}

	/**
	 * Returns a string representation of this sentence object: the command,
	 * the comma-separated fields and the checksum after a '*'.
	 * @return a string representation of this sentence object.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer(96);
		int checksum = 0;
		
		buffer.append(this.command);
		
		// The checksum is an XOR of every character after the leading '$' or '!' up to the '*',
		// each masked to 8 bits.
		for(int i = 1; i < this.command.length(); i++)
		{
			checksum ^= (((int)this.command.charAt(i)) & 0xFF);
		}
		
		for(int i = 0; i < this.fields.size(); i++) {
			String field = (String)this.fields.elementAt(i);
			
			buffer.append(",").append(field);
			
			checksum ^= (((int)',') & 0xFF);
			
			for(int j = 0; j < field.length(); j++) {
				checksum ^= (((int)field.charAt(j)) & 0xFF);
			}
		}
		
		buffer.append("*");
		// The checksum is always printed as two upper-case hex digits, e.g. 10 becomes "0A".
		if(checksum < 16) { buffer.append(0); }
		buffer.append(Integer.toHexString(checksum).toUpperCase());
		
		return (buffer.toString());
	}

	/**
	 * Returns a value indicating if two NMEA sentences are equal.  Two
	 * sentences are considered equal if all properties are equal.
	 * @param o an object to test for equality.
	 * @return <code>true</code> if <code>o</code> is a NMEA sentence
	 * with equal properties; <code>false</code> otherwise.
	 */
	public boolean equals(Object o) {
		boolean result = false;
		
		result = (o instanceof NmeaSentence);
		
		if(result) {
			NmeaSentence sentence = (NmeaSentence)o;
			
			// A sentence whose command was set to null by setCommand throws NullPointerException
			// here when it is the argument.
			result = sentence.command.equals(this.command) &&
				(sentence.fields.size() == this.fields.size());
			
			for(int i = 0; (i < this.fields.size()) && result; i++) {
				result = this.fields.elementAt(i).equals(
					sentence.fields.elementAt(i));
			}
		}
		
		return (result);
	}	

	/**
	 * Built from the command and the fields, as equals compares them, so equal sentences hash
	 * alike.
	 */
	public int hashCode() {
		int hashCode = this.command.hashCode();
		
		for(int i = 0; i < this.fields.size(); i++) {
			hashCode = 31 * hashCode + this.fields.elementAt(i).hashCode();
		}
		
		return (hashCode);
	}

	/**
	 * Fields are Strings, so sharing the references between the two sentences is enough to keep
	 * them independent.
	 */
	protected Object clone() {
		// The constructor validates the command, so cloning a sentence whose command was set
		// through setCommand without validation can throw.
		NmeaSentence sentence = new NmeaSentence(getCommand());
		
		for(int i = 0; i < this.fields.size(); i++) {
			sentence.fields.addElement(this.fields.elementAt(i));
		}
		
		return (sentence);
	}
}
