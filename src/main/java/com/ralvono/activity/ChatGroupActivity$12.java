/*
 * Applies a send result to the matching message in the open chat. The reported state goes into
 * that message's duration and, when a message extra is attached, its time, mimeType and localPath
 * are copied too. The list is then refreshed, the send sound may play, and result codes -1, -2 and
 * -3 each show a toast.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;

class ChatGroupActivity$12 extends BroadcastReceiver
{

    ChatGroupActivity$12(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Missing extras default to result 1, id -1, user -1 and state 3. Result 1 matches no
        // toast branch below.
        int i = intent.getIntExtra("result_code", 1);
        int j = intent.getIntExtra("message_id", -1);
        int k = intent.getIntExtra("userId", -1);
        int l = intent.getIntExtra("state", 3);
        if (activity.messages != null && activity.messages.size() > 0)
        {
            int i1 = 0;
            // The linear search stops at the first message whose sequence and receiverId both
            // match. If none matches, the list is refreshed unchanged.
            do
            {
                if (i1 >= activity.messages.size())
                    break;
                IMMessage immessage = (IMMessage)activity.messages.get(i1);
                if (immessage != null && immessage.sequence == j && immessage.receiverId == k)
                {
                    immessage.duration = l;
                    IMMessage received = (IMMessage)intent.getParcelableExtra("message");
                    if (received != null)
                    {
                        immessage.time = received.time;
                        immessage.mimeType = received.mimeType;
                        immessage.localPath = received.localPath;
                    }
                    break;
                }
                i1++;
            } while (true);
        }
        if (activity.messageListView != null && activity.adapter != null)
        {
            // Transcript mode 1 (normal) scrolls to the new bottom only when the last item is
            // already showing.
            activity.messageListView.setTranscriptMode(1);
            activity.adapter.setMessages(activity.messages);
        }
        // The sound plays only for state 2, with the preference on (default true) and the ringer
        // in normal mode (2).
        if (l == 2 && AppState.prefs.getBoolean("com.azstack.sent_msg_sound", true) && activity.audioManager.getRingerMode() == 2)
            AppState.soundPoolEffects.play(AppState.soundIdSend, 1.0F, 1.0F, 0, 0, 1.0F);
        // Result codes are checked after the list update, so the state is stored even when the
        // send is rejected.
        if (i == -1)
        {
            AzStackUtils.showCenteredToast(context, activity.getString(R.string.azstack_user_not_exists));
            return;
        }
        if (i == -2)
        {
            AzStackUtils.showCenteredToast(context, activity.getString(R.string.azstack_friend_message_only, new Object[] {
                activity.fullname
            }));
            return;
        }
        if (i == -3)
            AzStackUtils.showCenteredToast(context, activity.getString(R.string.azstack_msg_blocked, new Object[] {
                activity.fullname
            }));
    }

    final ChatGroupActivity activity;
}
