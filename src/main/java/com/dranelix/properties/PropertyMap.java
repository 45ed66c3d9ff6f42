/*
 * Stores each key's value in one Hashtable as either a String or a String[], the two forms
 * PropertyFormat reads and writes. Typed getters parse the string form and fall back to their
 * default only when the key is absent. Passing null as the value to either setter removes the key.
 */
package com.dranelix.properties;

import java.util.Enumeration;
import java.util.Hashtable;

public class PropertyMap {
    /**
     * Strings and arrays share one key space, so setting one form replaces the other under the
     * same key.
     */
    private Hashtable values;

    public PropertyMap() {
        this.values = new Hashtable();
    }

    public void setString(String key, String value) {
        if(key == null) {
            throw new IllegalArgumentException("Parameter 'key' cannot be null");
        }

        if(value == null) {
            remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void setArray(String key, String[] array) {
        if(key == null) {
            throw new IllegalArgumentException("Parameter 'key' cannot be null");
        }

        if(array == null) {
            remove(key);
        } else {
            values.put(key, array);
        }
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        if(key == null) {
            throw new IllegalArgumentException("Parameter 'key' cannot be null");
        }

        values.remove(key);
    }

    /**
     * The default applies only to a missing key; a key bound to an array throws instead.
     */
    public String getString(String key, String dflt) {
        if(key == null) {
            throw new IllegalArgumentException("Parameter 'key' cannot be null");
        }

        Object value = values.get(key);

        if(value == null) {
            return dflt;
        } else if(value instanceof String) {
            return (String)value;
        } else {
            throw new IllegalArgumentException("The provided key '" +
                                               key + "' is not mapped to a string");
        }
    }

    /**
     * A missing key gives null rather than a default, and the key is not checked for null as it is
     * in getString.
     */
    public String[] getArray(String key) {
        final Object value = values.get(key);

        if(value == null) {
            return null;
        } else if(value instanceof String[]) {
            return (String[])value;
        } else {
            throw new IllegalArgumentException("Key '" + key + "' is not bound to an array");
        }
    }

    /**
     * A present but non-numeric string, including the "" that a line like "port=" stores, makes
     * parseInt throw NumberFormatException instead of returning the default; getLong and getDouble
     * work the same way.
     */
    public int getInt(String key, int dflt) {
        final String value = getString(key, null);

        if(value == null) {
            return dflt;
        }

        return Integer.parseInt(value);
    }

    public long getLong(String key, long dflt) {
        final String value = getString(key, null);

        if(value == null) {
            return dflt;
        }

        return Long.parseLong(value);
    }

    public double getDouble(String key, double dflt) {
        final String value = getString(key, null);

        if(value == null) {
            return dflt;
        }

        return Double.parseDouble(value);
    }

    /**
     * Order comes from the Hashtable and is the order in which store writes entries.
     */
    public Enumeration keys() {
        return values.keys();
    }

}
