package com.melsaren.smartos.core;

/**
 *
 * Description: The class PREV_CMDS holds the fields of a previous command.
 */
class PREV_CMDS {

    /**
     * Fields of the previous command, kept together.
     */
    byte Nad;
    byte Pcb;
    short Len;
    byte Func;
    byte Event;
    byte State;
    byte Action;

    public PREV_CMDS() {
    }
}
