/*
 * Checked exception raised when an analytics bucket can't be delivered.
 */
package com.telvovan.modules.analytics.exceptions;

public class CantSendAnalyticsToServerException extends Exception {
    public CantSendAnalyticsToServerException(String message) {
        super(message);
    }
}
