/*
 * Holds a time of day as hours, minutes and fractional seconds, all checked by setTime. now()
 * fills one from the default Calendar, and toString writes the three parts as digits with no
 * separators.
 */
package com.dranelix.gps2;

import java.util.Calendar;

public class TimeOfDay {
    private int hours;
    private int minutes;
    private float seconds;

    /**
     * Leaves every field at 0, which is midnight and passes the checks that setTime applies.
     */
    public TimeOfDay() {
    }

    public TimeOfDay(int hours, int minutes, float seconds) {
        setTime(hours, minutes, seconds);
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public float getSeconds() {
        return seconds;
    }

    /**
     * All three values are checked before any is stored, so a rejected call leaves the previous
     * time intact.
     */
    public void setTime(int hours, int minutes, float seconds) {
        if(hours < 0 || hours >= 24) {
            throw new IllegalArgumentException("Invalid hours " + hours);
        }

        if(minutes < 0 || minutes >= 60) {
            throw new IllegalArgumentException("Invalid minutes " + minutes);
        }

        if(seconds < 0 || seconds >= 60) {
            throw new IllegalArgumentException("Invalid seconds " + seconds);
        }

        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public static TimeOfDay now() {
        final Calendar calendar = Calendar.getInstance();
        // Milliseconds become the fraction of the seconds, e.g. 45 s and 250 ms give 45.25; the
        // sum stays below 60 because milliseconds go no higher than 999.
        return new TimeOfDay(calendar.get(Calendar.HOUR_OF_DAY),
                             calendar.get(Calendar.MINUTE),
                             calendar.get(Calendar.SECOND) +
                             ((float)calendar.get(Calendar.MILLISECOND)/1000));
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof TimeOfDay)) {
            return false;
        }

        TimeOfDay tod = (TimeOfDay)obj;

        return tod.hours == hours &&
               tod.minutes == minutes &&
               tod.seconds == seconds;
    }

    public String toString() {
        final StringBuffer buffer = new StringBuffer(10);

        if(hours < 10) {
            buffer.append(0).append(hours);
        } else {
            buffer.append(hours);
        }

        if(minutes < 10) {
            buffer.append(0).append(minutes);
        } else {
            buffer.append(minutes);
        }

        // Seconds print as a float, so 12:05 and 5.0 s give "120505.0".
        if(seconds < 10) {
            buffer.append(0).append(seconds);
        } else {
            buffer.append(seconds);
        }

        return buffer.toString();
    }

    public int hashCode() {
        // Combines the same three fields that equals compares.
        return hours ^ minutes ^ new Float(seconds).hashCode();
    }
}
