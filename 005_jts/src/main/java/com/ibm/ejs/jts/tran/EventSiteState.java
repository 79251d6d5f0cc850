package com.ibm.ejs.jts.tran;

/**
 * The site states: 7 active, 8 prepared, 10 prepared read-only, 5 and 6
 * committed; 0 finished, 1 aborted and 2 abandoned once resolution is
 * complete, 3 aborted and 4 abandoned before.
 */
final class EventSiteState
{
  static boolean IS_STATE_FULLY_ABORTED(int state) { return state == 1 || state == 3; }
  static boolean IS_STATE_PREPARED(int state) { return state == 8 || state == 10; }
  static boolean IS_STATE_PREPARED_READ_ONLY(int state) { return state == 10; }
  static boolean IS_STATE_RESOLVED(int state) { return state <= 2 || state == 5 || state == 6; }
  static boolean IS_STATE_UNINVOLVED(int state) { return state <= 4 || state == 10; }
}
