/*
 * Checks NmeaSentence's field readers on $GPRMC sentences built field by field. It covers
 * positions in both hemispheres written back to the same text, an unknown hemisphere refused, and
 * UTC time read from hhmmss with fractional seconds.
 */
package com.dranelix.nmea;

import static org.junit.Assert.*;

import com.dranelix.gps2.TimeOfDay;

import org.junit.Test;

public class NmeaSentenceTest {
	private static NmeaSentence sentence(String[] fields) {
		NmeaSentence sentence = new NmeaSentence("$GPRMC");
		for(int i = 0; i < fields.length; i++) {
			sentence.addField(fields[i]);
		}
		return sentence;
	}

	@Test
	public void positionFieldsReadBackAsTheyWereWrittenInEveryHemisphere() {
		// Each row is latitude, its hemisphere, longitude and its hemisphere, read from field 0
		// on.
		String[][] positions = {{"4807.038", "N", "01131.0", "E"}, {"3357.25", "S", "07040.5", "W"}};
		for(int i = 0; i < positions.length; i++) {
			NmeaSentence written = new NmeaSentence("$GPRMC");
			written.setPosition(sentence(positions[i]).getPosition(0));
			assertEquals(sentence(positions[i]).toString(), written.toString());
		}
		// 3357.25 S is 33 degrees and 57.25 minutes, about -33.9542 degrees, since south is
		// negative.
		assertEquals(-(33 + 57.25 / 60), sentence(positions[1]).getPosition(0).getLatitudeDegrees(), 1e-9);
	}

	@Test(expected = IllegalArgumentException.class)
	public void positionRefusesAnUnknownHemisphere() {
		sentence(new String[] {"4807.038", "X", "01131.0", "E"}).getPosition(0);
	}

	@Test
	public void utcTimeReadsHoursMinutesAndSeconds() {
		TimeOfDay time = sentence(new String[] {"123519.00"}).getUtcTime(0);
		assertEquals(12, time.getHours());
		assertEquals(35, time.getMinutes());
		assertEquals(19f, time.getSeconds(), 0f);
		// An empty field gives null, while a field of only four digits is refused.
		assertNull(sentence(new String[] {""}).getUtcTime(0));
		try {
			sentence(new String[] {"1235"}).getUtcTime(0);
			fail();
		} catch(IllegalArgumentException expected) {
		}
	}
}
