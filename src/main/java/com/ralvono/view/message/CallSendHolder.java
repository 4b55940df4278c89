/*
 * Renders a row for a sent call without a label. bind shows the time and, under CODE_TYPE 1, the
 * current user's name and colour. It then shows message.content as the text and an icon chosen by
 * message.duration.
 */
package com.ralvono.view.message;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.util.AppState;
import com.ralvono.util.ColorPalette;

public final class CallSendHolder extends MessageHolder {
	
	private TextView timeView;
	
	private TextView nameView;
		
	private TextView messageView;
	
	private ImageView callIcon;
	
	@SuppressLint("InflateParams")
	public CallSendHolder(LayoutInflater inflater) {
		if(VStackOptions.CODE_TYPE == 0){
			itemView = inflater.inflate(R.layout.azstack_row_call_send, null);
		}
		// These are two separate ifs, and findViewById below needs one of them to have set
		// itemView, so CODE_TYPE must be 0 or 1.
		if(VStackOptions.CODE_TYPE == 1){
			itemView = inflater.inflate(R.layout.emma_row_call_send, null);
		}
		timeView = (TextView) itemView.findViewById(R.id.tv_time);
		nameView = (TextView) itemView.findViewById(R.id.tv_name);
		messageView = (TextView) itemView.findViewById(R.id.tv_message);
		callIcon = (ImageView) itemView.findViewById(R.id.im_call);
		// The maximum text width comes from AppState.halfScreenWidth.
		messageView.setMaxWidth(AppState.halfScreenWidth);
		itemView.setTag(this);
	}
	
	@Override
	public final void bind(final IMMessage message) {
		
		if(VStackOptions.CODE_TYPE == 1){
			// The sender name and colour come from AppState.currentUserId.
			AzContact contact = ContactIdCache.getInstance().getContactById(AppState.currentUserId);
			if (contact != null) {
				nameView.setText(contact.getPinyin());
			}
			nameView.setTextColor(ColorPalette.instance.colorAt(AppState.currentUserId));
		}

		timeView.setText(message.mimeType);
		// Content is shown as it is, with no bracketed label in front.
		messageView.setText(message.content);
		
		// Status 7 selects the missed-call icon; every other value selects the call-sent icon.
		if(message.duration == 7){
			callIcon.setImageResource(R.drawable.azstack_ic_call_miss);
		} else {
			callIcon.setImageResource(R.drawable.azstack_ic_call_sent);
		}
	}

	@Override
	public final View getView() {
		return itemView;
	}
}
