/*
 * Drives each one-to-one message kind end to end. Alice's side sends through the chat screen's
 * attach controls or the VStackClient singleton. The peer bob asserts on the packets it receives,
 * then sends a packet of the same kind back, and the test polls alice's message list until a row
 * of the expected IMMessage type appears. Uploaded media are fetched again from the packet's url
 * and compared by bytes. openChat, list, bob, me and app are inherited from ChatTestBase, and the
 * helpers here write fixture files into the cache directory and find list rows by type.
 */
package com.ralvono.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.activity.ChatActivity;
import com.ralvono.activity.SendLocationActivity;
import com.ralvono.activity.ShowLocationActivity;
import com.ralvono.database.model.IMMessage;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.extralibs.gallery.GalleryImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Every kind of one-to-one message, from alice's chat screen or VStackClient to bob, and from bob into alice's list. */
@RunWith(RobolectricTestRunner.class)
public class MessageKindsTest extends ChatTestBase {

    /** The position of the first list row holding a message of this type, or -1. */
    static int rowOfType(ListView list, int type) {
        // The adapter is checked for null on every pass, so a list that is not yet bound gives -1
        // instead of throwing, which lets Harness.until poll this before the first message
        // arrives; every item is cast to IMMessage, so the adapter must hold only those.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((IMMessage) list.getAdapter().getItem(i)).type == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Files.write replaces any existing file of that name in the cache dir, so a test reusing a
     * name starts from exactly the given bytes.
     */
    File file(String name, byte[] bytes) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * Reads the whole body at the url into memory; try-with-resources closes the stream even when
     * reading fails.
     */
    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A sticker picked in the chat's sticker panel and one sent through VStackClient reach bob; bob's sticker is listed. */
    @Test
    public void stickers() throws Exception {
        ChatActivity chat = openChat();
        chat.findViewById(R.id.menu_chat_attach_emoji).performClick();
        // The emoji grid is looked up only after the attach-emoji click, so the test waits until
        // it exists before using it.
        Harness.until(() -> chat.findViewById(R.id.emotions_grid) != null);
        GridView grid = chat.findViewById(R.id.emotions_grid);
        // The first cell is built through the adapter and clicked directly instead of as a
        // laid-out child of the grid; bob must then receive a sticker with catId 1.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals(1, bob.next(PacketType.MESSAGE_STICKER).getInt("catId").intValue());
        VStackClient.getInstance().sendStickerToUser("bob", 1, "012.png");
        assertEquals("012.png", bob.next(PacketType.MESSAGE_STICKER).getString("imgName"));

        // Bob's reply carries message id 31, so the stored copy can be found by that id and bob's
        // id, and the image name is read back from its title field.
        bob.send(PacketType.MESSAGE_STICKER, "to", me, "id", 31, "catId", 1, "imgName", "007.png", "width", 0, "height", 0, "url", "");
        Harness.until(() -> rowOfType(list(chat), 10) >= 0);
        assertEquals("007.png", AppState.messageDao.getMessageByMsgIdAndUser(31, bob.id).title);
    }

    /** A photo picked in the gallery is re-encoded, uploaded and sent to bob, who downloads it; bob's photo is listed. */
    @Test
    public void photoFromTheGallery() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = openChat();
        chat.findViewById(R.id.btn_attach_photo).performClick();
        // The attach click starts the gallery for a result; its intent is kept so the result below
        // is routed back to that same request.
        Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
        GalleryImage picked = new GalleryImage();
        picked.path = new File(app.getCacheDir(), "shot.png").getPath();
        picked.name = "shot.png";
        try (FileOutputStream out = new FileOutputStream(picked.path)) {
            // An 8 by 6 PNG is written at the picked path; these are the width and height bob's
            // packet is checked against.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The selection is handed back as an ArrayList holding one GalleryImage under the extra
        // "listImageSelected".
        shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("listImageSelected", new ArrayList<>(List.of(picked))));
        Packet photo = bob.await(PacketType.MESSAGE_FILE_URL);
        assertEquals(1, photo.getInt("type").intValue());
        assertEquals(8, photo.getInt("width").intValue());
        assertEquals(6, photo.getInt("height").intValue());
        byte[] jpeg = download(photo.getString("url"));
        // A JPEG stream starts with the marker byte 0xFF, while a PNG starts with 0x89, so this
        // shows the picked PNG was re-encoded before upload.
        assertEquals((byte) 0xFF, jpeg[0]);

        // Bob echoes the same url back as incoming message 41, with the downloaded JPEG's length
        // and the 8 by 6 size.
        bob.send(PacketType.MESSAGE_FILE_URL, "to", me, "id", 41, "type", 1, "url", photo.getString("url"), "fileName", "back.jpg",
                "fileLength", jpeg.length, "width", 8, "height", 6);
        Harness.until(() -> rowOfType(list(chat), 11) >= 0);
    }

    /** After a photo is sent from the chat fragment, a cancelled drawing leaves that photo's file in place. */
    @Test
    public void cancelledDrawingKeepsTheSentPhoto() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatHost host = openChat(ChatHost.class);
        host.findViewById(R.id.btn_attach_photo).performClick();
        Intent gallery = shadowOf(host).getNextStartedActivityForResult().intent;
        GalleryImage picked = new GalleryImage();
        picked.path = new File(app.getCacheDir(), "shot.png").getPath();
        picked.name = "shot.png";
        try (FileOutputStream out = new FileOutputStream(picked.path)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(host).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("listImageSelected", new ArrayList<>(List.of(picked))));
        bob.await(PacketType.MESSAGE_FILE_URL);
        // The sent photo's .jpg is expected in the "picture" sub cache dir, and exactly one must
        // be there, so sent[0] is the photo just sent; listFiles returns null for a missing
        // folder, which would make the length check throw.
        File[] sent = AzStackUtils.getSubCacheDir(app, "picture").listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, sent.length);

        host.findViewById(R.id.btn_attach_draw).performClick();
        // The drawing screen's request is answered with RESULT_CANCELED and no data, and the photo
        // file from the first step must still exist afterwards.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(sent[0].exists());
    }

    /** A file sent through VStackClient is uploaded over HTTP and bob downloads it; bob's file is listed and a tap downloads it. */
    @Test
    public void fileUploadedAndDownloaded() throws Exception {
        ChatActivity chat = openChat();
        // The content is encoded as UTF-8 so the downloaded body can be compared byte for byte.
        byte[] words = "plain words".getBytes(StandardCharsets.UTF_8);
        VStackClient.getInstance().sendFileToUser("bob", "notes", file("notes.txt", words).getPath());
        Packet sent = bob.await(PacketType.MESSAGE_FILE_URL);
        assertEquals(8, sent.getInt("type").intValue());
        assertArrayEquals(words, download(sent.getString("url")));

        // Storage permissions are granted before the incoming file row is tapped, since that tap
        // downloads into the "file" sub cache dir.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bob.send(PacketType.MESSAGE_FILE_URL, "to", me, "id", 51, "type", 8, "url", sent.getString("url"), "fileName", "back.txt", "fileLength", words.length);
        Harness.until(() -> rowOfType(list(chat), 15) >= 0);
        ListView list = list(chat);
        View row = list.getAdapter().getView(rowOfType(list, 15), null, list);
        row.findViewById(R.id.v_content).performClick();
        File got = new File(AzStackUtils.getSubCacheDir(app, "file"), "back.txt");
        // Waits until the file both exists and holds all 11 bytes of "plain words", so a partly
        // written file does not pass.
        Harness.until(() -> got.exists() && got.length() == words.length);
    }

    /** A voice note sent through VStackClient is uploaded and reaches bob as audio of its length; bob's is listed. */
    @Test
    public void voice() throws Exception {
        ChatActivity chat = openChat();
        // The 3 given as the second argument must come back as the packet's duration; the file
        // itself holds three bytes.
        VStackClient.getInstance().sendAudioToUser("bob", 3, file("note.m4a", new byte[] {1, 2, 3}).getPath());
        Packet audio = bob.await(PacketType.MESSAGE_FILE_URL);
        assertEquals(2, audio.getInt("type").intValue());
        // optDouble with a default of 0 turns a missing duration into a failed comparison rather
        // than an exception, and the delta of 0 demands an exact match.
        assertEquals(3, audio.optDouble("duration", 0d), 0);

        bob.send(PacketType.MESSAGE_FILE_URL, "to", me, "id", 61, "type", 2, "url", audio.getString("url"), "duration", 3, "fileName", "b.m4a", "fileLength", 3);
        Harness.until(() -> rowOfType(list(chat), 12) >= 0);
    }

    /** A place typed in SendLocationActivity is stored and, with one sent through VStackClient, reaches bob; bob's place is listed and a tap shows it in ShowLocationActivity. */
    @Test
    public void location() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ChatActivity chat = openChat();
        chat.findViewById(R.id.btn_attach_location).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The picker is built from the very intent the chat started, so its result intent can be
        // fed back into the chat's pending request.
        SendLocationActivity picker = Robolectric.buildActivity(SendLocationActivity.class, pick).setup().get();
        ((EditText) picker.findViewById(R.id.et_latitude)).setText("21.0285");
        ((EditText) picker.findViewById(R.id.et_longitude)).setText("105.8542");
        ((EditText) picker.findViewById(R.id.et_address)).setText("Hoan Kiem");
        picker.findViewById(R.id.btn_send).performClick();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Packet place = bob.next(PacketType.SEND_LOCATION);
        assertEquals("Hoan Kiem", place.getString("addr"));
        // lat is read as a string; parsed back, it must equal the typed 21.0285 to within 1e-9.
        assertEquals(21.0285, Double.parseDouble(place.getString("lat")), 1e-9);
        // The conversation with bob must show the typed address as its last content, which shows
        // the sent place was stored.
        assertEquals("Hoan Kiem", AppState.messageDao.getConversation(bob.id, 1).lastContent);
        VStackClient.getInstance().sendLocationToUser("bob", "Opera House", "21.024", "105.857");
        assertEquals("Opera House", bob.next(PacketType.SEND_LOCATION).getString("addr"));

        // Bob's place should show up in ShowLocationActivity as the address and the coordinates
        // joined as "10.5, 106.5".
        bob.send(PacketType.SEND_LOCATION, "to", me, "id", 71, "lat", 10.5, "long", 106.5, "addr", "Ben Thanh");
        Harness.until(() -> rowOfType(list(chat), 6) >= 0);
        ListView list = list(chat);
        list.getAdapter().getView(rowOfType(list, 6), null, list).findViewById(R.id.v_content).performClick();
        // A tap on the location row starts ShowLocationActivity as a plain activity, not for a
        // result, so getNextStartedActivity is used.
        Intent show = shadowOf(chat).getNextStartedActivity();
        assertEquals(ShowLocationActivity.class.getName(), show.getComponent().getClassName());
        View shown = Robolectric.buildActivity(ShowLocationActivity.class, show).setup().get().getWindow().getDecorView();
        assertTrue(Harness.shows(shown, "Ben Thanh"));
        assertTrue(Harness.shows(shown, "10.5, 106.5"));
    }

    /** A video sent through VStackClient is uploaded and reaches bob as a video. */
    @Test
    public void video() throws Exception {
        openChat();
        VStackClient.getInstance().sendVideoToUser("bob", "clip", file("clip.mp4", new byte[] {0, 0, 0, 24}).getPath());
        Packet video = bob.await(PacketType.MESSAGE_FILE_URL);
        assertEquals(9, video.getInt("type").intValue());
        assertArrayEquals(new byte[] {0, 0, 0, 24}, download(video.getString("url")));
    }
}
