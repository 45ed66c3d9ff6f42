/*
 * Keeps one Satellite per number in a Hashtable keyed by Integer, creating each one on first
 * request.
 */
package com.dranelix.gps2;

import java.util.Enumeration;
import java.util.Hashtable;

public class SatelliteRegistry {
    private Hashtable satellites;

    public SatelliteRegistry() {
        this.satellites = new Hashtable();
    }

    /**
     * Later calls with the same number return the same shared object, so updates made through it
     * are seen by every caller.
     */
    public Satellite getOrCreateSatellite(int number) {
        final Integer key = new Integer(number);

        Satellite sat = (Satellite)satellites.get(key);

        if(sat == null) {
            sat = new Satellite(number);

            satellites.put(key, sat);
        }

        return sat;
    }

    public Satellite[] getSatellites() {
        final Satellite[] list = new Satellite[satellites.size()];
        int pos = 0;

        // Order follows the Hashtable's key enumeration, not satellite number.
        for(Enumeration e=satellites.keys();e.hasMoreElements();) {
            list[pos++] = (Satellite)satellites.get(e.nextElement());
        }

        return list;
    }
}
