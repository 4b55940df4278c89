/*
 * Tests the photo picker across its two screens with a content provider registered under the
 * MediaStore authority. Every query to that provider returns one row for an empty file in a
 * "Camera" folder under the cache directory. The gallery screen, opened in MULTIPLE mode, must
 * show one album. Clicking it starts the directory screen, where the first cell's checkbox is
 * ticked and the send item pressed. The gallery is then paused and resumed, and its result intent
 * must list that one file with its path and name.
 */
package com.ralvono.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.ralvono.Harness;
import com.ralvono.R;
import com.ralvono.extralibs.gallery.GalleryImage;
import com.ralvono.extralibs.gallery.PickMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Job: the photo picker lists the device's images by folder and hands back the ones picked. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPickTest {
    @Rule public Harness h = new Harness();
    /**
     * Static, because the provider object is built by Robolectric and reads this field; it must be
     * set before the provider is queried, or query would fail on a null file.
     */
    static File photo;

    /** The device's image store, holding one photo. */
    public static class Images extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The uri, selection and order are ignored. The four values are placed by position into
         * whatever projection the screen asks for, so a projection that does not have exactly four
         * columns makes MatrixCursor.addRow throw.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {photo.getName(), photo.getPath(), 1, "1700000000"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickedPhotoIsHandedBack() throws Exception {
        // The photo lives in its own folder, so the album grid is expected to hold a single entry.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Camera");
        folder.mkdirs();
        photo = new File(folder, "cat.jpg");
        // Creating and closing the stream leaves an existing file of zero bytes, enough for a path
        // that points at a real file.
        new FileOutputStream(photo).close();
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);

        Intent pick = new Intent().putExtra("mode", PickMode.MULTIPLE);
        ActivityController<GunGGalleryActivity> gallery = Robolectric.buildActivity(GunGGalleryActivity.class, pick).setup();
        GridView albums = gallery.get().findViewById(R.id.gv_galery);
        assertEquals(1, albums.getAdapter().getCount());
        // Clicking album 0 starts the directory screen; its intent is read from the shadow on the
        // next line.
        albums.performItemClick(null, 0, 0);

        Intent open = shadowOf(gallery.get()).getNextStartedActivity();
        GunGDirectoryActivity directory = Robolectric.buildActivity(GunGDirectoryActivity.class, open).setup().get();
        GridView images = directory.findViewById(R.id.gv_galery);
        ListAdapter cells = images.getAdapter();
        // The cell is built straight from the adapter instead of from the grid's children, so it
        // exists without a layout pass; ticking its checkbox selects image 0.
        cells.getView(0, null, images).findViewById(R.id.cb_select).performClick();
        shadowOf(directory).clickMenuItem(R.id.azstack_menu_send);

        // The result is read only after the gallery has been paused and resumed, as happens when
        // the directory screen closes over it.
        gallery.pause().resume();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery.get()).getResultCode());
        // The extra is cast unchecked to a list of GalleryImage; exactly one entry is expected.
        List<GalleryImage> picked = (List<GalleryImage>) shadowOf(gallery.get()).getResultIntent().getSerializableExtra("listImageSelected");
        assertEquals(1, picked.size());
        assertEquals(photo.getPath(), picked.get(0).path);
        assertEquals("cat.jpg", picked.get(0).name);
    }
}
