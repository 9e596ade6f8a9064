/*
 * Prints a named timing line with the milliseconds since class load and since the previous call to
 * time.
 */
package com.brilevel.util;

public class Performance {
  static long mStartTime = System.currentTimeMillis();
  static long mLastTime = mStartTime;

  public static void time(String name) {
    long now = System.currentTimeMillis();
    System.out.println("<timing> " + name + ":" + (now - mStartTime) + ":" + (now - mLastTime));
    mLastTime = now;
  }
}
