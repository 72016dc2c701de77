package com.melsaren.smartos.core;

import com.melsaren.smartos.exceptions.BadParameterException;
import com.melsaren.smartos.exceptions.BadParameterValueException;
import com.melsaren.smartos.exceptions.CardException;
import com.melsaren.smartos.exceptions.CommunicationException;
import com.melsaren.smartos.exceptions.TimeOutException;
import com.melsaren.smartos.physical.Drive;
import com.melsaren.smartos.physical.DriveParam;
import com.melsaren.smartos.util.Buffer;

/**
 *
 * Description: The abstract class describing the methods and parameters of an
 * ATR
 */
public abstract class ATR {

    // The session
    protected Session m_rSession;

    /** *********************************** */
    /* Related to the protocol             */
    /** *********************************** */
    static final byte FREQ_DIV = (byte) 1;	   // Frequency divider       (CMSP Compatibility)
    static final int FREQ = 3580;               // Card clock frequency (CMSP Compatibility)
    static final boolean NEGOCIABLE = false;    // A parameter
    static final boolean SPECIFIC = true;	   // can be negociated or not
    static final byte DEFAULT_Dl = (byte) 1;    // Default value for Dl parameters (CMSP Compatibility)
    static final byte DEFAULT_Fl = (byte) 1;    // Default value for Fl parameters (CMSP Compatibility)
    static final byte DEFAULT_Xl = (byte) 0;        // Default value for Xl parameters (CMSP Compatibility)
    static final byte DEFAULT_Cl = (byte) 1;        // Default value for Cl parameters (CMSP Compatibility)
    static final byte DEFAULT_I1 = (byte) 0;        // Default value for I1 parameters (CMSP Compatibility)
    static final byte DEFAULT_P11 = (byte) 5;		   // Default value for P11 parameters (CMSP Compatibility, unused)
    static final byte DEFAULT_P12 = (byte) 50;		   // Default value for P12 parameters (CMSP Compatibility, unused)
    static final byte DEFAULT_N = (byte) 0;         // Default value for Nl parameters (Guardtime parameter, unused)
    static final byte DEFAULT_WI = (byte) 10;		   // Default Value (default used if WI is not found into the ATR)
    static final byte DEFAULT_CWI = (byte) 13;		   // Default Value (default used if CWI is not found into the ATR)
    static final short DEFAULT_CGT = (short) 13;	   // Default Value
    static final short DEFAULT_BWI = (short) 4;	   // Default Value
    static final short DEFAULT_ETULength = (short) 372; // Default Value
    static final long DEFAULT_CWT = 3571200;     // Default Value
    static final long DEFAULT_BWT = 62853120;    // Default Value
    /**
     * The initial waiting time starts equal to the default character waiting time.
     */
    static final long DEFAULT_IWT = DEFAULT_CWT;
    static final byte ATR_OFF = (byte) 1;
    static final byte ATR_ON = (byte) 2;
    static final boolean LRC = false;
    static final boolean CRC = true;
    static final byte PTS_SIZE = (byte) 4;
    static final byte TAx = (byte) 1;             // These values are used to recognize if a Interface bytes (Alpha, etc..) is present into the ATR
    static final byte TBx = (byte) 2;
    static final byte TCx = (byte) 4;
    static final byte TDx = (byte) 8;
    static final byte MAX_ATR_BYTES = (byte) 32;
    static final byte CARD_ACT = (byte) 2;
    static final byte CL_NOCARD = (byte) 0;         // constants return by the confirm function if no card is present (CMSP Compatibility)
    static final byte CL_T0PROTOCOL = (byte) 1;	   // the card is using T0 protocol (CMSP Compatibility)
    static final byte CL_T1PROTOCOL = (byte) 2;   // the card is using T1 protocol (CMSP Compatibility)
    static final byte CL_T14PROTOCOL = (byte) 3;  // the card is using T14 protocol (CMSP Compatibility)
    static final byte CL_SYNCPROTOCOL = (byte) 4; // the card is using a synchronous protocol (CMSP Compatibility)
    static final byte CL_OK = (byte) 0;             // Return code if all is ok (RESET)
    // (CMSP Compatibility)
    static final byte CL_ERR_ATR = (byte) (-30);  // Error is ATR (CMSP Compatibility)
    static final byte T0 = (byte) 0;              // type of protocol supported by the library
    static final byte T1 = (byte) 1;
    static final byte T14 = (byte) 14;
    static final byte T15 = (byte) 15;
    /**
     * Indexed by F; an index beyond 5 would throw ArrayIndexOutOfBoundsException.
     */
    static final short[] COMToETU = {372, 186, 186, 93, 62, 31}; // ETU length in function of F (Fl present in the ATR)
    /**
     * Entries of 0 mark D values that have no divisor here.
     */
    static final byte[] DlToDi =     { 0,   1,   2,   4,  8, 16, 32,   0, 12, 20};   // Default values of Dl in function of Dl (Dl present in the ATR, CMSP Compatibility)
    /**
     * Entries of 0 mark F values with no cycle count; the table is not read in this class.
     */
    static final short[] FlToCycles = {372, 372, 558, 744,1116,1488,1860, 0,     // Default values of the length of the cycles in function of Fl (Fl present in the ATR, CMSP Compatibility,  DONNEE NON UTILISEE)
        0,  512,  768,1024,1536,2048,   0,   0};
    /** *************************************** */
    /* Global parameters to manage the protocol */
    /** *************************************** */

    protected byte Protocol;	// the protocol in use
    /**
     * Set alongside Protocol in initAtr; both start at T0.
     */
    protected byte SpecProt;
    protected byte TD1Protocol;	// the protocol specified in TD1 (T1,T14)
    protected byte Dl;		// Presented in CLP
    protected byte Fl;		// Presented in CLP (see FlToCycles array)
    protected byte Xl;		// (CMSP Compatibility)
    protected byte Cl;		// (CMSP Compatibility)
    protected byte Il;		// (CMSP Compatibility)
    protected byte Pl1;           // (CMSP Compatibility)
    protected byte Pl2; 	// (CMSP Compatibility)
    protected byte EGT;		// Extra Guard time (1 or 2 ETU)
    protected byte WI;		// Waiting time Integer
    protected byte CWI;		// Character waiting time
    protected short BWI;
    protected short IFSC;		// Presented in CLP
    protected short ETULength; 	// Presented in CLP
    protected short CGT; 		// Presented in CLP
    protected long IWT;
    protected boolean Mode;
    protected boolean ModifMode;
    protected boolean DefPar;	// The default parameter must be used by the CARD
    protected boolean ATR_Edc;
    protected boolean Conv;	// Presented in CLP
    protected boolean PTS_Enable;  	//true if PTS enable
    protected long CWT; // Presented in CLP
    protected long BWT; // Presented in CLP

    /**
     * Every new instance starts from the default parameters before any reset or PTS.
     */
    public ATR() {
        initAtr();
    }

    /** ************************************* */
    /* Sets the default ATR parameters */
    /** ************************************* */
    protected void initAtr() {
        // Resets every protocol field to its default so a fresh reset does not inherit values from
        // a previous card.
        Dl = DEFAULT_Dl;
        Fl = DEFAULT_Fl;
        Xl = DEFAULT_Xl;
        Cl = DEFAULT_Cl;
        Il = DEFAULT_I1;
        Pl1 = DEFAULT_P11;
        Pl2 = DEFAULT_P12;
        EGT = 0;
        WI = DEFAULT_WI;
        CWI = DEFAULT_CWI;
        BWI = DEFAULT_BWI;
        CWT = DEFAULT_CWT;
        BWT = DEFAULT_BWT;
        IWT = DEFAULT_IWT;
        Mode = NEGOCIABLE;
        ModifMode = NEGOCIABLE;
        DefPar = NEGOCIABLE;
        Protocol = T0;
        SpecProt = T0;
        TD1Protocol = 0;
        ATR_Edc = LRC;
        ETULength = DEFAULT_ETULength;
        CGT = DEFAULT_CGT;
        Conv = false;
        // 0xFE is 254, the same default IFSC that Parameters uses.
        IFSC = 0xFE;
    }

    /* Link to the session */
    void setSession(Session pSession) {
        // Must be called before pts or updatePar, which both dereference the session.
        this.m_rSession = pSession;
    }

    /* Reset + ATR decode + PTS */
    abstract void reset(boolean keepPowerOn, Buffer Historical, Buffer atr, Drive hDrive)
            throws CommunicationException,
            CardException,
            BadParameterValueException,
            TimeOutException;

    /* Send a PTS to the card */
    void pts(Drive hDrive)
            throws CommunicationException,
            CardException,
            TimeOutException {
        int		i;
        int		LRCbyte = 0;
        Buffer R_Buffer, S_Buffer;

        S_Buffer = new Buffer(PTS_SIZE);
        R_Buffer = new Buffer(PTS_SIZE);

        // The PTS requests the values held in the session parameters, overwriting what the ATR
        // decoded into these fields.
        Dl = m_rSession.getParameters().CLP_Dl;
        Fl = m_rSession.getParameters().CLP_Fl;
        Protocol = m_rSession.getParameters().CLP_Protocol;

        try
        {
            // CGT and the ETU length go to the drive before the PTS is sent.
            hDrive.setParameter(DriveParam.PLP_CGT, CGT);
            hDrive.setParameter(DriveParam.PLP_ETULENGTH, ETULength);
        } catch (BadParameterException e) {
            // Either parameter failure is reported to the caller as a communication error.
            System.out.println(e.toString());
            throw new CommunicationException();
        } catch (BadParameterValueException e) {
            System.out.println(e.toString());
            throw new CommunicationException();
        }

        // Byte 0 is 0xFF; the last byte is the XOR of the three before it, so the four bytes XOR
        // to zero.
        S_Buffer.setByte(0, (byte) 0xFF);
        LRCbyte ^= S_Buffer.getByte(0);
        // Byte 1 sets bit 4 to announce that byte 2 follows, with the protocol number in the low
        // nibble; e.g. T1 gives 0x11.
        S_Buffer.setByte(1, (byte) (0x01 << 4));
        S_Buffer.setByte(1, (byte) (S_Buffer.getByte(1) | (Protocol & 0x0F)));
        LRCbyte ^= S_Buffer.getByte(1);
        // Byte 2 packs Fl in the high nibble and Dl in the low; with Fl=1, Dl=1 it is 0x11.
        S_Buffer.setByte(2, (byte) (Fl << 4));
        S_Buffer.setByte(2, (byte) (S_Buffer.getByte(2) | (Dl & 0x0F)));
        LRCbyte ^= S_Buffer.getByte(2);
        // For T1 with Fl=1, Dl=1: 0xFF ^ 0x11 ^ 0x11 = 0xFF.
        S_Buffer.setByte(3, (byte) LRCbyte);
        S_Buffer.setLength(PTS_SIZE);
        hDrive.sendBlock(S_Buffer);

        hDrive.receiveBlock(R_Buffer);

        // The card must echo the whole PTS request
        for (i = 0; i < PTS_SIZE; i++) {
            // Any byte differing from what was sent rejects the negotiation.
            if (S_Buffer.getByte(i) != R_Buffer.getByte(i)) {
                throw new CardException();
            }
        }
        // Reached only after a full echo, so the session is updated only with accepted values.
        updatePar(hDrive);
    }

    /* Update parameters after the postPTS */
    protected abstract byte postPTS();

    /* Update of the local parameter */
    protected void updatePar(Drive hDrive)
            throws CommunicationException,
            CardException,
            TimeOutException {
        Parameters pParam;

        // postPTS runs first so subclasses can adjust the fields copied below.
        postPTS();
        pParam = m_rSession.getParameters();
        // Marks the card active in the session once the parameters are settled.
        pParam.CLP_CardState = CARD_ACT;
        pParam.CLP_Conv = Conv;
        pParam.CLP_Dl = Dl;
        pParam.CLP_Fl = Fl;
        pParam.CLP_ETULength = ETULength;
        pParam.CLP_Cgt = CGT;
        pParam.CLP_Cwt = CWT;
        try
        {
            // When autolearn is on and the ETU length is still the default 372, the length
            // measured by the drive replaces it.
            if ((pParam.CLP_Autolearn == true) && ETULength == DEFAULT_ETULength)
            {
                pParam.CLP_ETULength = (short) hDrive.getParameter(DriveParam.PLP_ETULENGTH);
            }
            switch (Protocol)
            {
                case T0:
                    pParam.CLP_Protocol = CL_T0PROTOCOL;
                    break;
                case T1:
                    // Block waiting time, error detection mode and IFSC only matter for T1, so
                    // other protocols leave them as they were.
                    pParam.CLP_Bwt = BWT;
                    pParam.CLP_Edc = ATR_Edc;
                    pParam.CLP_Ifsc = IFSC;
                    pParam.CLP_Protocol = CL_T1PROTOCOL;
                    break;
                case T14:
                    pParam.CLP_Protocol = CL_T14PROTOCOL;
                    break;
                // Any protocol other than T0, T1 or T14 is reported as synchronous.
                default:
                    pParam.CLP_Protocol = CL_SYNCPROTOCOL;
                    break;
            }
        } catch (BadParameterException e) {System.out.println(e.toString());
            // A drive parameter failure is rethrown as a communication error.
            throw new CommunicationException("SpecificATR.updatePar : setParameterFailed " + e.toString());
        }
    }
}
