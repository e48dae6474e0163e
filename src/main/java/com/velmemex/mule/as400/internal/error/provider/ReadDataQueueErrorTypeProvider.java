/*
 * Declares the error types the data queue read operation can raise. Unlike the call sets, it
 * includes EXTERNAL_FORMAT_CORRUPT, which the operation raises for a format file exception.
 */
package com.velmemex.mule.as400.internal.error.provider;

import com.google.common.collect.ImmutableSet;
import com.velmemex.mule.as400.internal.error.AS400ErrorType;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class ReadDataQueueErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return ImmutableSet.<ErrorTypeDefinition>builder().add(AS400ErrorType.DATA_QUEUE_READ_FAILED)
        .add(AS400ErrorType.CONNECTION_FAILED)
        .add(AS400ErrorType.INVALID_LICENSE).add(AS400ErrorType.EXTERNAL_FORMAT_CORRUPT).build();
  }

}
