/*
 * Serializable wrapper exposing a list of JobMetadata as a single parameter; the list is stored as
 * given, without copying.
 */
package com.velmemex.mule.as400.api.attributes.jobtrace;

import java.io.Serializable;
import java.util.List;

import org.mule.runtime.extension.api.annotation.param.Parameter;

public class JobDetails implements Serializable{

  @Parameter
  private List<JobMetadata> jobs;

  public JobDetails(List<JobMetadata> jobs) {
    this.jobs = jobs;
  }

}
