/*
 * A checked error that carries a numeric code and the message, which also becomes Exception's
 * message.
 */
package com.tapsdk.billboard.exceptions;

public class TapBillboardException extends Exception {
    public final int code;
    public final String message;

    public TapBillboardException(int code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }
}
