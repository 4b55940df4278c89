/*
 * Drives voice calls between the SDK user alice and a scripted peer bob through Harness: bob's
 * packets play the other side's signalling, and the tests watch alice's call screens, her listener
 * events, the stored call rows and the packets bob receives. connect() grants audio permission,
 * gives ShadowMediaPlayer a media length, registers a listener that records answer and end
 * statuses, then logs alice in and creates bob. Work happens on other threads, so each step waits
 * with until or a blocking await.
 */
package com.ralvono.rtc;

import static com.ralvono.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.activity.CallFromActivity;
import com.ralvono.activity.CallToActivity;
import com.ralvono.database.model.IMMessage;
import com.ralvono.listener.VStackCallListener;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.rtc.call.RtcClient;
import com.ralvono.util.AppState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Calls between the SDK (alice) and a second user (bob) through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /** Bob's side of the negotiation, as his engine would describe it. */
    private static final String BOB_SDP = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=msid:bob-stream bob-audio\r\n";
    /**
     * A single host candidate on loopback, sent as WEBRTC_CALL_DATA of type 2 in both
     * answered-call tests.
     */
    private static final JSONObject CANDIDATE = new JSONObject(Map.of("sdpMid", "audio", "sdpMLineIndex", 0, "sdp", "candidate:1 1 udp 1 127.0.0.1 9 typ host"));

    @Rule
    public Harness h = new Harness();
    private Harness.Client bob;
    private int aliceId;
    /**
     * Written by listener callbacks and read inside until checks, so a thread-safe list is used.
     */
    private final List<String> callEvents = new CopyOnWriteArrayList<>();

    @Before
    public void connect() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Gives every media source a length of 1000 ms with no preparation delay, so MediaPlayer
        // use in the call code can proceed under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        h.client.setCallListener(new VStackCallListener() {
            @Override public void onCallRinging(int callId, String user, int status) { }
            @Override public void onCallAnswer(int callId, String user, int status) { callEvents.add("answer " + status); }
            @Override public void onCallEnd(int callId, String user, int status) { callEvents.add("end " + status); }
            @Override public void onCallDuration(int callId, String user, long duration) { }
        });
        aliceId = h.connect("alice");
        bob = h.peer("bob");
    }

    /**
     * Returns the first row of the given type among bob's conversation rows from
     * getMessages(bob.id, 1), or null when there is none.
     */
    private IMMessage callRow(int type) {
        for (IMMessage m : AppState.messageDao.getMessages(bob.id, 1)) {
            if (m.type == type) {
                return m;
            }
        }
        return null;
    }

    /**
     * startCall only records an activity start; the started intent is taken and the
     * CallFromActivity is built and set up from it by hand.
     */
    private CallFromActivity call() throws Exception {
        h.client.startCall(RuntimeEnvironment.getApplication(), "bob", "Name bob", null, 0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(CallFromActivity.class, started).setup().get();
    }

    @Test
    public void outgoingCallIsAnsweredEndedAndStored() throws Exception {
        CallFromActivity screen = call();
        Packet invite = bob.await(PacketType.WEBRTC_CALL_INVITE);
        int callId = invite.getInt("callId");
        assertEquals("offer", ((JSONObject) invite.get("sdp")).getString("type"));
        // Bob replies with status 200, then a type-1 data packet carrying his SDP answer, then a
        // type-2 candidate.
        bob.send(PacketType.WEBRTC_CALL_STATUS_CHANGE, "to", aliceId, "callId", callId, "status", 200);
        bob.send(PacketType.WEBRTC_CALL_DATA, "to", aliceId, "callId", callId, "type", 1,
                "data", new JSONObject().put("type", "answer").put("sdp", BOB_SDP));
        bob.send(PacketType.WEBRTC_CALL_DATA, "to", aliceId, "callId", callId, "type", 2, "data", CANDIDATE);
        // Alice's own candidate must reach bob as a type-2 data packet.
        assertEquals(2, bob.await(PacketType.WEBRTC_CALL_DATA).getInt("type").intValue());
        // Answered means the listener saw status 200 and the current RtcClient has a nonzero
        // lastActiveTime.
        until(() -> callEvents.contains("answer 200") && RtcClient.current.lastActiveTime > 0);

        // Sleeping over a second makes the stored duration at least 00:01, which the row's pattern
        // requires.
        Thread.sleep(1100);
        screen.findViewById(R.id.btn_end).performClick();
        // Hanging up sends bob status 700, the same value the listener then reports as the end
        // status.
        assertEquals(700, bob.await(PacketType.WEBRTC_CALL_STATUS_CHANGE).getInt("status").intValue());
        until(() -> callRow(17) != null && callRow(17).content.matches("00:0[1-9]"));
        // Runs the main looper's delayed work for three seconds, so the screen's finish can take
        // place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
        assertTrue(callEvents.contains("end 700"));
        // Alice's report of the call reached the history Bob's side syncs.
        bob.send(PacketType.LIST_HISTORY_CALL);
        JSONObject call = ((JSONArray) bob.next(PacketType.LIST_HISTORY_CALL).get("list")).getJSONObject(0);
        assertEquals(callId, call.getInt("callId"));
        // At least 1000, consistent with the 1100 ms the call stayed answered.
        assertTrue(call.getLong("callTime") >= 1000);
    }

    @Test
    public void incomingCallOpensTheScreenIsAnsweredEndedAndStored() throws Exception {
        // Bob picks callId 9 here; each later data and status packet must reuse it.
        bob.send(PacketType.WEBRTC_CALL_INVITE, "to", aliceId, "callId", 9, "sdp",
                new JSONObject().put("type", "offer").put("sdp", BOB_SDP));
        Intent[] started = new Intent[1];
        // The intent is stored through a one-element array because a lambda can only capture
        // effectively final locals.
        until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(CallToActivity.class.getName(), started[0].getComponent().getClassName());
        CallToActivity screen = Robolectric.buildActivity(CallToActivity.class, started[0]).setup().get();
        assertEquals("Name bob", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());

        screen.findViewById(R.id.btn_answer).performClick();
        // Statuses below 200 are skipped, so the loop stops at the first status of 200 or higher
        // and the assertion requires exactly 200.
        int status;
        do { // past the server's trying and ringing
            status = bob.await(PacketType.WEBRTC_CALL_STATUS_CHANGE).getInt("status");
        } while (status < 200);
        assertEquals(200, status);
        // After answering, alice sends bob her SDP answer as call data.
        assertEquals("answer", bob.await(PacketType.WEBRTC_CALL_DATA).json.getJSONObject("data").getString("type"));
        bob.send(PacketType.WEBRTC_CALL_DATA, "to", aliceId, "callId", 9, "type", 2, "data", CANDIDATE);
        until(() -> RtcClient.current.notified);

        Thread.sleep(1100);
        // Here bob ends the call, so status 700 comes from the other side rather than from alice's
        // end button.
        bob.send(PacketType.WEBRTC_CALL_STATUS_CHANGE, "to", aliceId, "callId", 9, "status", 700);
        until(() -> callRow(16) != null && callRow(16).content.matches("00:0[1-9]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
        assertTrue(callEvents.contains("end 700"));
    }

    @Test
    public void rejectedCallEndsTheCallersScreen() throws Exception {
        CallFromActivity screen = call();
        int callId = bob.await(PacketType.WEBRTC_CALL_INVITE).getInt("callId");
        // Bob replies 603 instead of 200; the listener must report it as the end status and the
        // caller's screen must finish.
        bob.send(PacketType.WEBRTC_CALL_STATUS_CHANGE, "to", aliceId, "callId", callId, "status", 603);
        until(() -> callEvents.contains("end 603"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCallToSomeoneWhoBlockedTheCallerShowsWhyAndEnds() throws Exception {
        // Waiting for the server's BLOCK_USER reply puts the block in place before alice calls.
        bob.send(PacketType.BLOCK_USER, "targetUser", aliceId);
        bob.next(PacketType.BLOCK_USER);
        CallFromActivity screen = call();
        // The expected text is built from the same string resource with bob's name, so the check
        // does not depend on its wording.
        String blocked = screen.getString(R.string.azstack_call_block, "Name bob");
        TextView status = screen.findViewById(R.id.tv_status);
        until(() -> blocked.equals(status.getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isFinishing());
    }
}
