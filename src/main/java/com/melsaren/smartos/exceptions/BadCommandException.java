/*
 * Checked exception whose no-argument form uses its class name as message.
 */
package com.melsaren.smartos.exceptions;

public class BadCommandException extends Exception
{
	public BadCommandException()
	{
		super("BadCommandException");
	}
	public BadCommandException(String s)
	{
		super(s);
	}
}
