package com.dranelix.gps2;

/**
 * This class represents a point at Earths surface. Each point is defined using
 * latitude and longitude in radians and an altitude.
 */
public class Coordinate {
    /**
     * Longitude is kept in [0, 2*PI): west longitudes are stored as 2*PI minus their magnitude, so
     * 90 degrees west becomes 3*PI/2.
     */
    public static final double ZERO = 0.0;

    /** This value is defined as PI*2. */
    public static final double TWO_PI = 6.283185307179586;

    /** This value is defined as -PI/2. */
    public static final double MIN_LATITUDE = -1.5707963267948966;

    /** This value is defined as PI/2. */
    public static final double MAX_LATITUDE = 1.5707963267948966;

    /** The coordinate is in the northern latitude hemisphere. */
    public static final int HEMISPHERE_NORTH = 1;

    /** The coordinate is in the southern latitude hemisphere. */
    public static final int HEMISPHERE_SOUTH = 2;

    /** The coordinate is in the eastern longitude hemisphere. */
    public static final int HEMISPHERE_EAST = 3;

    /** The coordinate is in the western longitude hemisphere. */
    public static final int HEMISPHERE_WEST = 4;

    public static final int LATITUDE_HEMISPHERE_NORTH = HEMISPHERE_NORTH;
    public static final int LATITUDE_HEMISPHERE_SOUTH = HEMISPHERE_SOUTH;
    public static final int LONGITUDE_HEMISPHERE_EAST = HEMISPHERE_EAST;

    public static final int DISTANCE_GREAT_CIRCLE = 1;
    public static final int DISTANCE_CARTESIAN = 2;

    /** The latitude with respect to the equator, on the range of
        [-PI/2, PI/2]. */
    private double latitude;
    /** The longitude, on the range of [0, 2*PI). */
    private double longitude;
    /** The altitude. */
    private double altitude;

    /**
     * Create a new Coordinate instance.
     * @param latitude the latitude in the range of [-PI/2, PI/2].
     * @param longitude the longitude in the range of [0, 2*PI).
     * @param altitude the altitude.
     * @throws IllegalArgumentException if latitude or longitude is out of range
     */
    public Coordinate(double latitude, double longitude, double altitude) {
        setLatitude(latitude);
        setLongitude(longitude);
        setAltitude(altitude);
    }

    /**
     * The degree and minute parts combine as degrees + minutes/60; 59 degrees 30 minutes gives
     * 59.5 degrees before conversion to radians.
     */
    public Coordinate(int latitudeDegrees, double latitudeMinutes,
                      int latitudeHemisphere,
                      int longitudeDegrees, double longitudeMinutes,
                      int longitudeHemisphere,
                      double altitude) {
        final double actualLatMinutes = (double)latitudeDegrees + latitudeMinutes/60.0;
        final double actualLongMinutes = (double)longitudeDegrees + longitudeMinutes/60.0;

        // Altitude is set first; the hemisphere checks below can still throw, leaving a half-built
        // object unreachable.
        setAltitude(altitude);

        switch(latitudeHemisphere) {
        case Coordinate.HEMISPHERE_NORTH:
            setLatitude(Math.toRadians(actualLatMinutes));
            break;
        case Coordinate.HEMISPHERE_SOUTH:
            setLatitude(-Math.toRadians(actualLatMinutes));
            break;
        default:
            throw new IllegalArgumentException("Invalid latitude hemisphere. Expected North or South.");
        }

        switch(longitudeHemisphere) {
        case Coordinate.HEMISPHERE_EAST:
            setLongitude(Math.toRadians(actualLongMinutes));
            break;
        case Coordinate.HEMISPHERE_WEST:
            // 0 degrees west would give exactly 2*PI, which setLongitude rejects, so it is mapped
            // to 0 instead.
            if(actualLongMinutes == 0) {
                setLongitude(0.0);
            } else {
                setLongitude(Coordinate.TWO_PI - Math.toRadians(actualLongMinutes));
            }
            break;
        default:
            throw new IllegalArgumentException("Invalid longitude hemisphere. Expected East or West.");
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public int getLatitudeHemisphere() {
        if(latitude >= 0) {
            return HEMISPHERE_NORTH;
        } else {
            return HEMISPHERE_SOUTH;
        }
    }

    public int getLongitudeHemisphere() {
        // Exactly PI (180 degrees) counts as east.
        if(longitude <= Math.PI) {
            return HEMISPHERE_EAST;
        } else {
            return HEMISPHERE_WEST;
        }
    }

    /**
     * Set the latitude. The latitude must be in the range of
     * [-PI/2, PI/2].
     * @param latitude the latitude in the range of [-PI/2, PI/2].
     * @throws IllegalArgumentException if the latitude is out of range
     */
    public void setLatitude(double latitude) {
        if(latitude < MIN_LATITUDE || latitude > MAX_LATITUDE) {
            throw new IllegalArgumentException("Latitude must be in range " +
                                               "[-PI/2, PI/2]");
        }

        this.latitude = latitude;
    }

    /**
     * Set the longitude. The longitude must be in the range of
     * [0, 2*PI).
     * @param longitude the longitude in the range of [0, 2*PI).
     * @throws IllegalArgumentException if the longitude is out of range
     */
    public void setLongitude(double longitude) {
        if(longitude < ZERO || longitude >= TWO_PI) {
            throw new IllegalArgumentException("Longitude must be in range " +
                                               "[0, 2*PI)");
        }

        this.longitude = longitude;
    }

    /**
     * Set the altitude.
     * @param altitude the altitude
     */
    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    /**
     * Distance in meters on a sphere of radius 6372795.477598 m; altitude is ignored by both
     * methods, and an unknown method throws.
     */
    public double distanceTo(Coordinate coordinate, int method) {
        switch(method) {
        case DISTANCE_GREAT_CIRCLE:
            // 6.372795477598E06 is the Earth radius in meters
            return 6.372795477598E06*(GeoMath.arccos(Math.sin(latitude)*Math.sin(coordinate.latitude) +
                                             Math.cos(latitude)*Math.cos(coordinate.latitude)*
                                             Math.cos(longitude - coordinate.longitude)));
        case DISTANCE_CARTESIAN:
            // Straight-line chord through the sphere, always no longer than the great-circle arc.
            final double[] thisLoc =
                GeoMath.toCartesian(latitude, longitude, 6.372795477598E06);
            final double[] targetLoc =
                GeoMath.toCartesian(coordinate.getLatitude(),
                                    coordinate.getLongitude(), 6.372795477598E06);

            final double xDiff = thisLoc[0] - targetLoc[0];
            final double yDiff = thisLoc[1] - targetLoc[1];
            final double zDiff = thisLoc[2] - targetLoc[2];

            return Math.sqrt(xDiff*xDiff + yDiff*yDiff + zDiff*zDiff);
        default:
            throw new IllegalArgumentException("Invalid method");
        }
    }

    public double getLatitudeDegrees() {
        return Math.toDegrees(latitude);
    }

    public double getLongitudeDegrees() {
        return Math.toDegrees(longitude);
    }

    /**
     * Fractional degrees as minutes, e.g. 59.25 degrees gives 15.0; -59.25 gives 15.0 as well,
     * with the sign only in getLatitudeHemisphere.
     */
    public double getLatitudeMinutes() {
        final double absLatitude = Math.abs(getLatitudeDegrees());
        return (absLatitude - Math.floor(absLatitude))*60;
    }

    /**
     * West longitudes are measured from 360, so 0.25 degrees west (stored as 359.75) gives 15.0.
     */
    public double getLongitudeMinutes() {
        final double absLongitude = (getLongitudeHemisphere() == HEMISPHERE_WEST) ?
            360 - getLongitudeDegrees() : getLongitudeDegrees();
        return (absLongitude - Math.floor(absLongitude))*60;
    }

    /**
     * Exact double comparison: coordinates differing only by rounding are unequal.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof Coordinate)) {
            return false;
        }

        final Coordinate c = (Coordinate)obj;

        return c.latitude == latitude &&
               c.longitude == longitude &&
               c.altitude == altitude;
    }

    /**
     * Built from the same three fields as equals, so equal coordinates hash alike; adding 0.0
     * turns -0.0, which equals takes for 0.0, into 0.0.
     */
    public int hashCode() {
        return new Double(latitude + 0.0).hashCode() ^
               new Double(longitude + 0.0).hashCode() ^
               new Double(altitude + 0.0).hashCode();
    }

    public String toString() {
        return getClass().getName() + "[latitude = " + Math.toDegrees(latitude) + ", " +
            "longitude = " + Math.toDegrees(longitude) + ", altitude = " +
            altitude + "]";
    }
}
