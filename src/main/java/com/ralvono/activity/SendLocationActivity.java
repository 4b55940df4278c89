/*
 * onCreate reads the target chat and prefills coordinates; onClick checks them, builds the
 * IMMessage, stores it with its conversation outside rooms, and finishes with it as the result.
 */
package com.ralvono.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.ralvono.R;
import com.ralvono.cache.ChatRoomState;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;

import java.util.Date;

/**
 * Picks a place for the chat given by the "userId" and "chatType" extras (1 user, 2 room,
 * 3 group, 4 broadcast) and returns it as the location message (type 5) in the "message" extra;
 * the caller shows and sends it. The place is typed as coordinates and a title; the last known
 * position, if any, fills the coordinates. Latitude goes in url, longitude in thumbUrl and the
 * title in extra, as the location rows read them. Room messages are not stored.
 */
public class SendLocationActivity extends CusActionbarActivity
{
    private EditText latitudeEdit, longitudeEdit, addressEdit;
    private int userId;
    private int chatType;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.azstack_activity_send_location);
        // A missing userId reads 0 and a missing chatType reads 1, a one-to-one chat.
        userId = getIntent().getIntExtra("userId", 0);
        chatType = getIntent().getIntExtra("chatType", 1);
        latitudeEdit = (EditText) findViewById(R.id.et_latitude);
        longitudeEdit = (EditText) findViewById(R.id.et_longitude);
        addressEdit = (EditText) findViewById(R.id.et_address);
        // Taps on the send button go to this activity's onClick.
        findViewById(R.id.btn_send).setOnClickListener(this);
        try
        {
            // The GPS provider's last fix is null when there is none, and the fields are then left
            // empty for typing.
            Location location = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null)
            {
                latitudeEdit.setText(String.valueOf(location.getLatitude()));
                longitudeEdit.setText(String.valueOf(location.getLongitude()));
            }
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v)
    {
        String lat = latitudeEdit.getText().toString().trim();
        String lng = longitudeEdit.getText().toString().trim();
        // Both values must parse as doubles or the tap does nothing. The message keeps the trimmed
        // text, not the parsed number, so " 1e1 " is stored as "1e1".
        try
        {
            Double.parseDouble(lat);
            Double.parseDouble(lng);
        }
        catch (NumberFormatException e)
        {
            return;
        }
        String title = addressEdit.getText().toString().trim();
        if (title.length() == 0)
            title = getString(R.string.azstack_location);
        // One Date feeds the compact time, the hour-minute text and the millisecond time, so all
        // three agree.
        Date date = new Date();
        String time = DateHelper.formatCompact(date);
        IMMessage message = new IMMessage(AppState.currentUserId, userId, title, time, 5, chatType);
        // Room messages take the shared room counter's current value and bump it; other chats
        // pre-increment localMessageId, so 41 becomes 42 and 42 is used.
        message.sequence = chatType == 2 ? ChatRoomState.Holder.getInstance().counter.getAndIncrement()
                : ++AppState.localMessageId;
        message.setState(1);
        message.duration = 1;
        message.url = lat;
        message.thumbUrl = lng;
        message.extra = title;
        message.mimeType = DateHelper.formatHourMinute(date);
        message.width = AppState.currentUserId;
        message.time = date.getTime();
        // Outside rooms, the conversation for this user and chat type is fetched, updated with the
        // new message, and inserted if none exists.
        if (chatType != 2)
        {
            Conversation conversation = AppState.messageDao.getConversation(userId, chatType);
            boolean exists = conversation != null;
            if (!exists)
                conversation = new Conversation();
            conversation.peerId = userId;
            conversation.lastContent = title;
            conversation.draft = time;
            conversation.unread = 5;
            conversation.unreadCount = chatType;
            conversation.top = message.sequence;
            conversation.status = 1;
            conversation.remark = AzStackUtils.formatConversationDate(time, this);
            conversation.count = message.duration;
            if (exists)
                AppState.messageDao.updateConversation(conversation);
            else
                conversation.type = AppState.messageDao.insertConversation(conversation);
            message.peerId = conversation.type;
            // The message row's id, from insertMessage, travels back in the result extra.
            message.messageId = AppState.messageDao.insertMessage(message);
        }
        // Only this path sets RESULT_OK; leaving by back or home returns without a message.
        setResult(RESULT_OK, new Intent().putExtra("message", message));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
