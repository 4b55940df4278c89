/*
 * Handles sent-message status broadcasts by finding the message in the activity's list that
 * matches the broadcast's sequence and recipient. It stores the new state in that message's
 * duration field, and copies time, MIME type and local path from an attached message when one is
 * present. The adapter is then refreshed. A send sound plays for state 2 when the preference is
 * enabled and the ringer is normal, and result codes -1, -2 and -3 each show a different centered
 * toast.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.ListView;

import com.ralvono.R;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.database.model.IMMessage;

/**
 * Broadcast: updates the state of a sent message
 */

class ChatBroadcastActivity$9 extends BroadcastReceiver {

    final ChatBroadcastActivity activity;

    ChatBroadcastActivity$9(ChatBroadcastActivity chatBroadcastActivity) {
        super();
        this.activity = chatBroadcastActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras fall back to result code 1 and state 3, so a broadcast without them shows
        // no toast and plays no sound.
        int resultCode = intent.getIntExtra("result_code", 1);
        int sequence = intent.getIntExtra("message_id", -1);
        int sentTo = intent.getIntExtra("userId", -1);
        int status = intent.getIntExtra("state", 3);
        if (activity.messages != null && activity.messages.size() > 0) {
            for (int i = 0; i < activity.messages.size(); i++) {
                IMMessage msg = (IMMessage) activity.messages.get(i);
                // Matching on receiver as well as sequence keeps same-numbered messages to other
                // users apart, and the break means only the first match is updated.
                if (msg != null && msg.sequence == sequence && msg.receiverId == sentTo) {
                    msg.duration = status;
                    IMMessage newMsg = intent.getParcelableExtra("message");
                    if (newMsg != null) {
                        msg.time = newMsg.time;
                        msg.mimeType = newMsg.mimeType;
                        msg.localPath = newMsg.localPath;
                    }
                    break;
                }
            }
        }
        if (activity.messageListView != null && activity.messageAdapter != null) {
            // Normal transcript mode scrolls to the newest row only when the last item is already
            // visible, so a user reading older messages stays in place.
            activity.messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            activity.messageAdapter.setMessages(activity.messages);
        }
        if (status == 2 && AppState.prefs.getBoolean("com.azstack.sent_msg_sound", true)) {
            int ringerMode = activity.audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                AppState.soundPoolEffects.play(AppState.soundIdSend, 1.0F, 1.0F, 0, 0, 1.0F);
            }
        }
        if (resultCode == -1) {
            AzStackUtils.showCenteredToast(context, activity.getString(R.string.azstack_user_not_exists));
        } else if (resultCode == -2) {
            AzStackUtils.showCenteredToast(context, activity.getString(R.string.azstack_friend_message_only, new Object[] {
                    activity.fullName
            }));
        } else if (resultCode == -3) {
            AzStackUtils.showCenteredToast(context, activity.getString(R.string.azstack_msg_blocked, new Object[] {
                    activity.fullName
            }));
        }
    }
}
