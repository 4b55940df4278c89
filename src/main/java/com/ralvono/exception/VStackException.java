/*
 * Unchecked exception whose message is given directly, left empty, or looked up as a string
 * resource through the app context.
 */
package com.ralvono.exception;

import com.ralvono.util.AppState;

public class VStackException extends RuntimeException {

    public VStackException() {
    }

    public VStackException(String msg) {
        super(msg);
    }

    public VStackException(int noticeId) {
        super(AppState.appContext.getString(noticeId));
    }
}
