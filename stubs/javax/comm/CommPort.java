/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves: the type that
 * CommPortIdentifier.open returns. SmartOS casts it to SerialPort, where the members it calls are.
 */
package javax.comm;

/**
 * Empty in this stub, while javax.comm's CommPort declares the stream, timeout and close methods.
 */
public abstract class CommPort
{
}
