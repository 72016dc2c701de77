/*
 * Checked exception whose no-argument form uses its class name as its message.
 */
package com.melsaren.smartos.exceptions;

public class BadParameterValueException extends Exception
{
	public BadParameterValueException()
	{
		super("BadParameterValueException");
	}
	public BadParameterValueException(String s)
	{
		super(s);
	}
}
