/*
 * Exception for failed program calls, mapped to PROGRAM_CALL_FAILED, distinct from the
 * PROGRAM_CALL_TIMEOUT type carried by AS400ProgramCallTimeoutException.
 */
package com.velmemex.mule.as400.internal.error.exception;

import com.velmemex.mule.as400.internal.error.AS400ErrorType;

public class AS400ProgramCallException extends AS400ConnectorException {
    private static final long serialVersionUID = 1L;

    public AS400ProgramCallException(String message, Throwable cause){
        super(message, AS400ErrorType.PROGRAM_CALL_FAILED, cause);
    }

    public AS400ProgramCallException(String message){
        super(message, AS400ErrorType.PROGRAM_CALL_FAILED);
    }
}
