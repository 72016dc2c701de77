/*
 * Sends one command to a card as a series of framed blocks and collects the card's answer. Each
 * block has a three-byte prologue (NAD, PCB, LEN), an information field and Edc + 1 check bytes.
 * cardExchange loads session parameters into GblPar once after an ATR. T1Manager then builds the
 * first block and repeats StorePrevCmd, CL_ExchangeTPDU and StateEventMgr until an action returns
 * something other than WORKING. StateEventMgr turns each received block into a state, reads
 * State_Event[state][last action sent], and Event_Func builds the next block into GblPar.SendData.
 * GblPar and StateEvent keep sequence numbers, chaining offsets and retry counts between calls, so
 * every exchange depends on the ones before it.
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
import com.melsaren.smartos.util.Timer;

public class ProtocolT1 extends Protocol
{
	/**
	 * Return value of the block builders; T1Manager loops while StateEventMgr returns WORKING and
	 * stops on END (0), which is what ExitMgr returns.
	 */
	static final byte WORKING = 1;
	static final byte END = 0;

	static final byte OFF = 0;
	/**
	 * GblPar.Edc holds LRC (0) or CRC (1), and the same value counts the extra check bytes, so a
	 * block ends with Edc + 1 check bytes: one for LRC, two for CRC.
	 */
	static final byte LRC = 0;
	static final byte CRC = 1;
	/**
	 * This zero value also serves as the starting state, the empty size, sequence number 0 and the
	 * "nothing recognized" marker in StateEventMgr.
	 */
	static final byte BEGIN = 0;
	static final byte EMPTY = 0;
	static final byte NUM_PREV_CMDS = 3;
	static final byte LAST_PREV = 0;
	/**
	 * Stored in StateEvent.Chaining while the command still needs more than one block, and in
	 * GblPar.Back while R_Block_Error rebuilds a block.
	 */
	static final byte CHAINING = 1;
	static final byte NO_CHAINING = 0;

	/* number of entries in Pcb_State */
	static final byte NB_PCBVALUE = 17;

	/* Actions (values of the State_Event matrix) */
	static final byte SRQ = 0;
	/**
	 * Action codes 0..25 are the values held in State_Event and are dispatched by number in
	 * Event_Func; I-block and S-block builders record their own action code in StateEvent.Action,
	 * while R-block builders record the matching EV_ code.
	 */
	static final byte SIQ = 1;
	static final byte SIP = 2;
	static final byte SAQ = 3;
	static final byte SAP = 4;
	static final byte SWQ = 5;
	static final byte SWP = 6;
	static final byte IB00 = 7;
	static final byte IB10 = 8;
	static final byte IB01 = 9;
	static final byte IB11 = 10;
	static final byte IB0X = 11;
	static final byte IB1X = 12;
	static final byte R0EF = 13;
	static final byte R1EF = 14;
	static final byte R0EP = 15;
	static final byte R1EP = 16;
	static final byte R0OE = 17;
	static final byte R1OE = 18;
	static final byte RNEP = 19;
	static final byte RNOE = 20;
	static final byte RBERR = 21;
	static final byte RCMD = 22;
	static final byte RET = 23;
	static final byte DEACT = 24;
	static final byte NPB = 25;

	/* Events (column index of the State_Event matrix): the last action sent */
	static final byte EV_SRQ = 0;
	/**
	 * Events are the Action of the last block sent, which StorePrevCmd copies into
	 * StateEvent.Event; I-block and S-block events equal their action codes, and R-block events
	 * run from 11 to 16, so UpdateRetries treats any value of 11 or more as an R-block.
	 */
	static final byte EV_SIQ = 1;
	static final byte EV_SIP = 2;
	static final byte EV_SAQ = 3;
	static final byte EV_SAP = 4;
	static final byte EV_SWQ = 5;
	static final byte EV_SWP = 6;
	static final byte EV_IB00 = 7;
	static final byte EV_IB10 = 8;
	static final byte EV_IB01 = 9;
	static final byte EV_IB11 = 10;
	static final byte EV_R0EF = 11;
	static final byte EV_R1EF = 12;
	static final byte EV_R0EP = 13;
	static final byte EV_R1EP = 14;
	static final byte EV_R0OE = 15;
	static final byte EV_R1OE = 16;

	/* States (row index of the State_Event matrix) */
	static final byte ST_2RETRIES = 0;
	/**
	 * States 2..18 come from the received PCB (its Pcb_State index plus 2), states 19..21 come
	 * from Check_Tpdu, and states 0 and 1 are forced on the second and third retry; states 15..18
	 * share their numbers with actions R0EP..R1OE, which R_Block_Error relies on when it compares
	 * State with those constants.
	 */
	static final byte ST_3RETRIES = 1;
	static final byte ST_SRP = 2;
	static final byte ST_SIQ = 3;
	static final byte ST_SIP = 4;
	static final byte ST_SAQ = 5;
	static final byte ST_SAP = 6;
	static final byte ST_SWQ = 7;
	static final byte ST_SWP = 8;
	static final byte ST_IB00 = 9;
	static final byte ST_IB10 = 10;
	static final byte ST_IB01 = 11;
	static final byte ST_IB11 = 12;
	static final byte ST_R0EF = 13;
	static final byte ST_R1EF = 14;
	static final byte ST_R0EP = 15;
	static final byte ST_R1EP = 16;
	static final byte ST_R0OE = 17;
	static final byte ST_R1OE = 18;
	static final byte ST_ERR_TRANS = 19;
	static final byte ST_SYNCH_LOST = 20;
	static final byte ST_OTHER_ERR = 21;

	/**
	 * Check_Tpdu result for a block that passed every test; because it equals BEGIN, StateEventMgr
	 * goes on to the PCB lookup.
	 */
	static final byte CL_OK = 0;


	/* PCB values; the index + 2 gives the state */
	byte Pcb_State[]= {(byte)0xe0,(byte)0xc1,(byte)0xe1,(byte)0xc2,(byte)0xe2,
						(byte)0xc3,(byte)0xe3,(byte)0x00,(byte)0x40,(byte)0x20,
						(byte)0x60,(byte)0x80,(byte)0x90,(byte)0x81,(byte)0x91,(byte)0x82,
						(byte)0x92};

	/* State_Event[state][event] yields the next action */
	byte State_Event[][] = {
		/* Second retry */
		{SRQ, SIQ,  RCMD, SAQ,  RCMD, RCMD,RCMD,  RCMD, RCMD, RCMD, RCMD, RCMD,   BEGIN,BEGIN,BEGIN,BEGIN, BEGIN},
		/* Dead Card */
		{DEACT,END,  END, END,  END,  END, END,  END,  END,  END,  END,  END,    END,  END, END, END, END},
		/* S_Resynch Response */
		{RET,  SIQ,  RNOE, SAQ,  RNOE,  SWQ, RNOE,  RNOE,  RNOE,  RNOE,  RNOE,  RNOE, RNOE, RNOE, RNOE, RNOE, RNOE},
		/* S_IFS Request */
		{SRQ, SIQ,  SIP, SAQ,  SIP,  SWQ, SIP,  SIP,  SIP,  SIP,  SIP,  SIP, SIP, SIP, SIP, SIP, SIP},
		/* S_IFS Response */
		{SRQ, IB0X,  RNOE, SAQ,  RNOE,  SWQ, RNOE,  RNOE,  RNOE,  RNOE,  RNOE, RNOE, RNOE, RNOE, RNOE, RNOE, RNOE},
		/* S_Abort Request */
		{SRQ, SIQ,  SAP, SAQ,  SAP,  SWQ, SAP,  SAP,  SAP,  SAP,  SAP,  SAP, SAP, SAP, SAP, SAP, SAP},
		/* S_Abort Response */
		{SRQ, SIQ,  RNOE, RET,  RNOE,  SWQ, RNOE,  RNOE,  RNOE,  RNOE,  RNOE,  RNOE, RNOE, RNOE, RNOE, RNOE, RNOE},
		/* S_WTX Request */
		{SRQ, SIQ,  SWP, SAQ,  SWP,  SWQ, SWP,  SWP,  SWP,  SWP,  SWP,  SWP, SWP, SWP, SWP, SWP, SWP},
		/* S_WTX Response */
		{SRQ, SIQ,  RNOE, SAQ,  RNOE,  RET, RNOE,  RNOE,  RNOE,  RNOE,  RNOE,  RNOE, RNOE, RNOE, RNOE, RNOE, RNOE},
		/* I_BLOCK N(S)=0 */
		{SRQ, SIQ,  RET, SAQ,  RET,  SWQ, RET,  RET,  RET,  RNOE,  RNOE,RET,R1OE,RET,R1EP,RET,R1OE},
		/* I_BLOCK N(S)=1 */
		{SRQ, SIQ,  RET, SAQ,  RET,  SWQ, RET,  RET,  RET,  RNOE,RNOE, R0OE,RET,R0EP,RET,R0OE,RET},
		/* I_BLOCK N(S)=0 chained */
		{SRQ, SIQ, R1EF,SAQ, R1EF, SWQ,R1EF, R1EF,R1EF,RNOE, RNOE,R1EF,R1OE,R1EF,R1EP,R1EF,R1OE},
		/* I_BLOCK N(S)=1 chained */
		{SRQ, SIQ,R0EF, SAQ, R0EF, SWQ, R0EF,R0EF,R0EF,RNOE,RNOE, R0OE, R0EF,R0EP,R0EF,R0OE,R0EF},
		/* R_Block error free N(R)=0 */
		{SRQ, SIQ, IB0X,SAQ, RET, SWQ,IB0X, RNOE,RNOE,RNOE, IB0X,RNOE,RNOE, IB0X,IB0X,IB0X,IB0X},
		/* R_Block error free N(R)=1 */
		{SRQ, SIQ,IB1X, SAQ, RET, SWQ,IB1X,RNOE,RNOE,IB1X,RNOE, RNOE,RNOE,IB1X,IB1X,IB1X, IB1X},
		/* R_Block EDC error N(R)=0 */
		{SRQ, SIQ,  RNOE, SAQ,  RNOE,  SWQ, RNOE,  IB00,  RNOE,  IB01,  RNOE,  R0EF, R1OE, RBERR, RBERR,  RBERR, RBERR},
		/* R_Block EDC error N(R)=1 */
		{SRQ, SIQ,  RNOE, SAQ,  RNOE,  SWQ, RNOE,  RNOE,  IB10,  RNOE,  IB11,  R0OE, R1EF, RBERR,  RBERR, RBERR, RBERR},
		/* R_Block other error N(R)=0 */
		{SRQ,  SIQ, RNOE,SAQ, RNOE, SWQ, RNOE,IB00,RNOE,IB01,RNOE,R0EF,R1OE,RBERR,RBERR,RBERR,RBERR },
		/* R_Block other error N(R)=1 */
		{SRQ,  SIQ, RNOE,SAQ, RNOE, SWQ, RNOE,RNOE,IB10,RNOE,IB11,R0OE,R1EF,RBERR,RBERR,RBERR,RBERR},
		/* Transmission error */
		{SRQ,  SIQ, RNEP,SAQ, RNEP, SWQ, RNEP,RNEP,RNEP,RNEP,RNEP,R0EP,R1EP,R0EP,R1EP,R0EP,R1EP},
		/* Synchronisation lost */
		{SRQ,  SIQ, SIP,SAQ, SAP, SWQ, SWP,RNOE,RNOE,RNOE,RNOE,R0OE,R1OE,R0OE,R1OE,R0OE,R1OE},
		/* Other error */
		{SRQ,  SIQ, RNOE,SAQ, RNOE, SWQ, RNOE,RNOE,RNOE,RNOE,RNOE,R0OE,R1OE,R0OE,R1OE,R0OE,R1OE }
	};

	/**
	 * Last action read from State_Event; StorePrevCmd copies it into PrevCmds.Func when an I-block
	 * goes out.
	 */
	byte Action; 

	/**
	 * Protocol state kept across exchanges: current state, last event and action, retry count,
	 * SeqNum_SD (N(S) of the next new I-block sent), SeqNum_SC (N(S) expected from the card),
	 * chaining progress, and the last I-block sent in PrevCmds.
	 */
	STATE_EVENT StateEvent;

	/**
	 * Negotiated block parameters plus the send, receive and answer buffers that the builders and
	 * CL_ExchangeTPDU read and write.
	 */
	GLOBAL_PAR GblPar;

	private Timer m_rReceptionTimerT1 = null;
	private Timer m_rReceptionTimerT2 = null;

	private boolean m_bReceptionTimoutT1 = false;
	private boolean m_bReceptionTimoutT2 = false;

	public ProtocolT1()
	{
		Init_StateEvent();
	}

	/**
	 * Sends the command held in in and leaves the card's collected information fields in out; the
	 * block parameters are reloaded from the session only on the first call after Just_Atr is set.
	 */
	void cardExchange(Buffer in, Buffer out, Drive drive) throws CommunicationException, CardException, TimeOutException
	{
		// Clearing the flag here means later commands reuse GblPar, including any IFSC the card
		// changed with an IFS request.
		if(m_rSession.getParameters().Just_Atr == 1)
		{
			m_rSession.getParameters().Just_Atr = 0;

			/*in case of the ATR comes after the RESET, the new parameters
			must be assigned before the transmission */
			GblPar.Edc = (!m_rSession.getParameters().CLP_Edc) ? LRC : CRC;
			GblPar.Nad = m_rSession.getParameters().CLP_Nad;
			GblPar.IfsCard = (byte)m_rSession.getParameters().CLP_Ifsc;
			GblPar.Ifsd = (byte)m_rSession.getParameters().CLP_Ifsd;
			// IfsEnable ends up as 0 or 1; while it is non-zero, BuildCmd sends an IFS request
			// before the first command.
			GblPar.IfsEnable = (!m_rSession.getParameters().CLP_Ifse) ? LRC : CRC;
			GblPar.Wtx = m_rSession.getParameters().CLP_Wtx;
			// Back must start OFF so the chained-block builders step back only when R_Block_Error
			// asks them to.
			GblPar.Back = OFF;
			try
			{
				drive.setParameter(DriveParam.PLP_ETULENGTH, m_rSession.getParameters().CLP_ETULength);
				drive.setParameter(DriveParam.PLP_CGT, m_rSession.getParameters().CLP_Cgt);

				long lBwt;
				// We actually set Bwt     
				lBwt = m_rSession.getParameters().CLP_Bwt / FREQ;

				// The reception time is three block waiting times in drive units, with a floor of
				// 2048; for example, CLP_Bwt / FREQ = 1000 is raised to 2048, which gives 6144.
				if(lBwt < 2048)
					lBwt = 2048; /* lower bound */     

				drive.setParameter(DriveParam.PLP_RECEPTIME, 3 * lBwt);
			}
			catch(BadParameterException ex)
			{
				// Both kinds of drive parameter error reach the caller as CommunicationException.
				throw new CommunicationException();
			}
			catch(BadParameterValueException e)
			{
				throw new CommunicationException();	
			}
		}

		// The whole command stays in pCommand; the builders cut it into blocks of at most IfsCard
		// bytes, using StateEvent.ChainingSize as the offset.
		GblPar.CmdSize = (short)in.getLength();
		GblPar.pCommand = in.getData();

		// T1Manager leaves the collected answer in pAnswer and AnsSize; CLFillAnsBufT1 must follow
		// so AnsSize is emptied before the next command.
		T1Manager(drive);
		CLFillAnsBufT1(out, drive);

		return;
	}

	/**
	 * Creates fresh protocol state and buffers; Retries starts at 1, and ProtState starts at 0 so
	 * the first BuildCmd may send an IFS request.
	 */
	void Init_StateEvent()
	{
		StateEvent = new STATE_EVENT();
		GblPar = new GLOBAL_PAR();

		StateEvent.Event = StateEvent.State = StateEvent.Action = BEGIN;
		StateEvent.Retries = 1;
		StateEvent.SeqNum_SC = StateEvent.SeqNum_SD = StateEvent.SeqNum_R = BEGIN;
		StateEvent.Chaining = 0;
		StateEvent.ChainingSize = 0;
		StateEvent.ProtState = 0;

		// 262 bytes hold the largest block: 3 prologue bytes, 255 information bytes and 2 check
		// bytes make 260.
		GblPar.pAnswer = new byte[262];
		GblPar.SendData = new byte[262];
		GblPar.ReceiveData = new byte[262];
		GblPar.ReceiveSize = 0;
		GblPar.SendSize = 0;
		GblPar.AnsSize = 0;
		GblPar.CmdSize = 0;
	}

	/**
	 * Hands the collected answer array to the caller's buffer, then sets AnsSize to 0 so
	 * FillAnsBuf starts from nothing on the next command.
	 */
	private void CLFillAnsBufT1(Buffer answer, Drive drive)
	{
		// Set the pBufAns
		answer.setData(GblPar.pAnswer);

		// Set the length of Answer
		answer.setLength(GblPar.AnsSize);

		// set pBufAns.len to 0; (reset of GblPar.AnsSize is important here)
		GblPar.AnsSize = 0;
	}

	/**
	 * Sends SendData[0..SendSize) and reads one block in two steps: first the three prologue
	 * bytes, then LEN information bytes plus Edc + 1 check bytes. For example, LEN = 4 with LRC
	 * reads 3 bytes and then 5, giving ReceiveSize 8.
	 */
	void CL_ExchangeTPDU(Drive drive) throws CommunicationException, CardException, TimeOutException
	{
		Buffer tpdu = new Buffer(262);

		//
		// Send data to drive and wait for the responce
		//

		Buffer sendBuf = new Buffer(GblPar.SendSize);
		sendBuf.setData(GblPar.SendData, GblPar.SendSize);

		drive.sendBlock(sendBuf);
		GblPar.ReceiveSize = 0;

		{
			// Wait for the responce
			// Get NAD, PCB and LENGTH	

			int toRead = 3;
			Buffer readBuf = new Buffer(toRead);
			drive.receiveBlock(readBuf);

			tpdu.appendBytes(toRead, readBuf.getData());

			// Get INFORMATION and EDC
			toRead = (tpdu.getByte(2) & 0x00FF) + 1 + GblPar.Edc;
			readBuf = new Buffer(toRead);

			drive.receiveBlock(readBuf);
			tpdu.appendBytes(toRead, readBuf.getData());
		}

		// ReceiveSize covers the whole block, check bytes included; Check_Tpdu and BuildAns both
		// depend on that.
		tpdu.setCapacity(tpdu.getLength());
		GblPar.ReceiveSize = (short)tpdu.getLength();
		// Now, set the Data array
		for(int i=0; i<GblPar.ReceiveSize; i++)
		{
			GblPar.ReceiveData[i]	= tpdu.getByte(i);	
		}
	}

	/**
	 * Lengthens the reception time for the exchange that carries a WTX response to max(CLP_Bwt /
	 * FREQ, 2048) times (3 + WTX); at the floor with WTX = 2 this is 2048 * 5 = 10240.
	 */
	void WTX_Compute(Drive drive, byte WTX) throws CommunicationException, CardException, TimeOutException
	{
		try
		{
			long lBwt = m_rSession.getParameters().CLP_Bwt / FREQ;

			if(lBwt < 2048)
			{
				lBwt = 2048; /* lower bound */
			}

			drive.setParameter(DriveParam.PLP_RECEPTIME, lBwt * (3 + WTX));
		}
		catch(BadParameterException ex)
		{
			System.out.println(ex.toString());
			throw new CommunicationException();
		}
		catch(BadParameterValueException e)
		{
			System.out.println(e.toString());
			throw new CommunicationException();	
		}
	}

	/**
	 * Restores the normal reception time of three block waiting times; StorePrevCmd calls it once
	 * the exchange that sent a WTX response has completed.
	 */
	void WTX_Restore(Drive drive) throws CommunicationException, CardException, TimeOutException
	{
		try
		{
			long lBwt = m_rSession.getParameters().CLP_Bwt / FREQ;

			if(lBwt < 2048)
			{
				lBwt = 2048; // lower bound 
			}

			drive.setParameter(DriveParam.PLP_RECEPTIME, lBwt * 3);
		}
		catch(BadParameterException ex)
		{
			System.out.println(ex.toString());
			throw new CommunicationException();
		}
		catch(BadParameterValueException e)
		{
			System.out.println(e.toString());
			throw new CommunicationException();	
		}
	}

	/**
	 * Builds the first block, then loops: StorePrevCmd records the block about to go out,
	 * CL_ExchangeTPDU sends it and reads the reply, and StateEventMgr either builds the next block
	 * or ends the loop.
	 */
	void T1Manager(Drive drive) throws CommunicationException, CardException, TimeOutException
	{		
		/* Execute a Transaction.       */
		/* Package the next command.    */
		BuildCmd();      
				
		 do                                      
		 {      
			// Save the command.        
			StorePrevCmd(drive);                 
			/* Execute a transaction. */             
			CL_ExchangeTPDU(drive);             
		 } 
		 while(StateEventMgr(drive)==WORKING);                     

		// BuildAns strips the prologue and check bytes from the final received block and
		// FillAnsBuf appends the rest; chained card blocks were already appended inside
		// StateEventMgr.
		BuildAns();

		FillAnsBuf();
	}

	/**
	 * Chooses the first block of a command: an IFS request before the first command when IFS
	 * negotiation is on, otherwise an I-block numbered by SeqNum_SD, chained when the command is
	 * longer than IfsCard.
	 */
	void BuildCmd()                                     
	{                                                                                                     
		// ChainingSize is the offset of the next unsent command byte, so each command starts at 0.
		StateEvent.ChainingSize = 0;

		// Example: CmdSize 40 with IfsCard 32 turns chaining on; the first block carries 32 bytes
		// and a final unchained block carries the other 8.
		if((GblPar.CmdSize) > (GblPar.IfsCard &0x00FF))                            
		{
			StateEvent.Chaining = CHAINING;                                            
		}
             
		// ProtState becomes WORKING only in BuildAns, so the IFS request goes out only once; the
		// command itself follows when the IFS-response row returns IB0X.
		if ((StateEvent.ProtState == BEGIN) && (GblPar.IfsEnable != BEGIN))      
		{   
			// Change the IFSD           
			S_IFS_Request(); 
		}
		else
		{
			// See if the N(s) is zero             
			if (StateEvent.SeqNum_SD == BEGIN)                           
			{                 
				// See if we chain             
				if (StateEvent.Chaining == CHAINING)                                                                 
				{
					I_Block_N0_Chain();
				}
				else
				{
					I_Block_N0();
				}
			}
			else   
			{               
				if (StateEvent.Chaining == CHAINING)                                                         
				{
					I_Block_N1_Chain();
				}
				else
				{
					I_Block_N1();
				}
			}                               
		}                                       
	}

	/**
	 * Reduces the received block in ReceiveData to its information field in place: it subtracts 3
	 * prologue bytes and Edc + 1 check bytes from the count and shifts the rest left by 3. With 8
	 * bytes and LRC the size becomes 4, and bytes 3..6 move to 0..3.
	 */
	void BuildAns()                               
	{                           
		/* Taking only the Information field of the TPDU Answer */
		StateEvent.ProtState = WORKING;
		
		if(GblPar.ReceiveSize != BEGIN)                              
		{                                                             
			/* First 3 Bytes (NAD PCB LEN) and the EDC (1 or 2 Bytes) */                 
			GblPar.ReceiveSize -= 3 + GblPar.Edc + 1;                              
			/* Fills the Ans Buffer */                                                                          

			for(short i=3; i<GblPar.ReceiveSize+3; i++) 
			{                                         

				GblPar.ReceiveData[i-3] = GblPar.ReceiveData[i];
			}                                                      
		}                             	  
	}

	/**
	 * Appends the current information field to the answer so far by building a new array of
	 * AnsSize + ReceiveSize bytes, so chained replies land in pAnswer in order; a ReceiveSize of 0
	 * leaves the answer unchanged.
	 */
	void FillAnsBuf()
	{
		if(GblPar.ReceiveSize != BEGIN)                             
		{                           
			int nbParamSTL = GblPar.AnsSize + GblPar.ReceiveSize;
			
			Buffer ansB = new Buffer(nbParamSTL);
			
			if (GblPar.AnsSize != BEGIN)             
			{
	            ansB.appendBytes(GblPar.AnsSize, GblPar.pAnswer);
			}

            ansB.setCapacity(nbParamSTL);

            ansB.appendBytes(GblPar.ReceiveSize, GblPar.ReceiveData);
            
			GblPar.pAnswer = ansB.getData();

			GblPar.AnsSize = nbParamSTL;
		}                         
	}
	
	/**
	 * Classifies the block just received and runs the action the table gives for it. Check_Tpdu
	 * can flag a malformed or damaged block; otherwise the PCB is looked up in Pcb_State, with
	 * extra checks on echoed values and sequence numbers. After retry escalation, the next action
	 * is State_Event[State][Event], and its result decides whether T1Manager loops again.
	 */
	byte StateEventMgr(Drive drive) throws CommunicationException, CardException, TimeOutException
	{
		int j;
		byte SrcNad;
		byte SrcPcb;
		short SrcLen;
		
		SrcNad = GblPar.ReceiveData[0];
	    SrcPcb = GblPar.ReceiveData[1];
	    // When LEN reads as 255, Check_Tpdu is skipped and State keeps the BEGIN set by
	    // StorePrevCmd, so the block goes straight to the PCB lookup.
	    SrcLen = (short)(GblPar.ReceiveData[2] & 0xFF);
	    if(SrcLen != 0xFF)
	    {
	    	StateEvent.State = Check_Tpdu(SrcNad, SrcPcb, SrcLen, GblPar.ReceiveData);
	    }
	    
	    if(StateEvent.State == BEGIN)
	    {
	    	for(j=0; j<NB_PCBVALUE; j++)/* Find the state matching the PCB */
	        {              
	        	if(Pcb_State[j] == SrcPcb)
	        	{                   
	        		// Index j maps to state j + 2; for example, PCB 0x40 sits at index 8 and gives
	        		// ST_IB10 (10).
	        		StateEvent.State = (byte)(j + 2);
	        		switch(StateEvent.State)
	        		{		
	        			case ST_SIP:
	        				// An IFS block counts only if it carries the Ifsd held in GblPar;
	        				// otherwise the state returns to BEGIN and becomes ST_OTHER_ERR below.
	        				if(GblPar.ReceiveData[3] != GblPar.Ifsd)/* if the card answers 
	        				another IFSD */
	        				{
	        					StateEvent.State = BEGIN;                                                                               
	        				}
	        				break;
	        			case ST_SWP:
	        				// A WTX block counts only if its value equals the Wtx held in GblPar.
	        				if(GblPar.ReceiveData[3] != GblPar.Wtx)/* if the card uses 
	        				another WTX */
	        				{
	        					StateEvent.State = BEGIN;                                     
	        				}
	        				break;
	        			case ST_IB00:
	        				// SeqNum_SC is the N(S) expected from the card; a block with the other
	        				// number is treated as unrecognized, and an accepted block switches
	        				// the expectation to 1.
	        				if (StateEvent.SeqNum_SC == 1) 
	     					{                                         
	     						StateEvent.State = BEGIN;                                       
	     					}
	     					else
	     					{
	     						StateEvent.SeqNum_SC = 1;      
	     					}
	        				break;
	        			case ST_IB10:
	        				if (StateEvent.SeqNum_SC == 0)
	     					{                                                       
	     						StateEvent.State = BEGIN;                                     
	     					}
	     					else 
	     					{
	     						StateEvent.SeqNum_SC = 0;                                              
	     					}
	        				break;
	        			case ST_IB01:
		     				if (StateEvent.SeqNum_SC == 1)                                                       
		     				{
		     					StateEvent.State = BEGIN;  
		     				}
		     				else
		     				{
		     					StateEvent.SeqNum_SC = 1;                                                   
		     				}
		     				// A chained card block is added to the answer at once, because the
		     				// next exchange overwrites ReceiveData.
		     				BuildAns();
		                    FillAnsBuf(); 
	        				break;
		     			case ST_IB11:
		     				if (StateEvent.SeqNum_SC == 0)                         
		     				{
		     					StateEvent.State = BEGIN;                                     
		     				}
		     				else
		     				{
		     					StateEvent.SeqNum_SC = 0;                                                    
		     				}                                                
		     				BuildAns();
		                    FillAnsBuf();                                 
		     				break;
	      				default:
	      					break;	                                                    									
	      			}
	        		break;                                                                                                                          
	        	}
	        }
	    }
	    if(StateEvent.State == BEGIN)    //  if there is not any recognized field
		{
			StateEvent.State = ST_OTHER_ERR;                                
		}
	    
	    // From state 15 upward (error R-blocks and the three error states), the second repeat
	    // forces row ST_2RETRIES and the third forces row ST_3RETRIES; in that row the only DEACT
	    // entry is under event EV_SRQ, and the other entries hold 0, the same value as SRQ.
	    if(StateEvent.State > ST_R1EF && StateEvent.Retries == 2) // resynchronise 
		{
			StateEvent.State = BEGIN;                                    
		}
	    if(StateEvent.State > ST_R1EF && StateEvent.Retries == 3) // give up 
		{
			StateEvent.State = ST_3RETRIES;                               
		}
	    // Example: after an unchained I-block with N(S)=0 (event 7), a card I-block with N(S)=0
	    // (state 9) gives RET and ends the loop; a card R-block with N(R)=1 (state 14) after a
	    // chained N(S)=0 block (event 9) gives IB1X, which sends the next piece.
	    Action = State_Event[StateEvent.State][StateEvent.Event];                                                     

	    return(Event_Func(Action, drive));	
	}

	/**
	 * Runs the builder for an action code; the case labels are EV_ and action constants that match
	 * the actions by number. For example, action IB0X (11) hits EV_R0EF and runs I_Block_N0_X, and
	 * R0EF (13) hits EV_R0EP and sends an error-free R-block. WORKING keeps T1Manager looping,
	 * while RET, NPB and unknown codes return 0 and end it.
	 */
	byte Event_Func(byte Event, Drive drive) throws CommunicationException, CardException, TimeOutException
	{
	    byte Progress = WORKING;

	    switch(Event)
	    {
	    	case EV_SRQ:
	    		Progress = S_Resynch_Request(drive);
	            break;
	        case EV_SIQ:
	        	Progress = S_IFS_Request();
	            break;
	        case EV_SIP:
	        	Progress = S_IFS_Response();
	            break;
	        case EV_SAQ:
	        	Progress = S_Abort_Request();
	            break;
	        case EV_SAP:
	        	Progress = S_Abort_Response();
	            break;
	        case EV_SWQ:
	        	Progress = S_WTX_Request();
	            break;
	        case EV_SWP:
	        	Progress = S_WTX_Response(drive);
	            break;
	        case EV_IB00:
	        	Progress = I_Block_N0();
	            break;
	        case EV_IB10:
	        	Progress = I_Block_N1();
	            break;
	        case EV_IB01:
	        	Progress = I_Block_N0_Chain();
	            break;
	        case EV_IB11:
	        	Progress = I_Block_N1_Chain();
	            break;
	        case EV_R0EF:
	        	Progress = I_Block_N0_X();
	            break;
	        case EV_R1EF:
	        	Progress = I_Block_N1_X();
	            break;
	        case EV_R0EP:
	        	Progress = R_Block_Err_Free_N0();
	            break;
	        case EV_R1EP:
	        	Progress = R_Block_Err_Free_N1();
	            break;
	        case EV_R0OE:
	        	Progress = R_Block_Edc_Parite_N0();
	            break;
	        case EV_R1OE:
	        	Progress = R_Block_Edc_Parite_N1();
	            break;
	        case R0OE:
	        	Progress = R_Block_Other_Err_N0();
	    		break;
	        case R1OE:
	        	Progress = R_Block_Other_Err_N1();
	    		break;
	        case RNEP:
	        	Progress = R_Block_Edc_Parite();
	    		break;
	        case RNOE:
				Progress = R_Block_Other_Err();
				break;
			case RBERR:
				Progress = R_Block_Error();
				break;
			// RCMD keeps Progress at WORKING without building a block, so the SendData already
			// held is sent again.
			case RCMD:
				break;
			case RET:
				Progress = ExitMgr();
				break;
			case DEACT:
				// Deactivate_Contact always leaves by throwing, so this exits the exchange.
				Deactivate_Contact(drive);
				break;
			case NPB:
				Progress = CL_OK;
				break;
	    	default:
	    		Progress = BEGIN;
	        	break;
	    }
	    return(Progress);
	}

	/**
	 * Sends a resynch request (PCB 0xC0, no information); if no exchange has completed yet and
	 * Retries is 2, it deactivates the card instead, which throws.
	 */
	byte S_Resynch_Request(Drive drive) throws CommunicationException, CardException, TimeOutException
	{                            

		if(StateEvent.ProtState == BEGIN && StateEvent.Retries == 2)  
		{                                                               
			Deactivate_Contact(drive);     
			return(OFF);        
		}                        
        GblPar.SendData[0] = GblPar.Nad;
        GblPar.SendData[1] = (byte)0xC0;
        GblPar.SendData[2] = OFF;
        GblPar.SendSize = 3;
     
		EDCCompute();  
	    
		StateEvent.Action = SRQ;
		
		UpdateRetries();         
		
	    return WORKING; 
	}

	/**
	 * IFS request, PCB 0xC1, carrying one byte: Ifsd.
	 */
	byte S_IFS_Request()
	{                                                     
	    GblPar.SendData[0] = GblPar.Nad;
	    GblPar.SendData[1] = (byte)0xC1;
	    GblPar.SendData[2] = 1;
	    GblPar.SendData[3] = GblPar.Ifsd;
	        
	    GblPar.SendSize = 4;
	    EDCCompute(); 

		StateEvent.Action = SIQ;
		
		UpdateRetries();  
	    
	    return WORKING;                                                                             
	}

	/**
	 * Answers the card's IFS request by adopting ReceiveData[3] as IfsCard and the session
	 * CLP_Ifsc and echoing it with PCB 0xE1; later chaining splits commands by this new size.
	 */
	byte S_IFS_Response()                                                              
	{
	    GblPar.IfsCard = GblPar.ReceiveData[3]; // Updating the IFSC    
	    m_rSession.getParameters().CLP_Ifsc = (short)(GblPar.ReceiveData[3] & 0xFF);

	    GblPar.SendData[0] = GblPar.Nad;                                
		GblPar.SendData[1] = (byte)0xE1;
		GblPar.SendData[2] = 1;
		GblPar.SendData[3] = GblPar.ReceiveData[3];
		GblPar.SendSize = 4;
		EDCCompute();
		
		StateEvent.Action = SIP;

		UpdateRetries();                                                                                
		
		return WORKING;                                                                               
	}

	/**
	 * Abort request, PCB 0xC2, with no information field.
	 */
	byte S_Abort_Request()                                                             
	{
	    GblPar.SendData[0] = GblPar.Nad;
	    GblPar.SendData[1] = (byte)0xC2;
	    GblPar.SendData[2] = 0;
	    GblPar.SendSize = 3;

	    EDCCompute();
	    
	    StateEvent.Action = SAQ;

	    UpdateRetries();    
	    
	    return WORKING;                                                                                            
	}

	/**
	 * Abort response, PCB 0xE2, with no information field.
	 */
	byte S_Abort_Response()       
	{
	    
	    GblPar.SendData[0] = GblPar.Nad;
	    GblPar.SendData[1] = (byte)0xE2;
	    GblPar.SendData[2] = 0;

	    GblPar.SendSize = 3;
	    EDCCompute(); 
	    
		StateEvent.Action = SAP;
		
		UpdateRetries();  
	    
	    return WORKING;                                                                             
	}

	/**
	 * WTX request, PCB 0xC3, carrying the stored Wtx byte.
	 */
	byte S_WTX_Request()
	{
	    GblPar.SendData[0] = GblPar.Nad;
	    GblPar.SendData[1] = (byte)0xC3;
	    GblPar.SendData[2] = 1;
	    GblPar.SendData[3] = GblPar.Wtx;
	    GblPar.SendSize = 4;
	    EDCCompute();   
	    
	    StateEvent.Action = SWQ;
	    
	    UpdateRetries();  
	    
	    return WORKING;  
	}

	/**
	 * Takes the card's WTX value, lengthens the reception time for the coming exchange, and echoes
	 * the value with PCB 0xE3.
	 */
	byte S_WTX_Response(Drive drive) throws CommunicationException, CardException, TimeOutException                                                                 
	{
	    GblPar.Wtx = GblPar.ReceiveData[3]; /* Update WTX */                                         
	    WTX_Compute(drive, GblPar.Wtx);
	    GblPar.SendData[0] = GblPar.Nad;
	    GblPar.SendData[1] = (byte)0xE3;
	    GblPar.SendData[2] = 1;
	    GblPar.SendData[3] = GblPar.Wtx;
	    GblPar.SendSize = 4;
	    EDCCompute();   
	    
		StateEvent.Action = SWP;
		
		UpdateRetries();  
	    
	    return WORKING;
	}                                    

	/**
	 * Error-free R-block with N(R)=0 (PCB 0x80); Action gets EV_R0EF, so the card's reply is
	 * looked up in that column.
	 */
	byte R_Block_Err_Free_N0()                  
	{
	    GblPar.SendData[0] = GblPar.Nad;
	    GblPar.SendData[1] = (byte)0x80;
	    GblPar.SendData[2] = 0;
	    GblPar.SendSize = 3;
	    EDCCompute();   
	    
	    StateEvent.SeqNum_R = BEGIN;
		
	    StateEvent.Action = EV_R0EF;
	    
	    UpdateRetries();    
	    
	    return WORKING;                                                                            
	}

	/**
	 * Error-free R-block with N(R)=1 (PCB 0x90), recorded as EV_R1EF.
	 */
	byte R_Block_Err_Free_N1()                               
	{
	    GblPar.SendData[0] = GblPar.Nad;
	    GblPar.SendData[1] = (byte)0x90;
	    GblPar.SendData[2] = 0;
	    GblPar.SendSize = 3;
	    EDCCompute();
	    
	    StateEvent.SeqNum_R = 1;
	    
	    StateEvent.Action = EV_R1EF;

	    UpdateRetries();  
	    
	    return WORKING;     
	}

	/**
	 * R-block with N(R)=0 flagging a check-byte or parity error (PCB 0x81), recorded as EV_R0EP.
	 */
	byte R_Block_Edc_Parite_N0() 
	{
	    GblPar.SendData[0] = GblPar.Nad;
	    GblPar.SendData[1] = (byte)0x81;
	    GblPar.SendData[2] = 0;
	    GblPar.SendSize = 3;
	    EDCCompute();
	    
	    StateEvent.SeqNum_R = BEGIN;
	    
	    StateEvent.Action = EV_R0EP;

	    UpdateRetries();  
	    
	    return WORKING;                                                                            

	}

	/**
	 * Same as the N(R)=0 form, with PCB 0x91 and event EV_R1EP.
	 */
	byte R_Block_Edc_Parite_N1()                                                             
	{
	    GblPar.SendData[0] = GblPar.Nad;
	    GblPar.SendData[1] = (byte)0x91;
	    GblPar.SendData[2] = 0;
	    GblPar.SendSize = 3;
	    EDCCompute();
	    
	    StateEvent.SeqNum_R = 1;
	 
	    StateEvent.Action = EV_R1EP;

	    UpdateRetries();  
	    
	    return WORKING;                                                                           
	    
	}

	/**
	 * Picks N(R) from SeqNum_SC, the card block number still expected, so the request names the
	 * block to be sent again.
	 */
	byte R_Block_Edc_Parite()                                                             
	{

	    if (StateEvent.SeqNum_SC == BEGIN)     
		{                    
	    	R_Block_Edc_Parite_N0();
		}
		else
		{                 
			R_Block_Edc_Parite_N1();
		}        
	    
	    return WORKING;                                                                             
	}

	/**
	 * R-block with N(R)=0 flagging another error (PCB 0x82), recorded as EV_R0OE.
	 */
	byte R_Block_Other_Err_N0()
	{
	    GblPar.SendData[0] = GblPar.Nad;
	    GblPar.SendData[1] = (byte)0x82;
	    GblPar.SendData[2] = 0;
	    GblPar.SendSize = 3;
	    EDCCompute();
	    
	    StateEvent.SeqNum_R = BEGIN;

	    StateEvent.Action = EV_R0OE;

	    UpdateRetries();  
	    
	    return WORKING;     
	}

	/**
	 * Same as the N(R)=0 form, with PCB 0x92 and event EV_R1OE.
	 */
	byte R_Block_Other_Err_N1()      
	{
	    GblPar.SendData[0] = GblPar.Nad;
	    GblPar.SendData[1] = (byte)0x92;
	    GblPar.SendData[2] = 0;
	    GblPar.SendSize = 3;
	    EDCCompute();   
		
	    StateEvent.SeqNum_R = 1;
	    
	    StateEvent.Action = EV_R1OE;

	    UpdateRetries();  
	    
	    return WORKING;  
	}

	/**
	 * Like R_Block_Edc_Parite, N(R) comes from SeqNum_SC.
	 */
	byte R_Block_Other_Err()  
	{

	    if (StateEvent.SeqNum_SC == BEGIN)     
		{                    
	    	R_Block_Other_Err_N0();
		}
		else
		{                 
			R_Block_Other_Err_N1();
		}        
	    
	   return WORKING;                                                                             
	}

	/**
	 * Runs when the card answers an error R-block with an error R-block of its own. If the card's
	 * N(R) names the block after a chained I-block, the next piece is sent; if it names the
	 * I-block already sent, that block is built again with Back set; otherwise the last R-block is
	 * repeated as an other-error R-block.
	 */
	byte R_Block_Error()                 
	{
	    // SeqNum_SD == 1 means the last new I-block went out with N(S)=0.
	    if (StateEvent.SeqNum_SD == 1)                      
		{
	        /*::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	        * Previous command sent was a chained block
	        *:::::::::::::    ========  :::::::   ====== ::::::::::::::::::*/              
	        if (   (StateEvent.PrevCmds.Action == IB01)                 
	            && ((StateEvent.State  == R1OE) || (StateEvent.State == R1EP)) )     
			{
	            // The card wants N(S)=1 after a chained N(S)=0 block, so the transfer moves on to
	            // the next piece.
	            return(I_Block_N1_X());
			}

	        // Card resend I-Block(N(R) = 0) VS I-BLOCK(N(S) = 1)  
	        if (   (StateEvent.State == R0OE) || (StateEvent.State == R0EP) )  
			{
	            // Set we set the BACK flag     
	            GblPar.Back = CHAINING;                           

	            // With Back set, the chained builder moves ChainingSize back one block so the same
	            // bytes go out again; the unchained builder skips the N(S) flip because
	            // PrevCmds.Action is already IB00.
	            if (StateEvent.PrevCmds.Pcb == (byte)0x00) 
				{
	            	I_Block_N0();
				}
				else  
				{                       
	            	I_Block_N0_Chain();
				}
	            // Back is cleared at once so later chained blocks advance normally.
	            GblPar.Back = OFF;

	            return WORKING; 
	        }
	    }
	    
	    // SeqNum_SD == 0 means the last new I-block went out with N(S)=1; the handling mirrors the
	    // case above.
	    if (StateEvent.SeqNum_SD == 0) 
		{
	         /*::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	        * Previous command sent was a chained block
	        *:::::::::::::    ========  :::::::   ====== ::::::::::::::::::*/
	        if (   (StateEvent.PrevCmds.Action == IB11)       
	            && ((StateEvent.State == R0OE) || (StateEvent.State == R0EP)) )     
			{
	            return(I_Block_N0_X());
			}
	        // Card resend I-Block(N(R) = 1) VS I-BLOCK(N(S) = 0)* 
	        if( (StateEvent.State == R1OE) || (StateEvent.State == R1EP) )     
			{             
	            /* Set we set the BACK flag */  
	            GblPar.Back = CHAINING;                           
	            
	            if (StateEvent.PrevCmds.Pcb == (byte)0x40) 
				{
	            	I_Block_N1();
				}
				else  
				{                       
	            	I_Block_N1_Chain();
				}
	            GblPar.Back = OFF;

	            return WORKING;
	        }
	    }

	    /*:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	           Based on the previous event                  
	    :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::*/
	    switch (StateEvent.Event)                                           
		{                                                            
	    // Both the check-byte and the other-error events fall back to repeating the R-block with
	    // the same N(R) as an other-error R-block.
	    case EV_R0EP :                                                         
	    	R_Block_Other_Err_N0();                                            
	        break;                                                              
	    case EV_R1EP:                                                     
	    	R_Block_Other_Err_N1();                                   
	        break;
	    case EV_R0OE :                                                         
	    	R_Block_Other_Err_N0();                                            
	        break;                                                              
	    case EV_R1OE:                                                     
	    	R_Block_Other_Err_N1();                                   
	        break;
	    default:                                                              
	    	break;  
		}                                                                   

	    return WORKING;                                                              
	}

	/*___FUNCTION____________________________________________________________ 
	*     I_BLOCK Section      :                                          
	________________________________________________________________________*/

	byte I_Block_N0()                                               
	{
	    // Sends the command bytes from ChainingSize onward as one unchained I-block with N(S)=0
	    // (PCB 0x00). SeqNum_SD flips so the next new block uses N(S)=1, unless PrevCmds.Action is
	    // already IB00, as when R_Block_Error rebuilds this block.
	    GblPar.SendSize = GblPar.CmdSize;                                   

	    GblPar.SendData[0] = GblPar.Nad;                             
	    GblPar.SendData[1] = 0x00;
	    
	    /* Update the Number Sequence N(s) bit */
	    if (StateEvent.PrevCmds.Action != IB00)                         
	        StateEvent.SeqNum_SD = (StateEvent.SeqNum_SD == BEGIN)?1:BEGIN;
	    
	    // Example: CmdSize 40 after 32 chained bytes gives LEN 8; bytes 32..39 go to
	    // SendData[3..10], and SendSize is 11 before the check byte is added.
	    GblPar.SendData[2] = (byte)(GblPar.SendSize - StateEvent.ChainingSize);           

	    for (int i=0; i < (GblPar.SendSize - StateEvent.ChainingSize); i++) 
		{                  
			GblPar.SendData[i+3] = GblPar.pCommand[i+StateEvent.ChainingSize];                                                
		}                                                                   
	    
	    /* Adding the size of the 3 first octets */
	    GblPar.SendSize = (short)(GblPar.SendSize - StateEvent.ChainingSize + 3);         
	    EDCCompute();                       

	    /* Set the BlockState       */                                        
	    StateEvent.Action = IB00;
	    
	    UpdateRetries();  
	    
	    return WORKING;                                                                             
	}

	byte I_Block_N1() 
	{
	    // Same as I_Block_N0, with PCB 0x40 and N(S)=1; LEN is written before the flip, which does
	    // not change it.
	    GblPar.SendSize = GblPar.CmdSize;
	    GblPar.SendData[0] = GblPar.Nad;
		GblPar.SendData[1] = 0x40;
		GblPar.SendData[2] = (byte)(GblPar.SendSize - StateEvent.ChainingSize);
		
	    /* Update the Number Sequence N(s) bit */                    
	    if (StateEvent.PrevCmds.Action != IB10)  
		{
	        StateEvent.SeqNum_SD = (StateEvent.SeqNum_SD == BEGIN)?1:BEGIN;
		}
		
	    for (int i=0; i<(GblPar.SendSize - StateEvent.ChainingSize); i++) 
		{               
			GblPar.SendData[i+3] = GblPar.pCommand[i+StateEvent.ChainingSize];
		}
	                                                                      
		/* Adding the size of the 3 first octets */                        
	    GblPar.SendSize = (short)(GblPar.SendSize - StateEvent.ChainingSize + 3);               

	    EDCCompute();                  

	    StateEvent.Action = IB10;

	    UpdateRetries();  
	    
	    return WORKING;                           
	}

	/**
	 * Sends the next IfsCard command bytes as a chained I-block with N(S)=0 (PCB 0x20, LEN
	 * IfsCard), then advances ChainingSize by IfsCard. When Back is set or the last I-block sent
	 * was also IB01, it first moves ChainingSize back one block instead of flipping SeqNum_SD, so
	 * the same bytes are copied again; with IfsCard 32 and ChainingSize 32 it copies bytes 0..31
	 * and ends at 32.
	 */
	byte I_Block_N0_Chain() 
	{                                                        
	    /*:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	           Build the block header                                
	    :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::*/

	    GblPar.SendData[0] = GblPar.Nad; 
	    GblPar.SendData[1] = 0x20;
	    GblPar.SendData[2] = GblPar.IfsCard;

	    /* Update the Number Sequence N(s) bit, or step back when resending */
	    if ((GblPar.Back == CHAINING)  || (StateEvent.PrevCmds.Action == IB01)      )                  
		{
	    	StateEvent.ChainingSize -= (GblPar.IfsCard & 0xFF);
		}
	    else               
		{
	    	StateEvent.SeqNum_SD = (StateEvent.SeqNum_SD == BEGIN)?1:BEGIN;
		}
	    
	    for (int i=0; i < (GblPar.IfsCard & 0xFF); i++) 
		{           
			GblPar.SendData[i+3] = GblPar.pCommand[i+StateEvent.ChainingSize];                                            
	    }

	    /* Adding the size of the 3 first octets */
	    GblPar.SendSize = (short)((GblPar.IfsCard & 0xFF) + 3);                    

	    EDCCompute();
	    // Advancing after the copy leaves ChainingSize pointing at the first unsent byte.
	    StateEvent.ChainingSize += (GblPar.IfsCard & 0xFF);                  

	    /* If it is last command to chain */    
	    if ((GblPar.CmdSize - StateEvent.ChainingSize) <= (GblPar.IfsCard & 0xFF)) 
		{
	    	// Chaining stops once the rest fits in one block, so I_Block_N0_X or I_Block_N1_X then
	    	// sends it unchained; with CmdSize 40 and IfsCard 32, 8 bytes remain after the first
	    	// block.
	    	StateEvent.Chaining = NO_CHAINING;                            
		}
	                                                                      
	    StateEvent.Action = IB01;
	    
	    UpdateRetries();  
	    
	    return WORKING;
	}

	/**
	 * Same as I_Block_N0_Chain, with PCB 0x60, N(S)=1 and action IB11.
	 */
	byte I_Block_N1_Chain() 
	{                                                        
	    /*:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	           Build the block header                                
	    :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::*/

	    GblPar.SendData[0] = GblPar.Nad;                                
	    GblPar.SendData[1] = 0x60;  
	    GblPar.SendData[2] = GblPar.IfsCard;

	    /* Update the Number Sequence N(s) bit, or step back when resending */
	    if ((GblPar.Back == CHAINING) || (StateEvent.PrevCmds.Action == IB11)      )                       
		{
	    	StateEvent.ChainingSize -= (GblPar.IfsCard & 0xFF);
		}
	    else
		{
	    	StateEvent.SeqNum_SD = (StateEvent.SeqNum_SD == BEGIN)?1:BEGIN;
		}
	    
	    for (int i=0; i < (GblPar.IfsCard & 0xFF); i++) 
		{         
	    	GblPar.SendData[i+3] = GblPar.pCommand[i+StateEvent.ChainingSize];      
	    }

	    /* Adding the size of the 3 first octets */
	    GblPar.SendSize = (short)((GblPar.IfsCard & 0xFF) + 3);               
	    EDCCompute();
	    StateEvent.ChainingSize += (GblPar.IfsCard & 0xFF);                          

	    /* If we reach the last command to chain */
	    if ((GblPar.CmdSize - StateEvent.ChainingSize) <= (GblPar.IfsCard & 0xFF)) 
		{
	    	StateEvent.Chaining = NO_CHAINING;                               
		}
	                                                                      
		/* Set the BlockState       */                                    
	    StateEvent.Action = IB11;     

	    UpdateRetries();  

	    return WORKING;                   
	}        

	/**
	 * Chooses the unchained or the chained N(S)=0 builder from StateEvent.Chaining; the table
	 * selects it when the card asks for N(S)=0.
	 */
	byte I_Block_N0_X()                                             
	{                                                                     
	    if (StateEvent.Chaining == NO_CHAINING)   
		{                       
			I_Block_N0();
		}
		else         
		{                          
			I_Block_N0_Chain();
		}

	    return WORKING;                                                              
	}

	/**
	 * Chooses the unchained or the chained N(S)=1 builder from StateEvent.Chaining.
	 */
	byte I_Block_N1_X()                    
	{                                       
		if (StateEvent.Chaining == NO_CHAINING)   
		{                       
			I_Block_N1();
		}
		else         
		{                          
			I_Block_N1_Chain();
		}
		
		return WORKING;
	}

	byte ResendCmd() throws CommunicationException, CardException, TimeOutException                                                         
	{                                                         
		return (WORKING);                                                               
	}

	/**
	 * Sets the drive's PLP_POWER parameter to 1 and then always throws: CommunicationException if
	 * the drive rejects the parameter, CardException("ERR_PROTOCOL") otherwise.
	 */
	byte Deactivate_Contact(Drive drive) throws CommunicationException, CardException, TimeOutException                                           
	{
	    /*:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	           Sequence of release.                            
	    ::::::::::::  ========                                 :::::::::::::
	    :::::::::::::                                         :::::::::::::*/
		 // Release the smartcard
		 try{
			 drive.setParameter(DriveParam.PLP_POWER, 1L);
		 } catch(BadParameterException ex){
			 throw new CommunicationException();
		 } catch(BadParameterValueException e){
			 throw new CommunicationException();	
		 } 
		
		throw new CardException("ERR_PROTOCOL");
	}

	/**
	 * Returns 0 (END), which ends the loop in T1Manager.
	 */
	byte ExitMgr()  
	{           
		return 0;                                                  
	}

	/*_______I_BLOCK Section  : END ___*/

	void EDCCompute() 
	{                                              
		// Writes the check bytes at SendData[SendSize] and grows SendSize by Edc + 1; with LRC the
		// byte is the XOR of every byte before it, so for 00 00 02 A0 B0 it is 0x12.
		GblPar.SendData[GblPar.SendSize] = 0;                                 

		if (GblPar.Edc == LRC) 
		{                                                    
			/* Computes the parity */                                              
			for(short m=0; m<GblPar.SendSize; m++) 
			{                          
	            GblPar.SendData[GblPar.SendSize] ^= GblPar.SendData[m];                  
	        }                                                                   
		}
		else  // CRC
		{                                                                
			int Compteur_FonctionCrc = 0;        
			GblPar.SendData[GblPar.SendSize]   = (byte)((Compteur_FonctionCrc & 0xFF00)>>8);  
			GblPar.SendData[GblPar.SendSize+1] = (byte)(Compteur_FonctionCrc & 0x00FF);        
	    }                                                                   
	    /* Increase the buffer size with CPD field */                           
	    GblPar.SendSize += GblPar.Edc + 1;
	}

	/**
	 * With LRC, XORs every received byte including the trailing check byte, so a correct block
	 * gives 0; for example, 00 00 02 A0 B0 12 gives 0. Check_Tpdu calls it only when Edc is LRC.
	 */
	short CheckEDC() 
	{
		short m;
		byte LRC_value = 0;                                           
		short Byte3; 
		int Crc;
		
		/*:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
		         The LRC EDC is the default                        
		::::::::::::  ===                                       :::::::::::::
		:::::::::::::                                           :::::::::::::*/
		if (GblPar.Edc == LRC) 
		{   
			for (m=BEGIN; m<(GblPar.ReceiveSize); m++) 
			{                                      
				LRC_value ^= GblPar.ReceiveData[m];                        
	        }                                                                   

	        return (LRC_value);                                               
		}
		
	    Crc   = 0;                                                      
	    Byte3 = (short)((byte)((Crc&0xFF00)>>8) + (byte)(Crc&0x00FF));                                                                      

	    return (Byte3);       
	}

	/**
	 * Counts repeated sends: Event is the kind sent last and Action the kind just built. The same
	 * action again, or any R-block after any R-block (codes 11 and up), adds one; anything else
	 * resets the count to 1. StateEventMgr escalates at 2 and 3.
	 */
	void UpdateRetries()                                       
	{
	/*:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	           Number of retries                              
	::::::::::::  ======                                   :::::::::::::
	:::::::::::::                                          :::::::::::::*/
		if (StateEvent.Event == StateEvent.Action || (StateEvent.Event >= EV_R0EF && StateEvent.Action >= EV_R0EF))         
		{
	        StateEvent.Retries++;                                           
		}
		else                      
		{
			StateEvent.Retries = 1;  
		}
	}

	/**
	 * Runs before each send. It restores the normal reception time after a WTX-response exchange,
	 * saves the block about to go out in PrevCmds when it is an I-block, and moves Action into
	 * Event while clearing State and Action for StateEventMgr.
	 */
	void StorePrevCmd(Drive drive) throws CommunicationException, CardException, TimeOutException                                                    
	{
	    /*:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	           Save the last I-Block command                    
	    :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::*/
	    /* Restore the waiting time after a WTX response */
	    if (StateEvent.Event == EV_SWP)                               
		{
			WTX_Restore(drive);
		}
	         
	    // The PCB is sign-extended to int; masking out bits 0x60 leaves 0 only for 0x00, 0x20,
	    // 0x40 and 0x60, the four I-block PCBs.
	    if ( (GblPar.SendData[1] & 0xFFFFFF9F) == 0)                        
		{                            
	        StateEvent.PrevCmds.Nad = GblPar.SendData[0];                  
	        StateEvent.PrevCmds.Pcb = GblPar.SendData[1];                  
	        StateEvent.PrevCmds.Len = GblPar.SendData[2];                  
	        StateEvent.PrevCmds.Func = Action;                              
	        StateEvent.PrevCmds.Event = StateEvent.Event;                           
	        StateEvent.PrevCmds.State = StateEvent.State;                           
	        StateEvent.PrevCmds.Action = StateEvent.Action;                      
	    }                                                                   
	/* Sets the previous function */                                        
	    StateEvent.Event = StateEvent.Action;  
	    // StateEventMgr relies on State starting at BEGIN, so it can tell whether Check_Tpdu or
	    // the PCB lookup set it.
	    StateEvent.State = BEGIN;       
	    StateEvent.Action = BEGIN;  
	}

	
	/**
	 * Returns ST_OTHER_ERR for a malformed prologue, ST_ERR_TRANS for an empty block or a bad LRC,
	 * ST_SYNCH_LOST for a block shorter than its LEN implies, and CL_OK otherwise.
	 */
	byte Check_Tpdu(byte NAD, byte PCB, short LEN, byte AnsData[]) 
	{
		short CPD;
		// A LEN larger than Ifsd is more than the card is allowed to send.
		if (LEN > (GblPar.Ifsd & 0x00FF))    
		{
			return ST_OTHER_ERR;                                   
		}

		// Bits 0x80 and 0x08 of the NAD must be clear.
		if ((NAD & (byte)0x88) != 0) 
		{
			return ST_OTHER_ERR;                                  
		}

		// Equal non-zero nibbles are rejected, so 0x11 fails while 0x00 and 0x12 pass; the check
		// above keeps the shifted value non-negative.
		if (((NAD & 0x0f) == (NAD >> 4)) && (NAD != 0x00))  
		{
			return ST_OTHER_ERR;                     
		}
		
		/*:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
		           The R_Block has a zero Length
		::::::::::::  =======    ========         
		:::::::::::::                            
		:::::::::::::*/
		if (((PCB == (byte)0x80) || (PCB == (byte)0x81) || (PCB == (byte)0x82)) && (LEN != (byte)0x00))
		{
			// R-blocks must carry no information field.
			return ST_OTHER_ERR;          
		}

		if (((PCB == (byte)0x90) || (PCB == (byte)0x91) || (PCB == (byte)0x92)) && (LEN != (byte)0x00))
		{
			return ST_OTHER_ERR;           
		}

		if (((PCB == (byte)0xe1) || (PCB == (byte)0xc1) || (PCB == (byte)0xc3) || (PCB == (byte)0xe3)) && (LEN != (byte)0x01))
		{
			// IFS and WTX request and response blocks must carry exactly one byte.
			return ST_OTHER_ERR;    
		}

		/*:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
		           Check EDC                                        
		::::::::::::  =====                                   :::::::::::::
		:::::::::::::                                          :::::::::::::*/
		CPD = 0;
		// With CRC, CPD stays 0, so only the size tests below apply.
		if (GblPar.Edc == LRC)                                         
		{
			CPD = CheckEDC();
		}   

		// ReceiveSize counts the whole block, so 0 means nothing was read.
		if ((GblPar.ReceiveSize == 0) || (CPD != 0))   
		{
			return ST_ERR_TRANS;                                
		}

		else  if (GblPar.ReceiveSize < (byte)(LEN + 3 + GblPar.Edc + 1)) 
		{
			return ST_SYNCH_LOST;                                
		}

		return CL_OK;                                                      
	}
}
