/*
 * Supplies design-time metadata for the data queue operations: a generic object as output and the
 * job-trace-free attributes class.
 */
package com.velmemex.mule.as400.internal.metadata;

import com.velmemex.mule.as400.api.attributes.DataQueueAttributes;
import com.velmemex.mule.as400.api.attributes.DataQueueAttributesWithoutJobTrace;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.resolving.AttributesTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

public class AS400DataQueueOutputMetadataResolver implements OutputTypeResolver<Object>, AttributesTypeResolver<DataQueueAttributes> {


  /**
   * {@inheritDoc}
   */
  @Override
  public String getCategoryName() {
    return "AS400DataQueueEntry";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getResolverName() {
    return "AS400DataQueueResolver";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MetadataType getOutputType(MetadataContext context, Object parms) {
    // Builds an object type with no declared fields, whatever the parameters argument holds.
    return context.getTypeBuilder().objectType().build();
      
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MetadataType getAttributesType(MetadataContext context, DataQueueAttributes attributes) {
    // Always describes the class without job trace and ignores the attributes argument, even
    // though at runtime the operation may return attributes carrying a job trace.
    return context.getTypeLoader().load(DataQueueAttributesWithoutJobTrace.class);
  }

}
