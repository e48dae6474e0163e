/*
 * Serializable attributes for a data queue message that carry the entry key together with AS/400
 * job details. Both values are exposed as parameters and can only be set through the constructor.
 */
package com.velmemex.mule.as400.api.attributes;

import com.velmemex.mule.as400.api.attributes.jobtrace.JobDetails;

import java.io.Serializable;

import org.mule.runtime.extension.api.annotation.param.Parameter;

public class DataQueueAttributesWithJobTrace implements Serializable, DataQueueAttributes {

  @Parameter
  private String key = "";

  @Parameter
  private JobDetails as400JobMetadata;

  public DataQueueAttributesWithJobTrace(String key, JobDetails as400JobMetadata) {
    this.key = key;
    this.as400JobMetadata = as400JobMetadata;
  }
}
