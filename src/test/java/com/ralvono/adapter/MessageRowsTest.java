package com.ralvono.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.ralvono.Harness;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AzStackUtils;
import com.ralvono.view.message.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job: a conversation holding one message of each kind shows a row for each kind. */
@RunWith(RobolectricTestRunner.class)
public class MessageRowsTest {
    @Rule public Harness h = new Harness();

    @Test
    public void everyKindOfMessageShowsItsRow() throws Exception {
        final int me = h.connect("alice"), peer = me + 1;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // type, sender, row of the last message of a run, row of one followed by the same sender
        Object[][] kinds = {
            {0, 0, DateHeaderHolder.class, null},
            {21, 0, ReadUnreadRow.class, null},
            {13, 0, NotifyViewHolder.class, null},
            {1, me, SendMessageViewHolder.class, SendMessageNotLastViewHolder.class},
            {2, peer, ReceiveMessageViewHolder.class, TextMessageRow.class},
            {3, me, SendPhotoRow.class, SendPhotoNotLastRow.class},
            {11, peer, PhotoRowTo.class, PhotoRowToNotLast.class},
            {5, me, LocationSentView.class, LocationSentNotLastView.class},
            {6, peer, LocationReceivedView.class, LocationReceivedNotLastView.class},
            {7, me, AudioSentRow.class, AudioSentHolder.class},
            {8, peer, AudioToHolder.class, AudioToNotLastHolder.class},
            {9, me, StickerSendRow.class, null},
            {10, peer, StickerToHolder.class, null},
            {14, me, FileSendRow.class, SentFileRow.class},
            {15, peer, ReceivedFileRow.class, FileReceivedView.class},
            {17, me, CallSendHolder.class, CallSentRow.class},
            {16, peer, CallToRow.class, CallToNotLastRow.class},
            {18, me, SendMessageAltViewHolder.class, SendMessageAltNotLastViewHolder.class},
            {19, peer, AzStackMessageToRow.class, AzStackMessageToNotLastRow.class},
            {20, me, CallSendContextHolder.class, CallSentRow.class},
            {12, peer, AudioToHolder.class, AudioToNotLastHolder.class},
            {22, me, SendMessageViewHolder.class, null}, // video: the default row
        };
        List<IMMessage> messages = new ArrayList<>();
        List<Object> rows = new ArrayList<>();
        for (Object[] kind : kinds) {
            for (int last = kind[3] == null ? 1 : 0; last < 2; last++) {
                IMMessage m = new IMMessage();
                m.type = (Integer) kind[0];
                m.senderId = (Integer) kind[1];
                m.direction = 1;
                m.content = "hello";
                m.mimeType = "10:00";
                m.fileName = "/sdcard/vstack/picture/1.jpg";
                m.errorCode = 1; // built-in sticker 7
                m.title = "7.png";
                messages.add(m);
                rows.add(kind[3 - last]);
            }
        }

        // as ChatActivity.refreshMessages joins them
        AzStackUtils.updateMessageTails(messages);
        MessageListAdapter adapter = new MessageListAdapter(activity, messages);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        for (int i = 0; i < messages.size(); i++) {
            View row = adapter.getView(i, null, list);
            assertEquals("message type " + messages.get(i).type, rows.get(i), row.getTag().getClass());
        }
    }
}
