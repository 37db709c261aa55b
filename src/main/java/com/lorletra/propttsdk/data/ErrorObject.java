/*
 * Pairs a numeric error code with its message in two public mutable fields.
 */
package com.lorletra.propttsdk.data;

public class ErrorObject {
    public int errorCode;
    public String errorMessage;

    public ErrorObject(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
