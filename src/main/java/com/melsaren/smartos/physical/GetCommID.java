package com.melsaren.smartos.physical;

import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;

public class GetCommID
{

	public GetCommID()
	{
	}

	String com_string = null;
	/**
	 * Static, so these fields are shared by every instance and every caller.
	 */
	static CommPortIdentifier portId;
	static Enumeration portList;
	SerialPort serialPort = null;


	/**
	 * Check the list of com ports in the system and try to open them one
	 * by one.
	 *
	 * Returns a string of the com port which succeeded, else null.
	 **/
	public String checkForCommID()
	{
		portList = CommPortIdentifier.getPortIdentifiers();


		// Stops at the first serial port that opens. serialPort is cleared once it is closed, so
		// a later call on the same object scans again.
		while (portList.hasMoreElements() && (serialPort == null))
		{
			portId = (CommPortIdentifier) portList.nextElement();

			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
			{
				try {
					// Waits up to 500 ms for the port. A port that is in use is skipped, and the
					// finally block logs every serial port tried.
					serialPort = (SerialPort) portId.open("Checkport",
					                                      500);	
				}	//500 Millisec
				catch (PortInUseException e) {

					} finally {
						System.out.println("SmartOS : Checking SerialPort " + portId.getName());
					}
			}

			if(serialPort != null)
			{
				com_string = portId.getName();
				// The port is only probed and closed at once. The caller opens it again by the
				// returned name.
				serialPort.close();
				serialPort = null;
				break;
			}

			else
			{
				com_string = null;
			}

		}
		return com_string;
 	} 	// checkForCommId

}	//getCommId
