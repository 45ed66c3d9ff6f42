/*
 * Checks which input texts NmeaParser delivers as sentences, covering checksums, CR LF framing and
 * the command's form. A listener collects each delivered sentence's printed form.
 */
package com.dranelix.nmea;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class NmeaParserTest {
	private static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";

	/** Returns the sentences the parser delivers for the text, as they print. */
	private static Vector parse(String text) {
		final Vector sentences = new Vector();
		NmeaParser parser = new NmeaParser();
		parser.setListener(new SentenceListener() {
			public void onSentence(NmeaSentence sentence) {
				sentences.addElement(sentence.toString());
			}
		});
		parser.parse(text);
		return sentences;
	}

	@Test
	public void aSentenceWithItsChecksumIsDeliveredAndPrintsTheSameChecksum() {
		assertEquals(GGA, parse(GGA + "\r\n").elementAt(0));
		// Lowercasing flips bit 0x20 in each of the four letters N, E, M and M, which cancels out
		// in the XOR checksum, so 47 still matches.
		assertEquals(1, parse(GGA.toLowerCase().replace("$gpgga", "$GPGGA") + "\r\n").size());
	}

	@Test
	public void aWrongChecksumDropsTheSentence() {
		assertEquals(0, parse(GGA.replace("*47", "*48") + "\r\n").size());
		// A star with no digits after it counts as a wrong checksum too.
		assertEquals(0, parse(GGA.replace("*47", "*") + "\r\n").size());
	}

	@Test
	public void framingNeedsCrLfAndAShortUpperCaseCommand() {
		// A CR without an LF does not end the sentence.
		assertEquals(0, parse(GGA + "\r").size());
		assertEquals(0, parse("$GPGGAXX,1\r\n").size());
		assertEquals(0, parse("$gpgga,1\r\n").size());
		// The empty command is dropped, but the GGA after it is still delivered.
		assertEquals(1, parse("$,1,2\r\n" + GGA + "\r\n").size());
		assertEquals(0, parse("$GPGS,1\r\n").size());
		// A new $ inside an unfinished sentence starts over, so only the GGA comes out.
		Vector restarted = parse("$GPRMC,1,2" + GGA + "\r\n");
		assertEquals(1, restarted.size());
		assertEquals(GGA, restarted.elementAt(0));
	}
}
