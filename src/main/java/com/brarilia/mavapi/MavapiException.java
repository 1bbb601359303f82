package com.brarilia.mavapi;

/**
 * Error of the native engine, with its error code.
 */
public class MavapiException extends Exception {
    public final int code;

    public MavapiException(int code, String message) {
        super(message);
        this.code = code;
    }
}
