/*
 * Follows one missed call from the server to the screens. Two raw clients, bob and one named
 * alice, exchange a call invite and a status change while the SDK is logged out. The SDK then logs
 * in as alice and picks up the call from the list at login. The test then opens call history
 * through viewCallHistory, checks the row and the banner callback, opens the call's detail screen
 * and finally the chat.
 */
package com.ralvono.jobs;

import static com.ralvono.Harness.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.activity.ChatActivity;
import com.ralvono.activity.RecentActivity;
import com.ralvono.activity.RecentDetailActivity;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.fragment.VStackRecentFragment;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AppState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Call history, from the server's list at login to the history screen and a call's detail. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryJobsTest {
    @Rule public Harness h = new Harness();
    private final Application app = RuntimeEnvironment.getApplication();

    /** A call from Bob, never chatted with, made while the user was away is listed after login with his name and its date, under a notice banner whose tap reaches the host; its row opens the detail, which opens the chat. */
    @Test
    public void callHistory() throws Exception {
        Harness.Client bob = h.peer("bob");
        // This raw client uses the name alice, so the call is addressed to the user the SDK logs
        // in as next.
        Harness.Client away = h.peer("alice");
        bob.send(PacketType.WEBRTC_CALL_INVITE, "to", away.id, "callId", 4242, "timeLimited", 60,
                "sdp", new JSONObject().put("type", "offer").put("sdp", "v=0"));
        // Each next waits until the server has relayed the packet, so both are on record before
        // login.
        away.next(PacketType.WEBRTC_CALL_INVITE);
        bob.send(PacketType.WEBRTC_CALL_STATUS_CHANGE, "to", away.id, "callId", 4242, "status", 603);
        away.next(PacketType.WEBRTC_CALL_STATUS_CHANGE);
        h.connect("alice");
        // Login is done once a message stored under sequence 4242, the callId, exists and bob's
        // contact is cached.
        Harness.until(() -> AppState.messageDao.getMessageBySequence(4242) != null
                && ContactIdCache.getInstance().getContactById(bob.id) != null);

        h.client.viewCallHistory(app);
        // viewCallHistory only starts an intent, so the screen is built from the next started
        // intent.
        RecentActivity recent = Robolectric.buildActivity(RecentActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = recent.findViewById(R.id.lv_recent);
        Harness.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && shows(list.getAdapter().getView(0, null, list), "Name bob"));
        String date = String.valueOf(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_date)).getText());
        // The date must be relative, either "just now" or ending in "ago".
        assertTrue(date, date.matches("just now|.+ ago"));
        // A tap on the host's notice banner reaches the host's listener.
        List<String> tapped = new ArrayList<>();
        h.client.registerClickNotifyARPUListener(() -> tapped.add("tap"));
        VStackRecentFragment fragment = (VStackRecentFragment) recent.getSupportFragmentManager().findFragmentById(R.id.v_contain);
        // The flag is set before showNotifyArpu20, and the banner's click then reaches the
        // listener registered just above.
        fragment.setShowNotifyArpu20(true);
        fragment.showNotifyArpu20("Top up");
        fragment.getTvNotifyArpu20().performClick();
        assertEquals(1, tapped.size());
        // The row click starts RecentDetailActivity, which lists bob's name and one history entry
        // for the call.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = shadowOf(recent).getNextStartedActivity();
        assertEquals(RecentDetailActivity.class.getName(), detail.getComponent().getClassName());

        RecentDetailActivity screen = Robolectric.buildActivity(RecentDetailActivity.class, detail).setup().get();
        assertTrue(shows(screen.findViewById(R.id.tv_name), "Name bob"));
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.v_history)).getChildCount());
        screen.findViewById(R.id.btn_message).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        // The message button opens ChatActivity for bob, passing his app user id.
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", chat.getStringExtra("appUserId"));
    }
}
