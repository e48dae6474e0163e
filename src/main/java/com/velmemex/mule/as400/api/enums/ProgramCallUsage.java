/*
 * Direction of a program call parameter: input, output, or both.
 */
package com.velmemex.mule.as400.api.enums;

public enum ProgramCallUsage {
  IN, OUT, INOUT;
}
