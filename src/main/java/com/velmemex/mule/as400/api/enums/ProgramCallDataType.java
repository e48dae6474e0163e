/*
 * Data types that a ProgramCallParameter can declare through its dataType field.
 */
package com.velmemex.mule.as400.api.enums;

public enum ProgramCallDataType {
  BIGINTEGER,BINARY, BYTEARRAY, DATE, FLOAT , INTEGER, PACKED, STRING, STRUCTURE, SHORT, TIME, TIMESTAMP, UNSIGNEDBINARY, ZONED;
}
