/*
 * Status values that ConnectStatus records; its exception mapping adds every one except
 * IS_CONNECTED.
 */
package com.velmemex.mule.as400.api.enums;

public enum ConnectionStatusEnum {
IS_CONNECTED,
USERID_UNKNOWN,
PROPERTY_NOT_SET,
PROPERTY_IS_NULL,
USERID_DISABLE,
BAD_CONNECTION
}
