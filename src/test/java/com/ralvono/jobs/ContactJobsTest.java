/*
 * Robolectric tests of the contact-picking screens, each built on the same setup: a user listener
 * that returns the fixed friends array, alice connected, and bob and carol online as peers. A test
 * calls a client entry point, takes the started screen through Harness.open, and polls until the
 * list shows rows that carry server ids. It then taps rows and checks either the selection state
 * or the chat intent that follows. The row and tap helpers find a row by display name, not by
 * position.
 */
package com.ralvono.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.activity.ChatActivity;
import com.ralvono.adapter.SelectableContactAdapter;
import com.ralvono.activity.SelectContactChatGroupActivity;
import com.ralvono.activity.SelectContactChatGroupFragmentActivity;
import com.ralvono.activity.SelectContactPageActivity;
import com.ralvono.database.model.AzContact;
import com.ralvono.listener.VStackUserListener;
import com.ralvono.listener.VStackUserPageListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The contact-selection screens, fed by the host's friends and the server's ids. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
    @Rule public Harness h = new Harness();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read by the listener's getListFriend on each call, so the array set in host() is what every
     * screen lists.
     */
    JSONArray friends;

    @Before
    public void host() throws Exception {
        friends = new JSONArray().put(new JSONObject().put("vStackUserId", "bob").put("name", "Bob"))
                .put(new JSONObject().put("vStackUserId", "carol").put("name", "Carol"));
        // The listener is registered before alice connects, and only getListFriend returns data.
        h.client.registerUserListener(new VStackUserListener() {
            public void getUserInfo(List<String> ids, int purpose) { }
            public void viewUserInfo(String id) { }
            public JSONArray getListFriend() { return friends; }
        });
        h.connect("alice");
        h.peer("bob");
        h.peer("carol");
    }

    /**
     * Returns the first index whose contact has getPinyin equal to name and a userId above 0, so a
     * name not yet matched to a server id does not count. Returns -1 while the adapter is null or
     * nothing matches, which lets Harness.until poll it safely.
     */
    static int row(ListView list, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            AzContact c = ((SelectableContactAdapter) list.getAdapter()).getContact(i);
            if (name.equals(c.getPinyin()) && c.userId > 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Precondition: the row must already be listed, because an index of -1 would be passed to
     * getView.
     */
    static void tap(ListView list, String name) {
        int i = row(list, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Mode 1: the host's friends are listed with their server ids, and a tap opens the chat. */
    @Test
    public void selectContactToChat() throws Exception {
        h.client.selectContactChat(app);
        ListView list = Harness.open(SelectContactChatGroupActivity.class).findViewById(R.id.lv_contacts);
        Harness.until(() -> row(list, "Bob") >= 0 && row(list, "Carol") >= 0);
        tap(list, "Bob");
        // The chat screen's appUserId extra holds the friend's app-side id, "bob", not bob's
        // numeric server id.
        assertEquals("bob", Harness.open(ChatActivity.class).getIntent().getStringExtra("appUserId"));
    }

    /** Mode 2, in the activity and in its fragment-host copy: taps select members, counted in the subtitle. */
    @Test
    public void selectContactsForAGroup() throws Exception {
        h.client.createGroup(app);
        SelectContactChatGroupActivity pick = Harness.open(SelectContactChatGroupActivity.class);
        ListView list = pick.findViewById(R.id.lv_contacts);
        Harness.until(() -> row(list, "Carol") >= 0);
        tap(list, "Bob");
        tap(list, "Carol");
        // The subtitle shows the selected count over 99, so two taps give "2/99".
        assertEquals("2/99", String.valueOf(pick.getSupportActionBar().getSubtitle()));

        // This is a separate screen with its own selection, so its single tap gives "1/99".
        h.client.createGroupWithChatFragment(app);
        SelectContactChatGroupFragmentActivity copy = Harness.open(SelectContactChatGroupFragmentActivity.class);
        ListView list2 = copy.findViewById(R.id.lv_contacts);
        Harness.until(() -> row(list2, "Carol") >= 0);
        tap(list2, "Carol");
        assertEquals("1/99", String.valueOf(copy.getSupportActionBar().getSubtitle()));
    }

    /** The page variant, in its four modes, asks the host's page listener; the answer is listed with server ids and a tap selects, or in mode 1 opens the chat. */
    @Test
    public void selectContactsFromPages() throws Exception {
        h.client.registerUserPageListener(new VStackUserPageListener() {
            public void getListFriendPage(int page) {
                try {
                    // Answers at once with a single friend under the key "azStackUserId" and
                    // returns the same page number it was asked for.
                    h.client.getListFriendPageComplete(new JSONArray().put(new JSONObject().put("azStackUserId", "bob").put("name", "Bob")), page);
                } catch (Exception e) {
                    // Rethrows the checked JSON exception as an error, so a failure inside the
                    // callback fails the test.
                    throw new AssertionError(e);
                }
            }
            public void searchListFriendPage(int page, String name, String position) { }
        });
        // These three modes make a tap select the row. The mode in which a tap opens the chat is
        // tested after the loop.
        Runnable[] modes = {() -> h.client.createGroupWithPageUser(app),
                () -> h.client.createBroadcastWithPageUser(app), () -> h.client.createPublicChatWithPageUser(app)};
        for (Runnable mode : modes) {
            mode.run();
            ListView list = Harness.open(SelectContactPageActivity.class).findViewById(R.id.lv_contacts);
            Harness.until(() -> row(list, "Bob") >= 0);
            tap(list, "Bob");
            // The row is looked up again before isSelected is checked on its index.
            assertTrue(((SelectableContactAdapter) list.getAdapter()).isSelected(row(list, "Bob")));
        }
        h.client.createChatWithPageUser(app);
        ListView list = Harness.open(SelectContactPageActivity.class).findViewById(R.id.lv_contacts);
        Harness.until(() -> row(list, "Bob") >= 0);
        tap(list, "Bob");
        assertEquals("bob", Harness.open(ChatActivity.class).getIntent().getStringExtra("appUserId"));
    }
}
