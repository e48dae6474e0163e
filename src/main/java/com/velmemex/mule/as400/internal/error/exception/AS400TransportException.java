/*
 * Exception mapped to the CONNECTION_FAILED error type; its single constructor requires both a
 * message and the underlying cause.
 */
package com.velmemex.mule.as400.internal.error.exception;

import com.velmemex.mule.as400.internal.error.AS400ErrorType;

public class AS400TransportException extends AS400ConnectorException {

    private static final long serialVersionUID = 1L;

    public AS400TransportException(String message, Throwable cause){
        super(message, AS400ErrorType.CONNECTION_FAILED, cause);
    }

}
