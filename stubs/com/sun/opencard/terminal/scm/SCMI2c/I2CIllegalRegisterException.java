/*
 * Stand-in for an exception of Sun's SCM I2C mapping layer, which no registry serves:
 * a register address that the reader does not have.
 */
package com.sun.opencard.terminal.scm.SCMI2c;

public class I2CIllegalRegisterException extends Exception
{
	public I2CIllegalRegisterException(String message)
	{
		super(message);
	}
}
