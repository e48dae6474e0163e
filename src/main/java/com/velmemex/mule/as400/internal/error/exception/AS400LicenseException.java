/*
 * Exception mapped to INVALID_LICENSE and built from a message only, so it never carries a cause.
 */
package com.velmemex.mule.as400.internal.error.exception;

import com.velmemex.mule.as400.internal.error.AS400ErrorType;

public class AS400LicenseException extends AS400ConnectorException {

    private static final long serialVersionUID = 1L;

    public AS400LicenseException(String message){
        super(message, AS400ErrorType.INVALID_LICENSE);
    }
}
