/*
 * Feeds Album objects to the gallery screen, recycling each cell through a view holder kept in its
 * tag and loading covers from local file paths with the app's image loader. The album list is kept
 * by reference, so a changed selectedCount shows the next time that cell is drawn.
 */
package com.ralvono.extralibs.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ralvono.R;
import com.ralvono.util.AppImageLoader;

import java.util.List;

/**
 * Album cells of the gallery screen: the newest image as cover, the folder name, and the number of
 * images, preceded by the number picked in it when there are any.
 */
public final class AlbumAdapter extends BaseAdapter {

	private List<Album> albums;
	private LayoutInflater inflater;
	private DisplayImageOptions options;

	public AlbumAdapter(Context context, List<Album> albums) {
		this.albums = albums;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The same placeholder shows while loading and on failure; resetting before loading clears
		// a recycled cell's old cover before the new one arrives.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageOnLoading(R.drawable.azstack_photo_loading)
				.showImageOnFail(R.drawable.azstack_photo_loading)
				.resetViewBeforeLoading(true)
				.build();
	}

	private final class AlbumViewHolder {
		ImageView photo;
		TextView nameView;
		TextView countView;
	}

	@Override
	public final int getCount() {
		// The gallery screen passes null when MediaStore gives no cursor.
		return albums == null ? 0 : albums.size();
	}

	@Override
	public final Object getItem(int position) {
		// Not called when albums is null, since getCount then reports 0.
		return albums.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		AlbumViewHolder holder;
		// The cell is inflated against parent without attaching; later calls reuse it and read the
		// holder back from the tag.
		if (view == null) {
			holder = new AlbumViewHolder();
			view = inflater.inflate(R.layout.azstack_gung_album_item, parent, false);
			holder.photo = (ImageView) view.findViewById(R.id.im_photo);
			holder.nameView = (TextView) view.findViewById(R.id.tv_name);
			holder.countView = (TextView) view.findViewById(R.id.tv_count);
			view.setTag(holder);
		} else {
			holder = (AlbumViewHolder) view.getTag();
		}

		Album album = albums.get(position);
		holder.nameView.setText(album.name);
		// With 3 of 12 images picked the count reads "3/12"; with none picked it reads "12".
		if (album.selectedCount > 0) {
			holder.countView.setText(album.selectedCount + "/" + album.images.size());
		} else {
			holder.countView.setText("" + album.images.size());
		}
		// An empty album makes no load call, so its cell shows only what the view already holds.
		if (album.images.size() > 0) {
			AppImageLoader.getInstance().displayImage("file://" + album.images.get(0).path, holder.photo, options);
		}
		return view;
	}
}
