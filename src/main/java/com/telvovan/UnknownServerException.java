/*
 * Checked exception that carries only a message, declared apart from the API-key one.
 */
package com.telvovan;

public class UnknownServerException extends Exception {
    public UnknownServerException(String message) {
        super(message);
    }
}
