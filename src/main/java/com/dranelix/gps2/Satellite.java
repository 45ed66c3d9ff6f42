/*
 * Holds one satellite's number, fixed when it is built, plus elevation, azimuth and
 * signal-to-noise ratio values whose setters reject out-of-range input with
 * IllegalArgumentException.
 */
package com.dranelix.gps2;

public class Satellite {
    private int number;
    /**
     * Elevation, azimuth and signal-to-noise ratio stay 0 until their setters run, and 0 lies
     * inside each setter's accepted range.
     */
    private int elevation;
    private int azimuth;
    private int signalToNoiseRatio;

    /**
     * The number is checked only here and has no setter: 1 and above are accepted, and 0 or a
     * negative number throws.
     */
    public Satellite(int number) {
        if(number < 1) {
            throw new IllegalArgumentException("Satellite number must be " +
                                               "greater than one");
        }

        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    public int getElevation() {
        return elevation;
    }

    public int getAzimuth() {
        return azimuth;
    }

    public int getSignalToNoiseRatio() {
        return signalToNoiseRatio;
    }

    /**
     * Accepts 0 through 359; 360 is rejected, so a full turn must be given as 0.
     */
    public void setAzimuth(int azimuth) {
        if(azimuth < 0 || azimuth >= 360) {
            throw new IllegalArgumentException("Expected 0 <= azimuth < 360; got " +
                                               azimuth);
        }

        this.azimuth = azimuth;
    }

    public void setElevation(int elevation) {
        if(elevation < -90 || elevation > 90) {
            throw new IllegalArgumentException("Expected -90 <= elevation <= 90; got " +
                                               elevation);
        }

        this.elevation = elevation;
    }

    public void setSignalToNoiseRatio(int snr) {
        if(snr < 0) {
            throw new IllegalArgumentException("Expected signalToNoiseRatio >= 0; got " +
                                               snr);
        }

        this.signalToNoiseRatio = snr;
    }
}
