/*
 * Connects a Drive to the card protocols: it registers itself as the drive's listener, owns the
 * Parameters that the protocols read, and routes reader commands through ReaderAcces and card
 * commands through a Protocol. The expected order is readerExchange with CMD_RESET, then
 * optionally setProtocol, then cardExchange. Any reader command drops the current protocol, and
 * the next cardExchange creates ProtocolT0 or ProtocolT1 from CLP_Protocol if none is set. Card
 * insertion and removal update the card state and are passed on to a SessionListener.
 */
package com.melsaren.smartos.core;

import com.melsaren.smartos.exceptions.BadCommandException;
import com.melsaren.smartos.exceptions.BadParameterException;
import com.melsaren.smartos.exceptions.BadParameterValueException;
import com.melsaren.smartos.exceptions.CardException;
import com.melsaren.smartos.exceptions.CommunicationException;
import com.melsaren.smartos.exceptions.TimeOutException;
import com.melsaren.smartos.physical.Drive;
import com.melsaren.smartos.physical.DriveListener;
import com.melsaren.smartos.physical.DriveParam;
import com.melsaren.smartos.util.Buffer;
import com.sun.opencard.common.OCFDebug;

import java.math.BigInteger;

public class Session implements DriveListener{

  /**
   * True sends debug output to standard output; false sends it to OCFDebug.
   */
  private boolean verbose = true;

  public static final byte CMD_RESET                      = (byte)0x00;
  public static final byte CMD_WARMRESET          = (byte)0x01;
  public static final byte CMD_DEACTIVATE_CONTACTS= (byte)0x02;

  protected Drive m_rDrive;
  protected ReaderAcces m_rReaderAccess;
  protected Protocol m_rProtocol;
  protected SessionListener m_rSessionListener;
  Parameters m_rParameters;
  /**
   * Set only by a reset through readerExchange and cleared when a protocol is set or loaded, so
   * setProtocol works at most once per reset.
   */
  private boolean m_bProtocolLoadEnable = false;

  public Session (Drive drive) throws CommunicationException, CardException, TimeOutException, Exception {

    m_rParameters = new Parameters ();
    m_rParameters.init ();

    m_rDrive = drive;
    try {
      drive.setListener (this);

      // The card state is read once here; afterwards cardMovement keeps CLP_CardState current.
      m_rParameters.CLP_CardState = (byte) m_rDrive.getParameter (DriveParam.PLP_CARDSTATE);

      debug (" Session opened1");
    }catch (CommunicationException ex) {
        // A communication failure while attaching is rethrown as a plain Exception.
        throw new Exception ("Unable to open the session"); //$NON-NLS-1$
    }catch(com.melsaren.smartos.exceptions.BadParameterException ex){
        throw new CommunicationException ("Wrong parameter");
    }

      debug (" Session opened1");

    // Reader access and protocol are created later: the first by setATR or readerExchange, the
    // second by setProtocol or cardExchange.
    m_rReaderAccess = null;

    m_rProtocol = null;
  }

  /**
   * Closes the drive and releases the per-session objects.
   */
  public void close () throws CommunicationException, CardException, TimeOutException, Exception {
    m_rDrive.close();

    m_rReaderAccess = null;
    m_rProtocol = null;
    m_rParameters = null;
    debug("Session Closed");


  }

  public void setProtocol (Protocol protocol) throws CommunicationException, CardException, TimeOutException, Exception {

      if (m_bProtocolLoadEnable){

          m_rProtocol = protocol;

          protocol.setSession(this);

          // Performs a pending PTS before the first exchange under the new protocol.
          if(m_rParameters.CLP_PTSNecessary == true){
              m_rReaderAccess.getATR().pts(m_rDrive);
              m_rParameters.CLP_PTSNecessary = false;
          }

          m_bProtocolLoadEnable = false;
      }
      else{
          throw new CardException("must perform Reset before setting protocol");
      }
  }

  public void setATR (ATR atr) {
    // Creates the reader access on first use; after that the same object is kept and only its ATR
    // is swapped.
    if (m_rReaderAccess == null) {
      m_rReaderAccess = new ReaderAcces (atr);

    }
    else m_rReaderAccess.setATR (atr);

    atr.setSession (this);
  }

  public void cardExchange (Buffer send, Buffer receive) throws CommunicationException, CardException, BadParameterValueException, TimeOutException, BadParameterException, Exception {

      if( m_rDrive == null )
          throw(new CardException());

      // A card state of 0 means no card, so the exchange is refused.
      if ((byte) m_rDrive.getParameter (DriveParam.PLP_CARDSTATE) == 0) {

              debug(" card not present");
              throw(new CardException());

      }

      /* if protocol = null - means that cardExchange is being performed immediatly after a Reset */
      if(m_rProtocol == null){

          /*check if needs PTS Exchange*/
          if(m_rParameters.CLP_PTSNecessary == true){
              // A pending PTS runs before the protocol is loaded.
              m_rReaderAccess.getATR().pts(m_rDrive);
              m_rParameters.CLP_PTSNecessary = false;
          }

          // Values of CLP_Protocol other than T=0 and T=1 throw.
          switch(m_rParameters.CLP_Protocol){
              case ATR.CL_T0PROTOCOL:
                  debug("loading protocol T=0");
                  m_rProtocol = new ProtocolT0();
                  m_rProtocol.setSession(this);
                  break;
              case ATR.CL_T1PROTOCOL:
                  m_rProtocol = new ProtocolT1();
                  debug("loading protocol T=1");
                  m_rProtocol.setSession(this);
                  break;
              default: // not implemented protocol
                  throw new CardException("Protocol not implemented");
          }//switch
          // Cleared so that a later setProtocol throws until the next reset.
          m_bProtocolLoadEnable=false; // avoid loading twice
      }

      /*perform the cardExchange*/
      m_rProtocol.cardExchange(send,receive,m_rDrive);

      debug("CardResponse > "+BytesToString(receive.getData()));
  }

  /**
   * Hex dump with two lowercase digits per byte. The zero high byte keeps the BigInteger positive,
   * so 0xFF prints ff rather than -1, and values 0 to 15 get a leading 0. For example, {0x0A,
   * 0xFF} gives 0aff.
   */
  public static String BytesToString(byte dados[]) {
    String result = "";
    byte tmp[]=new byte[2];
    tmp[0]=(byte)0;
        for (int i = 0, s = dados.length; i < s; ++i) {
            tmp[1]=dados[i];
            BigInteger bi=new BigInteger(tmp);
            if ((dados[i] < (byte) 0x10) && (dados[i] >= 0)) result += "0";
            result += bi.toString(16);
        }
        return result;
  }

  public void readerExchange (byte cmd, Buffer send, Buffer receive) throws CommunicationException, CardException, BadParameterValueException, BadCommandException, TimeOutException, BadParameterException, Exception {

      debug("reader Exchange occuring");

      if( m_rDrive == null )
          throw(new CardException());

      if ((byte) m_rDrive.getParameter (DriveParam.PLP_CARDSTATE) == 0) {

              debug("readerexchange :==>>> card not present");
              throw(new CardException());

      }

      /* initialize communication if no ATR handler has been set yet */
      if( m_rReaderAccess == null ){

          // Without an ATR handler a SpecificATR is used, with PTS turned off.
          SpecificATR atr = new SpecificATR();

          m_rParameters.CLP_PTSNecessary = false;
          atr.setSession(this);

          m_rReaderAccess = new ReaderAcces (atr);
      }

      m_rReaderAccess.sendCommand (cmd, send, receive, m_rDrive);

      debug("ReaderResponse > "+BytesToString(receive.getData()));

      // Only a cold reset enables protocol loading, but every reader command drops the current
      // protocol.
      if(cmd == CMD_RESET){
         m_bProtocolLoadEnable = true;
      }//if
      m_rProtocol = null;

  }

  public void setListener (SessionListener callback) {

    m_rSessionListener = callback;
  }

  public void cardMovement (byte cardState) {

    // 0xa0 counts as insertion and any other value as removal; insertion also clears Just_Atr.
    if (cardState == (byte)0xa0){
        try{debug("Card inserted! ");}catch(Exception ignored) {}
        m_rParameters.CLP_CardState = 1;
        m_rParameters.Just_Atr = 0;
    }else {
        try {debug("Card Removed!");}catch(Exception ignored) {}
        m_rParameters.CLP_CardState = 0;
    }

    if (m_rSessionListener != null)
      m_rSessionListener.cardMovement (cardState);
    else
        try{debug("m_rSessionListener not defined!");}catch(Exception ignored) {}
  }

  /**
   * Delegates to the Parameters object that the protocols also read through getParameters.
   */
  public long getParameter (byte parameterID) throws BadParameterException {
    return m_rParameters.getParameter (parameterID);
  }

  public void setParameter (byte parameterID, long value) throws BadParameterException, BadParameterValueException {
    m_rParameters.setParameter (parameterID, value);
  }

  Parameters getParameters () {
    return m_rParameters;
  }

  void debug (String str) throws Exception{

      if( verbose ){
          System.out.println ("Session:: " + str);
      }else{
            try{
                OCFDebug.debugln ("Session : " + str);
            }catch(Exception ignored) {}
        }//else
  }

}
