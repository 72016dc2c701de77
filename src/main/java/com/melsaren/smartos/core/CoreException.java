package com.melsaren.smartos.core;

/**
 *
 * Description: The class CoreException represents an exception from the Core.
 *
 */
public class CoreException extends Exception {

    /**
     * The unique id of the exception thrown
     */
    private int m_nId;

    /**
     * Constructor of the exception.
     *
     * @param pnId the unic id of the exception
     */
    public CoreException(int pnId) {
        // Built with no message; the id alone identifies the failure.
        super();
        m_nId = pnId;
    }

    /**
     * Constructor of the exception.
     *
     * @param pnId the unic id of the exception
     * @param pStrMsg the message of the exception thrown
     */
    public CoreException(int pnId, String pStrMsg) {
        // Carries both the id and a readable message.
        super(pStrMsg);
        m_nId = pnId;
    }

    /**
     * Gets the unic id of the exception.
     *
     * @return the id of the exception thrown
     */
    public int getID() {
        // Returns the id given at construction.
        return m_nId;
    }
}
