/*
 * Unchecked exception that HttpCharger throws when building or sending a request fails, with the
 * underlying URL or IO exception as its cause. Every constructor except the no-argument one also
 * copies the message into a private field, which otherwise stays null.
 */
package com.github.calvoto.exception;

public class BadRequest extends RuntimeException{
    private String message;

    public BadRequest() {
    }

    public BadRequest(String message) {
        super(message);
        this.message = message;
    }

    public BadRequest(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
    }

    public BadRequest(Throwable cause, String message) {
        super(message, cause);
        this.message = message;
    }

    public BadRequest(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.message = message;
    }
}
