/*
 * Lists the error types the program call operation can raise once it maps its exceptions. Besides
 * failure, connection and license errors, it includes a separate timeout type.
 */
package com.velmemex.mule.as400.internal.error.provider;

import com.google.common.collect.ImmutableSet;
import com.velmemex.mule.as400.internal.error.AS400ErrorType;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class ProgramCallErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // PROGRAM_CALL_TIMEOUT matches the timeout exception that the operation catches apart from
    // other failures.
    return ImmutableSet.<ErrorTypeDefinition>builder().add(AS400ErrorType.PROGRAM_CALL_FAILED)
        .add(AS400ErrorType.PROGRAM_CALL_TIMEOUT)
        .add(AS400ErrorType.CONNECTION_FAILED)
        .add(AS400ErrorType.INVALID_LICENSE).build();
  }

}
