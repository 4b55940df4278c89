/*
 * Inflates a recent-conversation row and exposes its name, date, avatar, state and call views as
 * public fields for other code to fill. It tags its root view with itself and supplies no bind of
 * its own.
 */
package com.ralvono.view.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;

public final class RecentRow extends MessageHolder {
    
    public TextView nameView;
    
    public TextView dateView;
    
    public ImageView avatarView;
    
    public ImageView stateView;
    
    /**
     * RecentRowCallListener passes this context to startCall when a call is placed from the row.
     */
    public Context context;
    
    private View deliveryView;
    
    private View deliveryEmmaView;
    
    public View callView;
    
    public RecentRow(Context mContext, final LayoutInflater inflater) {
        context = mContext;
        itemView = inflater.inflate(R.layout.azstack_row_recent, null);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        dateView = (TextView) itemView.findViewById(R.id.tv_date);
        avatarView = (ImageView) itemView.findViewById(R.id.im_avatar);
        stateView = (ImageView) itemView.findViewById(R.id.im_state);
        deliveryView = itemView.findViewById(R.id.v_dilivery);
        deliveryEmmaView = itemView.findViewById(R.id.v_dilivery_emma);
        callView = itemView.findViewById(R.id.v_call);
        itemView.setTag(this);
    }
    
    @Override
	public View getView() {
        return itemView;
    }
    
}
