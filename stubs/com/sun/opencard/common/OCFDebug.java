/*
 * Stand-in for the OpenCard Framework's debug output class, which no registry serves.
 * Only the member that SmartOS calls is here.
 */
package com.sun.opencard.common;

public class OCFDebug
{
	/** Writes the line to standard error. */
	public static void debugln(String line)
	{
		System.err.println(line);
	}
}
