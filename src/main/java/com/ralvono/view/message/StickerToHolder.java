/*
 * Renders a received sticker row. The constructor inflates the layout for VStackOptions.CODE_TYPE
 * and sizes the sticker frame from the screen width. bind fills in the time and sender name and
 * works out where the sticker image lives: a built-in drawable, a local file or a URL. It then
 * loads the image through AppImageLoader, with a listener that toggles the loading bar and sets
 * the bitmap. boundLocation ties each listener to the bind that created it.
 */
package com.ralvono.view.message;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralvono.util.AppImageLoader;
import com.ralvono.util.AppState;
import com.ralvono.util.ColorPalette;
import com.ralvono.util.Urls;
import com.ralvono.util.Urls.StickerResources;

import java.io.File;

public final class StickerToHolder extends MessageHolder {
	
	private TextView timeView;
	
	ProgressBar loadingBar;

	ImageView fileImage;
	
	private ImageView broadcastImage;
	
	private TextView nameView;
	
	private View fileView;
	
	private String boundLocation;
	
	/**
	 * RGB_565 uses 2 bytes per pixel instead of 4; results are cached both in memory and on disk.
	 */
	private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
	.bitmapConfig(Bitmap.Config.RGB_565)
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.resetViewBeforeLoading(true)
	.build();
	
	@SuppressLint("InflateParams")
	public StickerToHolder(LayoutInflater inflater) {
		if(VStackOptions.CODE_TYPE == 0){
			itemView = inflater.inflate(R.layout.azstack_row_sticker_to, null);
		} else if(VStackOptions.CODE_TYPE == 1){
			itemView = inflater.inflate(R.layout.emma_row_sticker_to, null);
		} 
		timeView = (TextView) itemView.findViewById(R.id.tv_time);
		loadingBar = (ProgressBar) itemView.findViewById(R.id.pr_loading);
		fileImage = (ImageView) itemView.findViewById(R.id.im_file);
		broadcastImage = (ImageView)itemView.findViewById(R.id.imv_broadcast);
		nameView = (TextView) itemView.findViewById(R.id.tv_name); 
		fileView = itemView.findViewById(R.id.v_file); 
		
		// The frame is half the screen width wide and a third of it tall; on a 1080-pixel width
		// that is 540 by 360. The cast differs because each layout puts the frame in a different
		// parent type.
		if(VStackOptions.CODE_TYPE == 0){
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fileView.getLayoutParams();
			lp.height = AppState.screenSize.x / 3;
			lp.width = AppState.screenSize.x / 2;
			fileView.setLayoutParams(lp);
		} else if(VStackOptions.CODE_TYPE == 1){
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fileView.getLayoutParams();
			lp.height = AppState.screenSize.x / 3;
			lp.width = AppState.screenSize.x / 2;
			fileView.setLayoutParams(lp);
		} 
		itemView.setTag(this);
	}
	
	@Override
	public final void bind(final IMMessage message) {
		timeView.setText(message.mimeType);
		// Under CODE_TYPE 0 the name is written only for directions 3 and 2, with the sender id
		// taken from message.width.
		if(VStackOptions.CODE_TYPE == 0){
			if(message.direction == 3 || message.direction == 2){
				int senderId = message.width; 
				AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
				if (contact != null) { 
					nameView.setText(contact.getPinyin());
				}
			} 
		} else if(VStackOptions.CODE_TYPE == 1){
			// CODE_TYPE 1 uses message.senderId unless the direction is 3 or 2; then message.width
			// holds the sender id.
			int senderId = message.senderId;
			if(message.direction == 3 || message.direction == 2){
				senderId = message.width; 
			}
			AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
			if (contact != null) { 
				nameView.setText(contact.getPinyin());
				nameView.setTextColor(ColorPalette.instance.colorAt(senderId));
			}
		} 
		
		String avatarLocation = "";
		// errorCode 1 marks a built-in sticker; any other value becomes a folder segment in a
		// local path or remote URL.
		if(message.errorCode == 1) {
			// this is the builtin stickers inside app
			String temp = message.title;
			// The part of the title before the first dot is read as a 1-based number, so "3.png"
			// gives index 2. If parsing fails the index stays 1, and an index past the end of the
			// table falls back to the last entry.
			String s = temp.substring(0, temp.indexOf('.'));
			int index = 1;
			try {
				index = Integer.valueOf(s) - 1;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			if(index < StickerResources.stickerIdsSmall.length) {
				avatarLocation = "drawable://" + StickerResources.stickerIdsSmall[index];
			} else {
				avatarLocation = "drawable://" + StickerResources.stickerIdsSmall[StickerResources.stickerIdsSmall.length - 1];
			}			
		} else {
			if (new File(AppState.currentUsername + "/"
					+ message.errorCode + "/" + message.title).exists()) {
				avatarLocation = "file://" + AppState.currentUsername + "/" + message.errorCode + "/" + message.title;
			} else {
				avatarLocation = Urls.stickerUrl + message.errorCode + "/" + message.title;
			}
		}
		
		// loadImage is not bound to a view, so onLoadingComplete sets the bitmap itself. Callbacks
		// of an earlier load for this row are ignored; every terminal callback of the current load
		// hides the loading bar.
		final String requested = avatarLocation;
		boundLocation = requested;
		AppImageLoader.getInstance().loadImage(avatarLocation, imageOptions, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (!requested.equals(boundLocation)) return;
				loadingBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (!requested.equals(boundLocation)) return;
				loadingBar.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (!requested.equals(boundLocation)) return;
				loadingBar.setVisibility(View.GONE);
				// The sticker image view is changed only in this callback.
				fileImage.setImageBitmap(loadedImage);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if (!requested.equals(boundLocation)) return;
				loadingBar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public final View getView() {
		return itemView;
	}
}
