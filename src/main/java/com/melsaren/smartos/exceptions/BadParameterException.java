/*
 * Checked exception; the no-argument form leaves the message null.
 */
package com.melsaren.smartos.exceptions;

public class BadParameterException extends Exception
{
	public BadParameterException()
	{
		super();
	}
	public BadParameterException(String s)
	{
		super(s);
	}
}
