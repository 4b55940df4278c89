/*
 * Shows a received location message in a chat row, with sender name, time and address, and opens
 * ShowLocationActivity on a tap when the device is online and not roaming. Type 0 inflates
 * azstack_row_location_to, and type 1 uses emma_row_location_to, the same layout the not-last
 * variant uses.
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

public final class LocationReceivedView extends MessageHolder {
	private TextView addressView;
	private TextView timeView;
	private TextView nameView;
	private View contentView;

	private ImageView broadcastIcon;
	
	Context context;

	public LocationReceivedView(Context context, LayoutInflater inflater) {
		this.context = context;
		// Any CODE_TYPE other than 0 or 1 inflates nothing, and the lookups below depend on
		// itemView.
		if (VStackOptions.CODE_TYPE == 0) {
			itemView = inflater.inflate(R.layout.azstack_row_location_to, null);
		} else if (VStackOptions.CODE_TYPE == 1) {
			itemView = inflater.inflate(R.layout.emma_row_location_to, null);
			broadcastIcon = (ImageView) itemView.findViewById(R.id.imv_broadcast);
		}
		
		contentView = itemView.findViewById(R.id.v_content);
		addressView = (TextView) itemView.findViewById(R.id.tv_address);
		timeView = (TextView) itemView.findViewById(R.id.tv_time);
		nameView = (TextView) itemView.findViewById(R.id.tv_name);
		addressView.setMaxWidth(AppState.screenSize.x * 6 / 10);
		itemView.setTag(this);
	}

	@Override
	public void bind(final IMMessage message) {
		// For the sender name, type 0 sets it only for directions 3 and 2, from message.width.
		// Type 1 takes it from senderId, or from message.width for those directions, and also
		// colours it by that id.
		if (VStackOptions.CODE_TYPE == 0) {
			if (message.direction == 3 || message.direction == 2) {
				int contactId = message.width;
				AzContact contact = ContactIdCache.getInstance().getContactById(contactId);
				if (contact != null) {
					nameView.setText(contact.getPinyin());
				}
			}
		} else if (VStackOptions.CODE_TYPE == 1) {
			int contactId = message.senderId;
			if (message.direction == 3 || message.direction == 2) {
				contactId = message.width;
			}
			AzContact contact = ContactIdCache.getInstance().getContactById(contactId);

			if (contact != null) {
				nameView.setText(contact.getPinyin());
				nameView.setTextColor(ColorPalette.instance.colorAt(contactId));
			}
		}

		addressView.setText(message.content);
		timeView.setText(message.mimeType);
		// extra takes precedence over content as the address text whenever it is present.
		if (message.extra != null) {
			addressView.setText(message.extra);
		}
		contentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AzStackUtils.isOnlineNotRoaming(context)) {
					// url and thumbUrl are passed as latitude and longitude. extra goes along as
					// the address and may be null.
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

	}

	@Override
	public View getView() {
		return itemView;
	}
}
