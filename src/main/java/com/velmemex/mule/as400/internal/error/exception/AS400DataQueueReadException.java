/*
 * Exception for failed data queue reads, fixed to DATA_QUEUE_READ_FAILED; one constructor keeps an
 * underlying cause, the other only a message.
 */
package com.velmemex.mule.as400.internal.error.exception;

import com.velmemex.mule.as400.internal.error.AS400ErrorType;

public class AS400DataQueueReadException extends AS400ConnectorException {

    private static final long serialVersionUID = 1L;

    public AS400DataQueueReadException(String message, Throwable cause){
        super(message, AS400ErrorType.DATA_QUEUE_READ_FAILED, cause);
    }

    public AS400DataQueueReadException(String message){
        super(message, AS400ErrorType.DATA_QUEUE_READ_FAILED);
    }
}
