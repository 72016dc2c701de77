package com.melsaren.smartos.util;

/**
 * <p>
 * A set of conversion utility methods.
 * </p>
 * 
 * <p>
 * Currently this only consists of one method that is byteToUShort so
 * add your own.
 * </p>
 * 
 */
public class Conversion
{
	/**
	 * <p>
	 * This converts a byte into a short holding its unsigned value (0 to 255).
	 * </p>
	 * 
	 * @param time_ms - The byte to convert.
	 */
	public static short byteToUShort(byte time_ms)
	{
		// The cast sign-extends, so for example byte -1 becomes short -1 before the mask turns it
		// into 255.
		short two_bytes = (short)time_ms;
		two_bytes = (short)(two_bytes & 0xFF);
		return (two_bytes);
	}

}
