/*
 * Supplies design-time metadata for the program call operation: a generic object type for its map
 * of parameter values, and attributes loaded from the program call attributes class.
 */
package com.velmemex.mule.as400.internal.metadata;

import com.velmemex.mule.as400.api.attributes.ProgramCallAttributes;
import com.velmemex.mule.as400.api.parms.ProgramCallParameter;

import java.util.List;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.MetadataContext;
import org.mule.runtime.api.metadata.resolving.AttributesTypeResolver;
import org.mule.runtime.api.metadata.resolving.OutputTypeResolver;

public class AS400ProgramCallOutputMetadataResolver implements OutputTypeResolver<List<ProgramCallParameter>>,
    AttributesTypeResolver<ProgramCallAttributes> {

  /**
   * {@inheritDoc}
   */
  @Override
  public String getCategoryName() {
    return "AS400ProgramCallParameterValues";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getResolverName() {
    return "AS400ProgramCallResolver";
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public MetadataType getOutputType(MetadataContext context, List<ProgramCallParameter> parms) {
    // The parameter list is ignored, so the output is the same open object type whatever
    // parameters are configured.
    return context.getTypeBuilder().objectType().build();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MetadataType getAttributesType(MetadataContext context, ProgramCallAttributes programCallAttributes) {
    // Loads the class the operation returns as attributes, though at runtime the operation sets
    // attributes only when job trace is on and null otherwise.
    return context.getTypeLoader().load(ProgramCallAttributes.class);
  }

}
