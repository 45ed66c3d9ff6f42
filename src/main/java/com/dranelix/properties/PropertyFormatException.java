/*
 * Checked exception that load throws when input breaks the line format.
 */
package com.dranelix.properties;

public class PropertyFormatException extends Exception {
    public PropertyFormatException() {
        super();
    }

    public PropertyFormatException(String message) {
        super(message);
    }
}
