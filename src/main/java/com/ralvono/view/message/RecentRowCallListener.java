/*
 * Starts a call to the contact shown in a recent row when the row is clicked, reacting through
 * onDebouncedClick of DebouncedClickListener.
 */
package com.ralvono.view.message;

import android.view.View;

import com.ralvono.VStackClient;
import com.ralvono.database.model.Broadcast;
import com.ralvono.util.DebouncedClickListener;

public final class RecentRowCallListener extends DebouncedClickListener {
    
    final RecentRow row;
    
    final Broadcast broadcast;
    
    public RecentRowCallListener(final RecentRow row, final Broadcast broadcast) {
        this.row = row;
        this.broadcast = broadcast;
    }
    
    @Override
    public void onDebouncedClick(final View view) {
        // type 20 entries cannot be called
        if (broadcast.type != 20) {
            // The row supplies the context, and the broadcast supplies the user id, name and
            // avatar.
            VStackClient.getInstance().startCall(row.context, broadcast.azStackUserId, broadcast.name, broadcast.avatar, 0L);
        }
    }
    
}
