/*
 * Serializable attributes for a program call result that expose only the AS/400 job details
 * gathered for the call.
 */
package com.velmemex.mule.as400.api.attributes;

import com.velmemex.mule.as400.api.attributes.jobtrace.JobDetails;

import java.io.Serializable;

import org.mule.runtime.extension.api.annotation.param.Parameter;

public class ProgramCallAttributes implements Serializable {

  @Parameter
  private JobDetails as400JobMetadata;

  public ProgramCallAttributes(JobDetails as400JobMetadata) {
    this.as400JobMetadata = as400JobMetadata;
  }
}
