/*
 * Serializable data queue attributes holding only the entry key, for messages read without job
 * details.
 */
package com.velmemex.mule.as400.api.attributes;

import java.io.Serializable;

import org.mule.runtime.extension.api.annotation.param.Parameter;

public class DataQueueAttributesWithoutJobTrace implements Serializable, DataQueueAttributes {

  @Parameter
  private String key = "";

  public DataQueueAttributesWithoutJobTrace(String key) {
    this.key = key;
  }
}
