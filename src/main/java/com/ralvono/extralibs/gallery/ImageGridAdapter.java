package com.ralvono.extralibs.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ralvono.R;
import com.ralvono.util.AppImageLoader;

import java.util.List;

/**
 * Image cells of one album. A tap on the image goes to onImageClick and a tap on the check box to
 * toggleSelection; the listener changes the images' selected flags and redraws.
 */
public final class ImageGridAdapter extends BaseAdapter {

	public List<GalleryImage> images;
	private LayoutInflater inflater;
	private ImageSelectListener listener;
	private DisplayImageOptions options;

	public ImageGridAdapter(Context context, List<GalleryImage> images, ImageSelectListener listener) {
		this.images = images;
		this.listener = listener;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageOnLoading(R.drawable.azstack_photo_loading)
				.showImageOnFail(R.drawable.azstack_photo_loading)
				.resetViewBeforeLoading(true)
				.build();
	}

	public interface ImageSelectListener {
		void onImageClick(int position);

		void toggleSelection(int position);
	}

	public final boolean isSelected(int position) {
		return images.get(position).selected;
	}

	private final class ImageViewHolder {
		ImageView photo;
		CheckBox selectBox;
	}

	@Override
	public final int getCount() {
		return images.size();
	}

	@Override
	public final Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View view, ViewGroup parent) {
		ImageViewHolder holder;
		if (view == null) {
			holder = new ImageViewHolder();
			view = inflater.inflate(R.layout.azstack_gung_image_item, parent, false);
			holder.photo = (ImageView) view.findViewById(R.id.im_photo);
			holder.selectBox = (CheckBox) view.findViewById(R.id.cb_select);
			view.setTag(holder);
		} else {
			holder = (ImageViewHolder) view.getTag();
		}

		GalleryImage image = images.get(position);
		// The box shows the flag, not its own toggled state: a refused pick is unchecked again
		// on the redraw that follows.
		holder.selectBox.setChecked(image.selected);
		AppImageLoader.getInstance().displayImage("file://" + image.path, holder.photo, options);

		// Listeners are set on every call, so a recycled cell reports its new position.
		holder.photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onImageClick(position);
			}
		});
		holder.selectBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.toggleSelection(position);
			}
		});
		return view;
	}
}
