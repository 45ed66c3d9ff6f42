package com.dranelix.gps2;

public class GeoMath {
    /**
     * Approximate the arc cosine of the given value with a series expansion.
     * The returned value is in radians.
     * @param value the value to calculate the arc cosine of.
     * @return the arc cosine for the provided value.
     */
    public static double arccos(double value) {
        if(value < -1 || value > 1) {
            throw new IllegalArgumentException("Argument to cos^-1 must be in range -1 <= x <= 1");
        }
        if(value < 0) {
            return Math.PI - arccos(-value);
        }

        // The angle is halved twice, so the arc sine series below only sees arguments up to
        // sin(PI/8), where it is accurate; near 1 it would be off by a quarter radian.
        value = Math.sqrt((1 - Math.sqrt((1 + value)/2))/2);
        return 4*(value + (1/6.0)*value*value*value + (3/40.0)*value*value*value*value*value +
            (5/112.0)*value*value*value*value*value*value*value + (35/1152.0)*
            value*value*value*value*value*value*value*value*value);
    }

    /**
     * The third parameter is used as the sphere radius, not a height above it; callers pass the
     * Earth radius.
     */
    public static double[] toCartesian(double latitude, double longitude,
                                       double altitude) {
        // Polar angle measured from the pole
        final double theta = Math.PI/2 - latitude;
        final double phi = longitude;

        return new double[] { altitude*Math.sin(theta)*Math.cos(phi),
                              altitude*Math.sin(theta)*Math.sin(phi),
                              altitude*Math.cos(theta) };
    }
}
