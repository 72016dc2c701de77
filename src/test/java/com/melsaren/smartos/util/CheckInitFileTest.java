/*
 * Round-trips CheckInitFile on c:\windows\javasos.ini. When the file is absent, VerifyInitFile is
 * false; createInitFile writes the port that getParameterString reads back; and a key not written,
 * or an empty file, gives "Not Found". Any existing file is moved aside first and restored at the
 * end.
 */
package com.melsaren.smartos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** The init file that remembers the default serial port. */
public class CheckInitFileTest
{
	@Test
	public void givesBackThePortWrittenAndNotFoundForAMissingSection() throws Exception
	{
		File file = new File("c:\\windows\\javasos.ini");
		File kept = new File(file.getPath() + ".kept");
		// renameTo returns false when there is no file, so existed records whether there is one to
		// restore.
		boolean existed = file.renameTo(kept);
		try
		{
			CheckInitFile initFile = new CheckInitFile();
			assertFalse(initFile.VerifyInitFile());
			initFile.createInitFile("COM7");
			assertTrue(initFile.VerifyInitFile());
			initFile.openInitFile();
			assertEquals("COM7", initFile.getParameterString("Default Port"));
			initFile.closeInitFile();
			initFile.openInitFile();
			assertEquals("Not Found", initFile.getParameterString("Speed"));
			initFile.closeInitFile();
			// FileWriter truncates the file, leaving it empty.
			new FileWriter(file).close();
			initFile.openInitFile();
			assertEquals("Not Found", initFile.getParameterString("Default Port"));
			initFile.closeInitFile();
		}
		finally
		{
			// The test's file is deleted first, so the kept file can be renamed back into its
			// place.
			file.delete();
			if (existed)
				kept.renameTo(file);
		}
	}
}
