package com.melsaren.smartos.physical;

import com.melsaren.smartos.exceptions.BadParameterException;
import com.melsaren.smartos.exceptions.BadParameterValueException;
import com.melsaren.smartos.exceptions.CardException;
import com.melsaren.smartos.exceptions.CommunicationException;
import com.melsaren.smartos.exceptions.TimeOutException;
import com.melsaren.smartos.util.Buffer;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.terminal.scm.SCMI2c.I2CCardMovementListener;
import com.sun.opencard.terminal.scm.SCMI2c.I2CDeviceAccessException;
import com.sun.opencard.terminal.scm.SCMI2c.I2CErrorException;
import com.sun.opencard.terminal.scm.SCMI2c.I2CIllegalRegisterException;
import com.sun.opencard.terminal.scm.SCMI2c.I2CMappingLayer;
import com.sun.opencard.terminal.scm.SCMI2c.I2CNoCardException;
import com.sun.opencard.terminal.scm.SCMI2c.I2CShortCircuitException;
import com.sun.opencard.terminal.scm.SCMI2c.I2CTimeoutException;

public class I2CDrive extends Drive implements I2CCardMovementListener
{
	boolean verbose = false;

	I2CMappingLayer m_rI2CMappingLayer;
	/**
	 * Hides Drive.m_rDriveListener. setListener here and cardMovement use this field only.
	 */
	DriveListener m_rDriveListener;
	/**
	 * 1 after an insert event, 0 after a removal or before any event.
	 */
	byte CardState=0;

	// UART Control Register (address 0x0F)
	private static final int UART_CONTROL_UEN    = 0x40;
	private static final int UART_CONTROL_RST    = 0x20;
	private static final int UART_CONTROL_CONV   = 0x10;
	private static final int UART_CONTROL_TS     = 0x08;
	private static final int UART_CONTROL_PE     = 0x04;
	private static final int UART_CONTROL_RESEND = 0x03;

	public I2CDrive()
	{
		m_rI2CMappingLayer = null;
		m_rDriveListener = null;
		debug("Start I2CDrive ...");
	}

	public void setListener(DriveListener listener)
		throws CommunicationException
	{
		this.m_rDriveListener = listener;
		debug("Set Listener on I2CDriver ");
		// Opening here ties the I2C layer to this object as its card movement listener, so events
		// need a listener set first.
		open();
		debug("Done ...");
	}

	/**
	 * open Method
	 *
	 * the opener for the I2C connection. Opens the I2C mapping layer on
	 * DriverAddress, if it is not already open.
	 *
	 * N.B. This method throws a CommunicationException if the
	 * I2C device cannot be opened.
	 *
	 */
	public void open() throws CommunicationException
	{
		//Open I2CDriver
		if (m_rI2CMappingLayer == null)
		{
			try
			{
				debug("Try to Open I2CDriver on "+DriverAddress);
				// DriverAddress must already be set through setInitializer.
				m_rI2CMappingLayer = new I2CMappingLayer(DriverAddress, this);
				debug("I2CDriver Opened");
			} catch (I2CDeviceAccessException e)
			{
				debug ("I2CDriver I2CDeviceAccessException");
				// Every failure to open is reported as CommunicationException, and
				// m_rI2CMappingLayer stays null.
				throw new CommunicationException();
			} catch (I2CErrorException e)
			{
				debug ("I2CErrorException Opened");
				throw new CommunicationException();
			} catch (Exception e)
			{
				debug("What's the problem !!!  (exception) = "+e.toString());
				throw new CommunicationException();
			}

			debug("I2CDriver Opened");
		}
	}

	public void close() throws CommunicationException
	{
		// Only drops the reference. After this, open must be called again before setParameter and
		// getParameter will accept calls.
		m_rI2CMappingLayer = null;
		debug("Reader CLOSE OK");
	}

	public int getNumReceived()
		throws CommunicationException, CardException
	{
		try {
			return m_rI2CMappingLayer.getNumReceived();
		} catch (I2CErrorException e) {
		    throw new CardException();
		} catch (I2CDeviceAccessException e) {
		    throw new CommunicationException();
		}
	}

	/**
	 * Set the wanted parameter on the I2CDrive
	 *
	 * @param paramType     the parameter to be set. This method supports these
	 * parameters only:
	 *
	 * PLP_CGT             =       2;
	 * PLP_NBLOCK          =       3;
	 * PLP_CTIMEOUT        =       4;
	 * PLP_BTIMEOUT        =       5;
	 * PLP_RECEPTIME       =       15;   (in ms)
	 * PLP_TRANSMITTIME    =       16;   (in ms)
	 * PLP_ETULENGTH       =       17;
	 * PLP_POWER           =       22;
	 * PLP_INIT_UART       =       26;
	 * PLP_TS_TIMEOUT      =       30;
	 *
	 *
	 * @param paramValue the value of the  parameter to be set
	 *
	 */
	public synchronized void setParameter(byte paramType, long paramValue)
		throws CommunicationException, CardException, BadParameterException, BadParameterValueException, TimeOutException
	{
		// The base class stores power, TS timeout and reception time first, even when no
		// connection is open.
		super.setParameter(paramType, paramValue);

		if (m_rI2CMappingLayer == null)
		{
			throw new CommunicationException("no Connection is openned");
		}

		//---------------------------------------------------------------
		// Register-backed parameters.
		// See the register addresses in DriveParam.
		//---------------------------------------------------------------
		int paramAddress;
		switch(paramType)
		{
			case DriveParam.PLP_CGT:		// 0x02
				paramAddress = DriveParam.ADR_Cgt;
				break;

			case DriveParam.PLP_NBLOCK:		// 0x03
				// PLP_NBLOCK is stored in the Bgt register.
				paramAddress = DriveParam.ADR_Bgt;
				break;

			case DriveParam.PLP_ETULENGTH:	// 0x11
				paramAddress = DriveParam.ADR_ETULength;
				break;

			case DriveParam.PLP_CTIMEOUT:	// 0x04 --
				paramAddress = DriveParam.ADR_Cwt;
			    break;

			case DriveParam.PLP_BTIMEOUT:	// 0x05 --
				paramAddress = DriveParam.ADR_Bwt;
			    break;

			case DriveParam.PLP_RECEPTIME:	// 0x0F
			    try
			    {
				debug("setParam:PLP_RECEPTIME value = " + paramValue +"mS");
				// The long is cast to int, so values outside the int range wrap.
				m_rI2CMappingLayer.setReceiveTimeout((int) paramValue);
			    } catch (I2CDeviceAccessException e)
			    {
				throw new CommunicationException(e.toString());
			    } catch (I2CErrorException e)
			    {
				throw new CommunicationException(e.toString());
			    }
			    return;
			case DriveParam.PLP_TRANSMITTIME:
			    try
			    {
				debug("setParam:PLP_TRANSMITTIME value = " + paramValue +"mS");
				m_rI2CMappingLayer.setSendTimeout((int) paramValue);
			    } catch (I2CDeviceAccessException e)
			    {
				throw new CommunicationException(e.toString());
			    } catch (I2CErrorException e)
			    {
				throw new CommunicationException(e.toString());
			    }
			    return;
			case DriveParam.PLP_POWER:  // 0x16
				try
				{
					// The raw value goes to the layer. The base class has already turned it into
					// the m_bPower flag.
					m_rI2CMappingLayer.cardPowerManagement((int) paramValue);
					return;
				} catch (I2CDeviceAccessException e)
				{
					throw new CardException();
				} catch (I2CErrorException e)
				{
					throw new CommunicationException();
				}
			case DriveParam.PLP_INIT_UART:
			// Reset and configure the UART according to the given mode
			// (0 or other).
				InitUART(paramValue);
				return;

			case DriveParam.PLP_TS_TIMEOUT:
			    try
			    {
				debug("setParam:PLP_TS_TIMEOUT m_nTsTimeout = "+
					m_nTsTimeout+"mS");
				// Passes the milliseconds that the base class stored, as the log line prints them.
				m_rI2CMappingLayer.setReceiveTimeout((int) m_nTsTimeout);
				return;
			    } catch (I2CDeviceAccessException e)
			    {
				throw new CommunicationException(e.toString());
			    } catch (I2CErrorException e)
			    {
				throw new CommunicationException(e.toString());
			    }
			default:
			    // Reached by every type that has neither a register nor a handler here.
			    throw new BadParameterException();
		}

		try {
		    // Only the register-backed cases get here. paramValue is cast to int.
		    m_rI2CMappingLayer.writeRegister(paramAddress, (int) paramValue);
		} catch (I2CIllegalRegisterException e) {
		    throw new CommunicationException();
		} catch (I2CErrorException e) {
		    throw new CommunicationException();
		} catch (I2CDeviceAccessException e) {
		    throw new CommunicationException();
		}

	}

	public synchronized long getParameter(byte paramType)
		throws CommunicationException, CardException, BadParameterException, TimeOutException
	{
	    // The base class throws for PLP_POWER, so that type never reaches the lookup below.
	    long param = super.getParameter(paramType);

	    // values handled by the base class are returned directly
	    if (param > 0) return param;

	    if (m_rI2CMappingLayer == null)
	    {
		throw new CommunicationException("no Connection is openned");
	    }

		//---------------------------------------------------------------
		// Register-backed parameters.
		// See the register addresses in DriveParam.
		//---------------------------------------------------------------
	    int paramAddress;

		switch(paramType)
	    {
			case DriveParam.PLP_CGT:
			    paramAddress = DriveParam.ADR_Cgt;
			    break;

			case DriveParam.PLP_NBLOCK:
			    paramAddress = DriveParam.ADR_Bgt;
			    break;

			case DriveParam.PLP_ETULENGTH:
			    paramAddress = DriveParam.ADR_ETULength;
			    break;

			case DriveParam.PLP_CTIMEOUT:
			    paramAddress = DriveParam.ADR_Cwt;
			    break;

			case DriveParam.PLP_BTIMEOUT:
			    paramAddress = DriveParam.ADR_Bwt;
			    break;

			case DriveParam.PLP_CARDSTATE:
			    debug(" GetCardState :"+CardState);
			    // Comes from the last cardMovement event, not from a register.
			    return CardState;
			case DriveParam.PLP_COMSPEED:
			    // Fixed speed code; no register is read.
			    return 0x05;
			case DriveParam.PLP_SHORTCC: // Short Circuit
			    try
			    {
			    m_rI2CMappingLayer.checkShortCircuit();
			    // 0 means no short circuit was found. A detected short circuit is reported as
			    // CommunicationException.
			    return 0;
			    }
			    catch (I2CErrorException e)
			    {
			    throw new CommunicationException();
			    }
			    catch (I2CShortCircuitException e)
			    {
			    throw new CommunicationException();
			    }
			    catch (I2CDeviceAccessException e)
			    {
			    throw new CommunicationException();
			    }
			default:
			    throw new BadParameterException();
	    }

	    try
	    {
		return m_rI2CMappingLayer.readRegister(paramAddress);
	    } catch (I2CIllegalRegisterException e) {
		throw new CommunicationException();
	    } catch (I2CErrorException e) {
		throw new CommunicationException();
	    } catch (I2CDeviceAccessException e) {
		throw new CommunicationException();
	    }
	}

	/**
	 * public method to send a seq of apdu's to the I2CDrive. The data
	 * string is recovered by calling buffer.getData. Throws a
	 * CommunicationException if not all bytes could be sent.
	 *
	 * @param buffer, the Buffer in which it frames byte block containing diverse sequences of apdu's command
	 */
	public synchronized void sendBlock(Buffer buffer)
		throws CommunicationException, CardException, TimeOutException
	{
		// Copies only the first getLength bytes of the buffer's data.
		byte data[] = new byte [buffer.getLength()];
		System.arraycopy(buffer.getData(), 0, data, 0, data.length);

		// Send the data
		if(!verbose)
		{
			int data_length = data.length;
			System.out.println("I2CDrive:: sendBlock: sending "+data_length+" bytes:");

			for (int i=0; i < data_length; i++)
			{
				System.out.print(Integer.toHexString(0xFF & data[i])+" ");
			}
			System.out.println("\ndone\n");
		}
		else
		{

			int data_length = data.length;

			try
			{
				OCFDebug.debugln("I2CDrive:sendBlock: sending "+data_length+" bytes:");
			}
			catch(Exception e)
			{
			}

			for (int i=0; i < data_length; i++)
			{
				try
				{
					OCFDebug.debugln(Integer.toHexString(0xFF & data[i])+" ");
				}
				catch(Exception e)
				{
				}
			}
		}

		try
		{
			int nSent = m_rI2CMappingLayer.sendBlock(data);

			// Sending fewer bytes than the buffer length is treated as a failure.
			if (nSent != buffer.getLength())
			{
				if(!verbose)
				{
					System.out.println("I2CDrive:: sendBlock:actually sent "+nSent+" bytes");
				}
				else
				{
					try
					{
						OCFDebug.debugln("I2CDrive:: SendBlock: Only sent "+nSent+" bytes");
					}
					catch(Exception e)
					{
					}
				}

			    throw new CommunicationException();

			}
			else
			{
				if(!verbose)
				{
					System.out.println("I2CDrive:: sendBlock:Sent "+nSent+" bytes");
				}
				else
				{
					try
					{
					OCFDebug.debugln("I2CDrive:: SendBlock: Sent "+nSent+" bytes");
					}
					catch(Exception e)
					{
					}
				}
			}

		} catch (I2CNoCardException e)
		{
			if(!verbose)
			{
				System.out.println("I2CDrive:sendBlock:I2CNoCardException");
			}
			else
			{
				try
				{
				OCFDebug.debugln("I2CDrive:: sendBlock: I2CNoCardException");
				}
				catch(Exception t)
				{
				}
			}

			throw new CardException();
		} catch (I2CTimeoutException e) {
			if(!verbose)
			{
				System.out.println("I2CDrive:sendBlock:I2CTimeoutException");
				}
			else
			{
				try
				{
				OCFDebug.debugln("I2CDrive:: sendBlock:I2CTimeoutException");
				}
				catch(Exception t)
				{
				}
			}
			throw new TimeOutException();
		} catch (I2CErrorException e) {
		    if(!verbose)
		    {
				System.out.println("I2CDrive:sendBlock:I2CErrorException");
		    }
		    else
		    {
		    try
			{
			    OCFDebug.debugln("I2CDrive:: sendBlock:I2CErrorException");
			}
			catch(Exception t){}
		}

		throw new CommunicationException();
		} catch (I2CDeviceAccessException e) {
		if(!verbose)
		{
			System.out.println("I2CDrive:sendBlock:I2CDeviceAccessException");
		}
		else
		{
			try
			{
				OCFDebug.debugln("I2CDrive:: sendBlock:I2CDeviceAccessException");
			}
			catch(Exception t){}
		}
		throw new CommunicationException();
		}
		catch (Exception e)
		{
			if (!verbose) {
			System.out.println("Exception:"+e);
		      		}
			else
			{
				try {
				     OCFDebug.debugln("I2CDrive:: sendBlock:Exception"+e);
				}
				catch(Exception t){}
		}
		throw new CommunicationException();
		}

	}	//sendBlock

	/**
	 * public method to receive a seq of apdu's to the I2CDrive. The data
	 * string is being set by using the by calling buffer.setData.
	 *
	 * @param buffer a buffer onto where it frames (it is an empty byte block
	 * in the parameter, and filled in this method.
	 *
	 */
	public synchronized void receiveBlock(Buffer buffer)
		throws CommunicationException, CardException, TimeOutException
	{
		// The array is sized to the full capacity and handed to setData whole, whatever the number
		// of bytes received. getNumReceived reports the count.
		byte[] bytes = new byte[buffer.getCapacity()];

		try
		{
			m_rI2CMappingLayer.receiveBlock(bytes);

		} catch (I2CNoCardException e) {
			try
			{
			OCFDebug.debugln("I2CDrive:: receiveBlock I2CNoCardException");
			}
			catch(Exception ee)
			{
			}
			throw new CardException();
		} catch (I2CTimeoutException e) {
			try
			{
			OCFDebug.debugln("I2CDrive:: receiveBlock I2CTimeoutException");
			}
			catch(Exception ee)
			{
			}
			throw new TimeOutException();
		} catch (I2CErrorException e) {
			try
			{
			OCFDebug.debugln("I2CDrive:: receiveBlock I2CErrorException");
			}
			catch(Exception ee)
			{
			}
			throw new CommunicationException();
		} catch (I2CDeviceAccessException e) {
			try
			{
			OCFDebug.debugln("I2CDrive:: receiveBlock I2CDeviceAccessException");
			}
			catch(Exception ee)
			{
			}
			throw new CommunicationException();
		}
		buffer.setData(bytes);
	} //recieve Block

	/**
	 *  getListener method tries to return the current listener
	 *
	 * @return the current listener. if the current listener is not available, it returns null
	 */
	DriveListener getListener()
	{
		return m_rDriveListener;
	}

	//*************************************
	// Card Movement
	//*************************************
	public void cardMovement(boolean insert)
	{
		byte value;

		if (insert)
		{
			// Status bytes passed to the listener: 0xA0 for insert, 0xA1 for removal. If no
			// listener is set, the call below throws NullPointerException.
			value = SerialDrive.CARD_INSERTION;	// card inserted
			CardState=1;
			debug("card inserted 0xA0");

		} else
		{
			value = SerialDrive.CARD_EXTRACTION;	// card removed
			CardState=0;
			debug("card removed 0xA1");
		}
		m_rDriveListener.cardMovement(value);
	}	//cardMovement


	void debug(String msg)
	{
	    if(!verbose)
	    {
		System.out.println("I2CDrive : " +msg);
	    }
	    else
	    {
		try
		{
		    OCFDebug.debugln("I2CDrive:: " +msg);
		}
		catch(Exception e)
		{
		}
	    }
	}	//debug

	/**
	 * private method to reset and configure the uart
	 *
	 * @param mode 0 or other, selects whether the TS bit is set
	 */
	private synchronized void InitUART(long mode)
		throws CommunicationException, CardException, BadParameterException, TimeOutException
	{
		// The reset is written first, then the enable value in a second write to the same
		// register.
		try {
			/*
			 * Reset UART
			 */
			m_rI2CMappingLayer.writeRegister(DriveParam.ADR_UARTControl, UART_CONTROL_RST);

			/*
			 * Enable UART
			 */
			long value;
			// Mode 0 gives 0x40|0x04|0x03 = 0x47. Any other mode adds the TS bit 0x08, giving
			// 0x4F.
			if (mode == 0)
				value = UART_CONTROL_UEN|UART_CONTROL_PE|UART_CONTROL_RESEND;
			else
				value = UART_CONTROL_UEN|UART_CONTROL_TS|UART_CONTROL_PE|UART_CONTROL_RESEND;
			m_rI2CMappingLayer.writeRegister(DriveParam.ADR_UARTControl, value);
		} //end try
		catch (Exception e)
		{
			// A failure in either write, or a layer that is not open, is reported as
			// CommunicationException.
			throw new CommunicationException(e.toString());
		}
	} // end initUART
} // end class
