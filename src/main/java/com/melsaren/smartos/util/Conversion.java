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
	 * @param value - The byte to convert.
	 */
	public static short byteToUShort(byte value)
	{
		// The byte is sign-extended, so for example byte -1 becomes -1 before the mask turns it
		// into 255.
		return (short)(value & 0xFF);
	}

}
