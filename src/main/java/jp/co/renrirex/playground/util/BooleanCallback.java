/*
 * Single-method callback that reports a success flag and the exception, if any, from asynchronous
 * work.
 */
package jp.co.renrirex.playground.util;

public interface BooleanCallback {
    void done(boolean ok, Exception e);
}
