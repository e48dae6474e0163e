/*
 * Empty marker type implemented by the data queue attribute classes, so either can be handled as
 * one type.
 */
package com.velmemex.mule.as400.api.attributes;

public interface DataQueueAttributes {
}
