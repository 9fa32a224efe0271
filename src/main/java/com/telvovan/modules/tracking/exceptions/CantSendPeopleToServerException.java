/*
 * Checked exception signalling that the people payload could not be delivered.
 */
package com.telvovan.modules.tracking.exceptions;

public class CantSendPeopleToServerException extends Exception {
    public CantSendPeopleToServerException(String errorMessage) {
        super(errorMessage);
    }
}
