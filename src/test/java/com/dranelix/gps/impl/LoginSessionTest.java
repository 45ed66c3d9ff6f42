/*
 * Checks LoginSession.encode: Pass42 is reversed, each digit d becomes 9-d, and each letter
 * mirrors the alphabet with its case swapped, so s becomes H.
 */
package com.dranelix.gps.impl;

import static org.junit.Assert.*;

import org.junit.Test;

public class LoginSessionTest {
	@Test
	public void thePasswordEncodingReversesAndMirrorsDigitsAndLettersAndDropsTheRest() {
		LoginSession session = new LoginSession(null);
		assertEquals("75HHZk", session.encode("Pass42"));
		assertEquals("09aZ", session.encode("a-Z 09"));
		assertEquals("", session.encode(""));
		assertNull(session.encode(null));
	}
}
