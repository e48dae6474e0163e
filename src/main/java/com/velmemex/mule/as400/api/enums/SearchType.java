package com.velmemex.mule.as400.api.enums;

/**
 * How the key given for a keyed data queue read or peek is compared with the entry keys.
 * getSearchCode gives the search type that KeyedDataQueue takes.
 */
public enum SearchType {
  /**
   * Each code is the two-letter search type KeyedDataQueue takes. The constant name is what
   * dtaqKeySearchType accepts.
   */
  EQUAL("EQ"),
  NOT_EQUAL("NE"),
  LESS_THAN("LT"),
  LESS_THAN_OR_EQUAL("LE"),
  GREATER_THAN("GT"),
  GREATER_THAN_OR_EQUAL("GE");

  private final String searchCode;

  SearchType(String searchCode) {
    this.searchCode = searchCode;
  }

  public String getSearchCode() {
    return searchCode;
  }
}
