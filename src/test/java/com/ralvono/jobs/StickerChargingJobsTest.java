/*
 * Robolectric tests for the sticker store and its list and detail screens, the balance and top-up
 * listener, and password change, each run against the Harness server after the app client
 * connects. A screen opened by a click is read back from the shadow's next started intent and
 * built with Robolectric, so the test walks the same path as a user: chat, then store list, then
 * pack detail. The detail screen's button label is the state being checked: it switches between
 * the download and delete strings, while AzStackUtils.hasStickerFile(2) checks pack 2 on disk.
 */
package com.ralvono.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.activity.ChatActivity;
import com.ralvono.activity.StickerDetailActivity;
import com.ralvono.activity.StickerListActivity;
import com.ralvono.database.model.StickerSet;
import com.ralvono.util.AzStackUtils;

import com.ralvono.listener.VStackChargingGetBalanceListener;
import com.ralvono.net.packet.PacketType;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Stickers from the server's HTTP; balance and top-up; change password. */
@RunWith(RobolectricTestRunner.class)
public class StickerChargingJobsTest {
    @Rule public Harness h = new Harness();
    private final Application app = RuntimeEnvironment.getApplication();

    /** From a chat's sticker bar to the store: the server's packs are listed, one is downloaded, then deleted. */
    @Test
    public void stickerStore() throws Exception {
        h.connect("alice");
        Harness.Client bob = h.peer("bob");
        // The chat is opened with bob's id as its userId extra, so its sticker bar belongs to a
        // real private chat.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("userId", bob.id)).setup().get();
        Harness.settle();
        // The store is not started directly: the click starts it, and its intent is read back from
        // the chat's shadow.
        chat.onButtonDownloadStickerClick();
        StickerListActivity store = Robolectric.buildActivity(StickerListActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        ListView list = store.findViewById(R.id.lv_stickers);
        // The server's list holds two packs; the wait ends once the adapter shows both. Pack 2
        // must not be on disk before the download.
        Harness.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertFalse(AzStackUtils.hasStickerFile(2));

        // Row 0 is the pack whose files are checked as id 2 below.
        list.getAdapter().getView(0, null, list).performClick();
        StickerDetailActivity detail = Robolectric.buildActivity(StickerDetailActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        Button download = detail.findViewById(R.id.btn_download);
        download.performClick();
        // The label turns to "delete" only once the pack has been fetched and unpacked, so it is
        // the signal to wait for.
        Harness.until(() -> download.getText().toString().equals(app.getString(R.string.azstack_delete)));
        assertTrue(AzStackUtils.hasStickerFile(2));

        download.performClick();
        // The second click asks before deleting; confirm accepts the dialog, and the files are
        // gone and the label is back to "download".
        Harness.confirm();
        assertFalse(AzStackUtils.hasStickerFile(2));
        assertEquals(app.getString(R.string.azstack_download), download.getText().toString());
    }

    /** A store opened before any chat screen (as from a room) deletes a pack from the detail screen and from its list; a pack that can't be fetched resets the detail screen with a notice; one cancelled while it unzips is not kept. */
    @Test
    public void storeOpenedFirstDeletesPacksAndReportsAFailedDownload() throws Exception {
        h.connect("alice");
        StickerListActivity store = Robolectric.buildActivity(StickerListActivity.class).setup().get();
        ListView list = store.findViewById(R.id.lv_stickers);
        Harness.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.getAdapter().getView(0, null, list).performClick();
        Intent open = shadowOf(store).getNextStartedActivity();
        StickerDetailActivity detail = Robolectric.buildActivity(StickerDetailActivity.class, open).setup().get();
        Button download = detail.findViewById(R.id.btn_download);
        // Round 0 deletes from the detail screen and round 1 from the row's own button in the
        // list. Both ask for the same confirmation, and after each one the pack must be gone.
        for (int round = 0; round < 2; round++) {
            download.performClick();
            Harness.until(() -> download.getText().toString().equals(app.getString(R.string.azstack_delete)));
            assertTrue(AzStackUtils.hasStickerFile(2));
            if (round == 0) {
                download.performClick();
            } else {
                list.getAdapter().getView(0, null, list).findViewById(R.id.btn_download).performClick();
            }
            Harness.confirm();
            assertFalse(AzStackUtils.hasStickerFile(2));
        }

        // The StickerSet parcelled into the detail intent is reused with a new URL, so the same
        // pack id 2 is tested again.
        StickerSet gone = open.getParcelableExtra("sticker_set");
        // Port 0 takes a free port, and the try closes the socket at once, so the URL points at a
        // port with no listener and the fetch fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            gone.url = "http://127.0.0.1:" + closed.getLocalPort() + "/none.zip";
        }
        StickerDetailActivity failing = Robolectric.buildActivity(StickerDetailActivity.class, new Intent(open).putExtra("sticker_set", gone)).setup().get();
        Button retry = failing.findViewById(R.id.btn_download);
        retry.performClick();
        // A failed fetch resets the label to "download" and shows the unsuccess toast.
        Harness.until(() -> retry.getText().toString().equals(app.getString(R.string.azstack_download)));
        assertEquals(app.getString(R.string.azstack_download_sticker_unsuccess), ShadowToast.getTextOfLatestToast());

        // Pack 2 is rebuilt as a zip with a "2/" folder and one entry of 65536 × 1024 bytes (64
        // MiB), so unpacking lasts long enough to be cancelled midway.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("2/"));
            z.putNextEntry(new ZipEntry("2/001.png"));
            for (int i = 0; i < 65536; i++) {
                z.write(new byte[1024]);
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            x.sendResponseHeaders(200, zip.size());
            x.getResponseBody().write(zip.toByteArray());
            x.close();
        });
        http.start();
        gone.url = "http://127.0.0.1:" + http.getAddress().getPort() + "/big.zip";
        StickerDetailActivity cancelling = Robolectric.buildActivity(StickerDetailActivity.class, new Intent(open).putExtra("sticker_set", gone)).setup().get();
        Button cancel = cancelling.findViewById(R.id.btn_download);
        cancel.performClick();
        File unzipping = new File(AzStackUtils.getSubCacheDir(app, ".sticker"), "2/001.png");
        // The first unpacked file appearing shows that unzipping has begun; the second click then
        // cancels it.
        Harness.until(unzipping::exists);
        cancel.performClick();
        Harness.settle();
        // stop(0) shuts the server without waiting for open exchanges.
        http.stop(0);
        assertEquals(app.getString(R.string.azstack_download), cancel.getText().toString());
        // A pack cancelled while it unzips is not kept, and the label is back to "download".
        assertFalse(AzStackUtils.hasStickerFile(2));
    }

    /** The listener hears the balance the billing service holds, and an unpaid top-up reported as failed (r 0). */
    @Test
    public void balanceAndTopUp() throws Exception {
        h.connect("alice");
        // The balance is set on the server before the listener is registered; the wait below hears
        // 50 with no further call.
        h.server.setBalance("alice", 50);
        List<String> heard = new CopyOnWriteArrayList<>();
        h.client.registerChargingGetBalanceListener(new VStackChargingGetBalanceListener() {
            public void onCharginGetBalanceComplete(int balance) { heard.add("balance " + balance); }
            public void onCharginTopupComplete(int result) { heard.add("topup " + result); }
        });
        Harness.until(() -> heard.contains("balance 50"));
        // Top-up of 20 is not paid, so the listener hears result 0.
        h.client.buyBalance("0900000000", 20);
        Harness.until(() -> heard.contains("topup 0"));
    }

    /** A password changed on another device reaches the listener; changing it here tells the other devices. */
    @Test
    public void changePassword() throws Exception {
        h.connect("alice");
        // A second client logged in as alice stands for the user's other device.
        Harness.Client other = h.peer("alice");
        AtomicInteger heard = new AtomicInteger();
        h.client.registerChangePasswordListener(heard::incrementAndGet);
        other.send(PacketType.CHANGE_PASSWORD);
        Harness.until(() -> heard.get() == 1);
        h.client.changePassword();
        // The test passes only if the other device receives a CHANGE_PASSWORD packet after this
        // call.
        other.next(PacketType.CHANGE_PASSWORD);
    }
}
