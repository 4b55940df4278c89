/*
 * Renders a photo message row in the not-last variant, and opens the swipeable photo viewer on tap
 * just as PhotoRowTo does. With CODE_TYPE 0 it inflates its own not-last layout, while CODE_TYPE 1
 * reuses the same layout as PhotoRowTo. The constructor caches the child views and sizes the image
 * as a square. Each later bind resizes the image from the message, sets the name, loads the
 * picture asynchronously and installs a fresh tap handler. The imageUri field records the latest
 * request, so late loader callbacks for an older message are ignored.
 */
package com.ralvono.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.activity.ViewPagerPhotoActivity;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralvono.util.AppImageLoader;
import com.ralvono.util.AppState;
import com.ralvono.util.ColorPalette;

public final class PhotoRowToNotLast extends MessageHolder {

	/**
	 * Shows message.mimeType after each bind.
	 */
	private TextView timeView;

	ImageView imageView;

	private ImageView broadcastView;

	ProgressBar loadingBar;

	/**
	 * Latest requested image URI. Each of the four loader callbacks acts only when its own URI
	 * equals this one.
	 */
	String imageUri;

	/**
	 * Context used to launch ViewPagerPhotoActivity on tap.
	 */
	Context context;

	private TextView nameView;

	/**
	 * The image view starts as a square of AppState.photoSize per side. Only the type 1 layout
	 * provides broadcastView.
	 */
	@SuppressLint("InflateParams")
	public PhotoRowToNotLast(final Context context, final LayoutInflater inflater) {
		this.context = context;
		 if(VStackOptions.CODE_TYPE == 0)
			 itemView = inflater.inflate(R.layout.azstack_row_photo_to_not_last, null);
		 else if(VStackOptions.CODE_TYPE == 1) {
			 itemView = inflater.inflate(R.layout.emma_row_photo_to, null);
			 broadcastView = (ImageView) itemView.findViewById(R.id.imv_broadcast);
		 }
		timeView = (TextView) itemView.findViewById(R.id.tv_time);
		loadingBar = (ProgressBar) itemView.findViewById(R.id.pr_loading);
		imageView = (ImageView) itemView.findViewById(R.id.im_file);
		nameView = (TextView) itemView.findViewById(R.id.tv_name);
		// Both inflated layouts must give the image a RelativeLayout parent for this cast to
		// succeed.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		params.width = AppState.photoSize;
		params.height = AppState.photoSize;
		imageView.setLayoutParams(params);
		itemView.setTag(this);
	}

	@Override
	public void bind(final IMMessage message) {
		timeView.setText(message.mimeType);

		// url and thumbUrl are read as width and height. A non-numeric value gives the full square
		// with a centre crop.
		try {
			// Null or non-numeric text throws NumberFormatException here, which the catch handles.
			int imageWidth = Integer.valueOf(message.url);
			int imageHeight = Integer.valueOf(message.thumbUrl);

			if (imageWidth > 0 && imageHeight > 0) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

				// fit the longer side to the fixed size, keeping the aspect ratio
				float ratio = imageWidth / (float) imageHeight;

				// With photoSize 240, a 1000x500 image gives ratio 2.0 and becomes 240x120, while
				// a 500x1000 image gives ratio 0.5 and becomes 120x240.
				if (ratio > 1) {
					imageWidth = AppState.photoSize;
					imageHeight = (int) (imageWidth / ratio);
				} else {
					imageHeight = AppState.photoSize;
					imageWidth = (int) (imageHeight * ratio);
				}

				params.width = imageWidth;

				params.height = imageHeight;
				imageView.setLayoutParams(params);
				// Stretching with FIT_XY does not distort, since the bounds were already scaled to
				// the image's proportions.
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
				params.width = AppState.photoSize;
				params.height = AppState.photoSize;
				imageView.setLayoutParams(params);
				// Non-positive sizes reuse the square and crop the centre to fill it.
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		} catch (Exception ex) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
			params.width = AppState.photoSize;
			params.height = AppState.photoSize;
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		if(VStackOptions.CODE_TYPE == 0) {
			 // For type 0, a name is shown only when direction is 3 or 2, and it is looked up by
			 // message.width.
			 if (message.direction == 3 || message.direction == 2) {
		        	int id = message.width;
		            AzContact contact = ContactIdCache.getInstance().getContactById(id);
		            if (contact != null)
		                nameView.setText(contact.getDisplayName());
		        }
		}
		else if(VStackOptions.CODE_TYPE == 1) {
			// Type 1 starts from senderId and switches to message.width for directions 3 and 2. It
			// then tints the name with the palette colour for that id.
			int senderId = message.senderId;
        	if(message.direction == 3 || message.direction == 2)
        		senderId = message.width;
        	AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
            if (contact != null) {
                nameView.setText(contact.getDisplayName());
                nameView.setTextColor(ColorPalette.instance.colorAt(senderId));
            }
		}

		final DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).showImageOnLoading(R.drawable.azstack_photo_loading).showImageForEmptyUri(R.drawable.azstack_photo_loading).showImageOnFail(R.drawable.azstack_photo_loading).resetViewBeforeLoading(true).build();

		// prefer the local file when one is known
		imageUri = message.source;
		// A local path longer than ten characters that differs from source replaces the remote URI
		// with a file URI.
		if (message.fileName != null && message.fileName.length() > 10 && !message.fileName.equals(imageUri)) {
			imageUri = "file://" + message.fileName;
		}
		AppImageLoader.getInstance().loadImage(imageUri, displayImageOptions, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// Comparing against the field filters out callbacks from a request made before the
				// row was rebound.
				if (imageUri.equals(PhotoRowToNotLast.this.imageUri)) {
					loadingBar.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (imageUri.equals(PhotoRowToNotLast.this.imageUri)) {
					loadingBar.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (imageUri.equals(PhotoRowToNotLast.this.imageUri)) {
					// Only this callback draws the bitmap, since loadImage is not tied to
					// imageView.
					imageView.setImageBitmap(loadedImage);
					loadingBar.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if (imageUri.equals(PhotoRowToNotLast.this.imageUri)) {
					loadingBar.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
				}
			}
		});
		// Each bind installs a new listener holding the new message and discards the old one.
		getContentView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (message != null) {
					// The receiver is passed as userId when the sender equals
					// AppState.currentUserId.
					int userId = message.senderId;
					if (message.senderId == AppState.currentUserId) {
						userId = message.receiverId;
					}

					Intent intent = new Intent(PhotoRowToNotLast.this.context, ViewPagerPhotoActivity.class);
					intent.putExtra("currentPhoto", message.sequence);
					// Passing the message object as an extra needs IMMessage to be Serializable or
					// Parcelable.
					intent.putExtra("message", message);
					intent.putExtra("userId", userId);
					// Directions 1, 3, 2 and 4 become chatType 1, 2, 3 and 4. Any other direction
					// leaves the extra out.
					if (message.direction == 1) {
						intent.putExtra("chatType", 1);
					} else if (message.direction == 3) {
						intent.putExtra("chatType", 2);
					} else if (message.direction == 2) {
						intent.putExtra("chatType", 3);
					} else if (message.direction == 4) {
						intent.putExtra("chatType", 4);
					}

					// NEW_TASK lets a non-Activity context start the viewer.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PhotoRowToNotLast.this.context.startActivity(intent);
				}
			}
		});
	}

	@Override
	public View getView() {
		// Hands back the root view built in the constructor.
		return itemView;
	}

}
