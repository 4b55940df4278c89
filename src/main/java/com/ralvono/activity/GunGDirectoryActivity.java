/*
 * Shows the images of the album stored in GalleryState.currentAlbum as a grid and handles taps
 * according to GalleryState.pickMode. Selection counts are kept in two places: per album in
 * album.selectedCount, and across all albums in GalleryState.selectedCount. The global count
 * decides the subtitle and whether the send item is shown. Choosing send, or a single-mode pick,
 * sets GalleryState.finished and closes this screen, which leaves building the result to
 * GunGGalleryActivity.
 */
package com.ralvono.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.Toast;

import com.ralvono.R;
import com.ralvono.VStackUIOptions;
import com.ralvono.extralibs.gallery.Album;
import com.ralvono.extralibs.gallery.GalleryState;
import com.ralvono.extralibs.gallery.ImageGridAdapter;
import com.ralvono.extralibs.gallery.PickMode;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.ralvono.util.AppImageLoader;

/**
 * Activity for display a gallery directory.
 * 
 */
public class GunGDirectoryActivity extends CusActionbarActivity implements ImageGridAdapter.ImageSelectListener {

	private GridView galleryGrid;
	private ImageGridAdapter imageAdapter;
	private Album album;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.azstack_gung_directory);

		// get current album
		album = GalleryState.currentAlbum;
		// Without an album set by the gallery screen there is nothing to show, so the activity
		// closes at once.
		if (album == null) {
			finish();
			return;
		}

		// display
		if (album.name != null) {
			getSupportActionBar().setTitle(album.name);
		}

		this.galleryGrid = (GridView) findViewById(R.id.gv_galery);
		// With both pause flags false, the image loader keeps loading while the grid scrolls or
		// flings.
		this.galleryGrid.setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), false, false, null));

		imageAdapter = new ImageGridAdapter(getBaseContext(), album.images, this);
		this.galleryGrid.setAdapter(imageAdapter);
		imageAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem uploadMenu = (MenuItem) menu.findItem(R.id.azstack_menu_send);
		
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
				VStackUIOptions.getInstance(this).getIconColor(), PorterDuff.Mode.MULTIPLY);
		uploadMenu.getIcon().setColorFilter(colorFilter);

		// Send is shown only when at least one image is selected in any album, and the icon is
		// re-tinted on each call.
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
			// Only the flag is set here. GunGGalleryActivity's onResume sees it and builds the
			// result.
			GalleryState.finished = true;
			finish();
		}

		return true;
	}

	/**
	 * Process when user selected an image.
	 */
	@Override
	public final void onImageClick(int position) {
		if (GalleryState.pickMode == PickMode.VIEW) {
			String path = album.images.get(position).path;
			Intent intent = new Intent(this, ReviewPhotoActivity.class);
			intent.putExtra("path_ext", "file:///" + path);
			intent.putExtra("path", path);
			startActivity(intent);
		} else if (GalleryState.pickMode == PickMode.SINGLE) {
			toggleSelection(position);
			GalleryState.finished = true;
			finish();
		}
	}

	/**
	 * Toggle selection
	 * 
	 * @param position
	 */
	@Override
	public final void toggleSelection(int position) {
		// album.selectedCount follows the adapter's isSelected answer, while the global count
		// follows the image's selected flag. The global count is kept from going below zero.
		boolean selected = false;

		// A new image is refused once the global count reaches PickMode.MAX_SELECTION, but
		// deselecting is still allowed.
		if ((GalleryState.selectedCount == PickMode.MAX_SELECTION) && !imageAdapter.isSelected(position)) {
			Toast.makeText(getBaseContext(), R.string.azstack_max_image_select, Toast.LENGTH_LONG).show();
		} else {
			// increase, decrease count
			if (!imageAdapter.isSelected(position)) {
				album.selectedCount++;

				if (GalleryState.pickMode == PickMode.SINGLE) {
					GalleryState.finished = true;
					finish();
				}
			} else {
				album.selectedCount--;
			}

			// process select
			selected = imageAdapter.images.get(position).selected ? false : true;
			if (selected) {
				GalleryState.selectedCount++;
			} else if (GalleryState.selectedCount > 0) {
				GalleryState.selectedCount--;
			}

			// select image
			imageAdapter.images.get(position).selected = selected;
			imageAdapter.notifyDataSetChanged();
		}

		// The subtitle shows the global count, or is cleared at zero. invalidateOptionsMenu then
		// reruns onPrepareOptionsMenu to show or hide send.
		if (GalleryState.selectedCount > 0) {
			getSupportActionBar().setSubtitle("" + GalleryState.selectedCount);
		} else {
			getSupportActionBar().setSubtitle("");
		}
		
		invalidateOptionsMenu();
	}
}
