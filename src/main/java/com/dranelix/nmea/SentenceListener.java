package com.dranelix.nmea;

/**
 * An interface for classes that want to receive notifications of NMEA
 * 0183 sentences when they are parsed by a
 * {@link NmeaParser NmeaParser} object.
 * @see NmeaSentence
 * @see NmeaParser
 */
public interface SentenceListener {
	/**
	 * Consumes the specified sentence.
	 * @param sentence the sentence that was parsed.
	 */
	public void onSentence(NmeaSentence sentence);
}
