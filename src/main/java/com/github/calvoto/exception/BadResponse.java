/*
 * Unchecked exception for failures while reading a reply: SimpleExceptionHandle wraps the
 * IOException from execute in it, and execute throws it itself when a handler returns without
 * throwing. Every constructor except the no-argument one copies the message into a private field.
 */
package com.github.calvoto.exception;

public class BadResponse extends RuntimeException{
    private String message;

    public BadResponse() {
    }

    public BadResponse(String message) {
        super(message);
        this.message = message;
    }

    public BadResponse(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
    }

    public BadResponse(Throwable cause, String message) {
        super(message, cause);
        this.message = message;
    }

    public BadResponse(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.message = message;
    }
}
