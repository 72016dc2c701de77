package com.melsaren.smartos.physical;

import com.melsaren.smartos.exceptions.CommunicationException;
import com.melsaren.smartos.exceptions.TimeOutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * <p>
 * This is the serial port driver, it accepts incoming data from the serial
 * port and separates messages to the best of its ability. It also writes the
 * commands back to the serial port and <em>must</em> be given time to
 * initialise after it is opened.
 * </p>
 */
public class SerialPortAccess implements SerialPortEventListener
{
	private boolean verbose = false;

	SerialPort m_rPort;

	private byte[] SerialBuf = new byte[SerialBufferSize];
	private int SB_Len = 0;
	private int lastPacket = 0;
	private final static int SerialBufferSize = 4096;

	// Listener that card events are passed to
	protected SerialLinkListener m_rSerialLinkListener = null;

	private CardEvent scEvent = null;

	public OutputStream os;
	public InputStream is;

	private byte cardState;

	/**
	 * <p>
	 * This constructor sets up the serial port driver. If the port is not there
	 * or it has some other problem an exception is thrown.
	 * </p>
	 * 
	 * @param a_port
	 *            This is the name of the serial port the computer attempts to
	 *            connect with.
	 * 
	 * @throws CommunicationException
	 *             If there is an I/O or any other error a CommunicationException
	 *             is thrown.
	 * @throws TimeOutException
	 *             Declared but not thrown by this constructor.
	 */
	public SerialPortAccess(String a_port) throws CommunicationException, TimeOutException
	{
		CommPortIdentifier portId;
		portId = null;
		m_rPort = null;

		try
		{
			portId = CommPortIdentifier.getPortIdentifier(a_port);
			// The owner name identifies this application to other programs asking who holds the
			// port; 3000 is the open timeout in milliseconds.
			m_rPort = (SerialPort)portId.open("SmartOS SerialDrive", 3000);
		}
		catch (PortInUseException i_exception)
		{
			throw new CommunicationException();
		}
		catch (NoSuchPortException i_exception)
		{
			throw new CommunicationException();
		}

		try
		{
			// Fixed framing of 8 data bits, 1 stop bit and no parity at 9600 baud; switchBaudrate
			// changes only the speed.
			m_rPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
			// Give the reader time to settle before starting communications.
			try
			{
				Thread.sleep(3000);
			}
			catch (InterruptedException i_exception)
			{
			}

			os = m_rPort.getOutputStream();
			is = m_rPort.getInputStream();
			// A 1 ms receive timeout keeps reads in serialEvent and switchBaudrate from blocking
			// when fewer bytes arrived than asked for.
			m_rPort.enableReceiveTimeout(1);
			// Only one listener is allowed per port, so a second registration fails with
			// TooManyListenersException and becomes a CommunicationException.
			m_rPort.addEventListener(this);

			m_rPort.notifyOnDataAvailable(true);
			m_rPort.notifyOnDSR(true);
		}
		catch (UnsupportedCommOperationException i_exception)
		{
			m_rPort.close();
			throw new CommunicationException();
		}
		catch (IOException i_exception)
		{
			m_rPort.close();
			throw new CommunicationException();
		}
		catch (TooManyListenersException i_exception)
		{
			m_rPort.close();
			throw new CommunicationException();
		}
		debug(" Port init ok");
	}

	/**
	 * <p>
	 * This switches the serial port speed to that required and discards
	 * whatever is pending on the input stream.
	 * </p>
	 * 
	 * @param a_new_rate
	 *            This is the new baudrate that the computer needs to negotiate
	 *            to.
	 * 
	 * @throws CommunicationException
	 *             All exceptions here must be an I/O or serial problem.
	 */
	synchronized public void switchBaudrate(int a_new_rate) throws CommunicationException
	{
		try
		{
			m_rPort.setSerialPortParams(a_new_rate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);

			// Reads and discards up to 1024 pending bytes, so anything sent at the old speed is
			// dropped from the stream; SerialBuf keeps what was already taken in.
			is.read(new byte[1024], 0, 1024);
		}
		catch (UnsupportedCommOperationException i_exception)
		{
			throw new CommunicationException();
		}
		catch (IOException i_exception)
		{
			throw new CommunicationException();
		}

		debug("Change Baudrate");
	}

	/**
	 * <p>
	 * This closes the streams and the serial port and removes the event
	 * listener. Without doing this the serial port will not be freed up.
	 * </p>
	 * 
	 * @throws CommunicationException
	 *             If anything goes wrong with the closing of the streams
	 * 
	 */
	public void close() throws CommunicationException
	{
		try
		{
			os.close();
			is.close();
		}
		catch (IOException i_exception)
		{
			debug("Close In and out stream ERROR");
			throw new CommunicationException();
		}
		finally
		{
			// The listener is removed before the port is closed so no serialEvent runs against
			// closed streams.
			m_rPort.removeEventListener();
			m_rPort.close();
		}

		debug("Close Serial Port OK");
	}

	/**
	 * <p>
	 * Everything that has to be set up is carried out in the constructor so
	 * this does nothing beyond a debug message.
	 * </p>
	 * @throws CommunicationException
	 *             All exceptions should be I/O or serial in nature.
	 */
	public void init() throws CommunicationException
	{
		debug("Init Serial port ok");
	}

	/**
	 * <p>
	 * This method copies the currently stored data from the serial buffer into
	 * the <em>buffer</em> byte array. It copies the number requested or, if
	 * fewer are stored, all the bytes in SerialBuf. The serial input buffer is
	 * updated to remove the copied data.
	 * </p>
	 * 
	 * @param buffer
	 *            The byte array the data is copied into.
	 * @param offset
	 *            This is the offset in the byte buffer where the data is placed.
	 * @param len
	 *            This is the number of bytes requested by the program.
	 * 
	 * @return Returns the number of bytes actually read
	 */
	synchronized public int read(byte[] buffer, int offset, int len)
	{
		int i;

		// Asking for more than is buffered returns only what is there; with an empty buffer
		// nothing is copied and 0 is returned.
		if (SB_Len < len) len = SB_Len;

		for (i = offset; i < offset + len; i++)
			buffer[i] = SerialBuf[i - offset];

		// Shifts the unread bytes to the front; for example with 10 bytes held and 4 read, bytes 4
		// to 9 move to 0 to 5 and SB_Len becomes 6.
		for (i = 0; i < SB_Len - len; i++)
			SerialBuf[i] = SerialBuf[i + len];

		SB_Len -= len;
		// lastPacket marks the end of the last complete packet, so it moves back by the bytes
		// removed and stops at zero.
		lastPacket -= len;
		if (lastPacket < 0) lastPacket = 0;

		debug("Read  " + len + " bytes");

		return (len);
	}

	/**
	 * <p>
	 * This method waits briefly and then returns the number of bytes held in
	 * the serial buffer.
	 * </p>
	 * 
	 * @return Returns the buffer size.
	 */
	synchronized public int getBufSize()
	{
		// Both branches wait 1 ms; the wait releases the lock so serialEvent can add data before
		// the length is returned.
		if (SB_Len == 0)
			try
			{
				wait(1);
			}
			catch (InterruptedException e)
			{
			}
		else
			try
			{
				wait(1);
			}
			catch (InterruptedException e)
			{
			}

		return (SB_Len);
	}

	/**
	 * <p>
	 * This method pushes data onto the serial port. The buffer containing the
	 * data and the size of the data are required. If something goes wrong an
	 * exception is thrown.
	 * </p>
	 * 
	 * @param buffer
	 *            The bytes that need to be written to the serial port.
	 * @param len
	 *            The number of bytes to be written to the serial port.
	 * 
	 * @throws CommunicationException
	 *             When something goes wrong at the I/O or serial layer.
	 */
	synchronized public void write(byte[] buffer, int len) throws CommunicationException
	{
		try
		{
			os.write(buffer, 0, len);
		}
		catch (IOException i_exception)
		{
			throw new CommunicationException("Write " + i_exception.toString());
		}
	}

	/**
	 * <p>
	 * This method takes incoming serial port events. Either it is incoming
	 * data or it is a change on the DSR pin. In the case of a data event the
	 * number of bytes read is added to the SB_Len class variable before trying
	 * to parse card events out of the buffer; each one is passed on through a
	 * CardEvent.
	 * </p>
	 * 
	 * @param event
	 *            The event is either a DSR change (reader plugged or removed)
	 *            or a data event (card event or reply received).
	 */
	synchronized public void serialEvent(SerialPortEvent event)
	{
		// A DSR change reports the reader being connected or removed and is turned into a card
		// event code without touching the data buffer.
		if (event.getEventType() == SerialPortEvent.DSR)
		{
			debug(" reader movement !!! " + event.getNewValue());

			scEvent = new CardEvent(m_rSerialLinkListener);

			byte event_code;

			if (event.getNewValue())
				event_code = SerialDrive.READER_PRESENT;
			else
				event_code = SerialDrive.READER_REMOVED;

			scEvent.start(event_code);

			return;
		}
		else
		{
			int i, j;

			if (verbose)
			{
				byte[] tmpBytes = new byte[SB_Len];
				for (j = 0; j < SB_Len; j++)
					tmpBytes[j] = SerialBuf[j];
				debug("SerialBuf before read =  " + BytesToString(tmpBytes) + "; Len = "
						+ SB_Len);
			}

			try
			{
				// At most 1024 bytes are read per event and never past the 4096 byte buffer; when
				// the buffer is full nothing is read.
				int space = Math.min(1024, SerialBufferSize - SB_Len);
				if (space > 0)
				{
					int count = is.read(SerialBuf, SB_Len, space);
					if (count > 0) SB_Len += count;
				}
			}
			catch (IOException ex)
			{
				System.out.println("SerialPortAccess : error reading port");
			}

			if (verbose)
			{
				byte[] tmpBytes = new byte[SB_Len];
				for (j = 0; j < SB_Len; j++)
					tmpBytes[j] = SerialBuf[j];
				debug("SerialBuf after read =  " + BytesToString(tmpBytes) + "; Len = " + SB_Len);
			}

			/*
			 * Walk the buffer from the end of the last complete packet. Card
			 * event packets are passed on and removed from the buffer; other
			 * complete packets move lastPacket past them.
			 */
			i = lastPacket;

			// Scanning restarts at lastPacket so packets already walked past are not parsed again.
			while (i < SB_Len)
			{
				debug("looking for packet at " + i);
				switch (SerialBuf[i])
				{
				// A card frame starts a packet, skipping a length taken from the byte two places
				// on.
				case SerialDrive.NAD_SMARTCARD_TO_COMPUTER:
					break;
				case SerialDrive.NAD_SMARTOS1_TO_COMPUTER: // Reader frame, maybe a card event
					// A card event is six bytes: the reader's NAD, one byte, a length byte of 2,
					// CARD_MOVEMENT, the event code and one more byte; it is only taken once all
					// six bytes have arrived.
					if ((i + 6 <= SB_Len) && (SerialBuf[i + 2] == 2) && (SerialBuf[i + 3] == SerialDrive.CARD_MOVEMENT))
					{
						// This is a card event packet
						scEvent = new CardEvent(m_rSerialLinkListener);
						scEvent.start(SerialBuf[i + 4]);

						// Remove the packet from the buffer.
						SB_Len -= 6;
						System.arraycopy(SerialBuf, i + 6, SerialBuf, i, SB_Len - i);
						continue;
					}
					break;
				// Bytes that cannot start a packet are skipped one at a time.
				default:
					i++;
					continue;
				}

				// The length byte is two bytes after the start; if it has not arrived yet the scan
				// stops and resumes on the next event.
				if (i + 2 >= SB_Len) break;
				// Packet size is the length byte, read unsigned, plus four; for example a length
				// of 5 makes a 9 byte packet.
				i = i + (SerialBuf[i + 2] & 0xFF) + 4;
				// An incomplete packet leaves lastPacket at its start so it is walked again once
				// more data arrives.
				if (i > SB_Len) break;
				lastPacket = i;
			}

			if (verbose)
			{
				debug("lastPacket is now " + lastPacket);

				byte[] tmpBytes = new byte[SB_Len];
				for (j = 0; j < SB_Len; j++)
					tmpBytes[j] = SerialBuf[j];
				debug("Updated SerialBuf =  " + BytesToString(tmpBytes) + "; Len = " + SB_Len);
			}
		}
	}

	/**
	 * <p>
	 * Adds a listener so that it can push the events to the parent of the driver
	 * when there is an event.
	 * </p>
	 * 
	 * @param a_new_listener
	 *            The link listener is another class that is listening in to when
	 *            an event is generated.
	 */
	public void setListener(SerialLinkListener a_new_listener)
	{
		m_rSerialLinkListener = a_new_listener;
	}

	/**
	 * <p>
	 * Prints the line only when verbose is set.
	 * </p>
	 * 
	 * @param textline
	 *            The line of text to be printed to the screen.
	 */
	void debug(String textline)
	{
		if (verbose == true) System.out.println("SerialPortAccess : " + textline);
	}

	
	/*------------------------------------------------------------------------
		BytesToString
		Return a string representation of the supplied bytes.
	------------------------------------------------------------------------*/
	
	private static String BytesToString(byte[] i_buf)
	{
		String packetString = "";

		// A leading zero byte makes BigInteger treat each byte as unsigned, so 0xFF prints as ff
		// rather than a negative value.
		byte[] t = new byte[2];

		t[0] = (byte)0;
		int len = i_buf.length;
		for (int i = 0; i < len; i++)
		{
			t[1] = i_buf[i];
			BigInteger D = new BigInteger(t);
			// Values below 16 get a leading zero so every byte prints as two hex digits.
			if ((i_buf[i] < 16) && (i_buf[i] >= 0))
			{
				packetString += "0";
			}
			packetString += D.toString(16);
		}
		return (packetString);
	}
}
