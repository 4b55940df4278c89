/*
 * Declares start, a variadic doWork, and end receiving a results array.
 */
package com.ralvono.util;

public interface Worker {

    void start();
    void doWork(Object... params);
    void end(Object[] results);

}
