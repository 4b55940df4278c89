/*
 * List row for a text message, built from one of two layouts chosen by VStackOptions.CODE_TYPE.
 * bind sets the time label, looks up the sender's name in ContactIdCache and fills the text
 * through AzStackUtils.linkifyText. In type 1 the send time is appended inside the bubble as a
 * small gray span, and the separate time label is hidden. A duration of -2 grays the text; any
 * other value uses the configured chat text color.
 */
package com.ralvono.view.message;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.VStackUIOptions;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.ColorPalette;

public final class TextMessageRow extends MessageHolder {
	private ImageView avatarView;
	private TextView messageView;
	private TextView timeView;
	private TextView nameView;
	private Context context;
	
	private ImageView broadcastView;

	public TextMessageRow(Context context, LayoutInflater inflater) {
		this.context = context;

		// messageView is found only under these two checks, so the setMaxWidth call below needs
		// CODE_TYPE to be 0 or 1.
		if (VStackOptions.CODE_TYPE == 0) {
			itemView = inflater.inflate(R.layout.azstack_row_message_to_not_last, null);
			messageView = (TextView) itemView.findViewById(R.id.tv_message);
		}
		
		if (VStackOptions.CODE_TYPE == 1) {
			itemView = inflater.inflate(R.layout.emma_row_message_to, null);
			messageView = (TextView) itemView.findViewById(R.id.tv_message);
			broadcastView = (ImageView) itemView.findViewById(R.id.imv_broadcast);
		}
		
		// The maximum width is read from AppState.messageMaxWidth once, at construction.
		messageView.setMaxWidth(AppState.messageMaxWidth);
		timeView = (TextView) itemView.findViewById(R.id.tv_time);
		nameView = (TextView) itemView.findViewById(R.id.tv_name);
		avatarView = (ImageView) itemView.findViewById(R.id.imv_avatar);

		itemView.setTag(this);
	}

	@Override
	public final void bind(final IMMessage message) {
		timeView.setText(message.mimeType);
		
		if (VStackOptions.CODE_TYPE == 0) {
			AzStackUtils.linkifyText(messageView, message.content);
			// For directions 3 and 2 the name comes from the contact whose id is message.width.
			// Other directions leave nameView as it already was.
			if (message.direction == 3 || 
					message.direction == 2) {
				int senderId = message.width;
				AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
				if (contact != null) {
					nameView.setText(contact.getPinyin());
				}
			}
		}
		
		if (VStackOptions.CODE_TYPE == 1) {
			// senderId defaults to message.senderId, and message.width replaces it for directions
			// 3 and 2, the same rule type 0 uses. The palette color is keyed by the same id, so a
			// given id always gets the same color.
			int senderId = message.senderId;
			if (message.direction == 3 || 
					message.direction == 2) {
				senderId = message.width;
			}
			
			final AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
			if (contact != null) {
				nameView.setText(contact.getPinyin());
				// If the contact is missing, neither the text nor the color is updated.
				nameView.setTextColor(ColorPalette.instance.colorAt(senderId));
			}


			String tab = "\t\t";
			
			// Example: content "Hi" and mimeType "10:05" give "Hi\t\t10:05  " (length 11). The
			// spans run from index 3 (content length + 1, the second tab) to the end, so the time
			// and trailing spaces are drawn at 70% size in gray while the first tab stays
			// unstyled.
			String contentAndSendTime = message.content + tab + message.mimeType + "  ";
			SpannableString spannable = new SpannableString(contentAndSendTime);
			
			ForegroundColorSpan fcs = new ForegroundColorSpan(0xffa4a5a4);
			spannable.setSpan(fcs, message.content.length() + 1, contentAndSendTime.length(), 
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			RelativeSizeSpan rsz = new RelativeSizeSpan(0.7f);
			spannable.setSpan(rsz, message.content.length() + 1, contentAndSendTime.length(), 
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			AzStackUtils.linkifyText(messageView, contentAndSendTime, spannable);
			// The time is now inside the bubble, so the separate label is hidden.
			timeView.setVisibility(View.GONE);
		}

		// The same duration value -2 that hides the status icon in AudioSentRow grays the message
		// text here.
		if (message.duration == -2) {
			messageView.setTextColor(0xffa5a5a5);
		} else {
			messageView.setTextColor(VStackUIOptions.getInstance(context).getTextChatToColor());
		}
	}

	@Override
	public final View getView() {
		return itemView;
	}

}
