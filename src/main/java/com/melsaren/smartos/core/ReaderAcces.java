/*
 * Holds the ATR handler of a session and carries out reader commands on a Drive. Reset and warm
 * reset call ATR.reset with false and true respectively, and deactivation sets the drive's power
 * parameter. Command codes other than the three Session constants do nothing and leave receive
 * untouched.
 */
package com.melsaren.smartos.core;

import com.melsaren.smartos.exceptions.BadParameterException;
import com.melsaren.smartos.exceptions.BadParameterValueException;
import com.melsaren.smartos.exceptions.CardException;
import com.melsaren.smartos.exceptions.CommunicationException;
import com.melsaren.smartos.exceptions.TimeOutException;
import com.melsaren.smartos.physical.Drive;
import com.melsaren.smartos.physical.DriveParam;
import com.melsaren.smartos.util.Buffer;

class ReaderAcces {

    private ATR         m_rATR;

    ReaderAcces (ATR atr) {
        m_rATR = atr;
    }

    /**
     * Lets the session swap the ATR handler while keeping this object.
     */
    void setATR (ATR atr) {
        m_rATR = atr;
    }

    ATR getATR () {
        return m_rATR;
    }

    void sendCommand (byte cmd, Buffer send, Buffer receive, Drive drive) throws CommunicationException, CardException, BadParameterValueException, TimeOutException {

        if (cmd == Session.CMD_RESET) {
            reset (send, receive, drive);

        }
        else
            if (cmd == Session.CMD_WARMRESET){
                warmReset (send, receive, drive);

            }
            else
                if (cmd == Session.CMD_DEACTIVATE_CONTACTS) {
                    deactivateContacts (receive, drive);

                }
    }

    /**
     * Sets PLP_POWER to 1 and answers with status words 90 00. Parameter errors become a
     * CommunicationException without detail.
     */
    void deactivateContacts (Buffer receive, Drive drive) throws CommunicationException, CardException, TimeOutException {
        byte[] statusWords = {(byte) 0x90, (byte) 0x00};

        try{

            drive.setParameter (DriveParam.PLP_POWER, 1L);
        }catch(BadParameterException ex){
            throw new CommunicationException();
        }catch(BadParameterValueException ex1){
            throw new CommunicationException();
        }

        receive.setData (statusWords);

    }

    void reset (Buffer send, Buffer receive, Drive drive) throws CommunicationException, CardException, BadParameterValueException, TimeOutException {

        m_rATR.reset (false, send, receive, drive);
    }

    void warmReset (Buffer send, Buffer receive, Drive drive) throws CommunicationException, CardException, BadParameterValueException, TimeOutException {

        m_rATR.reset (true, send, receive, drive);
    }


}
