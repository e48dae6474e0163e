/*
 * Declares to the Mule runtime the error types the command call operation can raise: a failed
 * command, a failed connection and an invalid license.
 */
package com.velmemex.mule.as400.internal.error.provider;

import com.google.common.collect.ImmutableSet;
import com.velmemex.mule.as400.internal.error.AS400ErrorType;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class CommandCallErrorTypeProvider implements ErrorTypeProvider {

  @Override
  public Set<ErrorTypeDefinition> getErrorTypes() {
    // The built set has no duplicates and cannot be modified.
    return ImmutableSet.<ErrorTypeDefinition>builder().add(AS400ErrorType.COMMAND_CALL_FAILED)
        .add(AS400ErrorType.CONNECTION_FAILED)
        .add(AS400ErrorType.INVALID_LICENSE).build();
  }

}
