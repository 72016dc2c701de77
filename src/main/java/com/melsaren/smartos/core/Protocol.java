package com.melsaren.smartos.core;

import com.melsaren.smartos.exceptions.CardException;
import com.melsaren.smartos.exceptions.CommunicationException;
import com.melsaren.smartos.exceptions.TimeOutException;
import com.melsaren.smartos.physical.Drive;
import com.melsaren.smartos.util.Buffer;

/**
 *
 * Description: The abstract class describing the methods and parameters of a
 * Protocol
 */
public abstract class Protocol {

    // The session
    protected Session m_rSession;
    // Related to the protocol
    static final byte FREQ_DIV = (byte) 1;
    /**
     * Same values as the ATR constants of the same names.
     */
    static final int FREQ = 3580;

    /* Link to the session */
    void setSession(Session pSession) {
        // Must be set before cardExchange uses the session.
        this.m_rSession = pSession;
    }

    /* CardExchange */
    abstract void cardExchange(Buffer S_Buffer, Buffer R_Buffer, Drive hDrive)
            throws CommunicationException,
            CardException,
            TimeOutException;
}
