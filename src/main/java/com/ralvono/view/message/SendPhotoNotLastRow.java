/*
 * Builds and fills one chat row for a photo the current user sent, using the layout that
 * VStackOptions.CODE_TYPE selects. The constructor inflates the row and finds its views once. Each
 * bind first stops the previous bind's timer and clears its handler queue. It then sizes the
 * thumbnail from the message's stored dimensions, polls upload progress from IntPairCache into a
 * ring, picks the status icon, loads the picture through AppImageLoader and wires the taps.
 * Tapping the row opens ViewPagerPhotoActivity, and tapping the ring cancels the upload task held
 * in TaskCache.
 */
package com.ralvono.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.activity.ViewPagerPhotoActivity;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.FileUploadTask;
import com.ralvono.cache.IntPairCache;
import com.ralvono.cache.TaskCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.service.BroadcastSender;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralvono.util.AppImageLoader;
import com.ralvono.util.AppState;
import com.ralvono.util.ColorPalette;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.Timer;
import java.util.TimerTask;

public final class SendPhotoNotLastRow extends MessageHolder {
	/**
	 * Runs its task on its own background thread, so the task never touches views itself and only
	 * posts to handler.
	 */
	Timer timer;
	/**
	 * Created on the thread that calls bind, so the runnables posted to it update the views on
	 * that thread.
	 */
	Handler handler;
	
	Context context;
	private TextView timeView;
	private TextView nameView;
	ProgressBar loadingBar;
	ImageView imageView;
	private ImageView statusView;
	private View resendButton;
	View uploadLayout;
	DonutProgress uploadProgress;

	/**
	 * Found only for CODE_TYPE 1 and null otherwise; bind reads it only under the same condition.
	 */
	private ImageView broadcastIcon;
	
	/**
	 * The URI most recently requested from the image loader; the loader callbacks compare against
	 * it to ignore results for an earlier bind.
	 */
	String imageUri;

	@SuppressLint("InflateParams")
	public SendPhotoNotLastRow(Context context, LayoutInflater from) {
		this.context = context;
		if (VStackOptions.CODE_TYPE == 0) {
			// Inflated with a null parent, hence the lint suppression; the row's outer layout
			// params come from the container that adds it.
			itemView = from.inflate(R.layout.azstack_row_photo_send_not_last, null);
		} else if (VStackOptions.CODE_TYPE == 1){
			itemView = from.inflate(R.layout.emma_row_photo_send, null);
			broadcastIcon = (ImageView) itemView.findViewById(R.id.imv_broadcast);
		}
		timeView = (TextView) itemView.findViewById(R.id.tv_time);
		nameView = (TextView) itemView.findViewById(R.id.tv_name);
		loadingBar = (ProgressBar) itemView.findViewById(R.id.pr_loading);
		imageView = (ImageView) itemView.findViewById(R.id.im_file);
		statusView = (ImageView) itemView.findViewById(R.id.im_status_sent);
		resendButton = itemView.findViewById(R.id.btn_resend);

		uploadLayout = itemView.findViewById(R.id.v_pr_upload);		
		uploadProgress = (DonutProgress) itemView.findViewById(R.id.pr_upload);
		// The ring and its container start hidden and are shown only while an upload is being
		// polled.
		uploadProgress.setVisibility(View.GONE);
		uploadLayout.setVisibility(View.GONE);

		// The cast requires im_file to sit in a RelativeLayout in both layouts; the thumbnail
		// starts as a photoSize square.
		LayoutParams laypr = (LayoutParams) imageView.getLayoutParams();
		laypr.width = AppState.photoSize;
		laypr.height = AppState.photoSize;
		imageView.setLayoutParams(laypr);

		// Lets code that holds only the view recover this holder through getTag.
		itemView.setTag(this);
	}

	@Override
	public void bind(final IMMessage message) {
		timeView.setText(message.mimeType);

		// Non-numeric or null url/thumbUrl throws, and the view falls back to the default square
		// with CENTER_CROP.
		try {
			int originWidth = Integer.valueOf(message.url);
			int originHeight = Integer.valueOf(message.thumbUrl);

			if (originWidth > 0 && originHeight > 0) {
				LayoutParams laypr = (LayoutParams) imageView.getLayoutParams();

				// With AppState.photoSize 300: 800x600 gives 300x225, 600x800 gives 225x300,
				// and a square (scale 1, else branch) stays 300x300.
				float scale = ((float) originWidth / (float) originHeight);
				int width = AppState.photoSize;
				int height = AppState.photoSize;

				if (scale > 1) {
					width = AppState.photoSize;
					height = (int) (((float) width) / scale);
				} else {
					height = AppState.photoSize;
					width = (int) (((float) height) * scale);
				}

				laypr.width = width;
				laypr.height = height;
				imageView.setLayoutParams(laypr);

				// The box already has the photo's ratio, so FIT_XY fills it without cropping or
				// visible distortion.
				imageView.setScaleType(ScaleType.FIT_XY);

			} else {
				LayoutParams laypr = (LayoutParams) imageView.getLayoutParams();
				laypr.width = AppState.photoSize;
				laypr.height = AppState.photoSize;
				imageView.setLayoutParams(laypr);

				imageView.setScaleType(ScaleType.CENTER_CROP);
			}
		} catch (Exception e) {
			LayoutParams laypr = (LayoutParams) imageView.getLayoutParams();
			laypr.width = AppState.photoSize;
			laypr.height = AppState.photoSize;
			imageView.setLayoutParams(laypr);
			imageView.setScaleType(ScaleType.CENTER_CROP);
		}
		
		if (VStackOptions.CODE_TYPE == 1) {
			final AzContact user = ContactIdCache.getInstance().getContactById(
					AppState.currentUserId);
			if (user != null) {
				nameView.setText(user.getPinyin());
			}
			nameView.setTextColor(ColorPalette.instance.colorAt(AppState.currentUserId));
			
			if (message.version > 0) {
				broadcastIcon.setVisibility(View.VISIBLE);
			} else {
				broadcastIcon.setVisibility(View.GONE);
			}
		}

		// Stops polling and drops queued progress updates left by an earlier bind of this recycled
		// row, then hides the ring until the new message is checked.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		uploadProgress.setVisibility(View.GONE);
		uploadLayout.setVisibility(View.GONE);

		// While the photo is uploading, poll its progress every 100 ms
		if (IntPairCache.Holder.getInstance().contains(message.sequence)) {
			// Each tick runs on the Timer thread and only forwards work to handler; the posted
			// runnable re-reads the cache so the ring follows whatever the uploader writes.
			TimerTask task = new TimerTask() {

				@Override
				public void run() {

					handler.post(new Runnable() {

						@Override
						public void run() {
							// A value of 100 ends the upload: the entry is removed, the timer
							// stopped and the ring hidden. An entry that has vanished also stops
							// polling.
							if (IntPairCache.Holder.getInstance().contains(message.sequence)) {
								uploadProgress.setVisibility(View.VISIBLE);
								uploadLayout.setVisibility(View.VISIBLE);
								int progress = IntPairCache.Holder.getInstance().get(message.sequence);
								uploadProgress.setProgress(progress);
								if (progress == 100) {
									IntPairCache.Holder.getInstance().remove(message.sequence);
									if (timer != null) {
										timer.cancel();
										timer.purge();
									}								
									uploadProgress.setVisibility(View.GONE);
									uploadLayout.setVisibility(View.GONE);
								}
							} else {
								if (timer != null) {
									timer.cancel();
									timer.purge();
								}
								uploadProgress.setVisibility(View.GONE);								
								uploadLayout.setVisibility(View.GONE);
							}
						}
					});
					
				}
			};
			
			// handler must be assigned before scheduling, because the first tick runs at once
			// (delay 0) and dereferences it.
			handler = new Handler();
			timer = new Timer();
			timer.schedule(task, 0, 100);
		}

		resendButton.setVisibility(View.GONE);
		statusView.setVisibility(View.VISIBLE);
		// -3 shows the error icon plus resend button, -2 hides the icon, -1 blocked, 1 sending, 2
		// sent, 3 delivered; other values leave the image from the previous bind.
		switch (message.duration) {
		case -3:
			statusView.setImageResource(R.drawable.azstack_message_error);
			resendButton.setVisibility(View.VISIBLE);
			break;
		case 1:
			statusView.setImageResource(R.drawable.azstack_message_sending);
			break;
		case -2:
			statusView.setVisibility(View.GONE);
			break;
		case -1:
			statusView.setImageResource(R.drawable.azstack_message_block);
			break;
		case 2:
			// For directions 4 and 2 a sent message shows no icon, though the sent image is still
			// assigned.
			if (message.direction == 4 || message.direction == 2) {
				statusView.setVisibility(View.GONE);
			} 
			
			statusView.setImageResource(R.drawable.azstack_message_sent);
			break;
		case 3:
			statusView.setImageResource(R.drawable.azstack_message_delivered);
			break;
		}
		
		DisplayImageOptions defaultOpt = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.resetViewBeforeLoading(true).showImageOnLoading(R.drawable.azstack_photo_loading)
				.showImageForEmptyUri(R.drawable.azstack_photo_loading)
				.showImageOnFail(R.drawable.azstack_photo_loading).resetViewBeforeLoading(true).build();

		imageUri = message.source;
		String file = message.fileName;
		if (file != null && file.length() > 10 && !file.equals(imageUri)) {
			imageUri = "file://" + file;
		}
		
		// loadImage is not tied to a view, so onLoadingComplete sets the bitmap itself; each
		// callback checks the URI so a late result for a previously bound message cannot overwrite
		// this row.
		AppImageLoader.getInstance().loadImage(imageUri, defaultOpt, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (imageUri.equals(SendPhotoNotLastRow.this.imageUri)) {
					loadingBar.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (imageUri.equals(SendPhotoNotLastRow.this.imageUri)) {
					loadingBar.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (imageUri.equals(SendPhotoNotLastRow.this.imageUri)) {
					imageView.setImageBitmap(loadedImage);
					loadingBar.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if (imageUri.equals(SendPhotoNotLastRow.this.imageUri)) {
					loadingBar.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
				}
			}
		});

		this.getContentView().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (message != null) {
					// The viewer receives the other party's id: the receiver when the current user
					// sent the message, otherwise the sender.
					int userId = message.senderId;
					int currentUser = com.ralvono.util.AppState.currentUserId;
					if (currentUser == userId) {
						userId = message.receiverId;
					}
					Intent intent = new Intent(context, ViewPagerPhotoActivity.class);

					intent.putExtra("currentPhoto", message.sequence);
					intent.putExtra("message", message);
					intent.putExtra("userId", userId);
					// Direction maps to chatType as 1→1, 3→2, 2→3, 4→4; any other direction adds
					// no chatType extra.
					if (message.direction == 1) {
						intent.putExtra("chatType", 1);
					} else if (message.direction == 3) {
						intent.putExtra("chatType", 2);
					} else if (message.direction == 2) {
						intent.putExtra("chatType", 3);
					} else if (message.direction == 4) {
						intent.putExtra("chatType", 4);
					}
					// Starting an activity from a context that is not an Activity requires a new
					// task, and context here need not be one.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		});

		uploadProgress.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// If the lookup, the cast or cancel throws, the exception is only printed and
					// no delete broadcast is sent.
					FileUploadTask task = (FileUploadTask) TaskCache.Holder.getInstance().getTask(message.sequence);
					task.cancel();
					BroadcastSender.sendDeleteMessage(message.sequence);
				} catch (Exception e) {					
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public View getView() {
		return itemView;
	}
}
