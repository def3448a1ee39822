package com.app.skindiary.net;

/**
 * A failed HTTP exchange (I/O error) or a body that could not be parsed.
 */
public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
