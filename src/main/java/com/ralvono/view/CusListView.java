/*
 * A plain ListView subclass that only passes the XML inflation constructor through, adding no
 * behaviour.
 */
package com.ralvono.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The chat screens' message list.
 */
public class CusListView extends ListView {
	public CusListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
