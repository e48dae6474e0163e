/*
 * Base of the connector's exceptions: a ModuleException pairing a message with one AS400ErrorType,
 * with or without a cause, so Mule error handling sees that type.
 */
package com.velmemex.mule.as400.internal.error.exception;

import com.velmemex.mule.as400.internal.error.AS400ErrorType;

import org.mule.runtime.extension.api.exception.ModuleException;

public class AS400ConnectorException extends ModuleException {

    private static final long serialVersionUID = 1L;

    public AS400ConnectorException(String message, AS400ErrorType error, Throwable cause){
        super(message, error, cause);
    }

    public AS400ConnectorException(String message, AS400ErrorType error){
        super(message, error);
    }

}
