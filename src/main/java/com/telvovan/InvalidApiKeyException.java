/*
 * Checked exception holding just a message; the tests expect it whenever the API key is wrong.
 */
package com.telvovan;

public class InvalidApiKeyException extends Exception {
    public InvalidApiKeyException(String message) {
        super(message);
    }
}
