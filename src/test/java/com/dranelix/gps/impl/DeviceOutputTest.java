package com.dranelix.gps.impl;

import static org.junit.Assert.*;

import org.junit.Test;

public class DeviceOutputTest {
	@Test
	public void thePasswordEncodingReversesAndMirrorsDigitsAndLettersAndDropsTheRest() {
		DeviceOutput output = new DeviceOutput(null);
		assertEquals("75HHZk", output.encode("Pass42"));
		assertEquals("09aZ", output.encode("a-Z 09"));
		assertEquals("", output.encode(""));
		assertNull(output.encode(null));
	}
}
