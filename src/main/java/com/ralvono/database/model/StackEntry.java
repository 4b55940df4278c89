/*
 * Plain holder pairing a VStackMessage with a kind and a title.
 */
package com.ralvono.database.model;

import com.ralvono.VStackMessage;

public final class StackEntry {
    public int kind;
    public VStackMessage message;
    public String title;
}
