/*
 * Error types the connector can raise; since nothing in the enum assigns parent, every constant
 * reports no parent.
 */
package com.velmemex.mule.as400.internal.error;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public enum AS400ErrorType implements ErrorTypeDefinition<AS400ErrorType>{
    COMMAND_CALL_FAILED,
    PROGRAM_CALL_FAILED,
    ILLEGAL_PROGRAM_PARAMETER,
    DATA_QUEUE_READ_FAILED,
    DATA_QUEUE_WRITE_FAILED,
    CONNECTION_FAILED,
    INVALID_LICENSE,
    PROGRAM_CALL_TIMEOUT,
    EXTERNAL_FORMAT_CORRUPT;

    private ErrorTypeDefinition<? extends Enum<?>> parent;

    @Override
    public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
        // ofNullable turns the unset parent into an empty Optional rather than failing.
        return Optional.ofNullable(parent);
    }
}
