/*
 * Builds and fills one chat row for a photo the current user sent, using the layout that
 * VStackOptions.CODE_TYPE selects. The constructor inflates the row, finds its views and sizes the
 * thumbnail as a square. bind then reshapes the thumbnail from the message's stored width and
 * height. While IntPairCache holds an entry for the message's sequence, a Timer plus Handler pair
 * polls that entry into an upload ring; otherwise the pair is stopped and the ring hidden. bind
 * then sets the status icon, loads the photo through AppImageLoader and wires the taps that open
 * ViewPagerPhotoActivity or cancel the upload.
 */
package com.ralvono.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public final class SendPhotoRow extends MessageHolder {
    /**
     * Background timer for the current bind's progress polling; replaced on each uploading bind
     * and set to null when the bound message is not uploading.
     */
    Timer timer;
    /**
     * Created on the thread that runs bind, so timer ticks can move their view updates onto that
     * thread through it.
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
     * Present only in the CODE_TYPE 1 layout and null otherwise; bind uses it only in that mode.
     */
    private ImageView broadcastIcon;

    /**
     * Last URI handed to the image loader; loader callbacks whose URI differs belong to an earlier
     * bind and are ignored.
     */
    String imageUri;

    @SuppressLint("InflateParams")
    public SendPhotoRow(Context context, LayoutInflater from) {
        this.context = context;
        if (VStackOptions.CODE_TYPE == 0) {
            // Inflated without a parent, which the lint suppression covers; the list that hosts
            // the row supplies its outer layout params.
            itemView = from.inflate(R.layout.azstack_row_photo_send, null);
        } else if (VStackOptions.CODE_TYPE == 1) {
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
        // The upload ring and its container stay hidden until polling finds progress for the bound
        // message.
        uploadProgress.setVisibility(View.GONE);
        uploadLayout.setVisibility(View.GONE);

        // The cast requires im_file's parent to be a RelativeLayout in both layouts.
        RelativeLayout.LayoutParams laypr = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        // Starts as a square of AppState.photoSize until bind knows the photo's dimensions.
        laypr.width = AppState.photoSize;
        laypr.height = AppState.photoSize;
        imageView.setLayoutParams(laypr);

        // Stores the holder on its view so that code holding only the view can reach it through
        // getTag.
        itemView.setTag(this);
    }

    @Override
    public void bind(final IMMessage message) {
        timeView.setText(message.mimeType);

        // url and thumbUrl are parsed as the photo's width and height. A null or non-numeric value
        // throws, and the thumbnail falls back to the default square with CENTER_CROP.
        try {
            int originWidth = Integer.valueOf(message.url);
            int originHeight = Integer.valueOf(message.thumbUrl);

            // A zero or negative dimension is treated like unparsable input: a photoSize square
            // with CENTER_CROP.
            if (originWidth > 0 && originHeight > 0) {
                RelativeLayout.LayoutParams laypr = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

                // Fit the longer side to AppState.photoSize and keep the aspect ratio. With
                // 300: 800x600 gives scale 1.33 and 300x225; 600x800 gives scale 0.75 and 225x300;
                // a square takes the else branch and stays 300x300.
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

                // The box already matches the photo's ratio, so FIT_XY fills it without cropping.
                imageView.setScaleType(ScaleType.FIT_XY);

            } else {
                RelativeLayout.LayoutParams laypr = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                laypr.width = AppState.photoSize;
                laypr.height = AppState.photoSize;
                imageView.setLayoutParams(laypr);

                imageView.setScaleType(ScaleType.CENTER_CROP);
            }
        } catch (Exception e) {
            RelativeLayout.LayoutParams laypr = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            laypr.width = AppState.photoSize;
            laypr.height = AppState.photoSize;
            imageView.setLayoutParams(laypr);

            imageView.setScaleType(ScaleType.CENTER_CROP);
        }

        // The CODE_TYPE 1 layout shows the current user's cached contact pinyin, when the contact
        // exists, coloured by user id, plus a broadcast icon when version is above zero.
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

        // While the photo is uploading, poll its progress every 100 ms
        if (IntPairCache.Holder.getInstance().contains(message.sequence)) {
            // Ticks arrive on the Timer's own thread, so the task only posts to handler; the
            // posted runnable re-reads the cache on every tick.
            TimerTask task = new TimerTask() {

                @Override
                public void run() {

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // At 100 the entry is removed, the timer stopped and the ring hidden;
                            // if the entry disappears first, polling stops in the same way.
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

            // Assigned before schedule, because the first tick fires immediately (delay 0) and
            // dereferences handler.
            handler = new Handler();
            // Cancels a timer left by an earlier bind before replacing it, so only one timer polls
            // this row.
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            timer = new Timer();
            timer.schedule(task, 0, 100);
        } else {
            // Not uploading: stop any earlier timer, drop its queued updates and hide the ring, so
            // a recycled row does not show another message's progress.
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            uploadProgress.setVisibility(View.GONE);
            uploadLayout.setVisibility(View.GONE);
        }

        // Resets the resend button and status icon visibility on every bind before the switch
        // applies the message's state.
        resendButton.setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);
        // Any duration not listed leaves the status icon's image as the previous bind left it.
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
                // For directions 4 and 2 the sent state shows no icon, although the sent image is
                // still assigned.
                if (message.direction == 4 || message.direction == 2) {
                    statusView.setVisibility(View.GONE);
                }

                statusView.setImageResource(R.drawable.azstack_message_sent);
                break;
            case 3:
                statusView.setImageResource(R.drawable.azstack_message_delivered);
                break;
        }

        // Caches in memory and on disk, and uses the same loading drawable while loading, for an
        // empty URI and on failure.
        DisplayImageOptions defaultOpt = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .resetViewBeforeLoading(true).showImageOnLoading(R.drawable.azstack_photo_loading)
                .showImageForEmptyUri(R.drawable.azstack_photo_loading).showImageOnFail(R.drawable.azstack_photo_loading)
                .resetViewBeforeLoading(true).build();

        imageUri = message.source;
        String file = message.fileName;
        if (file != null && file.length() > 10 && !file.equals(imageUri)) {
            imageUri = "file://" + file;
        }

        // loadImage is not tied to imageView, so onLoadingComplete assigns the bitmap itself. The
        // URI check in each callback keeps a slow load for a previously bound message from
        // changing this row.
        AppImageLoader.getInstance().loadImage(imageUri, defaultOpt, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (imageUri.equals(SendPhotoRow.this.imageUri)) {
                    loadingBar.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (imageUri.equals(SendPhotoRow.this.imageUri)) {
                    loadingBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (imageUri.equals(SendPhotoRow.this.imageUri)) {
                    imageView.setImageBitmap(loadedImage);
                    loadingBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (imageUri.equals(SendPhotoRow.this.imageUri)) {
                    loadingBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        });

        this.getContentView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (message != null) {
                    // The viewer is given the other party's id: the receiver when the current user
                    // is the sender, otherwise the sender.
                    int userId = message.senderId;
                    int currentUser = com.ralvono.util.AppState.currentUserId;
                    if (currentUser == userId) {
                        userId = message.receiverId;
                    }
                    Intent intent = new Intent(context, ViewPagerPhotoActivity.class);

                    intent.putExtra("currentPhoto", message.sequence);
                    intent.putExtra("message", message);
                    intent.putExtra("userId", userId);
                    // chatType is derived from direction as 1→1, 3→2, 2→3, 4→4; other directions
                    // send no chatType extra.
                    if (message.direction == 1) {
                        intent.putExtra("chatType", 1);
                    } else if (message.direction == 3) {
                        intent.putExtra("chatType", 2);
                    } else if (message.direction == 2) {
                        intent.putExtra("chatType", 3);
                    } else if (message.direction == 4) {
                        intent.putExtra("chatType", 4);
                    }
                    // Starting an activity from a context that is not an Activity needs a new
                    // task, and context is not required to be one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });

        uploadProgress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Tapping the ring cancels the upload task stored under this sequence and
                    // broadcasts its deletion. If the lookup, the cast or cancel throws, the
                    // exception is only printed and nothing is broadcast.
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
