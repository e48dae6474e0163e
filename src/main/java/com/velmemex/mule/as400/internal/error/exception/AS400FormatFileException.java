/*
 * Exception mapped to the EXTERNAL_FORMAT_CORRUPT error type, built either from a message alone or
 * from a message and an underlying cause.
 */
package com.velmemex.mule.as400.internal.error.exception;

import com.velmemex.mule.as400.internal.error.AS400ErrorType;

public class AS400FormatFileException extends AS400ConnectorException {

    private static final long serialVersionUID = 1L;

    public AS400FormatFileException(String message, Throwable cause){
        super(message, AS400ErrorType.EXTERNAL_FORMAT_CORRUPT, cause);
    }

    public AS400FormatFileException(String message){
        super(message, AS400ErrorType.EXTERNAL_FORMAT_CORRUPT);
    }

}
