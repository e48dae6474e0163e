/*
 * Where a supplied library list is placed: first, last, or replacing the existing one.
 */
package com.velmemex.mule.as400.api.enums;

public enum LibraryListMode {
  ADD_FIRST,
  ADD_LAST,
  REPLACE;
}
