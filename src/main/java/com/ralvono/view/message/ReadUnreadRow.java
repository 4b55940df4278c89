/*
 * Shows a fixed read/unread marker row from its own layout. bind ignores the message, so the row
 * always shows whatever the layout holds.
 */
package com.ralvono.view.message;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.database.model.IMMessage;

public final class ReadUnreadRow extends MessageHolder {

    private TextView messageView;

    public ReadUnreadRow(final LayoutInflater inflater) {
        itemView = inflater.inflate(R.layout.azstack_row_read_unread, null);
        messageView = (TextView) itemView.findViewById(R.id.tv_message);
        itemView.setTag(this);
    }

    /**
     * Leaves messageView untouched for every message.
     */
    @Override
	public void bind(final IMMessage message) {

    }

    @Override
	public View getView() {
        return itemView;
    }

}
