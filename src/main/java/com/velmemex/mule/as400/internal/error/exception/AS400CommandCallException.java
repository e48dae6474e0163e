/*
 * Exception for failed command calls, fixed to COMMAND_CALL_FAILED; its two constructors differ
 * only in whether an underlying cause is carried.
 */
package com.velmemex.mule.as400.internal.error.exception;

import com.velmemex.mule.as400.internal.error.AS400ErrorType;

public class AS400CommandCallException extends AS400ConnectorException {

    private static final long serialVersionUID = 1L;

    public AS400CommandCallException(String message, Throwable cause){
        super(message, AS400ErrorType.COMMAND_CALL_FAILED, cause);
    }

    public AS400CommandCallException(String message){
        super(message, AS400ErrorType.COMMAND_CALL_FAILED);
    }
}
