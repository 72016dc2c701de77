/*
 * Runs ISO 7816-3 T=0 command exchanges over a Drive. cardExchange normalises the command, and
 * T0_Setup sends the five-byte header and loops on T0_Procedure until it gets a status other than
 * 1. T0_Procedure reads one procedure byte and picks the next step: a whole-block transfer
 * (T0_WriteAll or T0_ReadAll) when the byte echoes INS, a single-byte transfer when it is the
 * complement of INS, or a status-word read otherwise. One Buffer serves the whole exchange: it
 * holds the data still to send or the data received, and at the end it holds the response plus SW1
 * SW2. A 61xx status rewrites that buffer into a GET RESPONSE command, which cardExchange sends
 * once more after a short pause.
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
import com.melsaren.smartos.util.Conversion;
import com.sun.opencard.common.OCFDebug;

public class ProtocolT0 extends Protocol {

    /**
     * Only gates the extra debug lines in T0_ReadAll and T0_WriteAll; the other debug output is
     * written regardless.
     */
    boolean verbose = false;

    /**
     * CLA, INS, P1, P2 and P3, the header sent before any data.
     */
    static final byte HEADER_SIZE = 5;
    /**
     * Status codes returned by the T0_ helpers; the helpers also return 1 to mean that T0_Setup
     * must loop and read another procedure byte.
     */
    static final byte CL_OK = 0;
    static final byte GET_RESPONSE = 2;
    /**
     * Index of P3 in the command header, which is also the Le slot of the GET RESPONSE template.
     */
    static final byte LE = 4;
    /**
     * The class byte of this instance's most recent exchange.
     */
    byte CLASS_GET_RESPONSE  = 0;
    private byte getResponseLen = HEADER_SIZE;
    /**
     * GET RESPONSE template with INS 0xC0 and P1 P2 zero; byte 0 gets the class byte and byte LE
     * gets SW2 before each use.
     */
    private byte[] getResponse = {0,(byte)0xC0,0,0,0};

    void cardExchange(Buffer i_rSend, Buffer i_rReceive,Drive i_rDrive) throws CommunicationException,CardException,TimeOutException {

        Buffer cmd;

        if(m_rSession.getParameters().Just_Atr == 1){
            // only execute at first T0_Setup after ATR processing
            m_rSession.getParameters().Just_Atr = 0;

            // Any rejected drive parameter is rethrown as a CommunicationException, so the
            // exchange stops before anything is sent.
            try {
                i_rDrive.setParameter(DriveParam.PLP_ETULENGTH,m_rSession.getParameters().CLP_ETULength);
                i_rDrive.setParameter(DriveParam.PLP_CGT,m_rSession.getParameters().CLP_Cgt);
                // Integer division happens before the multiply, so any part below FREQ (3580) is
                // dropped. For example, CLP_Cwt 9600 gives 10 * 2 = 20.
                i_rDrive.setParameter(DriveParam.PLP_RECEPTIME,(10L * (m_rSession.getParameters().CLP_Cwt / FREQ)));
            }catch( BadParameterException ex){
                throw new CommunicationException("Drive.setParameter failed : "+ex.toString());
            }catch( BadParameterValueException ex){
                throw new CommunicationException("Drive.setParameter failed : "+ex.toString());
            }
        }

        // A command needs at least CLA, INS, P1 and P2.
        if(i_rSend.getLength() < HEADER_SIZE - 1)
            throw new CardException (" Length error ");

        // Four bytes are a header without P3; the added zero P3 makes T0_Setup treat the command
        // as incoming with nothing to read.
        if(i_rSend.getLength() == HEADER_SIZE - 1){
            //create APDU T=0 with a zero Le byte
            cmd = new Buffer(i_rSend.getData(),HEADER_SIZE);
            cmd.setByte(LE, (byte)0);
            cmd.setLength(HEADER_SIZE);
        }else{
            // Longer commands are used as given, and T0_Setup's length test then decides the
            // direction.
            cmd = new Buffer (i_rSend.getData());
        }

        // Must be stored before T0_Setup, because a GET RESPONSE built inside it copies this byte
        // into its byte 0.
        CLASS_GET_RESPONSE  = cmd.getByte(0);

        byte status = T0_Setup(cmd,i_rDrive);

        // GetResponse detection
        if (status == GET_RESPONSE) {
            try {
                // Short pause before sending GET RESPONSE; an interruption is turned into a
                // CommunicationException.
                Thread.sleep(10);
            }catch (Exception ex) {
                throw new CommunicationException("cardExchange Wait fails " + ex.toString ());
            }//catch

            // cmd now holds the GET RESPONSE command built from SW2: for example, 61 1C becomes
            // CLA C0 00 00 1C, and this call reads 28 bytes plus the status words. Only one GET
            // RESPONSE is sent; a second 61xx leaves status at 2, and the check below throws.
            status = T0_Setup(cmd, i_rDrive);
        }//if

        if (status != CL_OK) {
            throw new CardException();
        }

        // cmd ends up holding the response data followed by SW1 SW2.
        i_rReceive.setData(cmd.getData(),cmd.getLength());

    }


    /**
     * Sends the first five bytes of buffer. For outgoing commands the header is then dropped, so
     * buffer holds only the data to send. For incoming commands buffer is emptied, so received
     * bytes and status words are appended from the start.
     */
    private void T0_Header (Buffer buffer,boolean inFlag,Drive drive) throws CommunicationException,CardException,TimeOutException{

        Buffer      header = new Buffer (buffer.getData(),HEADER_SIZE);

        if(inFlag != true){
            buffer.flushBytes(HEADER_SIZE);
            buffer.setCapacity(buffer.getLength());
        }else{
            buffer.setLength(0);
        }

        drive.sendBlock(header);

    }

    /**
     * Receives one byte, SW2, and appends it to buffer; the loop only logs it.
     */
    private void T0_ReadSW2 (Buffer buffer, Drive drive) throws CommunicationException, CardException, TimeOutException {
        Buffer      sw2 = new Buffer (1);

        drive.receiveBlock (sw2);

        try{
            for (int i = 0; i < sw2.getLength(); i++) {
                OCFDebug.debugln("ProtocolT0: T0_ReadSW2: received "+sw2.getLength()+" bytes  data = "+ (Integer.toHexString(sw2.getByte(i) & 0xFF)));
            }//for
        }catch (Exception ignored) {}

        buffer.appendBytes (1, sw2.getData ());

    }//T0_ReadSW2


    private byte T0_ReadSW1 (Buffer buffer, boolean inFlag, Drive drive) throws CommunicationException, CardException, TimeOutException,Exception {

        Buffer      sw1 = new Buffer (1);
        // NULL bytes 0x60 are skipped until a real SW1 arrives.
        do {

            try { OCFDebug.debugln("ProtocolT0: T0_ReadSW1: before receiveBlock "); } catch (Exception ignored) {}

            drive.receiveBlock (sw1);
            try{
                for (int i = 0; i < sw1.getLength(); i++) {
                    OCFDebug.debugln("ProtocolT0: T0_ReadSW1: received "+sw1.getLength()+" bytes  data = "+ (Integer.toHexString(sw1.getByte(i) & 0xFF)));
                }//for
            }catch (Exception ignored) {}
        }while(sw1.getByte(0) == (byte) 0x60);

        // SW1 0x61 replaces buffer with the GET RESPONSE command, whose Le is taken from SW2, and
        // returns GET_RESPONSE.
        if(sw1.getByte(0) == (byte)0x61){ // Get Response
                buffer.setLength (0);
                T0_ReadSW2(buffer, drive);
                getResponse[LE] = buffer.getByte(0);
                buffer.setLength(0);
                buffer.setData(getResponse);
                // GET RESPONSE uses the class byte of the original command
                buffer.setByte(0, CLASS_GET_RESPONSE);
                return GET_RESPONSE;
        }//if
        else{
             // For outgoing commands the sent data is cleared, so only SW1 SW2 remain; for
             // incoming commands the status words follow the data already read.
             if(inFlag != true)
             buffer.setLength(0);

             buffer.appendBytes (1, sw1.getData ());
             T0_ReadSW2 (buffer, drive);
             return CL_OK;
        }



    }//T0_ReadSW1

    /**
     * Single-byte read after a complemented INS. The byte is stored at the current end of buffer,
     * and the method returns 1 until numBytesToRead bytes are held; then it reads the status
     * words. For example, with P3 3 the third call reaches length 3 and reads SW1 SW2.
     */
    private byte T0_ReadSingle (Buffer buffer, boolean inFlag, short numBytesToRead, Drive drive) throws CommunicationException, CardException, TimeOutException,Exception {

        byte status = CL_OK;

        Buffer      received = new Buffer (1);

        drive.receiveBlock (received);

        buffer.setByte(buffer.getLength() , received.getByte(0));
        buffer.setLength (buffer.getLength () + 1);

        if(buffer.getLength() == numBytesToRead)
            status = T0_ReadSW1(buffer, inFlag, drive);
        else
            status = 1; // more to exchange

        return status;
    }

    /**
     * Sends only the first remaining data byte. While more bytes remain, that byte is dropped and
     * 1 is returned, so T0_Setup reads the next procedure byte; after the last byte the status
     * words are read instead.
     */
    private byte T0_WriteSingle (Buffer buffer, boolean inFlag, Drive drive) throws CommunicationException, CardException, TimeOutException,Exception {

        byte status;


        Buffer      sent1 = new Buffer (buffer.getData (), 1);

        drive.sendBlock (sent1);

        if(buffer.getLength () > 1){
            buffer.flushBytes(1);
            buffer.setCapacity(buffer.getLength());
            status = 1; // more to exchange
        }
        else {
            status = T0_ReadSW1 (buffer, inFlag, drive);
        }

        return status;

    }

    /**
     * Reads every missing byte in one block: numBytesToRead minus the bytes already stored by
     * single reads. For example, P3 16 after 4 single bytes reads 12. Drive failures are rethrown
     * as CommunicationException.
     */
    private byte T0_ReadAll (Buffer buffer, boolean inFlag, short numBytesToRead, Drive drive) throws CommunicationException, CardException, TimeOutException,Exception {

        Buffer      received = new Buffer (numBytesToRead - buffer.getLength ());
        if( verbose )
        OCFDebug.debugln("ProtocolT0: T0_ReadAll:: T0_Buffer.getLength() = "+buffer.getLength());
        try{
            drive.receiveBlock (received);
        }catch (Exception ex) {
              OCFDebug.debugln("ProtocolT0:  T0_ReadAll:: exceptions = "+ex.toString());
              throw new CommunicationException("receiveBlock");
          }//catch

        buffer.appendBytes (received.getLength (), received.getData ());

        return T0_ReadSW1 (buffer, inFlag, drive);
    }

    /**
     * Sends all remaining data in one block, then waits for the status words, which replace the
     * data in buffer.
     */
    private byte T0_WriteAll (Buffer buffer, boolean inFlag, Drive drive) throws CommunicationException, CardException, TimeOutException,Exception {

        if( verbose )
        OCFDebug.debugln("ProtocolT0: T0_WriteAll:: T0_Buffer.getLength() = "+buffer.getLength());

       try{
           drive.sendBlock (buffer);

       }catch (Exception ex) {
           OCFDebug.debugln("ProtocolT0: T0_WriteAll:: exceptions = "+ex.toString());
           throw new CommunicationException("sendBlock");
       }//catch

        if( verbose )
        try{ OCFDebug.debugln("ProtocolT0: T0_WriteAll::  - After sendBlock"); }catch (Exception ex) {}
        return T0_ReadSW1 (buffer, inFlag, drive);
    }


    private byte T0_Procedure (Buffer buffer, boolean inFlag, short numBytesToRead, byte cmd, Drive drive) throws CommunicationException, CardException, TimeOutException,Exception {

        /* local variables definition */
        byte status = CL_OK;

        /*
         * Getting the procedure byte
         */
        Buffer      procByte = new Buffer (1);
        drive.receiveBlock (procByte);
       try{ OCFDebug.debugln("ProtocolT0: T0_Procedure: recived INSByte, length = "+procByte.getLength()+" getByte(0) = " + (Integer.toHexString(procByte.getByte(0) & 0xFF)));} catch (Exception ignored) {}

        // NULL procedure byte: returning 1 makes T0_Setup read another procedure byte.
        if( procByte.getByte(0) == (byte)0x60){
            return 1; // NULL byte, wait for more
        }

        // 61xx: builds GET RESPONSE as T0_ReadSW1 does, but appends the first getResponseLen bytes
        // of the template.
        if (procByte.getByte(0)== (byte)0x61 ){    // Get Response
            buffer.setLength(0);
            T0_ReadSW2(buffer, drive);

            getResponse[LE]=buffer.getByte(0);
            buffer.setLength(0);
            buffer.appendBytes(getResponseLen, getResponse);
            // GET RESPONSE uses the class byte of the original command
            buffer.setByte(0, CLASS_GET_RESPONSE);
            return ProtocolT0.GET_RESPONSE;
        }//if

    // Any other 6x or 9x byte is SW1; status stays CL_OK, so T0_Setup stops looping.
    if(((procByte.getByte(0) & 0xf0) == 0x60) || ((procByte.getByte(0) & 0xf0) == 0x90)) {
            if(inFlag != true)
                buffer.setLength(0);

            buffer.appendBytes (1, procByte.getData ());
            T0_ReadSW2 (buffer, drive);
        }
        else {

            // INS echoed: all remaining data moves in one block.
            if (procByte.getByte(0) == cmd) {
                // With P3 zero there is no data, so the status words are read at once. After 100
                // ms the status is returned if the drive reports zero received bytes; otherwise
                // the block transfer below still runs.
                if(numBytesToRead == 0){
                    try{
                        OCFDebug.debugln("ProtocolT0: T0_INS waiting for more bytes");
                    }catch(Exception ignored) {}
                    status = T0_ReadSW1(buffer, inFlag, drive);
                    try {
                        Thread.sleep(100);
                    }catch(InterruptedException ignored) {}

                    if(drive.getNumReceived() == 0)
                      return status;
                }
                if(inFlag == false)
                    status = T0_WriteAll(buffer, inFlag, drive);
                else
                    status = T0_ReadAll(buffer, inFlag, numBytesToRead, drive);

            }

            // Complement of INS: one data byte moves. ~ promotes both sides to int, so INS 0xA4
            // (-92) is matched by 0x5B, whose complement is -92. With P3 zero only the status
            // words are read, and CL_OK is returned.
            if(~procByte.getByte(0) == cmd) {   /* PROCEDURE */
                if(numBytesToRead == 0){
                    status = T0_ReadSW1(buffer, inFlag, drive);
                    return CL_OK;
                }
                if(inFlag == false)
                    status = T0_WriteSingle(buffer, inFlag, drive);
                else
                    status = T0_ReadSingle (buffer, inFlag, numBytesToRead, drive);

            }
        }
        // A byte matching none of the cases above returns CL_OK without any further reads.
        return status;
    }


    private byte T0_Setup (Buffer buffer, Drive drive) throws CommunicationException, CardException, TimeOutException {
        boolean inFlag;
        byte status = CL_OK;
        // Five bytes or fewer means the card sends data (inFlag true); more bytes means data goes
        // to the card.
        if (buffer.getLength() <= HEADER_SIZE)
            inFlag = true;
        else
            inFlag = false;

        byte cmd = buffer.getByte(1);
        // P3 is read as unsigned, so 0xFF means 255 bytes.
        short numBytesToRead = Conversion.byteToUShort (buffer.getByte (LE)); // P3 byte

        T0_Header (buffer, inFlag, drive);
        // Loops while the procedure returns 1; exceptions other than the three declared types are
        // wrapped as CommunicationException.
        do{
            try{
            status = T0_Procedure (buffer, inFlag, numBytesToRead, cmd, drive);
        }catch (CommunicationException | CardException | TimeOutException ex){ throw ex;
        }catch (Exception ex){ throw new CommunicationException(ex.toString()); }
    }while (status == 1 );

    // An empty buffer after the loop means no status words were stored.
    if( buffer.getLength() == 0 ){
        throw new CardException(" Protocol error ");
    }
    return status;
}

}
