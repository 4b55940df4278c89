/*
 * Checks how chat messages become list rows. The first test builds one or two messages of each
 * type, runs updateMessageTails over them, and checks the holder class each row's tag carries. The
 * second checks that a text followed by a sender-less notice still gets its tail flag. The third
 * resends a stored failed photo from the chat screen. The last rebinds sent-row holders to check
 * that their status icon returns.
 */
package com.ralvono.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.activity.ChatActivity;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.view.message.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Job: a conversation holding one message of each kind shows a row for each kind. */
@RunWith(RobolectricTestRunner.class)
public class MessageRowsTest {
    @Rule public Harness h = new Harness();

    @Test
    public void everyKindOfMessageShowsItsRow() throws Exception {
        // The peer id is taken as one above the id connect returns for alice.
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
        // The two lists are parallel: rows.get(i) is the holder class expected for
        // messages.get(i).
        List<IMMessage> messages = new ArrayList<>();
        List<Object> rows = new ArrayList<>();
        for (Object[] kind : kinds) {
            // A null fourth column starts last at 1, so only one message is built. Otherwise two
            // are built: the first (last 0) expects kind[3] and the second (last 1) expects
            // kind[2]. From type 1 on, senders alternate between me and peer, so the second
            // message of a pair is always followed by another sender.
            for (int last = kind[3] == null ? 1 : 0; last < 2; last++) {
                // Every message gets the same fields so that any holder finds text, file and
                // sticker data whatever its type.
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
            // A null convertView makes each row freshly built; its tag holds the holder, whose
            // class is compared.
            View row = adapter.getView(i, null, list);
            assertEquals("message type " + messages.get(i).type, rows.get(i), row.getTag().getClass());
        }
    }

    /** A chat ending in rows without a sender, such as a notice, still gets its tails. */
    @Test
    public void lastRowsWithoutSenderKeepTheTail() {
        IMMessage text = new IMMessage();
        text.type = 2;
        text.senderId = 7;
        IMMessage notice = new IMMessage();
        notice.type = 13;
        notice.senderId = 0;
        List<IMMessage> messages = new ArrayList<>();
        messages.add(text);
        messages.add(notice);

        // The tail is read from the starred field: the text must get it even though the notice,
        // not the text, ends the list.
        AzStackUtils.updateMessageTails(messages);
        assertTrue(text.starred);
    }

    /** A failed photo's resend button in the chat screen sends the photo again as a photo. */
    @Test
    public void failedPhotoIsResentAsAPhoto() throws Exception {
        int me = h.connect("alice");
        AzContact bob = new AzContact();
        bob.userId = me + 1;
        AppState.contactDao.insertContact(bob);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cat.jpg");
        // An empty but existing file is made so the resend has a real photo path.
        new FileOutputStream(photo).close();
        IMMessage failed = new IMMessage(me, bob.userId, "photo", "20250101000000", 3, 1);
        // A duration of -3 marks the message as failed, as the last test labels it.
        failed.duration = -3;
        failed.fileName = photo.getPath();
        AppState.messageDao.insertMessage(failed);

        // The upload runs at once, so that it ends within this test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("userId", bob.userId);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ListView list = chat.findViewById(R.id.lv_message);
        // The wait ends once the adapter has more than one row; the failed photo is then taken to
        // be the last row.
        Harness.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        int row = list.getAdapter().getCount() - 1;
        list.getAdapter().getView(row, null, list).findViewById(R.id.btn_resend).performClick();

        // The last item is read again after the click and must be a photo (type 3) with the same
        // file path.
        IMMessage resent = (IMMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals(3, resent.type);
        assertEquals(photo.getPath(), resent.fileName);
    }

    /** A sent row reused after a message with a hidden status (-2) shows the status icon again. */
    @Test
    public void reusedSentRowShowsItsStatusIconAgain() throws Exception {
        h.connect("alice");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Each of these six holders has an im_status_sent icon.
        MessageHolder[] rows = {new SendPhotoRow(activity, inflater), new SendPhotoNotLastRow(activity, inflater),
            new LocationSentView(activity, inflater), new LocationSentNotLastView(activity, inflater),
            new SentFileRow(activity, inflater), new StickerSendRow(inflater)};
        for (MessageHolder row : rows) {
            for (int status : new int[] {3, -3}) { // delivered, failed
                // Each holder is bound first with duration -2 and then with the status itself;
                // only the second bind decides the checked visibility.
                for (int duration : new int[] {-2, status}) {
                    IMMessage m = new IMMessage();
                    m.direction = 1;
                    m.duration = duration;
                    m.content = "hello";
                    m.mimeType = "10:00";
                    m.fileName = "/sdcard/vstack/picture/1.jpg";
                    m.errorCode = 1; // built-in sticker 7
                    m.title = "7.png";
                    row.bind(m);
                }
                // The message names the holder and the status, for example "SendPhotoRow after -2
                // then 3".
                assertEquals(row.getClass().getSimpleName() + " after -2 then " + status,
                    View.VISIBLE, row.getView().findViewById(R.id.im_status_sent).getVisibility());
            }
        }
    }
}
