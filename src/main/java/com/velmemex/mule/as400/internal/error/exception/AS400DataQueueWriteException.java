/*
 * Exception for failed data queue writes, fixed to DATA_QUEUE_WRITE_FAILED; its single constructor
 * requires both a message and a cause.
 */
package com.velmemex.mule.as400.internal.error.exception;

import com.velmemex.mule.as400.internal.error.AS400ErrorType;

public class AS400DataQueueWriteException extends AS400ConnectorException {
    private static final long serialVersionUID = 1L;

    public AS400DataQueueWriteException(String message, Throwable cause){
        super(message, AS400ErrorType.DATA_QUEUE_WRITE_FAILED, cause);
    }
}
