/*
 * Checks Coordinate's minute accessors and its great-circle distance on two points one minute of
 * latitude apart.
 */
package com.dranelix.gps2;

import static org.junit.Assert.*;

import org.junit.Test;

public class CoordinateTest {
	@Test
	public void minutesReadTheSameInEveryHemisphere() {
		// Minutes are given as magnitudes; the southern and western hemispheres must not negate
		// them.
		Coordinate southWest = new Coordinate(59, 15.0, Coordinate.HEMISPHERE_SOUTH, 0, 15.0,
				Coordinate.HEMISPHERE_WEST, 0.0);
		assertEquals(15.0, southWest.getLatitudeMinutes(), 1e-9);
		assertEquals(15.0, southWest.getLongitudeMinutes(), 1e-9);
	}

	@Test
	public void theGreatCircleDistanceOfOneMinuteOfLatitudeIsANauticalMile() {
		Coordinate from = new Coordinate(59, 20.0, Coordinate.HEMISPHERE_NORTH, 18, 3.0,
				Coordinate.HEMISPHERE_EAST, 0.0);
		Coordinate to = new Coordinate(59, 21.0, Coordinate.HEMISPHERE_NORTH, 18, 3.0,
				Coordinate.HEMISPHERE_EAST, 0.0);
		// One minute of arc is pi/10800 radians, and times this radius that is about 1854 m,
		// checked to within one meter.
		assertEquals(6.372795477598E06 * Math.PI / 10800, from.distanceTo(to, Coordinate.DISTANCE_GREAT_CIRCLE), 1.0);
		assertEquals(0.0, from.distanceTo(from, Coordinate.DISTANCE_GREAT_CIRCLE), 1.0);
	}
}
