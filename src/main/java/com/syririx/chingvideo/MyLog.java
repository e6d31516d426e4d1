/*
 * Wraps android.util.Log under a fixed tag: v and e both write verbose entries, while d writes
 * only when debug is true, and debug starts false.
 */
package com.syririx.chingvideo;

import android.util.Log;

public class MyLog {
    boolean debug = false;
    String tag;
    MainActivity parent;
    boolean write = false;

    public MyLog(String tagName, MainActivity activity) {
        tag = tagName;
        parent = activity;
    }

    public void efface() {
    }

    public void v(String message) {
        Log.v(tag, message);
    }

    public void e(String message) {
        v(message);
    }

    public void d(String message) {
        if (!debug) return;
        v(message);
    }

}
