/*
 * Entry screen of the image picker. It lists MediaStore images grouped into albums by parent
 * folder, opens GunGDirectoryActivity for a tapped album, and returns the chosen images to its
 * caller. onCreate resets the shared GalleryState and reads the pick mode from the "mode" extra,
 * defaulting to VIEW. Selection happens in the directory screen through GalleryState. When that
 * screen sets finished, onResume here calls submitSelection, which gathers every selected image
 * from all albums into "listImageSelected" with RESULT_OK, or sets RESULT_CANCELED when none is
 * selected.
 */
package com.ralvono.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralvono.R;
import com.ralvono.VStackUIOptions;
import com.ralvono.extralibs.gallery.Album;
import com.ralvono.extralibs.gallery.AlbumAdapter;
import com.ralvono.extralibs.gallery.GalleryImage;
import com.ralvono.extralibs.gallery.GalleryState;
import com.ralvono.extralibs.gallery.PickMode;
import com.ralvono.view.dialog.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Activity for display gallery.
 * 
 */
public class GunGGalleryActivity extends CusActionbarActivity {

	private GridView galleryGrid;
	private ArrayList<Album> albums;
	AlbumAdapter albumAdapter;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.azstack_gung_gallery);
		getSupportActionBar().setTitle(R.string.azstack_gallery);

		// init pick mode and reset state
		GalleryState.pickMode = (int) getIntent().getIntExtra("mode", PickMode.VIEW);
		GalleryState.currentAlbum = null;
		GalleryState.selectedCount = 0;
		GalleryState.finished = false;

		this.galleryGrid = (GridView) findViewById(R.id.gv_galery);
		this.galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getBaseContext(), GunGDirectoryActivity.class);
				// The directory screen reads the album from GalleryState.currentAlbum, so it is
				// set before startActivity.
				GalleryState.currentAlbum = (Album) albumAdapter.getItem(position);
				startActivity(intent);
			}

		});

		// display albums
		this.albums = loadAlbums();
		this.albumAdapter = new AlbumAdapter(getBaseContext(), this.albums);
		this.galleryGrid.setAdapter(this.albumAdapter);
		this.albumAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// process finish selection
		if (GalleryState.finished) {
			// finished is set by the directory screen when the user sends or makes a single pick.
			// Submitting here closes this screen with the result.
			this.submitSelection();
		}

		// set selected count
		if (GalleryState.selectedCount > 0) {
			getSupportActionBar().setSubtitle("" + GalleryState.selectedCount);
		} else {
			getSupportActionBar().setSubtitle("");
		}
		
		// Redraws the album grid so that changes made to the albums in the directory screen show
		// up.
		if (this.albumAdapter != null) {
			this.albumAdapter.notifyDataSetChanged();
		}
		
		invalidateOptionsMenu();
	};
	
	/**
	 * While a selection is pending, OK clears the count and calls onBackPressed again, which then
	 * takes the else branch and leaves. Cancel keeps the selection.
	 */
	@Override
	public void onBackPressed() {
		if (GalleryState.selectedCount > 0) {
			MessageDialog dialog = new MessageDialog(this);
			dialog.setContent(this.getString(R.string.azstack_discard_image_select, GalleryState.selectedCount));
			dialog.setNegativeButton(this.getString(R.string.azstack_cancel), null);
			dialog.setPositiveButton(this.getString(R.string.azstack_ok), new MessageDialog.ClickCallback() {
				@Override
				public final void onClick() {
					GalleryState.selectedCount = 0;
					GunGGalleryActivity.this.onBackPressed();
				}
			});
			dialog.show();
		} else {
			finish();
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem uploadMenu = (MenuItem) menu.findItem(R.id.azstack_menu_send);
		
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
				VStackUIOptions.getInstance(this).getIconColor(), PorterDuff.Mode.MULTIPLY);
		uploadMenu.getIcon().setColorFilter(colorFilter);
		
		uploadMenu.setVisible(false);
		if (GalleryState.selectedCount > 0) {
			uploadMenu.setVisible(true);
		} else {
			uploadMenu.setVisible(false);
		}
		
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.azstack_menu_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.azstack_menu_send) {
			this.submitSelection();
		}
		return true;
	}

	/**
	 * Reads every external image newest first, groups the rows into albums keyed by parent folder,
	 * and then sorts the albums by date, newest first. It returns null if the query yields no
	 * cursor. If reading throws, the error is printed and an empty list is returned, because
	 * albums is filled only after the loop.
	 */
	private ArrayList<Album> loadAlbums() {
		ArrayList<Album> albums = new ArrayList<Album>();
		Cursor c = null;

		try {
			String[] projection = { MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA, BaseColumns._ID,
					MediaStore.MediaColumns.DATE_ADDED };
			c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");

			if (c == null) {
				return null;
			}

			// iterate
			HashMap<String, Album> albumMap = new HashMap<String, Album>();
			while (c.moveToNext()) {
				String fileName = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
				String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				String date = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED));

				// A null path is grouped under the key "Other". An existing file uses its parent
				// folder, so /sdcard/DCIM/Camera/x.jpg goes to key /sdcard/DCIM/Camera with the
				// name Camera. A path whose file no longer exists gets a null key, and the image
				// is skipped below.
				String parentPath = path == null ? "Other" : new File(path).exists() ? path == null ? null : new File(path).getParent() : null;
				String albumName = "Other";
				if (path != null) {
					if (new File(path).exists()) {
						albumName = path == null ? "Other" : new File(path).getParentFile().getName();
					} else {
						albumName = path.substring(0, path.lastIndexOf("/"));
						if (albumName.indexOf("/") > 0) {
							albumName = albumName.substring(path.lastIndexOf("/"));
						} else {
							albumName = "Other";
						}
					}
				}

				if (parentPath != null) {
					Album album = (Album) albumMap.get(parentPath);
					// Rows arrive newest first, so an album's date is that of its newest image,
					// and its images stay in newest-first order.
					if (album == null) {
						album = new Album();
						album.path = parentPath;
						album.name = albumName;
						album.date = date;
						albumMap.put(parentPath, album);
					}

					GalleryImage image = new GalleryImage();
					image.path = path;
					image.name = fileName;
					image.selected = false;
					album.images.add(image);
				}
			}

			// add to album array
			albums.addAll(albumMap.values());
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// sort by latest
		Collections.sort(albums, new Comparator() {
			@Override
			public int compare(final Object o1, final Object o2) {
				final Album m1 = (Album) o1;
				final Album m2 = (Album) o2;
				// Dates are compared as the strings read from DATE_ADDED, with the operands
				// reversed to put the latest album first.
				return m2.date.compareTo(m1.date);
			}
		});

		return albums;
	}

	private void submitSelection() {
		// Cleared first so that a later onResume does not submit again.
		GalleryState.finished = false;

		Intent intent = new Intent();
		if (GalleryState.selectedCount > 0) {
			ArrayList<GalleryImage> selectedImages = new ArrayList<GalleryImage>();
			// Selection flags live on the GalleryImage objects inside albums, so walking all
			// albums picks up images chosen in any directory screen.
			for (Album album : albums) {
				for (GalleryImage image : album.images) {
					if (image.selected) {
						selectedImages.add(image);
					}
				}
			}
			
			intent.putExtra("listImageSelected", selectedImages);
			this.setResult(Activity.RESULT_OK, intent);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}

		finish();
	}
}
