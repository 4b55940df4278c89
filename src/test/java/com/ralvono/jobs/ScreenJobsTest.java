/*
 * Exercises screens that mostly need no scripted peer: browsing the media store from the gallery
 * into the photo preview, attaching a photo to a new task and opening it in the photo viewer, the
 * task detail's edit lock, and a live support group's menus. Each next screen is built with
 * Robolectric from the intent the previous screen started, read through shadowOf, so each flow
 * follows the app's own navigation. photoInMediaStore inserts a media store row and then writes a
 * real 32 by 24 JPEG at the path that row reports. Only the live support test connects a client
 * and a peer through the Harness rule.
 */
package com.ralvono.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.GridView;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.activity.ChatActivity;
import com.ralvono.activity.ChatGroupActivity;
import com.ralvono.activity.FileExplorerActivity;
import com.ralvono.activity.GunGDirectoryActivity;
import com.ralvono.activity.GunGGalleryActivity;
import com.ralvono.activity.ReviewPhotoActivity;
import com.ralvono.activity.TaskActivity;
import com.ralvono.activity.TaskDetailActivity;
import com.ralvono.activity.TaskNewActivity;
import com.ralvono.activity.ViewPhotoActivity;
import com.ralvono.net.packet.PacketType;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** The gallery and photo viewers, tasks, live support menus. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own Harness.
     */
    @Rule public Harness h = new Harness();
    private final Application app = RuntimeEnvironment.getApplication();

    /** A JPEG in the folder Camera, listed in the device's media store. */
    private String photoInMediaStore() throws Exception {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "sea.jpg");
        // RELATIVE_PATH puts the image under DCIM/Camera, which is why the gallery's only album is
        // expected to show "Camera".
        image.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
        image.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The insert gives back only a URI; querying that URI returns the DATA column, the
        // absolute path the store assigned to the image.
        android.net.Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        android.database.Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        File photo = new File(c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)));
        c.close();
        // The parent folders may not exist yet, so they are created before a real JPEG is written
        // there for the viewers to decode.
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        return photo.getPath();
    }

    private ChatActivity chat() {
        // The chat is opened for userId 7 with no peer connected, which is enough to start a new
        // task from it.
        return Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("userId", 7)).setup().get();
    }

    /** The gallery in view mode lists the media store's album; a photo tapped in it opens in the preview. */
    @Test
    public void galleryPreview() throws Exception {
        String photo = photoInMediaStore();
        GunGGalleryActivity gallery = Robolectric.buildActivity(GunGGalleryActivity.class).setup().get();
        GridView albums = gallery.findViewById(R.id.gv_galery);
        // The single inserted photo must yield exactly one album.
        assertEquals(1, albums.getAdapter().getCount());
        assertTrue(Harness.shows(albums.getAdapter().getView(0, null, albums), "Camera"));

        // performItemClick with a null view needs only the position, and the album click starts
        // the folder screen.
        albums.performItemClick(null, 0, 0);
        GunGDirectoryActivity folder = Robolectric.buildActivity(GunGDirectoryActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        GridView images = folder.findViewById(R.id.gv_galery);
        images.getAdapter().getView(0, null, images).findViewById(R.id.im_photo).performClick();
        Intent preview = shadowOf(folder).getNextStartedActivity();
        assertEquals(photo, preview.getStringExtra("path"));
        ReviewPhotoActivity review = Robolectric.buildActivity(ReviewPhotoActivity.class, preview).setup().get();
        ImageViewTouch shown = review.findViewById(R.id.im_photo);
        // The photo is decoded after setup, so the test polls until the drawable is set and then
        // checks that the preview did not close itself.
        Harness.until(() -> shown.getDrawable() != null);
        assertFalse(review.isFinishing());
    }

    /** Tasks and the photo viewer: a new task from a chat takes a photo attachment, which opens in the photo viewer. */
    @Test
    public void newTaskWithAPhoto() throws Exception {
        String photo = photoInMediaStore();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = chat();
        chat.onAttachTaskClick();
        TaskNewActivity task = Robolectric.buildActivity(TaskNewActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        GridView attachments = task.findViewById(R.id.gv_attach);
        // Before a photo is attached, position 0 opens the file explorer for a result, which is
        // answered with the photo's path.
        attachments.performItemClick(null, 0, 0);
        Intent pick = shadowOf(task).getNextStartedActivityForResult().intent;
        assertEquals(FileExplorerActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(task).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", photo));
        // Adding the photo raises the grid to two entries, and position 0 then opens the photo
        // viewer instead of the picker.
        assertEquals(2, attachments.getAdapter().getCount());

        attachments.performItemClick(null, 0, 0);
        // The viewer start is read from the application's shadow, not the task activity's.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), view.getComponent().getClassName());
        ViewPhotoActivity viewer = Robolectric.buildActivity(ViewPhotoActivity.class, view).setup().get();
        ImageViewTouch shown = viewer.findViewById(R.id.im_photo);
        Harness.until(() -> shown.getDrawable() != null);
        assertFalse(viewer.isFinishing());
    }

    /** A task opens in view mode; edit unlocks it, done locks it again. */
    @Test
    public void taskDetail() {
        TaskActivity tasks = Robolectric.buildActivity(TaskActivity.class).setup().get();
        tasks.findViewById(R.id.bgTask).performClick();
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, shadowOf(tasks).getNextStartedActivity()).setup().get();
        // Whether et_title is enabled is the lock under test: off in view mode, on after edit, off
        // again after done.
        assertFalse(detail.findViewById(R.id.et_title).isEnabled());
        shadowOf(detail).clickMenuItem(R.id.action_edit_task);
        assertTrue(detail.findViewById(R.id.et_title).isEnabled());
        shadowOf(detail).clickMenuItem(R.id.action_done_task);
        assertFalse(detail.findViewById(R.id.et_title).isEnabled());
    }

    /** A live support group with one visitor opens with its menus; ending the support and calling the visitor reach the host's listeners. */
    @Test
    public void liveSupportMenus() throws Exception {
        h.connect("alice");
        Harness.Client visitor = h.peer("visitor");
        // The group is created under this fixed name with the visitor as member, and the visitor's
        // notification packet gives the new group id.
        h.client.createGroup("azcare-live-support-group", Arrays.asList("visitor"));
        int group = visitor.next(PacketType.MAKE_CHAT_GROUP_NOTIFICATION).getInt("group");
        // A CopyOnWriteArrayList lets the listeners add entries while the test reads the list's
        // size in its polling loop.
        List<String> heard = new CopyOnWriteArrayList<>();
        h.client.registerAzStackEndsupportListener((id, success) -> heard.add("end " + id + " " + success));
        h.client.registerCallVisitorListener(id -> heard.add("call " + id));
        Intent open = new Intent(app, ChatGroupActivity.class).putExtra("userId", group);

        ChatGroupActivity chat = Robolectric.buildActivity(ChatGroupActivity.class, open).setup().get();
        Harness.until(() -> shadowOf(chat).getOptionsMenu().findItem(R.id.azstack_menu_end_support).isVisible());
        shadowOf(chat).clickMenuItem(R.id.azstack_menu_end_support);
        // Harness.confirm accepts the confirmation the menu action raises, after which ending
        // support must finish the screen.
        Harness.confirm();
        Harness.until(chat::isFinishing);

        // A new activity from the same intent is built for the second menu, since the first one
        // has finished.
        ChatGroupActivity again = Robolectric.buildActivity(ChatGroupActivity.class, open).setup().get();
        Harness.until(() -> shadowOf(again).getOptionsMenu().findItem(R.id.azstack_menu_call_visitor).isVisible());
        shadowOf(again).clickMenuItem(R.id.azstack_menu_call_visitor);
        Harness.confirm();
        Harness.until(() -> heard.size() == 2);
        // Order matters: the end-support listener with the group id and true comes first, then the
        // call-visitor listener with the group id.
        assertEquals(Arrays.asList("end " + group + " true", "call " + group), heard);
    }
}
