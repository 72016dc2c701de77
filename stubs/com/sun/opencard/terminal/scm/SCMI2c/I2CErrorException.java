/*
 * Stand-in for an exception of Sun's SCM I2C mapping layer, which no registry serves:
 * the mapping layer failed.
 */
package com.sun.opencard.terminal.scm.SCMI2c;

public class I2CErrorException extends Exception
{
	public I2CErrorException(String message)
	{
		super(message);
	}
}
