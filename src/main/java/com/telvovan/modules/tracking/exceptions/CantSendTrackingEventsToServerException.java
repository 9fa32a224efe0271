/*
 * Checked exception signalling that a batch of tracking events could not be delivered.
 */
package com.telvovan.modules.tracking.exceptions;

public class CantSendTrackingEventsToServerException extends Exception {
    public CantSendTrackingEventsToServerException(String errorMessage) {
        super(errorMessage);
    }
}
