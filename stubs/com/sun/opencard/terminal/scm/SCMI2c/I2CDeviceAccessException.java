/*
 * Stand-in for an exception of Sun's SCM I2C mapping layer, which no registry serves:
 * the I2C device cannot be opened or reached.
 */
package com.sun.opencard.terminal.scm.SCMI2c;

public class I2CDeviceAccessException extends Exception
{
	public I2CDeviceAccessException(String message)
	{
		super(message);
	}
}
