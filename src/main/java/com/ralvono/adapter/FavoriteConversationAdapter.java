/*
 * Binds a list of ConversationEntry rows to one shared row layout and picks which parts of that
 * layout show from each entry's kind, 0 to 4. Kind 3 rows act as section headers with a title, an
 * optional add-new icon and an optional count; the other kinds show a name with an avatar, a
 * channel icon or a status dot and unread badge. Child views are looked up once per inflated row
 * and kept in a holder stored as the row's tag. setFavorites swaps the list and asks the list view
 * to redraw.
 */
package com.ralvono.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ConversationEntry;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;

import java.util.List;

public final class FavoriteConversationAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Held by reference, and getCount, getItem and getView all read it directly, so any change to
	 * its contents needs notifyDataSetChanged or setFavorites before the list view sees it.
	 */
	private List<ConversationEntry> favorites;

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated, not on
	 * every recycle.
	 */
	private static final class FavoriteViewHolder {
		TextView nameView;
		TextView unreadCountView;
		TextView requestCountView;
		ImageView avatarView;
		ImageView statusView;
		TextView titleView;
		TextView channelIconView;
		View contentView;
		View titleBar;
		View deliveryView;
		ImageView addNewView;
	}

	public FavoriteConversationAdapter(Context context,
			List<ConversationEntry> favorites) {
		this.context = context;
		this.favorites = favorites;
		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the whole list and notifies observers, which makes the list view call getCount and
	 * getView again for the visible rows.
	 */
	public void setFavorites(List<ConversationEntry> favorites) {
		this.favorites = favorites;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return favorites.size();
	}

	@Override
	public Object getItem(int position) {
		return favorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids follow row order and are not tied to a particular
		// entry across list swaps.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Every kind shares one layout, so a recycled row may still carry the visibility settings
		// of a different kind; getView resets them before branching.
		return 1;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FavoriteViewHolder holder;
		ConversationEntry entry = favorites.get(position);

		if (convertView == null) {
			holder = new FavoriteViewHolder();
			convertView = inflater.inflate(
					R.layout.azstack_row_favorite_conversations, null);

			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_name);
			holder.unreadCountView = (TextView) convertView
					.findViewById(R.id.tvCountMsg);
			holder.requestCountView = (TextView) convertView
					.findViewById(R.id.tvCountRequest);
			holder.avatarView = (ImageView) convertView
					.findViewById(R.id.im_avatar);
			holder.statusView = (ImageView) convertView
					.findViewById(R.id.imvStatus);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.channelIconView = (TextView) convertView
					.findViewById(R.id.tv_icon_channel);
			holder.contentView = convertView.findViewById(R.id.v_content);
			holder.titleBar = convertView.findViewById(R.id.v_title);
			holder.deliveryView = convertView.findViewById(R.id.v_dilivery);
			holder.addNewView = (ImageView) convertView
					.findViewById(R.id.im_add_new);
			// Storing the holder as the tag lets the recycled branch below recover it without new
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (FavoriteViewHolder) convertView.getTag();
		}
		// Default state for a content row: the kind 3 branch flips all four of these, and every
		// other kind relies on this reset because recycled views keep whatever the previous row
		// set.
		holder.titleBar.setVisibility(View.GONE);
		holder.contentView.setVisibility(View.VISIBLE);
		holder.addNewView.setVisibility(View.GONE);
		holder.deliveryView.setVisibility(View.VISIBLE);
		// An entry whose kind is outside 0 to 4 matches no case, so it keeps only this reset and
		// an empty name.
		String name = "";

		switch (entry.kind) {
		case 0:
			holder.requestCountView.setVisibility(View.GONE);
			holder.unreadCountView.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.GONE);
			holder.avatarView.setVisibility(View.VISIBLE);
			holder.channelIconView.setVisibility(View.GONE);
			name = entry.group.name;
			holder.avatarView.setImageResource(R.drawable.ic_broadcast);
			break;
		case 1:
			holder.requestCountView.setVisibility(View.GONE);
			holder.unreadCountView.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.GONE);
			holder.avatarView.setVisibility(View.GONE);
			holder.channelIconView.setVisibility(View.VISIBLE);
			name = entry.group.name;
			break;
		case 2:
			holder.requestCountView.setVisibility(View.GONE);
			holder.unreadCountView.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.GONE);
			holder.avatarView.setVisibility(View.VISIBLE);
			holder.channelIconView.setVisibility(View.GONE);
			// Chat type (unreadCount) 1 is a single contact taken from ContactIdCache. When it is
			// not cached, a placeholder contact carrying the conversation's title draws the
			// avatar and the name stays empty.
			if (entry.conversation.unreadCount == 1) {
				AzContact to = ContactIdCache.getInstance().getContactById(
						entry.conversation.peerId);
				if (to != null) {
					AzStackUtils.displayContactAvatarLarge(context, to,
							holder.avatarView);
					name = to.getPinyin();
				} else {
					to = new AzContact();
					to.setPinyin("");
					if (entry.conversation.title != null) {
						to.displayName = entry.conversation.title;
					}
					AzStackUtils.displayContactAvatarLarge(context, to,
							holder.avatarView);
				}
			}
			// Here the name and avatar come from the group found by peerId; if contactDao has no
			// such group the method returns at once, so the name text and divider are left as the
			// recycled view last had them.
			if (entry.conversation.unreadCount == 3) {
				holder.avatarView.setVisibility(View.VISIBLE);
				holder.channelIconView.setVisibility(View.GONE);
				ContactGroup group = AppState.contactDao
						.getGroup(entry.conversation.peerId);
				if (group != null) {
					name = group.name;
					AzStackUtils.displayChatAvatarInitials(context, group,
							holder.avatarView);
				} else {
					return convertView;
				}
			}
			break;
		case 3:
			holder.titleBar.setVisibility(View.VISIBLE);
			holder.contentView.setVisibility(View.GONE);
			holder.deliveryView.setVisibility(View.GONE);
			holder.unreadCountView.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.GONE);
			// Count 2 or 4 hides the add-new icon, and count 4 also shows entry.position in the
			// request badge; for example count 4 with position 7 shows "7", while count 1 shows
			// the add-new icon and no badge.
			if (entry.count == 2
					|| entry.count == 4) {
				holder.addNewView.setVisibility(View.GONE);
			} else {
				holder.addNewView.setVisibility(View.VISIBLE);
			}
			if (entry.count == 4) {
				holder.requestCountView.setVisibility(View.VISIBLE);
				holder.requestCountView.setText(""
						+ entry.position);
			} else {
				holder.requestCountView.setVisibility(View.GONE);
			}
			holder.titleView.setText(entry.label);
			break;
		case 4:
			holder.requestCountView.setVisibility(View.GONE);
			holder.avatarView.setVisibility(View.VISIBLE);
			holder.avatarView.setImageResource(R.drawable.azstack_avatar_default);
			holder.statusView.setVisibility(View.VISIBLE);
			holder.channelIconView.setVisibility(View.GONE);
			// Same entry as above; the name comes from the conversation's title.
			name = favorites.get(position).conversation.title;
			// Status 1 selects the online dot; every other value, including 0, selects the offline
			// dot.
			if (entry.conversation.status == 1) {
				holder.statusView.setImageResource(R.drawable.shap_status_online);
			} else {
				holder.statusView.setImageResource(R.drawable.shap_status_offline);
			}
			// The badge shows only for a positive value, so a badge of 5 shows "5" and 0 hides it.
			if (entry.conversation.getUnreadBadge() > 0) {
				holder.unreadCountView.setVisibility(View.VISIBLE);
				holder.unreadCountView.setText(""
						+ entry.conversation.getUnreadBadge());
			} else {
				holder.unreadCountView.setVisibility(View.GONE);
			}
			break;
		}

		// hide the divider on the last row and before a header row
		if (position == favorites.size() - 1) {
			holder.deliveryView.setVisibility(View.GONE);
		} else {
			// Reading position + 1 is within range here because the last index was handled by the
			// branch above.
			ConversationEntry nextEntry = favorites.get(position + 1);
			if (nextEntry != null
					&& nextEntry.kind == 3) {
				holder.deliveryView.setVisibility(View.GONE);
			}
		}
		holder.nameView.setText(name);
		return convertView;
	}
}
