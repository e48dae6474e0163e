/*
 * Exception mapped to PROGRAM_CALL_TIMEOUT, so error handlers can tell it apart from
 * PROGRAM_CALL_FAILED; built with or without a cause.
 */
package com.velmemex.mule.as400.internal.error.exception;

import com.velmemex.mule.as400.internal.error.AS400ErrorType;

public class AS400ProgramCallTimeoutException extends AS400ConnectorException {
    private static final long serialVersionUID = 1L;

    public AS400ProgramCallTimeoutException(String message, Throwable cause){
        super(message, AS400ErrorType.PROGRAM_CALL_TIMEOUT, cause);
    }

    public AS400ProgramCallTimeoutException(String message){
        super(message, AS400ErrorType.PROGRAM_CALL_TIMEOUT);
    }
}
