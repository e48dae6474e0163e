/*
 * Two choices for a read entry: discard it, or place it back into the queue.
 */
package com.velmemex.mule.as400.api.enums;

public enum FileFormatAction {
  DISCARD,
  PLACE_BACK_INTO_QUEUE;
}
