/*
 * Callback for card insertion and removal, passed the drive's card-state byte.
 */
package com.melsaren.smartos.core;

public interface SessionListener {

    public void cardMovement (byte cardState);
}
