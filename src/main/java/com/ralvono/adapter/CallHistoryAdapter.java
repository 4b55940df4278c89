/*
 * Fills a list view with call-history rows built from a list of Broadcast records. getView reuses
 * the RecentRow held in a recycled view's tag, or builds a new one. It then sets the name with its
 * count, a relative time, an avatar, a call-state icon chosen by type and status, and a
 * call-button listener. setItems swaps the whole list and redraws, and list positions double as
 * item ids.
 */
package com.ralvono.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvono.R;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Broadcast;
import com.ralvono.util.AzStackUtils;
import com.ralvono.view.message.RecentRow;
import com.ralvono.view.message.RecentRowCallListener;

import java.util.List;

public final class CallHistoryAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference, so the list must not shrink under the adapter between a redraw and
	 * getView, or items.get throws.
	 */
	private List<Broadcast> items;
	private LayoutInflater inflater;
	
	public CallHistoryAdapter (Context context, List<Broadcast> items) {
		this.context = context;
		this.items = items;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setItems(List<Broadcast> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecentRow holder = null;
		if(convertView == null) {
			holder = new RecentRow(context, inflater);
		} else {
			// Reuse relies on the recycled view's tag being the RecentRow that was built for it.
			holder = (RecentRow) convertView.getTag();
		}
		Broadcast msg = items.get(position);
		// Example: name "Ann" and count 3 show "Ann (3)".
		holder.nameView.setText(msg.name + " (" + msg.count + ")");
		holder.dateView.setText(AzStackUtils.formatRelativeTime(msg.created, context));
		// A throwaway contact built for each row only carries the pinyin, phone number and display
		// name the avatar helper reads; nothing keeps it.
		AzContact conv = new AzContact();
		conv.setPinyin(msg.name);
		conv.phoneNumber = msg.phoneNumber;
		conv.displayName = msg.displayName;
		AzStackUtils.displayContactAvatar(holder.context, conv, holder.avatarView);

		// Only type 20, 16 and 17 set the icon, and 16 with status 7 is drawn as missed.
		// Any other type clears the icon.
		switch (msg.type) {
		case 20:
			holder.stateView.setImageResource(R.drawable.azstack_ic_callout);
			break;
		case 16:
			if (msg.status == 7) {
				holder.stateView.setImageResource(R.drawable.azstack_ic_call_miss);
			} else {
				holder.stateView.setImageResource(R.drawable.azstack_ic_call_to);
			}
			break;
		case 17:
			holder.stateView.setImageResource(R.drawable.azstack_ic_call_sent);
			break;
		default:
			// Clearing matters because a recycled holder would otherwise keep the previous row's
			// icon.
			holder.stateView.setImageDrawable(null);
			break;
		}
		// A new listener on every bind makes a recycled row's call button act on this row's
		// Broadcast, not the one it showed before.
		holder.callView.setOnClickListener(new RecentRowCallListener(holder, msg));
		return holder.getView();
	}

}
