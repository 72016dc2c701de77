/*
 * Byte codes for drive settings, switched on by Drive and I2CDrive in setParameter and
 * getParameter, plus the reader register addresses that I2CDrive reads and writes. Once connected,
 * I2CDrive throws BadParameterException for any code it does not switch on.
 */
package com.melsaren.smartos.physical;

public class DriveParam
{
	/**
	 * I2CDrive maps these four codes to registers: CGT to ADR_Cgt, NBLOCK to ADR_Bgt, CTIMEOUT to
	 * ADR_Cwt and BTIMEOUT to ADR_Bwt, so code 3 writes register 8.
	 */
	public static final byte PLP_CGT            = 2;
	public static final byte PLP_NBLOCK         = 3;
	public static final byte PLP_CTIMEOUT       = 4;
	public static final byte PLP_BTIMEOUT       = 5;

	public static final byte PLP_CLKSPEED       = 6;
	public static final byte PLP_CONV           = 7;
	public static final byte PLP_PINVCC         = 8;
	public static final byte PLP_PINCLK         = 9;
	public static final byte PLP_PINRST         = 10;
	public static final byte PLP_PINIO          = 11;
	public static final byte PLP_PINC4          = 12;
	public static final byte PLP_PINC8          = 13;
	/**
	 * Read-only in I2CDrive, which returns 1 after an insertion event and 0 after a removal,
	 * without a register access.
	 */
	public static final byte PLP_CARDSTATE      = 14;
	public static final byte PLP_RECEPTIME      = 15;
	public static final byte PLP_TRANSMITTIME   = 16;
	public static final byte PLP_ETULENGTH      = 17;
	public static final byte PLP_STANDBY        = 18;
	public static final byte PLP_VPP            = 19;
	public static final byte PLP_CLKLEN         = 20;
	public static final byte PLP_AUTOLEARN      = 21;

	/**
	 * Drive keeps a flag for this write-only code, and I2CDrive passes the raw value to
	 * cardPowerManagement.
	 */
	public static final byte PLP_POWER          = 22;

	public static final byte PLP_NBRESEND       = 23;
	public static final byte PLP_PARITY         = 24;
	public static final byte PLP_FREQDIV        = 25;
	/**
	 * In I2CDrive, 0 resets the UART and enables it without the TS bit; any other value also sets
	 * TS.
	 */
	public static final byte PLP_INIT_UART      = 26;
	public static final byte PLP_WT             = 27;
	public static final byte PLP_GT             = 28;
	public static final byte PLP_SHORTCC        = 29;
	public static final byte PLP_TS_TIMEOUT     = 30;
	/**
	 * I2CDrive answers a read with a fixed 5.
	 */
	public static final byte PLP_COMSPEED       = 31;

	// ---------------------------------------------------------------|
	// The reader's register addresses, for I2CDrive and SerialDrive.
	// ---------------------------------------------------------------|
	static final byte ADR_ETULength		= (byte) 0;
	/**
	 * Register addresses passed to the I2C mapping layer's readRegister and writeRegister, and
	 * to SerialDrive's ReadRegister and WriteRegister. Package-private, so only this package uses
	 * them.
	 */
	static final byte ADR_Cgt		= (byte) 2;
	static final byte ADR_Cwt		= (byte) 4;
	static final byte ADR_Bgt		= (byte) 8;
	static final byte ADR_Bwt		= (byte) 10;
	static final byte ADR_Tcon		= (byte) 14;
	static final byte ADR_UARTControl	= (byte) 15;  // byte 15
	static final byte ADR_FIFOConfig	= (byte) 16;
	static final byte ADR_ITControl		= (byte) 17;  // byte 17
	static final byte ADR_ITStatus		= (byte) 18;  // byte 18
	static final byte ADR_DATA		= (byte) 19;  // byte 19
	static final byte ADR_IOConfig		= (byte) 20;
	static final byte ADR_SCControl		= (byte) 21;  // byte 21
	static final byte ADR_ClkControl	= (byte) 22;  // byte 22
	static final byte ADR_FwVersion		= (byte) 23;
	static final byte ADR_Baudrate		= (byte) 25;
}
