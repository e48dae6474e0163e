/*
 * Declares the error types the data queue write operation can raise. It mirrors the read set,
 * except that DATA_QUEUE_WRITE_FAILED, the fallback for any other write exception, replaces the
 * read failure.
 */
package com.velmemex.mule.as400.internal.error.provider;

import com.google.common.collect.ImmutableSet;
import com.velmemex.mule.as400.internal.error.AS400ErrorType;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class WriteDataQueueErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    return ImmutableSet.<ErrorTypeDefinition>builder().add(AS400ErrorType.DATA_QUEUE_WRITE_FAILED)
        .add(AS400ErrorType.CONNECTION_FAILED)
        .add(AS400ErrorType.INVALID_LICENSE).add(AS400ErrorType.EXTERNAL_FORMAT_CORRUPT).build();
  }

}
