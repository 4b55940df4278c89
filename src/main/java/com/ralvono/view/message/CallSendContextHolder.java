/*
 * Renders a row for an outgoing call. bind shows the time; under CODE_TYPE 1 it also shows the
 * current user's name in their palette colour. It then shows the call text with a bracketed label
 * in front and an icon chosen by the status in message.duration. The Context is kept only to read
 * that label string.
 */
package com.ralvono.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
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

public final class CallSendContextHolder extends MessageHolder {
	
	private TextView timeView;
	
	private TextView nameView;
		
	private TextView messageView;
	
	private ImageView callIcon;
	private Context context;
	
	@SuppressLint("InflateParams")
	public CallSendContextHolder(Context context, LayoutInflater inflater) {
		this.context = context;
		if(VStackOptions.CODE_TYPE == 0){
			itemView = inflater.inflate(R.layout.azstack_row_call_send, null);
		}
		// The lookups below need itemView from one of these two branches, so CODE_TYPE must be 0
		// or 1.
		if(VStackOptions.CODE_TYPE == 1){
			itemView = inflater.inflate(R.layout.emma_row_call_send, null);
		}
		timeView = (TextView) itemView.findViewById(R.id.tv_time);
		nameView = (TextView) itemView.findViewById(R.id.tv_name);
		messageView = (TextView) itemView.findViewById(R.id.tv_message);
		callIcon = (ImageView) itemView.findViewById(R.id.im_call);
		// The message text's maximum width is taken from AppState.halfScreenWidth.
		messageView.setMaxWidth(AppState.halfScreenWidth);
		itemView.setTag(this);
	}
	
	@Override
	public final void bind(final IMMessage message) {
		
		if(VStackOptions.CODE_TYPE == 1){
			// The name and colour are looked up by AppState.currentUserId.
			AzContact contact = ContactIdCache.getInstance().getContactById(AppState.currentUserId);
			if (contact != null) {
				nameView.setText(contact.getPinyin());
			}
			nameView.setTextColor(ColorPalette.instance.colorAt(AppState.currentUserId));
		}


		timeView.setText(message.mimeType);
		// The text is the label in brackets, a space, then message.content. For example, content
		// "02:15" becomes "[label] 02:15", where label is the azstack_call_out string.
		messageView.setText("[" + context.getString(R.string.azstack_call_out) + "] " + message.content);
		// Status 7 shows the missed-call icon; any other value shows the call-out icon.
		if(message.duration == 7){
			callIcon.setImageResource(R.drawable.azstack_ic_call_miss);
		} else {
			callIcon.setImageResource(R.drawable.azstack_ic_callout);
		}
	}

	@Override
	public final View getView() {
		return itemView;
	}
}
