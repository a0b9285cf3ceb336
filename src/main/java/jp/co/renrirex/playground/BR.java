/*
 * Declares one public static int constant, _all, whose value is zero.
 */
package jp.co.renrirex.playground;

public class BR {
  public static final int _all = 0;
}
