/*
 * Shows a location message sent by the current user, with address, time, status icon and resend
 * button, using azstack_row_location_send for type 0. On a tap it opens the map screen when the
 * device is online and not roaming.
 */
package com.ralvono.view.message;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.activity.ShowLocationActivity;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.ColorPalette;

public final class LocationSentView extends MessageHolder {
	private TextView nameView;
	private TextView addressView;
	private TextView timeView;
	private ImageView statusIcon;
	private View contentView;
	private View resendButton;

	private ImageView broadcastIcon;
	
	Context context;

	public LocationSentView(Context context, LayoutInflater inflater) {
		this.context = context;
		// Type 1 shares emma_row_location_send with the not-last sent view, while type 0 has its
		// own layout.
		if (VStackOptions.CODE_TYPE == 0) {
			itemView = inflater.inflate(R.layout.azstack_row_location_send, null);
		} else if (VStackOptions.CODE_TYPE == 1) {
			itemView = inflater.inflate(R.layout.emma_row_location_send, null);
			broadcastIcon = (ImageView) itemView.findViewById(R.id.imv_broadcast);
		}
		
		contentView = itemView.findViewById(R.id.v_content);
		nameView = (TextView) itemView.findViewById(R.id.tv_name);
		addressView = (TextView) itemView.findViewById(R.id.tv_address);
		timeView = (TextView) itemView.findViewById(R.id.tv_time);
		statusIcon = (ImageView) itemView.findViewById(R.id.im_status_sent);
		addressView.setMaxWidth(AppState.screenSize.x * 6 / 10);
		resendButton = itemView.findViewById(R.id.btn_resend);
		itemView.setTag(this);
	}

	@Override
	public void bind(final IMMessage message) {
		if (VStackOptions.CODE_TYPE == 1) {
			// The name and colour come from the contact id in AppState.currentUserId, not
			// from the message.
			AzContact contact = ContactIdCache.getInstance().getContactById(AppState.currentUserId);
			if (contact != null) {
				nameView.setText(contact.getPinyin());
			}
			nameView.setTextColor(ColorPalette.instance.colorAt(AppState.currentUserId));

			// A version above 0 shows the broadcast marker; otherwise the marker is hidden.
			if (message.version > 0) {
				broadcastIcon.setVisibility(View.VISIBLE);
			} else {
				broadcastIcon.setVisibility(View.GONE);
			}
		}
		addressView.setText(message.content);
		timeView.setText(message.mimeType);
		// extra, when it is not null, replaces content as the address.
		if (message.extra != null) {
			addressView.setText(message.extra);
		}
		contentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The map screen gets url as latitude, thumbUrl as longitude and extra as address.
				// Without a connection, or while roaming, only a long toast is shown.
				if (AzStackUtils.isOnlineNotRoaming(context)) {
					Intent intent = new Intent(context, ShowLocationActivity.class);
					intent.putExtra("latitude", message.url);
					intent.putExtra("longitude", message.thumbUrl);
					intent.putExtra("address", message.extra);
					context.startActivity(intent);
				} else {
					Toast.makeText(context, R.string.azstack_no_connection, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// These are reset before the switch so a reused holder starts with no resend button and a
		// visible icon.
		resendButton.setVisibility(View.GONE);
		statusIcon.setVisibility(View.VISIBLE);
		// duration picks the icon: 1 is sending, 2 is sent (hidden for directions 4 and 2), 3 is
		// delivered, -1 is block, and -3 is error plus resend. -2 hides the icon, and other values
		// keep the previous image.
		switch (message.duration) {

			case 2:
				if (message.direction == 4 || message.direction == 2) {
					statusIcon.setVisibility(View.GONE);
				}
				statusIcon.setImageResource(R.drawable.azstack_message_sent);
				break;
	
			case 1:
				statusIcon.setImageResource(R.drawable.azstack_message_sending);
				break;
	
			case 3:
				statusIcon.setImageResource(R.drawable.azstack_message_delivered);
				break;
				
			case -2:
				statusIcon.setVisibility(View.GONE);
				break;
	
			case -3:
				statusIcon.setImageResource(R.drawable.azstack_message_error);
				resendButton.setVisibility(View.VISIBLE);
				break;
				
			case -1:
				statusIcon.setImageResource(R.drawable.azstack_message_block);
				break;
			default:
				break;
		}
	}

	@Override
	public View getView() {
		return itemView;
	}
}
