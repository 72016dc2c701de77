package com.melsaren.smartos.core;

import com.melsaren.smartos.exceptions.BadParameterException;
import com.melsaren.smartos.exceptions.BadParameterValueException;
import com.melsaren.smartos.exceptions.CardException;
import com.melsaren.smartos.exceptions.CommunicationException;
import com.melsaren.smartos.exceptions.TimeOutException;
import com.melsaren.smartos.physical.Drive;
import com.melsaren.smartos.physical.DriveParam;
import com.melsaren.smartos.util.Buffer;
import com.sun.opencard.common.OCFDebug;

public class SpecificATR extends ATR {

  // to display verbose information during reset processing
  boolean verbose = false;


  /*! Process a complete ATR reset, including
      PPS if necessary
   */
  void reset(boolean keepPowerOn, Buffer atrEtuLen, Buffer atrOut, Drive drive) throws CommunicationException, CardException, BadParameterValueException, TimeOutException {
    debug("Process Reset ...");

    // don't change another applet active pars
    if (m_rSession.m_rParameters.Just_Atr == 0)
      m_rSession.m_rParameters.init();

    debug("Init ATR params ...");
    initAtr();
    debug("init ATR done ...");

    // set the PTS enabled in the protocol structure
    PTS_Enable = m_rSession.getParameters().CLP_Pts;

    try {
      debug("Send TS timeout value ...");
      drive.setParameter(DriveParam.PLP_TS_TIMEOUT, m_rSession.getParameters().CLP_TS_Timeout);

      // initialize Waiting Time timeout
      long wwtCycles;
      // Integer division truncates: an IWT of 9600 gives 48000 / 3580 = 13 cycles, and any IWT
      // below 716 gives 0.
      wwtCycles = (IWT * 5L) / FREQ;

      debug("Set Waiting timeout ..."+wwtCycles);

      drive.setParameter(DriveParam.PLP_RECEPTIME, wwtCycles);

      debug("Set power OFF ...");
      if (!keepPowerOn) {
        drive.setParameter(DriveParam.PLP_POWER, 1L);
      }
      debug("Init UART ...");
      drive.setParameter(DriveParam.PLP_INIT_UART, 1L);
      debug("Test Short Circuit ...");
      // Any nonzero low byte from the short circuit test aborts the reset before power-on.
      if ((byte)drive.getParameter(DriveParam.PLP_SHORTCC) != 0) {
        throw new CardException("Short circuit test failure");
      }
    }
    catch(BadParameterException e) {
      throw new CommunicationException("Drive.setParameter failed : " + e.toString());
    }

    try {
      // power on
      drive.setParameter(DriveParam.PLP_POWER, 2L);
    }
    catch(CardException e) {       //Error Setting POWER
      // Power is switched off before reporting. The CardException thrown here is not caught by the
      // handler below, so it reaches the caller.
      try {
        drive.setParameter(DriveParam.PLP_POWER, 1L);
        throw new CardException("SpecificATR.reset : POWER ON Failed " + e.toString());
       }
       catch(BadParameterException bp) {
        System.out.println(bp.toString());
         throw new CommunicationException("SpecificATR.reset : setParameter(PLP_POWER)Failed " + bp.toString());
       }
    }
    catch(BadParameterException e) {
       System.out.println(e.toString());
       throw new CommunicationException("SpecificATR.reset : setParameter(PLP_POWER)Failed "  + e.toString());
    }

    Buffer atrInput = new Buffer(32);
    byte retval;
System.out.println("--> before receptATR");
    try
    {
      retval = receptATR(atrInput, drive);
    }
    catch (BadParameterException e)
    {
       throw new CommunicationException("SpecificATR.reset : wrong parameter "+e.toString());
     }
System.out.println("--> after receptATR");
    if (retval != 0) {
      try
      {
      // A failed ATR receipt always leaves the card powered off before CardException is raised.
      drive.setParameter(DriveParam.PLP_POWER, 1L);
  }
      catch(BadParameterException e)
      {
         throw new CommunicationException("SpecificATR.reset : setParameter(PLP_POWER)Failed "  + e.toString());
       }
       throw new CardException();
    }
    if (verbose) System.out.println("--> before ATRMgr");
    try
    {
      retval = atrMgr(drive, atrInput.getData());
    }
    catch (BadParameterException e)
    {
       throw new CommunicationException("SpecificATR.reset : wrong parameter");
     }
    if (verbose) System.out.println("--> after ATRMgr, RetCode = " + retval);
    if (retval != 0)
      throw new CardException();

    m_rSession.getParameters().CLP_Dl = this.Dl;
    m_rSession.getParameters().CLP_Fl = this.Fl;
    m_rSession.getParameters().CLP_Protocol = this.Protocol;

    // Update HW parameters if no PTS is necessary
    if (!m_rSession.getParameters().CLP_PTSNecessary)
      updatePar(drive);

    atrOut.setData(atrInput.getData(), atrInput.getLength());
    // This marks that an ATR has completed, so a later reset keeps the current session parameters.
    m_rSession.getParameters().Just_Atr=1;

  }


  /*! Receive ATR from the card and discard any trailing bytes.
      In this function all received bytes are stored in the AtrInput
      variable, according to their position.
      \param atrInput Reference to buffer where ATR is stored;
      \param drive Reference to used hardware;
      \return 0 in case of success;
              -30 (CONV ATR ERR) : byte converter failure.
   */
  private byte receptATR(Buffer atrInput, Drive drive) throws CommunicationException, CardException, TimeOutException, BadParameterException {
       byte TDPresences=0;
       byte tdProtocol=0;
       byte RetCode=0;
       int numRcvChar;
       Buffer bt=new Buffer(2);

       if (verbose) {
     try {
        numRcvChar=drive.getNumReceived();
         System.out.println("receptATR: there are " +numRcvChar+" bytes available");
       } catch (Exception e) {
         System.out.println("receptATR: getNumReceived() EXCEPTION = "+e.toString());
         throw new CommunicationException("ogg!");
       }
     System.out.println("receptATR: before receiveBlock()");
       } else {
     try {
        numRcvChar=drive.getNumReceived();
         try {
           OCFDebug.debugln("receptATR: there are " +numRcvChar+" bytes available");
       } catch (Exception e) {};
       } catch (Exception e) {
         System.out.println("receptATR: getNumReceived() EXCEPTION = "+e.toString());
         throw new CommunicationException("ogg!");
       }
       }

    drive.receiveBlock(bt);

       if (verbose) System.out.println("receptATR: after receiveBlock()");
       else {
         try {
           OCFDebug.debugln("receptATR: after receiveBlock()");
       } catch (Exception e) {};
       }

       atrInput.setByte(0,bt.getByte(0));
       atrInput.setByte(1,bt.getByte(1));
       atrInput.setLength(2);

    byte tdPosition;
    byte histLength;
    int numInterfChar=0;
    tdPosition=(byte)2;

    //Byte converter
    RetCode=conv_Mgr(atrInput);
    if (RetCode == CL_ERR_ATR)     //Byte converter failure
      return RetCode;



    // T0 carries the historical byte count in its low nibble and the TA1..TD1 presence bits in its
    // high nibble. For example, T0 = 0x6A means TB1 and TC1 are present, with 10 historical bytes.
    histLength=(byte)(atrInput.getByte(tdPosition - 1)&0x0F);
    TDPresences=(byte) ( (atrInput.getByte(tdPosition - 1)&0xF0)>> 4);
    TDPresences= (byte) ( (TDPresences) & 0x0F );


    while (TDPresences != 0)
    {
      // Interface bytes of one group are counted first, so the whole group is read with one
      // receiveBlock call.
      if ((TDPresences & 0x01) != 0)
      //Check if TA(i) is present
         numInterfChar++;
      if ((TDPresences & 0x02) != 0)
      //Check if TB(i) is present
         numInterfChar++;
      if ((TDPresences & 0x04) != 0)
      //Check if TC(i) is present
         numInterfChar++;
      if ((TDPresences & 0x08) != 0)
      {
      //Check if TD(i) is present
         numInterfChar++;

         // The group is read including its TD byte; the TD high nibble then drives the next loop
         // pass.
         Buffer bufferInterf=new Buffer(numInterfChar);
         drive.receiveBlock(bufferInterf);

         // copy the received interface bytes into atrInput starting from tdPosition
         for( byte ii=0; ii<numInterfChar; ii++ )
           atrInput.setByte(tdPosition + ii, bufferInterf.getByte(ii));

         tdPosition += numInterfChar;
         atrInput.setLength(tdPosition);
         numInterfChar=0;

         // next presences and protocol come from the TD(i) just received
         TDPresences=(byte) ( (atrInput.getByte(tdPosition - 1)&0xF0)>> 4);
         TDPresences= (byte) ( (TDPresences) & 0x0F );
         // Only the protocol of the last TD received is kept, and it alone decides whether a TCK
         // follows.
         tdProtocol=(byte)(atrInput.getByte(tdPosition - 1)&0x0F);
         continue;
      }

       // This is the last group, with no TD. Clearing the presences ends the loop.
       Buffer bufferInterf=new Buffer(numInterfChar);
       drive.receiveBlock(bufferInterf);

       // copy the received interface bytes into atrInput starting from tdPosition
       for( byte ii=0; ii<numInterfChar; ii++ )
     atrInput.setByte(tdPosition + ii, bufferInterf.getByte(ii));

       tdPosition += numInterfChar;
       atrInput.setLength(tdPosition);
       TDPresences=0;
    }

    // historical characters, followed by TCK if a protocol other than T=0 is indicated
    int numTailChar;
    // With 5 historical bytes and T=1, 6 bytes are read. With T=0, 5 bytes are read and no TCK.
    if (tdProtocol != T0)
      numTailChar = histLength + 1;
    else
      numTailChar = histLength;

    Buffer buffer1=new Buffer(numTailChar);
    drive.receiveBlock(buffer1);

    // copy the content of buffer1 into atrInput starting from tdPosition
    for( byte i1=0; i1<numTailChar; i1++ )
        atrInput.setByte(tdPosition + i1, buffer1.getByte(i1));

    atrInput.setLength(tdPosition + numTailChar);

    // Receive all trailing chars, if any
    numRcvChar=drive.getNumReceived();
    // Leftover bytes are drained and dropped, so they can't leak into later exchanges.
    if (numRcvChar != 0)
      drive.receiveBlock(new Buffer(numRcvChar));

    return RetCode;
  }


  /*!  ATR MANAGMENT
     This method performs initial, general and specific values setup
     needed to start a transaction with a smart card.
     \param atrInput Reference to ATR buffer previously set up.
            The ATR can have two different formats, direct and inverse convention.
     \param drive Reference to used hardware;
     \return 0 in case of success;
                     -30 (CONV ATR ERR) : TCK check failure.
   */
  private byte atrMgr(Drive drive, byte[] atrInput) throws CommunicationException, CardException, BadParameterValueException, BadParameterException, TimeOutException {
    byte RetCode=0;
    byte tck=0;
    // Index 0 is TS and index 1 is T0. After the increment below, tdPosition points at the first
    // interface byte.
    byte tdPosition=1;
    byte histLength=0;
    byte TDPresences=0;
    Protocol=0;
    SpecProt=0;
    TD1Protocol=0;

    //Format Char Management
    ts_Mgr(atrInput[tdPosition-1]);

    TDPresences=(byte) ( (atrInput[tdPosition]&0xF0) >> 4 );
    TDPresences= (byte)( TDPresences & 0x0F );
    // numTan is the group number (1 for TA1/TB1/TC1/TD1) and selects how each manager reads its
    // byte.
    byte numTan=1;
    tdPosition++;
    histLength=(byte)(atrInput[tdPosition-1]&0x0F);
    do
    {
      if ((TDPresences & 0x01) != 0)
      {

         //Check if TA(i) is present
      byte receivedChar=atrInput[tdPosition++];
     tax_Mgr(drive, numTan,receivedChar);
      }
      if ((TDPresences & 0x02) != 0)
      {
         //Check if TB(i) is present
     byte receivedChar=atrInput[tdPosition++];
     tbx_Mgr(numTan,receivedChar);
      }
      if ((TDPresences & 0x04) != 0 )
      {
         //Check if TC(i) is present
              byte receivedChar=atrInput[tdPosition++];
         tcx_Mgr(numTan,receivedChar);
      }
      if ((TDPresences & 0x08) != 0)
      {
         //Check if TD(i) is present
         tdx_Mgr(numTan,atrInput[tdPosition]);
     numTan++;
         tdPosition++;
     TDPresences=(byte)((atrInput[tdPosition-1]&0xF0)>> 4);
         TDPresences= (byte) ( TDPresences & 0x0F );
      }
      else
      {
    break;
      }
    }
    while (true);

    // TCK is only checked when a protocol is indicated
    if ((Protocol != T0) || (SpecProt != T0) || (TD1Protocol != T0)) {
      // The XOR runs over bytes 0 through TCK, TS included. XORing TS back in at the check means
      // the test passes only when T0 through TCK together XOR to zero.
      tck = lrc_Compute(atrInput, (tdPosition + histLength + 1) );

      if ( (byte)(atrInput[0]^tck) != 0)
        return CL_ERR_ATR;
    }

    // Protocol 14 is treated as T=0 from here on.
    if (Protocol == T14)
       Protocol = T0;

    if ((Protocol != T0) || (SpecProt != T0) || (TD1Protocol != T0))
       Protocol = TD1Protocol;


    // Mode is set only when TA2 was present. In that case the card's specific protocol wins, and
    // no PPS is requested.
    if (Mode)
       Protocol = SpecProt;
    else
      {
           if(PTS_Enable)
             if ( (Dl != 1) || (Fl != 1) ) {
                   CGT = (short) (14 + EGT);
                 m_rSession.getParameters().CLP_PTSNecessary = true;
             }
       }

    return RetCode;
  }



  protected byte postPTS() {
    // Start ETULength Computation
    ETULength = computeCycles(Dl, Fl);
    // computeCycles returns 0 for Dl >= 10 or Fl == 0, which is reported as a PPS error.
    if(ETULength == 0) { return -30 /*ERR_CONV_PPS*/; }
    m_rSession.getParameters().CLP_ETULength = ETULength;
    //informing CLP of new par

    switch(Protocol) {
      case T0:
        // The & 0xFF reads WI as unsigned. WI = 10 with a 372-cycle ETU gives 960 * 10 * 372 =
        // 3,571,200.
        CWT = (960 * (WI & 0xFF) * ETULength);
        BWT = CWT;
        CGT = (short) (14 + (EGT & 0xFF));
        break;

      case T1:
        // CWI = 5 with a 372-cycle ETU gives (11 + 32) * 372 = 15,996 cycles.
        CWT = (long)( 11 + (1 << CWI)) * ETULength;
        BWT = (long)( 11 +
                   (1 << BWI)*960)* ETULength;
        CGT = (short) (13 + (EGT & 0xFF));
        break;
      }
    return 0;
  }


  /*!  TS MANAGER
       This function sets up the ATR bit convention: direct or inverse.
     \param tsChar Format character (input by value);
   */
  private void ts_Mgr(byte tsChar) {
    // Every value other than 0x3B, including 0x3F, selects inverse convention.
    Conv=(tsChar != 0x3B); // 0x3B = DIRECT CONV, 0x3F = INV CONV
  }


  /*! TAn MANAGER
      Every TAn field of Tan gives informations on parameters which
      are mainly used during PTS procedure. Interpretation depends
      on card protocol and final value is affected by multiple field's
      informations.
      \param drive Reference to used hardware;
      \param numTAn Numeric field's identifier
      \param tanChar Parameter's value (input by value);
   */
  private void tax_Mgr(Drive drive, byte numTAn, byte tanChar) throws CommunicationException,CardException,BadParameterValueException,BadParameterException,TimeOutException {

    switch(numTAn) {
      case 0x01: {
        Fl = (byte)((tanChar & 0xF0) >> 4);
        Fl = (byte)(Fl & 0x0F);


        Dl = (byte)(tanChar & 0x0F);

        // fall back to default Fl/Dl if the card's ETU is shorter than the reader allows
  int etu_idx = (int)drive.getParameter(DriveParam.PLP_COMSPEED);
  short etu_cycles=computeCycles(Dl,Fl);


  // If the card's ETU is shorter than the minimum of the reader's link speed, Fl and Dl drop to
  // 1.
  if ( etu_cycles< COMToETU[ etu_idx ] )
  {
    Dl = 0x01;
    Fl = 0x01;

  }


      }

      break;

      case 0x02:
        Mode = true;
        // Bit 8 of TA2 sets ModifMode, bit 5 sets DefPar, and the low nibble is the specific
        // protocol.
        ModifMode = ((tanChar >> 7) & 0x01) != 0;
        DefPar = ((tanChar >> 4) & 0x01)  != 0;
        SpecProt = (byte)(tanChar & 0x0F);
        break;

      default:
        switch(Protocol) {
          case T0:
            break;
          case T1:
            // tanChar is read unsigned, so any IFSC from 1 to 254 is taken.
            if (((tanChar & 0xFF) > 0) && ((tanChar & 0xFF) < 255)) {
              IFSC = (short)(tanChar & 0xFF);
            }
            break;
          case T15:
            // Only the first qualifying TA is taken, because Xl and Cl are set just once while
            // still at 0 and 1.
            if ((Xl == 0) && (Cl == 1)) {
              Xl = (byte)((tanChar & 0xC0) >> 6);
              Xl = (byte)(Xl & 0x0F);
              Cl = (byte)(tanChar & 0x3F);
            }
            break;
        }//SWITCH
    }//SWITCH NUMTAN
  }


  /*! TBn MANAGER
      Every TBn field of Tan gives informations on parameters which
      are used during transaction's procedure. Interpretation
      depends on card protocol.
      \param numTBn Numeric field's identifier
      \tbnChar Parameter's value (input by value);
   */
  private void tbx_Mgr(byte numTBn, byte tbnChar)  {

    switch(numTBn) {
      case 0x01:
        // Bits 6-7 of TB1 give Il and bits 1-5 give Pl1.
        Il = (byte)((tbnChar & 0x60) >> 5);
        Il = (byte)(Il & 0x0F);
        Pl1 = (byte)(tbnChar & 0x1F);
        break;
      case 0x02:
        // tbnChar is signed, so only 50..127 are stored in practice.
        if (tbnChar >= 50 && tbnChar <= 250) Pl2 = tbnChar;
        break;

      default:
        switch (Protocol) {
          case T0:
            break;

          case T1:
            CWI =(byte)(tbnChar & 0x0F);
            // The high nibble of TB(i) is BWI and the low nibble is CWI.
            BWI =(short)((tbnChar & 0xF0) >> 4);
            BWI = (short)(BWI & 0x0F);
            break;
        }
    }
  }


  /*! TCn MANAGER
      Every TCn field of Tan gives informations on parameters which
      are used during transaction's procedure. Interpretation depends
      on card protocol.
      \param numTCn Numeric field's identifier
      \param tcnChar Parameter's value (input by value);
   */
  private void tcx_Mgr(byte numTCn, byte tcnChar) {

    switch(numTCn) {
      case 0x01:
        EGT = tcnChar;
        // An EGT of 0xFF is stored as 0, so the guard time adds no extra ETUs.
        if(EGT == (byte)0xFF) EGT = (byte)0x00;
        break;

      case 0x02:
        switch (Protocol) {
          case T0:
            WI=tcnChar;
            break;

          case T1:
            break;
        }
        break;

      default:
        switch (Protocol) {
          case T0:
            break;

          case T1:
            ATR_Edc =  (tcnChar & 1) != 0;
            break;
        }
    }
  }


  /*! TDn MANAGER
      Every TDn field of Tan gives information on parameters which
      are used during transaction's procedure. Interpretation
      depends on card protocol.
      \param numTDn Numeric field's identifier
      \param tdnChar Parameter's value (input by value);
   */
  private void tdx_Mgr(byte numTDn,byte tdnChar) {
    if (numTDn == 0x01) {
      // A TD1 protocol of 14 leaves TD1Protocol and Protocol unchanged. Later TDs overwrite
      // Protocol without this check.
      if ((byte)(tdnChar & 0x0F) != T14) {
        TD1Protocol =(byte)(tdnChar & 0x0F);
        Protocol = TD1Protocol;
      }
    }
    else
      Protocol = (byte)(tdnChar & 0x0F);
  }


  /*! BYTE CONVERTER
      Checks the initial character TS of the ATR; an initial 0x03
      is replaced by 0x3F.
      \param AtrInput Reference to ATR buffer;
      \return 0 in case of success;
              -30 (CONV ATR ERR) : byte converter failure.

   */
  private byte conv_Mgr(Buffer AtrInput) {
    byte retCode=0;

    // A leading 0x03 is rewritten to 0x3F before validation, so both are accepted as inverse
    // convention.
    if (AtrInput.getByte(0x00) == 0x03)
       AtrInput.setByte(0x00,(byte)0x3F);

    if ((AtrInput.getByte(0x00) != 0x3F) && (AtrInput.getByte(0x00) != 0x3B))
      retCode = CL_ERR_ATR;

    return retCode;
  }


  /*! This function compute the number of internal clock
      cycles corresponding to an elementary time unit.

      \param dl,fl: index in DL_TO_DI e FL_TO_CYCLES respectively;
      \return number of cycles.
  */
  private short computeCycles(byte dl, byte fl) {
    // A zero return signals invalid indices to callers; both postPTS and tax_Mgr depend on it.
    if ((dl >= 10) || (fl == 0)) {
            return 0;
    }
    short tempF, tempD;

    // Access to Fl e Dl Table to get correspondent values
    tempF = FlToCycles[fl & 0x0F];
    tempD = DlToDi[dl & 0x0F];
    //Divide overall
    tempF = (short) (tempF / tempD);
    // An odd quotient is rounded up to the next even value, so 93 becomes 94 and 372 stays 372.
    return (short) (tempF + (tempF%2== 0 ? 0:1)  );
  }

  private byte
    lrc_Compute(byte[] source, int len) {
    byte tck = 0;
    for ( int i = 0; i < len; i++ ) {
      // XOR longitudinal check over the first len bytes. An empty range (len 0) returns 0.
      tck ^= source[i];
    }
    return tck;
  }  //lrc_Compute


  void debug(String message) {
    if (verbose) System.out.println("SpecificATR : " +  message);
    else {
      try {
        OCFDebug.debugln("SpecificATR:: " + message);
      } catch(Exception e) {};
    }
  }

}
