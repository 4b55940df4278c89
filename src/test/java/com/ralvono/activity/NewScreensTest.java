package com.ralvono.activity;

import static com.ralvono.activity.Screens.shows;
import static com.ralvono.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AppState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The five screens issue 9 adds: each opens and shows what it lists or carries. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {
    @Rule
    public Harness h = new Harness();
    private final Application app = RuntimeEnvironment.getApplication();

    private ListView open(Class<? extends Activity> screen, int listId) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get().findViewById(listId);
    }

    @Test
    public void chatHistoryListsTheStoredConversations() throws Exception {
        Conversation c = new Conversation();
        c.peerId = 7;
        c.icon = "Bob";
        c.lastContent = "see you tomorrow";
        c.draft = "20260101120000";
        c.unreadCount = 1;
        AppState.contactDao.insertConversation(c);

        VStackClient.getInstance().viewChatHistory(app);
        ListView list = open(ConversationActivity.class, R.id.lv_chat);
        waitFor(() -> Screens.lists(list, "see you tomorrow"));
    }

    @Test
    public void callHistoryListsTheStoredCalls() throws Exception {
        AppState.listScrollPosition = 1;
        IMMessage call = new IMMessage(1, 7, "00:10", "20260101120000", 17, 1);
        call.remoteUrl = "Carol";
        call.time = System.currentTimeMillis();
        AppState.contactDao.insertMessage(call);

        VStackClient.getInstance().viewCallHistory(app);
        ListView list = open(RecentActivity.class, R.id.lv_recent);
        waitFor(() -> Screens.lists(list, "Carol"));
    }

    @Test
    public void roomListShowsTheServersRooms() throws Exception {
        h.connect("alice");
        VStackClient.getInstance().viewListRoom(app);
        ListView list = open(ChatRoomListActivity.class, R.id.lv_list_room);
        waitFor(() -> Screens.lists(list, "Lobby") && Screens.lists(list, "Help"));
    }

    @Test
    public void sendLocationReturnsTheTypedPlaceForTheChatToSend() throws Exception {
        h.connect("alice");
        Harness.Client bob = h.peer("bob");
        AzContact contact = new AzContact();
        contact.userId = bob.id;
        contact.remark = "bob";
        AppState.messageDao.insertContact(contact);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("userId", bob.id)).setup().get();
        chat.onAttachLocationClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        SendLocationActivity screen = Robolectric.buildActivity(SendLocationActivity.class, pick.intent).setup().get();
        ((EditText) screen.findViewById(R.id.et_latitude)).setText("21.0285");
        ((EditText) screen.findViewById(R.id.et_longitude)).setText("105.8542");
        ((EditText) screen.findViewById(R.id.et_address)).setText("Hoan Kiem");
        screen.findViewById(R.id.btn_send).performClick();
        shadowOf(chat).receiveResult(pick.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        Packet got = bob.next(PacketType.SEND_LOCATION);
        assertEquals("Hoan Kiem", got.getString("addr"));
        assertEquals(21.0285, Double.parseDouble(got.getString("lat")), 1e-9);
        assertEquals("Hoan Kiem", AppState.contactDao.getConversation(bob.id, 1).lastContent);
    }

    @Test
    public void showLocationShowsTheMessagesPlace() {
        // As the location rows open it: latitude in url, longitude in thumbUrl, the title in extra.
        Intent show = new Intent(app, ShowLocationActivity.class)
                .putExtra("latitude", "21.0285").putExtra("longitude", "105.8542").putExtra("address", "Hoan Kiem");
        ShowLocationActivity screen = Robolectric.buildActivity(ShowLocationActivity.class, show).setup().get();
        assertTrue(shows(screen.getWindow().getDecorView(), "Hoan Kiem"));
        assertTrue(shows(screen.getWindow().getDecorView(), "21.0285, 105.8542"));
    }
}
