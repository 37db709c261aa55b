/*
 * Abstract callback; subclasses implement onResponse to receive an integer error code and an error
 * string.
 */
package com.lorletra.proptt.upload.core;

public abstract class HTTPClientResponse {

    public abstract void onResponse(int errorCode, String errorString);

}
