/*
 * Receives a log message with an integer level.
 */
package com.zenlator.cgmlib.inter;

public interface OnLogListener {
    void onLogListener(int level, String msg);
}
