/*
 * Stand-in for BlueCove's javax.bluetooth.UUID, used ahead of the BlueCove jar by every JVM on the
 * emulated radio. It has the JSR-82 members; toString gives upper-case hex as the JSR-82 reference
 * implementation does, where BlueCove's gives lower case.
 */
package javax.bluetooth;

/**
 * A 128-bit Bluetooth UUID. Short (16 or 32-bit) UUIDs are placed on the Bluetooth base UUID.
 */
public class UUID {
	private static final String BASE = "00001000800000805F9B34FB";

	/** The 32 upper-case hex digits of the UUID. */
	private String value;

	/**
	 * Creates a UUID from a 16 or 32-bit value.
	 * @throws IllegalArgumentException if the value is outside 0 to 0xFFFFFFFF.
	 */
	public UUID(long uuidValue) {
		this(Long.toHexString(uuidValue), true);
	}

	/**
	 * Creates a UUID from hex digits: at most 8 for a short UUID, at most 32 otherwise.
	 * @throws NullPointerException if <code>uuidValue</code> is <code>null</code>.
	 * @throws IllegalArgumentException if it is empty or too long.
	 * @throws NumberFormatException if it holds a character that is not a hex digit.
	 */
	public UUID(String uuidValue, boolean shortUUID) {
		int length = shortUUID ? 8 : 32;
		if(uuidValue.length() == 0 || uuidValue.length() > length) {
			throw new IllegalArgumentException("UUID length must be 1 to " + length);
		}
		StringBuffer buffer = new StringBuffer(32);
		for(int i = uuidValue.length(); i < length; i++) {
			buffer.append('0');
		}
		for(int i = 0; i < uuidValue.length(); i++) {
			if(Character.digit(uuidValue.charAt(i), 16) == -1) {
				throw new NumberFormatException("Not a hex digit in " + uuidValue);
			}
			buffer.append(Character.toUpperCase(uuidValue.charAt(i)));
		}
		if(shortUUID) {
			buffer.append(BASE);
		}
		this.value = buffer.toString();
	}

	public String toString() {
		return value;
	}

	public boolean equals(Object o) {
		return (o instanceof UUID) && value.equals(((UUID) o).value);
	}

	public int hashCode() {
		return value.hashCode();
	}
}
