/*
 * Plain mutable holder for shared data: url, path, text, title, an AzContact, flags, an Intent and
 * a request code. items starts as an empty list rather than null.
 */
package com.ralvono.database.model;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class ShareItem {
    public String url;
    public String path;
    public String text;
    public String title;
    public AzContact contact;
    public int flags = 0;
    public List<String> items = new ArrayList<>();
    public Intent intent;
    public int requestCode;
}
