/*
 * Shows a location message sent by the current user in a chat row, with time, address, a delivery
 * status icon and a resend button, and opens the map screen when tapped. Each time bind runs, it
 * sets the name and broadcast marker for CODE_TYPE 1, then the address and the click handler, and
 * then the status icon chosen from message.duration. The resend button appears only for status -3.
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

public final class LocationSentNotLastView extends MessageHolder {

    private TextView nameView;
    private TextView addressView;
    private TextView timeView;
    private ImageView statusIcon;
    private View contentView;
    private View resendButton;

    private ImageView broadcastIcon;

    Context context;

    public LocationSentNotLastView(Context context, LayoutInflater inflater) {
        this.context = context;
        // Only type 1 looks up broadcastIcon, and bind touches it only under type 1, so type 0
        // rows never use it.
        if (VStackOptions.CODE_TYPE == 0) {
            itemView = inflater.inflate(R.layout.azstack_row_location_send_not_last, null);
        } else if (VStackOptions.CODE_TYPE == 1) {
            itemView = inflater.inflate(R.layout.emma_row_location_send, null);
            broadcastIcon = (ImageView) itemView.findViewById(R.id.imv_broadcast);
        }

        contentView = itemView.findViewById(R.id.v_content);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        addressView = (TextView) itemView.findViewById(R.id.tv_address);
        timeView = (TextView) itemView.findViewById(R.id.tv_time);
        statusIcon = (ImageView) itemView.findViewById(R.id.im_status_sent);
        // The address width is capped at 6/10 of the screen width, e.g. 432 px on a screen 720 px
        // wide.
        addressView.setMaxWidth(AppState.screenSize.x * 6 / 10);
        resendButton = itemView.findViewById(R.id.btn_resend);
        itemView.setTag(this);
    }

    @Override
    public void bind(final IMMessage message) {
        if (VStackOptions.CODE_TYPE == 1) {
            // The name and colour are keyed by AppState.currentUserId rather than by a field
            // of the message. If no contact is cached, the colour is still applied to the old
            // text.
            AzContact contact = ContactIdCache.getInstance().getContactById(AppState.currentUserId);
            if (contact != null) {
                nameView.setText(contact.getPinyin());
            }
            nameView.setTextColor(ColorPalette.instance.colorAt(AppState.currentUserId));

            // A positive version shows the broadcast marker; zero or a negative value hides it.
            if (message.version > 0) {
                broadcastIcon.setVisibility(View.VISIBLE);
            } else {
                broadcastIcon.setVisibility(View.GONE);
            }
        }
        addressView.setText(message.content);
        timeView.setText(message.mimeType);
        // When extra is set, it replaces content as the address text.
        if (message.extra != null) {
            addressView.setText(message.extra);
        }
        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The map opens only when the device is online and not roaming, with url as
                // latitude, thumbUrl as longitude and extra as address. Otherwise a long
                // no-connection toast is shown.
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

        // The resend button is hidden and the status icon shown first, so a state from an earlier
        // bind of this holder does not linger. The switch then turns on only what the current
        // status needs.
        resendButton.setVisibility(View.GONE);
        statusIcon.setVisibility(View.VISIBLE);
        // message.duration selects the status icon. -2 hides it, and unlisted values leave its
        // image unchanged.
        switch (message.duration) {

            case 2:
                // For the sent status, directions 4 and 2 hide the icon, but the sent image is
                // still set.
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
                // -3 is the only status that shows the resend button.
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
