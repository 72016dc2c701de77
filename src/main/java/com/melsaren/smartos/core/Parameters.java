/*
 * Holds a session's card-link settings as package fields named by the byte IDs below, with init
 * restoring defaults, getParameter reading any known ID as a long and setParameter checking and
 * storing one. Booleans travel as 0 or 1 through both accessors. Code in this package reads and
 * writes the fields directly: ATR.pts takes CLP_Dl, CLP_Fl and CLP_Protocol to build the PTS
 * request, and ATR.updatePar writes the negotiated results back without going through
 * setParameter's checks. An unknown ID throws BadParameterException in both accessors.
 */
package com.melsaren.smartos.core;

import com.melsaren.smartos.exceptions.BadParameterException;
import com.melsaren.smartos.exceptions.BadParameterValueException;

public class Parameters {

// Configuration parameters
    public static final byte CLP_VERSION = 0;
    /**
     * IDs run from 0 to 21 except 16, which neither switch has a case for, so asking for 16 always
     * throws BadParameterException.
     */
    public static final byte CLP_PROTOCOL = 1;
    public static final byte CLP_CGT = 2;
    public static final byte CLP_CARDSTATE = 4;
    public static final byte CLP_CWT = 5;
    public static final byte CLP_CONV = 8;
    public static final byte CLP_PTS = 13;
    public static final byte CLP_TS_TIMEOUT = 14;
    public static final byte CLP_AUTOLEARN = 17;
    public static final byte CLP_PTSNECESSARY = 21;
    public static final byte CLP_DL = 9;   // Only for PTS
    public static final byte CLP_FL = 10;
    public static final byte CLP_ETULENGTH = 15;
    // T=0
    public static final byte CLP_BGT = 3;
    // T=1
    public static final byte CLP_BWT = 6;
    public static final byte CLP_EDC = 7;
    public static final byte CLP_IFSC = 11;
    public static final byte CLP_IFSD = 12;
    public static final byte CLP_NAD = 18;
    // - Block size
    public static final byte CLP_IFSE = 19;
    public static final byte CLP_WTX = 20;

    // Parameters attributes
    byte CLP_Version;
    /**
     * ATR.updatePar overwrites this field with a CL_ code (1 for T=0, 2 for T=1, 3 for T=14, 4
     * otherwise), while ATR.pts reads the same field as the protocol number it puts in the low
     * nibble of the second PTS byte.
     */
    byte CLP_Protocol;
    short CLP_ETULength;
    byte CLP_CardState;
    long CLP_Cwt;
    boolean CLP_Conv;
    boolean CLP_Pts;
    int CLP_TS_Timeout;
    boolean CLP_Autolearn;
    /**
     * ATR.pts packs CLP_Fl and CLP_Dl into one PTS byte as (Fl << 4) | (Dl & 0x0F), so the
     * defaults 1 and 1 send 0x11 and only the low four bits of Dl reach the card.
     */
    byte CLP_Dl;
    byte CLP_Fl;
    boolean CLP_PTSNecessary;
    short CLP_Cgt;
    byte CLP_Bgt;
    long CLP_Bwt;
    boolean CLP_Edc;
    short CLP_Ifsc;
    short CLP_Ifsd;
    byte CLP_Nad;
    boolean CLP_Ifse;
    byte CLP_Wtx;
    /**
     * Starts at 0, is not touched by init, and becomes 1 on the first setParameter call.
     */
    byte Just_Atr = 0;

    // Default values definition
    private static final byte DEFAULT_VERSION = 0x00;
    private static final byte DEFAULT_PROTOCOL = 0x00;
    /**
     * Equal to ATR.DEFAULT_ETULength; ATR.updatePar replaces CLP_ETULength with the drive's value
     * only when autolearn is on and the ETU length is still 372.
     */
    private static final short DEFAULT_ETULENGTH = 372;
    private static final byte DEFAULT_CARDSTATE = 0x00;
    /**
     * The CWT and BWT defaults match ATR's DEFAULT_CWT and DEFAULT_BWT.
     */
    private static final long DEFAULT_CWT = 3571200;
    private static final byte DEFAULT_DL = 1;
    private static final byte DEFAULT_FL = 1;
    private static final short DEFAULT_CGT = 13;

    private static final boolean DEFAULT_CONV = false;
    private static final boolean DEFAULT_PTS = true;
    private static final int DEFAULT_TS_TIMEOUT = 40000;
    private static final boolean DEFAULT_AUTOLEARN = true;
    private static final boolean DEFAULT_PTSNECESSARY = false;
    public static final byte DEFAULT_BGT = 34;
    public static final long DEFAULT_BWT = 62853120;
    public static final boolean DEFAULT_EDC = false;
    /**
     * 0xFE is 254, which fits the short fields and the 32767 limit setParameter applies to IFSC
     * and IFSD.
     */
    public static final short DEFAULT_IFSC = 0xFE;
    public static final short DEFAULT_IFSD = 0xFE;
    public static final byte DEFAULT_NAD = 0x00;
    public static final boolean DEFAULT_IFSE = false;
    public static final byte DEFAULT_WTX = 1;

    /**
     * Resets all parameters to their default values.
     */
    void init() {
        // Just_Atr is left as it is, so a reset does not clear the flag set by setParameter.
        CLP_Version = DEFAULT_VERSION;
        CLP_Protocol = DEFAULT_PROTOCOL;
        CLP_ETULength = DEFAULT_ETULENGTH;
        CLP_CardState = DEFAULT_CARDSTATE;
        CLP_Cwt = DEFAULT_CWT;
        CLP_Conv = DEFAULT_CONV;
        CLP_Pts = DEFAULT_PTS;
        CLP_TS_Timeout = DEFAULT_TS_TIMEOUT;
        CLP_Autolearn = DEFAULT_AUTOLEARN;
        CLP_Dl = DEFAULT_DL;
        CLP_Fl = DEFAULT_FL;
        CLP_Cgt = DEFAULT_CGT;
        CLP_PTSNecessary = DEFAULT_PTSNECESSARY;
        CLP_Bgt = DEFAULT_BGT;
        CLP_Bwt = DEFAULT_BWT;
        CLP_Edc = DEFAULT_EDC;
        CLP_Ifsc = DEFAULT_IFSC;
        CLP_Ifsd = DEFAULT_IFSD;
        CLP_Nad = DEFAULT_NAD;
        CLP_Ifse = DEFAULT_IFSE;
        CLP_Wtx = DEFAULT_WTX;
    }

    /**
     *
     * @param param the parameter identifier
     * @return the value of the parameter, booleans as 0 or 1
     * @throws BadParameterException if the parameter is unknown
     */
    public long getParameter(byte param) throws BadParameterException {
        // Every field is widened to long; the byte and short fields are signed, so a byte holding
        // -1 reads back as -1, not 255.
        long value;

        switch (param) {
            case CLP_VERSION:
                value = CLP_Version;
                break;

            case CLP_PROTOCOL:
                value = CLP_Protocol;
                break;
            case CLP_CGT:
                value = CLP_Cgt;
                break;
            case CLP_BGT:
                value = CLP_Bgt;
                break;
            case CLP_CARDSTATE:
                value = CLP_CardState;
                break;
            case CLP_CWT:
                value = CLP_Cwt;
                break;
            case CLP_BWT:
                value = CLP_Bwt;
                break;
            case CLP_CONV:
                // True becomes 1 and false 0, the same encoding setParameter accepts.
                value = (CLP_Conv) ? 1 : 0;
                break;
            case CLP_DL:
                value = CLP_Dl;
                break;
            case CLP_FL:
                value = CLP_Fl;
                break;
            case CLP_ETULENGTH:
                value = CLP_ETULength;
                break;
            case CLP_IFSC:
                value = CLP_Ifsc;
                break;
            case CLP_IFSD:
                value = CLP_Ifsd;
                break;
            case CLP_PTS:
                value = (CLP_Pts) ? 1 : 0;
                break;
            case CLP_TS_TIMEOUT:
                value = CLP_TS_Timeout;
                break;
            case CLP_NAD:
                value = CLP_Nad;
                break;
            case CLP_EDC:
                value = (CLP_Edc) ? 1 : 0;
                break;
            case CLP_IFSE:
                value = (CLP_Ifse) ? 1 : 0;
                break;
            case CLP_WTX:
                value = CLP_Wtx;
                break;
            case CLP_PTSNECESSARY:
                value = (CLP_PTSNecessary) ? 1 : 0;
                break;
            case CLP_AUTOLEARN:
                value = (CLP_Autolearn) ? 1 : 0;
                break;
            default:
                throw new BadParameterException(" Parameter " + param + " unknown ");
        }

        return value;
    }

    /**
     *
     * @param param the parameter identifier
     * @param value the new value, booleans as 0 or 1
     * @throws BadParameterException if the parameter is unknown or read only
     * @throws BadParameterValueException if the value is out of range
     */
    public void setParameter(byte param, long value)
            throws BadParameterException,
            BadParameterValueException {
        // Set before the switch, so the flag becomes 1 even when the call then throws for an
        // unknown, read-only or out-of-range parameter.
        Just_Atr = 1;

        switch (param) {
            case CLP_VERSION:
                // CLP_VERSION, CLP_CARDSTATE and CLP_PTSNECESSARY can be read through getParameter
                // but are rejected here with BadParameterException.
                throw new BadParameterException("CLP_VERSION is a read only parameter");

            case CLP_PROTOCOL:
                // Only an upper bound is checked and 127 itself passes; a negative value is
                // accepted and narrowed by the cast, so -200 is stored as 56.
                if (value <= 127) {
                    CLP_Protocol = (byte) value;
                } else {
                    throw new BadParameterValueException("CL_VERSION must be less than 127");
                }

                break;
            case CLP_CGT:
                if (value <= 32767) {
                    CLP_Cgt = (short) value;
                } else {
                    throw new BadParameterValueException("CL_CGT must be less than 32767");
                }

                break;
            case CLP_BGT:
                if (value <= 127) {
                    CLP_Bgt = (byte) value;
                } else {
                    throw new BadParameterValueException("CLP_BGT must be less than 127");
                }

                break;
            case CLP_CARDSTATE:
                // ATR.updatePar still sets CLP_CardState to CARD_ACT, because it writes the field
                // directly rather than calling this method.
                throw new BadParameterException("CLP_CARDSTATE is a read only parameter");

            case CLP_CWT:
                // CWT and BWT are stored exactly as given, with no range check.
                CLP_Cwt = value;
                break;
            case CLP_BWT:
                CLP_Bwt = value;
                break;
            case CLP_CONV:
                // Boolean parameters accept only 0 or 1; any other value, such as 2, throws
                // BadParameterValueException and leaves the field unchanged.
                if (value == 0) {
                    CLP_Conv = false;
                } else if (value == 1) {
                    CLP_Conv = true;
                } else {
                    throw new BadParameterValueException("CL_CONV must be 0 or 1");
                }
                break;
            case CLP_DL:
                if (value <= 127) {
                    CLP_Dl = (byte) value;
                } else {
                    throw new BadParameterValueException("CL_DL must be less than 127");
                }
                break;
            case CLP_FL:
                // Values up to 127 pass, but ATR.pts shifts Fl left by four into a byte, so 17
                // (0x11) becomes 0x110 and is cut to 0x10, leaving a high nibble of 1 in the PTS
                // byte.
                if (value <= 127) {
                    CLP_Fl = (byte) value;
                } else {
                    throw new BadParameterValueException("CL_FL must be less than 127");
                }
                break;
            case CLP_ETULENGTH:
                if (value <= 32767) {
                    CLP_ETULength = (short) value;
                } else {
                    throw new BadParameterValueException("CL_ETULENGTH must be less than 32767");
                }
                break;
            case CLP_IFSC:
                if (value <= 32767) {
                    CLP_Ifsc = (short) value;
                } else {
                    throw new BadParameterValueException("CLP_IFSC must be less than 32767");
                }
                break;
            case CLP_IFSD:
                if (value <= 32767) {
                    CLP_Ifsd = (short) value;
                } else {
                    throw new BadParameterValueException("CLP_IFSD must be less than 32767");
                }
                break;
            case CLP_PTS:
                if (value == 0) {
                    CLP_Pts = false;
                } else if (value == 1) {
                    CLP_Pts = true;
                } else {
                    throw new BadParameterValueException("CL_PTS must be 0 or 1");
                }
                break;
            case CLP_TS_TIMEOUT:
                if (value <= 32767) {
                    // The field is an int, but the value goes through a short cast, so the stored
                    // result always lies within the short range.
                    CLP_TS_Timeout = (short) value;
                } else {
                    throw new BadParameterValueException("CL_TS_TIMEOUT must be less than 32767");
                }
                break;
            case CLP_NAD:
                if (value <= 127) {
                    CLP_Nad = (byte) value;
                } else {
                    throw new BadParameterValueException("CLP_NAD must be less than 127");
                }
                break;
            case CLP_EDC:
                if (value == 0) {
                    CLP_Edc = false;
                } else if (value == 1) {
                    CLP_Edc = true;
                } else {
                    throw new BadParameterValueException("CLP_EDC must be 0 or 1");
                }
                break;
            case CLP_IFSE:
                if (value == 0) {
                    CLP_Ifse = false;
                } else if (value == 1) {
                    CLP_Ifse = true;
                } else {
                    throw new BadParameterValueException("CLP_IFSE must be 0 or 1");
                }
                break;
            case CLP_WTX:
                if (value <= 127) {
                    CLP_Wtx = (byte) value;
                } else {
                    throw new BadParameterValueException("CLP_WTX must be less than 127");
                }
                break;
            case CLP_PTSNECESSARY:
                throw new BadParameterException("CLP_PTSNECESSARY is a read only parameter");

            case CLP_AUTOLEARN:
                if (value == 0) {
                    CLP_Autolearn = false;
                } else if (value == 1) {
                    CLP_Autolearn = true;
                } else {
                    throw new BadParameterValueException("CL_AUTOLEARN must be 0 or 1");
                }
                break;
            default:
                // Any ID without a case above, including 16, ends here without changing a field.
                throw new BadParameterException(" Parameter " + param + " unknown ");
        }
    }
}
