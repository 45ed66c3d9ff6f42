/*
 * Reads and writes a line-based text format that maps each key to either a string or a bracketed,
 * comma-separated array, with a PropertyMap as the in-memory form. load runs a state machine over
 * the stream one character at a time until end of input, and store writes each map entry back as
 * one key=value line. Input bytes are cast straight to char, and output goes through
 * String.getBytes in the platform default encoding.
 */
package com.dranelix.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class PropertyFormat {
    /**
     * START expects a key's first character, KEY collects key text until '=', AFTER_EQUALS chooses
     * between an empty, plain or array value, VALUE and ARRAY collect that value, and LINE_END
     * needs a newline or end of input after ']'.
     */
    private static final int STATE_START = 0;
    private static final int STATE_KEY = 1;
    private static final int STATE_VALUE = 2;
    private static final int STATE_ARRAY = 3;
    private static final int STATE_AFTER_EQUALS = 4;
    private static final int STATE_LINE_END = 5;

    /**
     * Reads lines of the form key=value or key=[a,b,c] until the end of the stream.
     */
    public static PropertyMap load(InputStream is)
        throws IOException, PropertyFormatException {
        // One buffer holds first the key text and then the value text, and it is cleared at each
        // switch between them; lineEnded is set only when read returns -1 in a state that allows
        // end of input.
        int state = STATE_START;
        StringBuffer value = new StringBuffer(64);
        boolean lineEnded = false;
        String key = null;
        PropertyMap map = new PropertyMap();
        Vector arrayValues = null;

        while(!lineEnded) {
            final int c = is.read();

            switch(state) {
            // An empty line at STATE_START fails as "Malformed key" on its newline.
            case STATE_START:
                switch(c) {
                case -1:
                    lineEnded = true;
                    break;
                case '\n':
                    throw new PropertyFormatException("Malformed key");
                default:
                    state = STATE_KEY;
                    // Any character starts a key here, even '=', so the line "=a=b" maps key "=a"
                    // to "b".
                    value.append((char)c);
                    break;
                }

                break;
            case STATE_KEY:
                switch(c) {
                case -1:
                case '\n':
                    throw new PropertyFormatException("Malformed key");
                case '=':
                    state = STATE_AFTER_EQUALS;
                    break;
                default:
                    value.append((char)c);
                    break;
                }

                // Reached only after '=', because the other ways out of KEY throw.
                if(state != STATE_KEY) {
                    key = value.toString();
                    value.delete(0, value.length());
                }

                break;
            // Nothing is trimmed: "a = b" stores key "a " with value " b", and a '\r' before the
            // newline stays at the end of the value.
            case STATE_VALUE:
                switch(c) {
                case -1:
                    lineEnded = true;
                    break;
                // Newline and end of input both drop out of the inner switch to store the value,
                // while other characters skip that through continue.
                case '\n':
                    break;
                default:
                    value.append((char)c);
                    continue;
                }

                map.setString(key, value.toString());
                value.delete(0, value.length());
                state = STATE_START;

                break;
            // Elements are split only at ',' and ']' with no escaping or trimming, so "[a, b]"
            // gives "a" and " b", "[]" gives one empty string, and a newline before ']' becomes
            // part of an element.
            case STATE_ARRAY:
                switch(c) {
                case -1:
                    throw new PropertyFormatException("Unterminated array");
                case ',':
                    if(arrayValues == null) {
                        arrayValues = new Vector();
                    }

                    arrayValues.addElement(value.toString());
                    value.delete(0, value.length());
                    break;
                case ']':
                    String[] strings = null;

                    if(arrayValues == null) {
                        arrayValues = new Vector();
                    }

                    arrayValues.addElement(value.toString());
                    value.delete(0, value.length());

                    strings = new String[arrayValues.size()];

                    for(int i=0;i<arrayValues.size();i+=1) {
                        strings[i] = (String)arrayValues.elementAt(i);
                    }

                    map.setArray(key, strings);
                    // Cleared so the next array line starts a new Vector instead of adding to this
                    // one.
                    arrayValues = null;

                    state = STATE_LINE_END;
                    break;
                default:
                    value.append((char)c);
                    break;
                }

                break;
            case STATE_AFTER_EQUALS:
                switch(c) {
                case '[':
                    state = STATE_ARRAY;
                    break;
                // Falls through, so "key=" at end of input still stores an empty string before the
                // loop stops.
                case -1:
                    lineEnded = true;
                    // FALLTHROUGH
                case '\n':
                    state = STATE_START;
                    map.setString(key, "");
                    break;
                default:
                    value.append((char)c);
                    state = STATE_VALUE;
                    break;
                }

                break;
            case STATE_LINE_END:
                switch(c) {
                case -1:
                    lineEnded = true;
                    // FALLTHROUGH
                case '\n':
                    state = STATE_START;
                    break;
                // Text after ']', as in "[a]x", is rejected.
                default:
                    throw new PropertyFormatException("Expected line feed or EOF");
                }

                break;
            }
        }

        // Duplicate keys are not rejected; the map's put lets a later line replace an earlier
        // value.
        return map;
    }

    /**
     * Entries are written in the map's key enumeration order, each ending in "\n". Nothing is
     * escaped, so a value that contains a newline, or an array element that contains ',' or ']',
     * reads back differently through load.
     */
    public static void store(PropertyMap map, OutputStream os)
        throws IOException {
        final Enumeration e = map.keys();

        while(e.hasMoreElements()) {
            final String key = (String)e.nextElement();
            final Object value = map.getValue(key);

            os.write(key.getBytes());
            os.write("=".getBytes());

            // Any value that is not a String is cast to String[], the only other type the map's
            // setters store; an empty array writes "[]", which load reads back as one empty
            // element.
            if(value instanceof String) {
                os.write(((String)value).getBytes());
            } else {
                String[] values = (String[])value;

                os.write("[".getBytes());

                for(int i=0;i<values.length;i+=1) {
                    os.write(values[i].getBytes());

                    if(i != values.length-1) {
                        os.write(",".getBytes());
                    }
                }

                os.write("]".getBytes());
            }

            os.write("\n".getBytes());
        }
    }
}
