/*
 * Bundles command, answer, send and receive byte arrays with their sizes and single-byte settings
 * as package fields, with no logic of its own.
 */
package com.melsaren.smartos.core;

class GLOBAL_PAR {

    byte[] pCommand;
    short CmdSize;
    byte[] pAnswer;
    int AnsSize;
    byte[] ReceiveData;
    short ReceiveSize;
    byte[] SendData;
    short SendSize;
    byte Edc;
    byte Nad;
    byte Ifsd;
    byte IfsCard;
    byte IfsEnable;
    byte Back;
    byte Wtx;

    /**
     * The global parameters of a session
     */
    public GLOBAL_PAR() {
    }
}
