package com.melsaren.smartos.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class CheckInitFile
{
	private BufferedReader m_rInitFile; /* The .ini file */

	private FileReader m_rFileReader; /* Reader for the .ini file */

	private String m_sCurrentLine = null; /* The current line from the .ini file */

	private int m_nCurrentLineLength = 0; /* The length of the current line from
											 the .ini file */

	private String m_sParameterString = null; /* The current parameter from the initialisation 
                                                 file */

	private String m_sInitFileName = "c:\\windows\\javasos.ini"; /* The initialisation 
                                                                    file name */

	private static final char START_MARKER = '[';

	private static final char END_MARKER = ']';

	private static final char COMMENT_MARKER = '#';

	/**
	 * <p>
	 * Opens the Init file creating the required objects.
	 * </p>
	 * 
	 * @throws IOException
	 *             If the file cannot be opened.
	 */
	public void openInitFile() throws IOException
	{
		m_rInitFile = new BufferedReader(new FileReader(m_sInitFileName));
	}

	/**
	 * <p>
	 * Closes the initialisation file tidying up the files and readers used for
	 * the file.
	 * </p>
	 * 
	 * @throws IOException
	 *             If the file cannot be closed.
	 */
	public void closeInitFile() throws IOException
	{
		m_rInitFile.close();
	}

	/**
	 * <p>
	 * This method creates the initialisation file with a set of special default
	 * settings specifically for other programs.
	 * </p>
	 * 
	 * <p>
	 * Do NOT assume you can create your own settings it will not work but make
	 * sure that this method works hand in hand with getParameterString method.
	 * </p>
	 * 
	 * @param a_port
	 *            The port requested by the user so that communications can be
	 *            initialised to.
	 * 
	 * @throws IOException
	 *             If the file cannot be written.
	 */
	public void createInitFile(String a_port) throws IOException
	{
		BufferedWriter m_rNewInitFile;

		m_rNewInitFile = new BufferedWriter(new FileWriter(m_sInitFileName, true));
		m_rNewInitFile.write("SmartOS Version 1.0" + END_MARKER);
		m_rNewInitFile.newLine();

		m_rNewInitFile.write("Please do not edit this section yourself.");
		m_rNewInitFile.newLine();
		m_rNewInitFile.newLine();

		m_rNewInitFile.write(START_MARKER + "Default Port" + END_MARKER);
		m_rNewInitFile.newLine();
		m_rNewInitFile.write(a_port);
		m_rNewInitFile.newLine();
		m_rNewInitFile.flush();
		m_rNewInitFile.close();
	}

	/**
	 * <p>
	 * This retrieves parameters from the initialisation file created by
	 * createInitFile. This system is best used in situations where only small
	 * amounts of data is to be stored in this file. This does not work like
	 * the Windows initialisation system.
	 * </p>
	 * 
	 * @param a_parameter
	 *            The section name whose following line is returned.
	 * 
	 * @return The line after the section, "Not Found", or null on a read error.
	 */
	public String getParameterString(String a_parameter)
	{
		String retstr = null;

		try
		{
			retstr = "Not Found";
			m_sCurrentLine = m_rInitFile.readLine();

		}
		catch (IOException i_exception)
		{
			System.out.println("SmartOS : Error In Reading Init File ");
			return (null);
		}

		while (m_sCurrentLine != null)
		{
			m_sParameterString = null;
			m_nCurrentLineLength = m_sCurrentLine.length();

			try
			{
				m_sParameterString = analyseString();
			}
			catch (IOException i_exception)
			{
				System.out.println("SmartOS : Error In Reading Init File ");
				return (null);
			}

			if (m_sParameterString != null)
			{
				if (a_parameter.equals(m_sParameterString))
				{
					try
					{
						retstr = m_rInitFile.readLine().trim();
						break;
					}
					catch (IOException i_exception)
					{
						System.out.println("SmartOS : Error In Reading Init File ");
						return (null);
					}
				}
				else
				{
					retstr = "Not Found";
				}
			}

			try
			{
				retstr = "Not Found";
				m_sCurrentLine = m_rInitFile.readLine();
			}
			catch (IOException i_exception)
			{
				System.out.println("SmartOS : Error In Reading Init File ");
				return (null);
			}
		}

		if (retstr.equals("Not Found"))
		{
			if (a_parameter.equals("Default Port"))
			{
				System.out.println("SmartOS : Error In Retrieving Parameter in " + m_sInitFileName);
				System.out
						.println("SmartOS : Please delete this file and rerun smartos again.");
			}
		}

		return (retstr);
	}

	/**
	 * <p>
	 * Inspects the line to see if the first char is START_MARKER, if so, then a
	 * valid parameter must exist and it will be returned in the string variable,
	 * if the first character is not START_MARKER then null is returned.
	 * </p>
	 * 
	 * @throws IOException
	 *             Declared but not thrown.
	 */
	private String analyseString() throws IOException
	{
		if (m_sCurrentLine.length() == 0) return (null);

		if (m_sCurrentLine.charAt(0) == COMMENT_MARKER) return (null);

		if (m_sCurrentLine.charAt(0) == START_MARKER)
		{
			return (m_sCurrentLine.substring(1, m_nCurrentLineLength - 1));
		}
		return (null);
	}

	/**
	 * <p>
	 * Checks whether the file is present or not; returns false only if the
	 * file cannot be found.
	 * </p>
	 */
	public boolean VerifyInitFile()
	{
		try
		{
			FileInputStream in = new FileInputStream(m_sInitFileName);
			in.close();
		}
		catch (FileNotFoundException i_exception)
		{
			return (false);
		}
		catch (IOException j_exception)
		{
		}
		return (true);
	}
}
