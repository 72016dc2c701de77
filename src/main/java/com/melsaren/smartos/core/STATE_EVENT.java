package com.melsaren.smartos.core;

class STATE_EVENT {
    /**
     * Holds the state of one protocol state machine: the event, the current state, sequence
     * numbers, chaining and the previous commands.
     */
    byte Event; //evento em causa
    byte State; //estado corrente
    byte Action; //accao a executar
    byte Retries; //num retransmissoes
    byte SeqNum_SC;
    byte SeqNum_SD;
    byte SeqNum_R; //Numero de sequencia enviado para o PCD
    byte Chaining; //0- sem chaining; 1- chaining activo
    int ChainingSize;
    byte ProtState; //possivel estado do protocolo
    PREV_CMDS PrevCmds = new PREV_CMDS(); //Previous Received Command
    public STATE_EVENT(){

    }
}
