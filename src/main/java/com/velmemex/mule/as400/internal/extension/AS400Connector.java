package com.velmemex.mule.as400.internal.extension;

import com.velmemex.mule.as400.internal.connection.provider.AS400ConnectionProvider;
import com.velmemex.mule.as400.internal.error.AS400ErrorType;
import com.velmemex.mule.as400.internal.operation.AS400ConnectorOperations;
import com.velmemex.mule.as400.internal.source.AS400ConnectorSource;

import org.mule.runtime.api.meta.Category;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.Sources;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.runtime.extension.api.annotation.error.ErrorTypes;

/**
 * This is the main class of an extension, is the entry point from which configurations, connection providers, operations and sources
 * are going to be declared.
 */
@Xml(prefix = "as400")
@ConnectionProviders(AS400ConnectionProvider.class)
@Operations(AS400ConnectorOperations.class)
@Sources(AS400ConnectorSource.class)
@Extension(name = "AS400", vendor = "Infoview Systems Inc", category = Category.CERTIFIED)
@ErrorTypes(AS400ErrorType.class)
public class AS400Connector {
}
