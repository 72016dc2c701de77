/*
 * Drives a serial smart-card reader: it finds a working baud rate, sets up the reader through its
 * registers, maps drive parameters onto register bits, and passes data blocks to and from the
 * card. Every frame is NAD, PCB (0), length, payload and an XOR checksum. Frames with NAD 18
 * address the reader's registers and frames with NAD 2 address the card; replies with NAD 33 go
 * into the reader FIFO and replies with NAD 32 into the card FIFO. All traffic goes through
 * serialAck and ReceiveData_, which write the pending Cmd frame and poll the link until a whole
 * reply arrives or the Timer sets the timeout flag. Cmd, CmdLength, CmdToSend and both FIFOs are
 * shared state, which is why most methods are synchronized. setListener must run first, because it
 * creates the reception timer before it opens the link.
 */
package com.melsaren.smartos.physical;

import com.melsaren.smartos.exceptions.BadParameterException;
import com.melsaren.smartos.exceptions.BadParameterValueException;
import com.melsaren.smartos.exceptions.CardException;
import com.melsaren.smartos.exceptions.CommunicationException;
import com.melsaren.smartos.exceptions.TimeOutException;
import com.melsaren.smartos.util.Buffer;
import com.melsaren.smartos.util.Fifo;
import com.melsaren.smartos.util.Timer;
import com.melsaren.smartos.util.TimerListener;

import java.math.BigInteger;

/**
 * As a TimerListener it gets TimerEnd from m_rReceptionTimer, and that callback is the only way a
 * polling loop here ends without data.
 */
public class SerialDrive extends Drive implements TimerListener, SerialLinkListener {
    /**
     * Gates every debug line, including the frame dumps built in WriteRegister and ReadRegister.
     */
    private boolean verbose = true;
    /**
     * Holds only card payload bytes, with NAD, length and checksum stripped by ReceiveData_;
     * receiveBlock takes them out.
     */
    private Fifo m_rSmartCardBuffer;
    boolean m_bSmartCardBufferUpdated;
    /**
     * Holds whole reader reply frames (three header bytes, data, checksum); serialAck consumes the
     * header, ReadRegister reads the data, and callers clear the rest.
     */
    private Fifo m_rSmartOSBuffer;
    boolean m_bSmartOSBufferUpdated;
    private byte[] buf = {18, 0, 6, 0, -48, 0, 20, 1, 2, -45};
    /**
     * Indexed by comSpeed and by the value written to ADR_Baudrate, so index 5 is 115200 and index
     * 3 is 38400.
     */
    private int[] tbSpeed = {9600, 19200, 28800, 38400, 57600, 115200, 12800};
    private byte[] rubbish;
    private byte[] TPDU_Received;
    /**
     * One outgoing frame; its 32 bytes match MAX_TPDU, and the largest frame built here is 3
     * header bytes, 28 data bytes and a checksum.
     */
    private byte[] Cmd;
    private int CmdLength;
    /**
     * 1 while a card is present, 0 otherwise; open_STC loads it from the reader and cardMovement
     * updates it.
     */
    private byte CardState = 0;
    SerialPortAccess m_rSerialLink;
    private String m_rCommString;
    Exception m_rSerialException;
    private Timer m_rReceptionTimer;
    /**
     * Written by TimerEnd on the timer's thread and polled in busy loops, so it must stay volatile
     * for those loops to see it change.
     */
    private volatile boolean m_bReceptionTimout;
    private int versionFw;
    /**
     * When true, ReceiveData_ writes the next block without first draining unread input from the
     * link.
     */
    private boolean Chaining;
    /**
     * Set just before serialAck when Cmd holds a frame to send; ReceiveData_ clears it once the
     * frame is written, so each frame goes out once per call.
     */
    private boolean CmdToSend;
    /**
     * Card bytes that receiveBlock still waits for; ReceiveData_ resets it to 0 once the card FIFO
     * holds that many, and 0 means no request is pending.
     */
    private int m_rbufScSize_Request;
    static final byte MAX_SPEED = 6;
    /**
     * Caps both directions: an outgoing frame of payload plus 4 bytes, and an incoming payload
     * length.
     */
    static final byte MAX_TPDU = 32;
    static final byte CARD_MOVEMENT = 100;
    static final byte CARD_INSERTION = (byte)0xA0;
    static final byte CARD_EXTRACTION = (byte)0xA1;
    /**
     * Link events handled by cardMovement alongside the card insertion and extraction codes.
     */
    static final byte READER_PRESENT = -16;
    static final byte READER_REMOVED = -15;
    static final byte NAD_COMPUTER_TO_SMARTOS1 = 18;
    static final byte PCB = 0;
    static final byte NAD_SMARTOS1_TO_COMPUTER = 33;
    static final byte NAD_COMPUTER_TO_SMARTCARD1 = 2;
    /**
     * ReceiveData_ clears bit 0 of the first reply byte before comparing it with this, so both 32
     * and 33 (NAD_SMARTOS1_TO_COMPUTER) pass that check.
     */
    static final byte NAD_SMARTCARD_TO_COMPUTER = 32;
    static final byte READ_REGISTER_CLA = 0;
    static final byte READ_REGISTER_INS = (byte)0xB0;
    static final byte READ_FW_VERSION_INS = (byte)0xB1;
    static final byte WRITE_REGISTER_CLA = 0;
    static final byte WRITE_REGISTER_INS = (byte)0xD0;
    static final byte WRITE_BAUDRATE_INS = (byte)0xD2;
    static final byte NO_ERROR2 = 0;
    /**
     * serialAck compares only the first status byte, against this value or 1.
     */
    static final byte NO_ERROR1 = (byte)0x90;
    /**
     * Register widths in bytes; BOOLEAN and BYTE share the width 1.
     */
    private static final byte WORD32 = 4;
    private static final byte WORD16 = 2;
    private static final byte BOOLEAN = 1;
    private static final byte BYTE = 1;
    private static final byte SET_PARAMETER = 0;
    private static final byte GET_PARAMETER = 1;
    private static final byte SEND_DATA = 2;
    private static final byte RECEIVE_DATA = 3;

    /**
     * The reception timer is not created here, so nothing may be exchanged before setListener has
     * run.
     */
    public SerialDrive() {
        // Both FIFOs hold 280 bytes.
        this.m_rSmartOSBuffer = new Fifo(280);
        this.m_rSmartCardBuffer = new Fifo(280);
        this.m_bSmartOSBufferUpdated = false;
        this.m_bSmartCardBufferUpdated = false;
        this.Cmd = new byte[32];
        this.TPDU_Received = new byte[2048];
        this.rubbish = new byte[1024];
        this.CmdLength = 0;
        this.m_rSerialException = null;
        this.m_rReceptionTimer = null;
        this.m_rSerialLink = null;
        this.Chaining = false;
        this.CmdToSend = false;
    }

    /**
     * A second call keeps the existing timer, and open does nothing if the link is already open.
     */
    public void setListener(DriveListener rListener) throws CommunicationException, CardException, TimeOutException {
        this.m_rDriveListener = rListener;
        if (this.m_rReceptionTimer == null) {
            this.m_rReceptionTimer = new Timer(this);
        }

        this.open();
    }

    /**
     * Does nothing when already open; otherwise it tries 9600, 115200 and 38400 baud in that
     * order, each confirmed by open_STC talking to the reader.
     */
    public synchronized void open() throws CommunicationException, CardException, TimeOutException {
        if (!this.m_bOpenned) {
            this.m_rSerialLink = null;
            this.debug("Looking for Reader at port: " + this.DriverAddress);
            this.m_rSerialLink = new SerialPortAccess(this.DriverAddress);
            this.m_rSerialLink.setListener(this);
            this.m_rSerialLink.init();
            this.m_bOpenned = true;

            // Holds the count of stale bytes drained before the 38400 attempt.
            int k;
            // Try 9600, then 115200, then 38400 baud
            try {
                this.debug("9600");
                this.m_rSerialLink.switchBaudrate(9600);
                // After dropping to 9600, the port sends a 50 ms line break, the same step
                // open_STC uses when a speed fails.
                this.m_rSerialLink.m_rPort.sendBreak(50);
                // comSpeed is an index into tbSpeed, so 0 means 9600; open_STC may replace it
                // after stepping speeds.
                this.comSpeed = 0;
                this.open_STC();
            } catch (Exception e) {
                try {
                    this.debug("115200");
                    this.m_rSerialLink.switchBaudrate(115200);
                    this.comSpeed = 5;
                    this.open_STC();
                } catch (Exception e1) {
                    try {
                        this.debug("38400");

                        // Drains bytes left over from the two failed attempts so that they are not
                        // parsed as the reply to the first register command at 38400.
                        while((k = this.m_rSerialLink.getBufSize()) != 0) {
                            this.m_rSerialLink.read(this.rubbish, 0, k);
                        }

                        this.m_rSerialLink.switchBaudrate(38400);
                        this.comSpeed = 3;
                        this.open_STC();
                    } catch (Exception e2) {
                        // No speed works: the port is freed and the failure reported.
                        this.m_bOpenned = false;
                        this.m_rSerialLink.close();
                        throw new CommunicationException("No available port found");
                    }
                }
            }

        }
    }

    /**
     * Disables reader interrupts, reads the firmware version, brings up the clock and link speed,
     * re-enables interrupts and loads CardState. Each failure is turned into a
     * CommunicationException, and open treats that as the signal to try its next speed.
     */
    private synchronized void open_STC() throws CommunicationException, CardException, TimeOutException {
        // Starts at tbSpeed index 5 (115200) for the step-down loop.
        byte i = 5;

        try {
            this.WriteRegister(DriveParam.ADR_ITControl, BYTE, 0L, 0L);
            this.versionFw = (int)this.ReadRegister(DriveParam.ADR_FwVersion, BYTE, 0L);
            this.debug(" Fw Version is " + this.versionFw);
            switch(this.versionFw) {
                // Firmware 18 or 34 keeps the link speed that open chose and only gets a fixed
                // register setup: clock 1, a 70 ms wait, clock 3, ETU length, IO configuration 2
                // and an IT status read.
                case 18:
                case 34:
                    this.WriteRegister(DriveParam.ADR_ClkControl, BYTE, 1L, 0L);
                    Thread.sleep(70L);
                    this.WriteRegister(DriveParam.ADR_ClkControl, BYTE, 3L, 0L);
                    this.WriteRegister(DriveParam.ADR_ETULength, WORD16, 33140L, 0L);
                    this.WriteRegister(DriveParam.ADR_IOConfig, BYTE, 2L, 0L);
                    this.ReadRegister(DriveParam.ADR_ITStatus, BYTE, 0L);
                    break;
                default:
                    this.debug("Firmware > 1.22");

                    // Step down from the highest speed until the reader accepts one; -1 marks success
                    do {
                        try {
                            this.WriteRegister(DriveParam.ADR_ITControl, BYTE, 0L, 0L);
                            // The reader is told the new rate first, at the old speed, and only
                            // then does the host switch; doing it the other way round would send
                            // this write at a rate the reader is not using yet.
                            this.WriteRegister(DriveParam.ADR_Baudrate, BYTE, i, 0L);
                            this.m_rSerialLink.switchBaudrate(this.tbSpeed[i]);
                            this.WriteRegister(DriveParam.ADR_ClkControl, BYTE, 1L, 0L);
                            Thread.sleep(70L);
                            this.WriteRegister(DriveParam.ADR_ClkControl, BYTE, 3L, 0L);
                            // Example: if 115200 (i=5) and 57600 (i=4) fail and 38400 (i=3) works,
                            // comSpeed becomes 3. If indices 5 to 1 all fail, i ends at 0 and the
                            // throw below fires, so index 0 is never tried in this loop.
                            this.comSpeed = i;
                            i = -1;
                        } catch (Exception e) {
                            this.debug("Speed " + this.tbSpeed[i] + " not supported");
                            this.debug("Break to set speed to 9600");
                            // Back to 9600 with a break so that the next attempt's register writes
                            // can reach the reader.
                            this.m_rSerialLink.switchBaudrate(9600);
                            this.m_rSerialLink.m_rPort.sendBreak(50);
                            --i;
                        }
                    } while (i != 0 && i != -1);

                    if (i == 0) {
                        throw new CommunicationException();
                    }
                    break;
            }

            this.debug("Speed " + this.tbSpeed[this.comSpeed] + " supported");
            // Turns interrupts back on with 0x11, the same value InitUART writes.
            this.WriteRegister(DriveParam.ADR_ITControl, BYTE, 0x11L, 0L);
            // Bit 0 of the IO configuration register gives the initial CardState: 1 means a card
            // is present.
            this.CardState = (byte)(this.ReadRegister(DriveParam.ADR_IOConfig, BYTE, 0L) & 1L);
        } catch (CommunicationException e) {
            // The reader answered at this speed, but setup failed; the new exception carries no
            // message.
            this.debug("Opening session error");
            throw new CommunicationException();
        } catch (CardException e) {
            throw new CommunicationException("No available port found");
        } catch (TimeOutException e) {
            this.debug("Not an RSR3 reader");
            throw new CommunicationException("No available port found");
        } catch (InterruptedException e) {
            throw new CommunicationException("No available port found");
        }

        this.debug("STC INIT OK");
    }

    /**
     * Clears the interrupt, contact and clock registers, then waits 70 ms.
     */
    public void close() throws CommunicationException, CardException, TimeOutException {
        try {
            this.WriteRegister(DriveParam.ADR_ITControl, BYTE, 0L, 0L);
            this.WriteRegister(DriveParam.ADR_SCControl, BYTE, 0L, 0L);
            this.WriteRegister(DriveParam.ADR_ClkControl, BYTE, 0L, 0L);

            try {
                Thread.sleep(70L);
            } catch (InterruptedException e) {
            }
        } finally {
            // Runs even when a register write throws, so the port is always released; that
            // exception still propagates, and the closing debug line is then skipped.
            this.m_rSerialLink.close();
            this.m_rSerialLink = null;
            this.m_bOpenned = false;
        }
        this.debug("Reader CLOSE OK");
    }

    /**
     * Counts card bytes buffered by ReceiveData_ that receiveBlock has not yet taken.
     */
    public int getNumReceived() throws CommunicationException, CardException {
        if (!this.m_bOpenned) {
            throw new CommunicationException("no Connection is openned");
        } else {
            return this.m_rSmartCardBuffer.getLength();
        }
    }

    /**
     * The base class sees the value first. PLP_RECEPTIME and PLP_TS_TIMEOUT are accepted without
     * any effect here, and PLP_CLKSPEED is read-only.
     */
    public synchronized void setParameter(byte iParameter, long iValue) throws CommunicationException, CardException, BadParameterException, BadParameterValueException, TimeOutException {
        // The base class sees the value even when no connection is open, before this method
        // throws.
        super.setParameter(iParameter, iValue);
        if (!this.m_bOpenned) {
            throw new CommunicationException("no Connection is openned");
        } else {
            // A mask of 0 replaces the whole register; a nonzero mask makes WriteRegister write
            // only that bit field.
            long Mask = 0L;
            byte ParameterWidth;
            byte Parameter;
            switch(iParameter) {
                case DriveParam.PLP_CGT:
                    ParameterWidth = WORD16;
                    Parameter = DriveParam.ADR_Cgt;
                    break;
                case DriveParam.PLP_NBLOCK:
                    ParameterWidth = WORD16;
                    Parameter = DriveParam.ADR_Bgt;
                    break;
                case DriveParam.PLP_CTIMEOUT:
                    ParameterWidth = WORD32;
                    Parameter = DriveParam.ADR_Cwt;
                    break;
                case DriveParam.PLP_BTIMEOUT:
                    ParameterWidth = WORD32;
                    Parameter = DriveParam.ADR_Bwt;
                    break;
                case DriveParam.PLP_CLKSPEED:
                default:
                    throw new BadParameterException();
                case DriveParam.PLP_CONV:
                    Mask = 0x10L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_UARTControl;
                    break;
                case DriveParam.PLP_PINVCC:
                    Mask = 0x40L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_SCControl;
                    break;
                case DriveParam.PLP_PINCLK:
                    Mask = 8L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_SCControl;
                    break;
                case DriveParam.PLP_PINRST:
                    Mask = 0x20L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_SCControl;
                    break;
                case DriveParam.PLP_PINIO:
                    Mask = 0x80L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_SCControl;
                    break;
                case DriveParam.PLP_PINC4:
                    Mask = 2L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_SCControl;
                    break;
                case DriveParam.PLP_PINC8:
                    Mask = 4L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_SCControl;
                    break;
                case DriveParam.PLP_RECEPTIME:
                    return;
                case DriveParam.PLP_ETULENGTH:
                    Mask = 0xFFFL;
                    ParameterWidth = WORD16;
                    Parameter = DriveParam.ADR_ETULength;
                    break;
                case DriveParam.PLP_STANDBY:
                    Mask = 2L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_ClkControl;
                    break;
                case DriveParam.PLP_VPP:
                    Mask = 1L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_SCControl;
                    break;
                case DriveParam.PLP_CLKLEN:
                    Mask = 2L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_ClkControl;
                    break;
                case DriveParam.PLP_AUTOLEARN:
                    Mask = 8L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_UARTControl;
                    break;
                case DriveParam.PLP_POWER:
                    // Power sequencing takes several register writes and a timed wait, so it is
                    // handed to PowerManagement_ instead of a single register write.
                    this.PowerManagement_(iValue);
                    return;
                case DriveParam.PLP_NBRESEND:
                    Mask = 3L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_UARTControl;
                    break;
                case DriveParam.PLP_PARITY:
                    Mask = 4L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_UARTControl;
                    break;
                case DriveParam.PLP_FREQDIV:
                    Mask = 0x3000L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_ETULength;
                    break;
                case DriveParam.PLP_INIT_UART:
                    this.InitUART(iValue);
                    return;
                case DriveParam.PLP_WT:
                    Mask = 1L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_Tcon;
                    break;
                case DriveParam.PLP_GT:
                    Mask = 2L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_Tcon;
                    break;
                case DriveParam.PLP_TS_TIMEOUT:
                    return;
            }

            // Example: PLP_PINRST with value 1 writes 1 into the 0x20 bit of ADR_SCControl and
            // leaves the other bits as read.
            this.WriteRegister(Parameter, ParameterWidth, iValue, Mask);
        }
    }

    public synchronized long getParameter(byte iParameter) throws CommunicationException, CardException, BadParameterException, TimeOutException {
        // A positive cached value from the base class is returned without touching the link; 0 or
        // a negative value causes a register read.
        long ParameterCache = super.getParameter(iParameter);
        if (ParameterCache > 0L) {
            return ParameterCache;
        } else if (!this.m_bOpenned) {
            throw new CommunicationException("no Connection is openned");
        } else {
            long Mask = 0L;
            byte ParameterWidth;
            byte Parameter;
            switch(iParameter) {
                case DriveParam.PLP_CGT:
                    ParameterWidth = WORD16;
                    Parameter = DriveParam.ADR_Cgt;
                    break;
                case DriveParam.PLP_NBLOCK:
                    ParameterWidth = WORD16;
                    Parameter = DriveParam.ADR_Bgt;
                    break;
                case DriveParam.PLP_CTIMEOUT:
                    ParameterWidth = WORD32;
                    Parameter = DriveParam.ADR_Cwt;
                    break;
                case DriveParam.PLP_BTIMEOUT:
                    ParameterWidth = WORD32;
                    Parameter = DriveParam.ADR_Bwt;
                    break;
                // Reads all four bytes at the ETU length address.
                case DriveParam.PLP_CLKSPEED:
                    ParameterWidth = WORD32;
                    Parameter = DriveParam.ADR_ETULength;
                    break;
                case DriveParam.PLP_CONV:
                    Mask = 0x10L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_UARTControl;
                    break;
                case DriveParam.PLP_PINVCC:
                    Mask = 0x40L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_SCControl;
                    break;
                case DriveParam.PLP_PINCLK:
                    Mask = 8L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_SCControl;
                    break;
                case DriveParam.PLP_PINRST:
                    Mask = 0x20L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_SCControl;
                    break;
                case DriveParam.PLP_PINIO:
                    Mask = 0x80L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_SCControl;
                    break;
                case DriveParam.PLP_PINC4:
                    Mask = 2L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_SCControl;
                    break;
                case DriveParam.PLP_PINC8:
                    Mask = 4L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_SCControl;
                    break;
                // Served from the field with no link traffic, but it still needs an open
                // connection because that check runs first.
                case DriveParam.PLP_CARDSTATE:
                    return this.CardState;
                default:
                    throw new BadParameterException();
                case DriveParam.PLP_ETULENGTH:
                    Mask = 0xFFFL;
                    ParameterWidth = WORD16;
                    Parameter = DriveParam.ADR_ETULength;
                    break;
                case DriveParam.PLP_VPP:
                    Mask = 1L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_SCControl;
                    break;
                case DriveParam.PLP_CLKLEN:
                    Mask = 2L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_ClkControl;
                    break;
                case DriveParam.PLP_AUTOLEARN:
                    Mask = 8L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_UARTControl;
                    break;
                case DriveParam.PLP_NBRESEND:
                    Mask = 3L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_UARTControl;
                    break;
                case DriveParam.PLP_PARITY:
                    Mask = 4L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_UARTControl;
                    break;
                case DriveParam.PLP_FREQDIV:
                    Mask = 0x3000L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_ETULength;
                    break;
                case DriveParam.PLP_WT:
                    Mask = 1L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_Tcon;
                    break;
                case DriveParam.PLP_GT:
                    Mask = 2L;
                    ParameterWidth = BYTE;
                    Parameter = DriveParam.ADR_Tcon;
                    break;
                case DriveParam.PLP_SHORTCC:
                    return this.ShortCC_();
                case DriveParam.PLP_COMSPEED:
                    return this.comSpeed;
            }

            // Masked reads return the field shifted down to bit 0, so PLP_PINVCC yields 0 or 1.
            return this.ReadRegister(Parameter, ParameterWidth, Mask);
        }
    }

    /**
     * Both FIFOs are cleared first, so any card bytes not yet taken by receiveBlock are lost.
     */
    public synchronized void sendBlock(Buffer oBuffer) throws CommunicationException, CardException, TimeOutException {
        byte iIndex;
        this.m_rSmartOSBuffer.setLength(0);
        this.m_rSmartCardBuffer.setLength(0);
        byte[] Data = oBuffer.getData();
        int iLength = oBuffer.getLength();
        this.debug("SendBlock =  " + BytesToString(Data));
        // Example: up to 28 data bytes fit one frame, because 28 + 4 = 32.
        if (iLength + 4 <= MAX_TPDU) {
            this.Cmd[0] = NAD_COMPUTER_TO_SMARTCARD1;
            this.Cmd[1] = PCB;
            this.Cmd[2] = (byte)iLength;
            this.CmdLength = 3;

            for(iIndex = 0; iIndex < iLength; ++iIndex) {
                this.Cmd[iIndex + 3] = Data[iIndex];
            }

            // The checksum goes right after the payload, at index length + 3, and covers NAD, PCB,
            // length and data.
            this.Cmd[this.Cmd[2] + 3] = this.buildErrorCode_(this.Cmd, this.Cmd[2] + 3);
            this.CmdLength = this.Cmd[2] + 4;
            this.CmdToSend = true;
            this.debug("sendblock without chaining--->No of bytes  = " + this.CmdLength);
            this.serialAck(this.m_nTransmitionTimeout);
        } else {
            // Send the data in chained blocks of at most 28 bytes
            this.debug("SerialDrive: SendBlock: with chaining");
            // The first block always carries 28 bytes, which leaves Cmd[2] at 28 for the remainder
            // computed below.
            this.Cmd[0] = NAD_COMPUTER_TO_SMARTCARD1;
            this.Cmd[1] = PCB;
            this.Cmd[2] = 28;
            this.CmdLength = 3;

            for(iIndex = 0; iIndex < 28; ++iIndex) {
                this.Cmd[iIndex + 3] = Data[iIndex];
            }

            this.Cmd[this.Cmd[2] + 3] = this.buildErrorCode_(this.Cmd, this.Cmd[2] + 3);
            this.CmdLength = this.Cmd[2] + 4;
            this.CmdToSend = true;
            this.serialAck(this.m_nTransmitionTimeout);
            // Set only after the first block, so only the first block may drain stale input before
            // it is written.
            this.Chaining = true;

            // Example: 70 bytes go out as 28, then 28 with c=42, then 14 with c=14, after which c
            // reaches 0.
            for(int c = iLength - this.Cmd[2]; c != 0; c -= this.Cmd[2]) {
                // Each block's reader reply is discarded before the next block is built.
                this.m_rSmartOSBuffer.setLength(0);
                if (c <= 28) {
                    this.Cmd[2] = (byte)c;
                } else {
                    this.Cmd[2] = 28;
                }

                this.CmdLength = 3;

                for(iIndex = 0; iIndex < this.Cmd[2]; ++iIndex) {
                    this.Cmd[iIndex + 3] = Data[iLength - c + iIndex];
                }

                this.Cmd[this.Cmd[2] + 3] = this.buildErrorCode_(this.Cmd, this.Cmd[2] + 3);
                this.CmdLength = this.Cmd[2] + 4;
                this.CmdToSend = true;
                try {
                    this.serialAck(this.m_nTransmitionTimeout);
                } catch (TimeOutException | CommunicationException | CardException e) {
                    // A chain cut short ends chaining too, so the next command drains the input.
                    this.Chaining = false;
                    throw e;
                }
            }
        }

        // Chaining is reset and the reader FIFO cleared before return, so later register calls
        // start clean.
        this.Chaining = false;
        this.m_rSmartOSBuffer.setLength(0);
    }

    /**
     * The buffer's capacity is the exact byte count requested, and its length is set to it before
     * filling.
     */
    public synchronized void receiveBlock(Buffer oBuffer) throws CommunicationException, CardException, TimeOutException {
        int Requested = oBuffer.getCapacity();
        this.m_rbufScSize_Request = Requested;
        oBuffer.setLength(Requested);
        // Nothing is written; serialAck only collects card frames until the request is met or a
        // frame times out.
        this.CmdToSend = false;
        this.serialAck(this.m_nReceptionTimeout);
        if (this.m_rSmartCardBuffer.getLength() < Requested) {
            // The bytes gathered so far stay in the card FIFO until the next sendBlock clears it.
            throw new TimeOutException("Reception TimeOut for receiveblock");
        } else {
            this.m_rSmartCardBuffer.getBytes(oBuffer);
            this.debug("ReceiveBlock =  " + BytesToString(oBuffer.getData()));
            this.m_rSmartOSBuffer.setLength(0);
        }
    }

    public synchronized void WriteRegister(byte Parameter, byte Parameter_Width, long Data, long Mask) throws CommunicationException, CardException, TimeOutException {
        // With a mask, the value is shifted into the masked bits, which alone of the current
        // register value are replaced
        if (Mask != 0L) {
            long OldData = this.ReadRegister(Parameter, Parameter_Width, 0L);
            // Example: Mask 0x40 with value 1 and an old value of 0x81 shifts 1 left by 6 to 0x40,
            // giving 0x81 & ~0x40 | 0x40 = 0xC1.
            Data = OldData & ~Mask | (Data << Long.numberOfTrailingZeros(Mask)) & Mask;
        }

        int NoCharWidth = Parameter_Width - 1;
        this.Cmd[0] = NAD_COMPUTER_TO_SMARTOS1;
        this.Cmd[1] = PCB;
        // The length byte counts CLA, INS, a zero byte, the register address, the width and the
        // value bytes, so the whole frame is width + 9 bytes.
        this.Cmd[2] = (byte)(Parameter_Width + 5);
        this.Cmd[3] = WRITE_REGISTER_CLA;
        // The baud-rate register is written with its own instruction instead of the plain
        // register write instruction.
        if (Parameter == DriveParam.ADR_Baudrate) {
            this.Cmd[4] = WRITE_BAUDRATE_INS;
        } else {
            this.Cmd[4] = WRITE_REGISTER_INS;
        }

        this.Cmd[5] = 0;
        this.Cmd[6] = Parameter;
        this.Cmd[7] = Parameter_Width;

        // Value is sent most significant byte first
        int ByteNo;
        long temp;
        for(ByteNo = NoCharWidth; ByteNo >= 0; --ByteNo) {
            temp = 255L << 8 * ByteNo;
            // Example: width 2 and value 0x1234 put 0x12 in Cmd[8] and 0x34 in Cmd[9].
            this.Cmd[7 + Parameter_Width - ByteNo] = (byte)((Data & temp) >> 8 * ByteNo);
        }

        this.Cmd[this.Cmd[2] + 3] = this.buildErrorCode_(this.Cmd, this.Cmd[2] + 3);
        this.CmdLength = this.Cmd[2] + 4;
        if (this.verbose) {
            byte[] Print = new byte[this.CmdLength];

            for(ByteNo = 0; ByteNo < this.CmdLength; ++ByteNo) {
                Print[ByteNo] = this.Cmd[ByteNo];
            }

            this.debug("Write register: Len=" + this.CmdLength + "; Cmd= " + BytesToString(Print));
        }

        this.CmdToSend = true;
        // While serialAck asks for a retry, the frame is resent every 30 ms; the tenth retry count
        // throws before sending, so the frame goes out at most 10 times.
        int nbRetry = 0;
        boolean sts = this.serialAck(this.m_nRegAccesTimeout);
        if (sts) {
            do {
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                }

                ++nbRetry;
                this.CmdToSend = true;
                this.debug("retry for WriteReg");
                if (nbRetry == 10) {
                    throw new CommunicationException();
                }

                sts = this.serialAck(this.m_nRegAccesTimeout);
            } while(sts);
        }

        // The reply is cleared so that the next serialAck parses its header from a fresh frame.
        this.m_rSmartOSBuffer.setLength(0);
    }

    /**
     * Sends a 10-byte read command, waits for the reader's reply with the same retry rule as
     * WriteRegister, and builds the value from the reply's data bytes.
     */
    public synchronized long ReadRegister(byte Parameter, byte Parameter_Width, long Mask) throws CommunicationException, CardException, TimeOutException {
        int ByteNo;
        // The firmware version register is read with its own command
        if (Parameter == DriveParam.ADR_FwVersion) {
            this.Cmd[0] = NAD_COMPUTER_TO_SMARTOS1;
            this.Cmd[1] = PCB;
            this.Cmd[2] = 6;
            this.Cmd[3] = READ_REGISTER_CLA;
            this.Cmd[4] = READ_FW_VERSION_INS;
            this.Cmd[5] = 0;
            this.Cmd[6] = 0;
            this.Cmd[7] = 0;
            // This command always asks for two bytes, yet the caller's Parameter_Width still
            // decides how many reply bytes are read back.
            this.Cmd[8] = WORD16;
            this.Cmd[9] = this.buildErrorCode_(this.Cmd, 9);
            this.CmdLength = this.Cmd[2] + 4;
        } else {
            this.Cmd[0] = NAD_COMPUTER_TO_SMARTOS1;
            this.Cmd[1] = PCB;
            this.Cmd[2] = 6;
            this.Cmd[3] = READ_REGISTER_CLA;
            this.Cmd[4] = READ_REGISTER_INS;
            this.Cmd[5] = 0;
            this.Cmd[6] = Parameter;
            this.Cmd[7] = 0;
            this.Cmd[8] = Parameter_Width;
            this.Cmd[9] = this.buildErrorCode_(this.Cmd, 9);
            this.CmdLength = this.Cmd[2] + 4;
        }

        if (this.verbose) {
            byte[] Print = new byte[this.CmdLength];

            for(ByteNo = 0; ByteNo < this.CmdLength; ++ByteNo) {
                Print[ByteNo] = this.Cmd[ByteNo];
            }

            this.debug("Read register: Len=" + this.CmdLength + "; Cmd= " + BytesToString(Print));
        }

        this.CmdToSend = true;
        int nbRetry = 0;
        boolean sts = this.serialAck(this.m_nRegAccesTimeout);
        if (sts) {
            do {
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                }

                ++nbRetry;
                this.CmdToSend = true;
                this.debug("retry for ReadReg");
                if (nbRetry == 10) {
                    throw new CommunicationException();
                }

                sts = this.serialAck(this.m_nRegAccesTimeout);
            } while(sts);
        }

        // serialAck has already taken NAD, PCB and length from the reader FIFO, so the data bytes
        // come next.
        byte[] Data = new byte[Parameter_Width];
        this.m_rSmartOSBuffer.getBytes(Data, Parameter_Width);
        long iData = 0L;
        long mask = 255L;
        byte iIndex = 0;

        // Assemble the value, last received byte is the least significant
        for(int i = Parameter_Width - 1; i >= 0; iIndex += 8) {
            // Example: width 2 with data {0x12, 0x34} gives 0x34 at shift 0 and 0x1200 at shift 8,
            // so 0x1234; the mask drops the sign bits of negative bytes.
            iData |= mask & (Data[i] << iIndex);
            --i;
            mask <<= 8;
        }

        // Shift the masked field down to bit 0
        if (Mask != 0L) {
            // Example: Mask 0x40 on 0xC1 shifts both right 6 times, leaving 0x03 and 1, so the
            // result is 1.
            for(; (Mask & 1L) == 0L; Mask >>= 1) {
                iData >>= 1;
            }

            iData &= Mask;
        }

        this.m_rSmartOSBuffer.setLength(0);
        return iData;
    }

    /**
     * Runs on the timer's thread and only sets the flag; ReceiveData_ and PowerManagement_ poll it
     * and stop the timer themselves when data arrives first.
     */
    public void TimerEnd() {
        this.debug("Time - out - event Triggered ");
        this.m_bReceptionTimout = true;
    }

    /**
     * The UART control register is written three times in this order: reset bits, then the
     * interrupt enable, then the link format.
     */
    private synchronized void InitUART(long Format) throws CommunicationException, CardException, BadParameterException, TimeOutException {
        long UartResetBits = 0x20L;
        long LinkControlBits;
        this.WriteRegister(DriveParam.ADR_UARTControl, BYTE, UartResetBits, 0L);
        this.WriteRegister(DriveParam.ADR_ITControl, BYTE, 0x11L, 0L);
        if (Format == 0L) {
            // 0x47 sets the PLP_NBRESEND field to 3, the PLP_PARITY bit and 0x40; 0x4F also sets
            // the 0x08 bit that setParameter maps to PLP_AUTOLEARN.
            LinkControlBits = 0x47L;
        } else {
            LinkControlBits = 0x4FL;
        }

        this.WriteRegister(DriveParam.ADR_UARTControl, BYTE, LinkControlBits, 0L);
    }

    /**
     * Action 1 powers the contacts down and action 2 powers them up; any other value writes
     * nothing and passes only the final timeout check.
     */
    private synchronized void PowerManagement_(long Action) throws CommunicationException, CardException, BadParameterException, TimeOutException {
        switch((int)Action) {
            case 1:
                this.WriteRegister(DriveParam.ADR_IOConfig, BYTE, 2L, 0L);
                // 0 clears every contact bit that setParameter maps in this register.
                this.WriteRegister(DriveParam.ADR_SCControl, BYTE, 0L, 0L);
                break;
            case 2:
                // 0xD1 sets the PLP_PINIO, PLP_PINVCC and PLP_VPP bits plus 0x10, with reset
                // (0x20) still low.
                this.WriteRegister(DriveParam.ADR_SCControl, BYTE, 0xD1L, 0L);

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }

                this.m_bReceptionTimout = false;
                if (this.m_rSerialLink.getBufSize() == 0) {
                }

                this.m_bReceptionTimout = true;
                if (this.m_bReceptionTimout) {
                    this.m_bReceptionTimout = false;
                    // Adding the PLP_PINRST bit gives 0xF1; the timer started next limits how long
                    // the loop below waits for the card's first bytes.
                    this.WriteRegister(DriveParam.ADR_SCControl, BYTE, 0xF1L, 0L);
                    this.m_bReceptionTimout = false;
                    this.m_rReceptionTimer.start(this.m_nTsTimeout);

                    // Wait for an answer from the card or the timer
                    while(!this.m_bReceptionTimout && this.m_rSerialLink.getBufSize() == 0) {
                    }

                    if (!this.m_bReceptionTimout) {
                        this.m_rReceptionTimer.stop();
                    }
                }
                break;
            default:
                break;
        }

        // Only a timeout with nothing on the link is an error; if bytes arrived, they stay on the
        // link for the next read.
        if (this.m_bReceptionTimout && this.m_rSerialLink.getBufSize() == 0) {
            throw new CardException();
        }

        this.m_bReceptionTimout = false;
    }

    /**
     * Returns bit 1 of the IT status register, sampled between the two writes to the contacts
     * register.
     */
    private synchronized long ShortCC_() throws CommunicationException, CardException, BadParameterException, TimeOutException {
        // Contacts go to VCC only (0x40) and the IO configuration to 6 before the status sample,
        // and end at 0xC1 (IO, VCC, VPP).
        this.WriteRegister(DriveParam.ADR_IOConfig, BYTE, 2L, 0L);
        this.ReadRegister(DriveParam.ADR_ITStatus, BYTE, 0L);
        this.WriteRegister(DriveParam.ADR_SCControl, BYTE, 0x40L, 0L);
        this.WriteRegister(DriveParam.ADR_IOConfig, BYTE, 6L, 0L);
        long val = this.ReadRegister(DriveParam.ADR_ITStatus, BYTE, 2L);
        this.WriteRegister(DriveParam.ADR_SCControl, BYTE, 0xC1L, 0L);
        return val;
    }

    private synchronized boolean getSmartOSBufferUpdated() {
        return this.m_bSmartOSBufferUpdated;
    }

    synchronized void setSmartOSBufferUpdated(boolean rSmartOSBufferUpdated) {
        this.m_bSmartOSBufferUpdated = rSmartOSBufferUpdated;
    }

    synchronized Fifo getSmartOSBuffer() {
        return this.m_rSmartOSBuffer;
    }

    synchronized Fifo getSmartCardBuffer() {
        return this.m_rSmartCardBuffer;
    }

    // XOR checksum over the first len bytes
    private synchronized byte buildErrorCode_(byte[] InMsg, int len) {
        // Example: the bytes 0x02, 0x00, 0x01, 0x05 give 0x06; every outgoing frame ends with this
        // byte.
        byte EDC = 0;

        for(int k = 0; k < len; ++k) {
            EDC = (byte)(EDC ^ InMsg[k]);
        }

        return EDC;
    }

    DriveListener getListener() {
        return this.m_rDriveListener;
    }

    /**
     * Returns true when the command should be sent again (reader status other than 0x90 or 1, or a
     * frame ReceiveData_ rejected) and false when the reply was accepted. While a receiveBlock
     * request is pending, it keeps reading card frames.
     */
    public synchronized boolean serialAck(long delay) throws CommunicationException, TimeOutException, CardException {
        // If an earlier frame already brought enough card bytes, nothing is read.
        if (this.m_rSmartCardBuffer.getLength() >= this.m_rbufScSize_Request && this.m_rbufScSize_Request != 0) {
            return false;
        } else {
            byte sts;
            do {
                sts = this.ReceiveData_(delay);
            } while(sts == 0 && this.m_rbufScSize_Request != 0);

            if (sts == 0) {
                return false;
            } else if (sts == 1) {
                this.m_rSmartOSBuffer.getByte();
                this.m_rSmartOSBuffer.getByte();
                // Example: the reader reply 21 00 02 90 00 plus checksum has length 2 and status
                // 0x90, so the call returns false.
                byte Length = this.m_rSmartOSBuffer.getByte();
                // A short reader reply (length up to 2) carries a status byte. Status 0x90 or 1
                // counts as success, and any other value asks for a retry. Longer replies
                // (register data) count as success.
                if (Length <= 2) {
                    byte Status = this.m_rSmartOSBuffer.getByte();
                    if (Status != NO_ERROR1 && Status != 1) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else if (sts == 2) {
                return true;
            } else {
                throw new CommunicationException();
            }
        }
    }

    /**
     * Writes the pending command and then reads one frame in three steps: 2 bytes (NAD, PCB), 1
     * length byte, then payload plus checksum. It returns 0 for a card frame, 1 for a reader frame
     * and 2 for a rejected header; a timeout throws TimeOutException.
     */
    private synchronized byte ReceiveData_(long delay) throws TimeOutException, CommunicationException, CardException {
        this.TPDU_Received[2] = 0;
        // Offset of the next read and number of bytes still expected
        int TBR = 0;
        int toRead = 2;
        this.m_bReceptionTimout = false;
        this.m_rReceptionTimer.start(delay);

        do {
            int sts;
            int j;
            if (this.CmdToSend) {
                // When not chaining and bytes are waiting, they are read and dropped first so that
                // the reply is not mixed with stale input.
                if (this.Chaining || this.m_rSerialLink.getBufSize() == 0) {
                    this.m_rSerialLink.write(this.Cmd, this.CmdLength);
                    this.CmdToSend = false;
                } else {
                    while((sts = this.m_rSerialLink.getBufSize()) != 0) {
                        this.debug("reading rubbish : k = " + sts);
                        this.m_rSerialLink.read(this.rubbish, 0, sts);
                    }

                    this.m_rSerialLink.write(this.Cmd, this.CmdLength);
                    this.CmdToSend = false;
                }
            }

            if (this.m_rSerialLink.getBufSize() >= toRead) {
                this.m_rSerialLink.read(this.TPDU_Received, TBR, toRead);
                if (TBR == 0) {
                    j = this.TPDU_Received[0] & 0xFE;
                    // Example: a first byte of 0x20 or 0x21 with PCB 0 passes; anything else ends
                    // the call with 2 and no further reads.
                    if (j != NAD_SMARTCARD_TO_COMPUTER || this.TPDU_Received[1] != PCB) {
                        this.m_bReceptionTimout = false;
                        this.m_rReceptionTimer.stop();
                        return 2;
                    }

                    toRead = 1;
                    TBR = 2;
                } else if (TBR == 2) {
                    int iLength = this.TPDU_Received[2] & 0xFF;
                    // A length of 0 or above 32 is rejected; otherwise the length plus 1 checksum
                    // byte is read next at offset 3.
                    if (iLength != 0 && iLength <= MAX_TPDU) {
                        toRead = iLength + 1;
                        TBR = 3;
                    } else {
                        this.m_bReceptionTimout = false;
                        this.m_rReceptionTimer.stop();
                        return 2;
                    }
                } else if (TBR == 3) {
                    toRead = 0;
                }
            }
        } while(toRead > 0 && !this.m_bReceptionTimout);

        if (this.m_bReceptionTimout) {
            this.m_bReceptionTimout = false;
            // The timer has already fired, so it is not stopped here.
            throw new TimeOutException();
        } else {
            this.m_bReceptionTimout = false;
            this.m_rReceptionTimer.stop();
            if (this.TPDU_Received[0] == NAD_SMARTCARD_TO_COMPUTER) {
                byte PayloadLength = this.TPDU_Received[2];

                byte i;
                for(i = 0; i < PayloadLength; ++i) {
                    // The payload is moved to the start of the array so it can be added to the
                    // FIFO without its header.
                    this.TPDU_Received[i] = this.TPDU_Received[i + 3];
                }

                this.m_rSmartCardBuffer.addBytes(this.TPDU_Received, PayloadLength);
                if (this.m_rSmartCardBuffer.getLength() >= this.m_rbufScSize_Request && this.m_rbufScSize_Request != 0) {
                    // Clearing the request here is what ends serialAck's read loop.
                    this.m_rbufScSize_Request = 0;
                }

                return 0;
            } else if (this.TPDU_Received[0] == NAD_SMARTOS1_TO_COMPUTER) {
                // The whole frame goes in, header through checksum (length + 4 bytes), because
                // serialAck reads the header from it.
                this.m_rSmartOSBuffer.addBytes(this.TPDU_Received, this.TPDU_Received[2] + 4);
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * READER_PRESENT (reader back) reopens the link and reports insertion again if a card was in.
     * READER_REMOVED (reader gone) reports extraction if a card was in. Any other event sets
     * CardState (1 only for CARD_INSERTION) and is passed on unchanged.
     */
    public void cardMovement(byte cmdevent) {
        if (cmdevent == READER_PRESENT) {
            // A reopen that fails with one of these exceptions is ignored, and the connection then
            // stays marked closed.
            try {
                this.m_rSerialLink.close();
                this.m_rSerialLink = null;
                this.m_bOpenned = false;
                this.open();
            } catch (TimeOutException | CommunicationException | CardException e) {
            }

            // open_STC reloads CardState during the reopen, so insertion is reported only if the
            // reopened reader sees a card.
            if (this.CardState == 1) {
                this.m_rDriveListener.cardMovement(CARD_INSERTION);
            }

        } else if (cmdevent == READER_REMOVED) {
            if (this.CardState == 1) {
                this.m_rDriveListener.cardMovement(CARD_EXTRACTION);
            }

        } else {
            if (cmdevent == CARD_INSERTION) {
                this.CardState = 1;
                this.debug("card inserted");
            } else {
                this.CardState = 0;
                this.debug("card removed");
            }

            this.m_rDriveListener.cardMovement(cmdevent);
        }
    }

    void debug(String to) {
        if (this.verbose) {
            System.out.println("SerialDrive : " + to);
        }

    }

    /**
     * Renders each byte as two lowercase hex digits with no separator; a zero byte is put in front
     * so that BigInteger reads the value as unsigned.
     */
    private static String BytesToString(byte[] arg) {
        String sum = "";
        byte[] val = new byte[2];
        val[0] = 0;
        int numBytes = arg.length;

        for(int i = 0; i < numBytes; ++i) {
            val[1] = arg[i];
            BigInteger bi = new BigInteger(val);
            // Example: 5 becomes "05", while -1 becomes {0, 0xFF}, which is 255, rendered as "ff".
            if (arg[i] < 16 && arg[i] >= 0) {
                sum = sum + "0";
            }

            sum = sum + bi.toString(16);
        }

        return sum;
    }
}
