/*
 * Shows a sticker that the current user sent, with its delivery status and a resend button. The
 * constructor builds the loader options, inflates the layout for VStackOptions.CODE_TYPE and sizes
 * the sticker frame from the screen width. Each bind sets the sender name for type 1 and maps
 * message.duration to a status icon. It then resolves the sticker image from a drawable, a local
 * file or a remote URL, and loads it asynchronously. boundUrl records the URL of the latest bind,
 * so callbacks from loads started for an earlier message leave the reused views alone.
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

import java.io.File;

public final class StickerSendRow extends MessageHolder {

    private TextView timeView;

    ImageView imageView;

    private ImageView statusView;

    private View fileView;

    private View resendButton;

    ProgressBar loadingBar;

    /**
     * Found only in the type 1 layout, and bind reads it only for type 1.
     */
    private ImageView broadcastView;

    private TextView nameView;

    /**
     * Built once per holder and reused by every bind. RGB_565 stores two bytes per pixel and has
     * no alpha channel.
     */
    private DisplayImageOptions imageOptions;

    /**
     * URL chosen by the most recent bind. The loader callbacks compare their own request against
     * it.
     */
    private String boundUrl;

    @SuppressLint("InflateParams")
	public StickerSendRow(final LayoutInflater inflater) {
    	imageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .build();
    	
    	if(VStackOptions.CODE_TYPE == 0)
        	 itemView = inflater.inflate(R.layout.azstack_row_sticker_send, null);
        else if(VStackOptions.CODE_TYPE == 1) {
        	 itemView = inflater.inflate(R.layout.emma_row_sticker_send, null);
        	 broadcastView = (ImageView) itemView.findViewById(R.id.imv_broadcast);
        }
    	
        timeView = (TextView) itemView.findViewById(R.id.tv_time);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        loadingBar = (ProgressBar) itemView.findViewById(R.id.pr_loading);
        imageView = (ImageView) itemView.findViewById(R.id.im_file);
        statusView = (ImageView) itemView.findViewById(R.id.im_status_sent);
        resendButton = itemView.findViewById(R.id.btn_resend);
        fileView = itemView.findViewById(R.id.v_file);
        
        // The two layouts give fileView different parents, so the matching LayoutParams class must
        // be cast. For a screen 1080 pixels wide, the frame becomes 540 wide and 360 tall.
        if(VStackOptions.CODE_TYPE == 0) {
	        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fileView.getLayoutParams();
	        lp.height = AppState.screenSize.x / 3;
	        lp.width = AppState.screenSize.x / 2;
	        fileView.setLayoutParams(lp);
        } else if(VStackOptions.CODE_TYPE == 1) {
        	final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fileView.getLayoutParams();
	        lp.height = AppState.screenSize.x / 3;
	        lp.width = AppState.screenSize.x / 2;
	        fileView.setLayoutParams(lp);
        }
        itemView.setTag(this);
    }

    @Override
	public void bind(final IMMessage message) {
    	if(VStackOptions.CODE_TYPE == 1) {
    		// Sent rows always carry the current user's name and colour, and the colour is set
    		// even when no contact is cached.
    		AzContact contact = ContactIdCache.getInstance().getContactById(AppState.currentUserId);
            if (contact != null)
                nameView.setText(contact.getDisplayName());
            nameView.setTextColor(ColorPalette.instance.colorAt(AppState.currentUserId));
    	
	        // A positive message.version shows the broadcast marker, and any other value hides it.
	        if (message.version > 0) {
	            broadcastView.setVisibility(View.VISIBLE);
	        } else {
	            broadcastView.setVisibility(View.GONE);
	        }
    	}
        timeView.setText(message.mimeType);
        // Resend is hidden first so that only -3 shows it on a reused row. Durations outside the
        // listed cases leave the status icon's image as it was.
        resendButton.setVisibility(View.GONE);
        statusView.setVisibility(View.VISIBLE);
            // -2 hides the icon. 2 hides it for directions 4 and 2, yet still sets the sent image.
            switch (message.duration) {
                case -3:
                    statusView.setImageResource(R.drawable.azstack_message_error);
                    resendButton.setVisibility(View.VISIBLE);
                    break;
                case -2:
                    statusView.setVisibility(View.GONE);
                    break;
                case -1:
                    statusView.setImageResource(R.drawable.azstack_message_block);
                    break;
                case 1:
                    statusView.setImageResource(R.drawable.azstack_message_sending);

                    break;
                case 2:
                    if (message.direction == 4
                            || message.direction == 2) {
                        statusView.setVisibility(View.GONE);
                    }
                    statusView.setImageResource(R.drawable.azstack_message_sent);
                    break;
                case 3:
                    statusView.setImageResource(R.drawable.azstack_message_delivered);
                    break;
            }
        
        // message.errorCode serves as the sequence that picks the source. 1 means built-in
        // drawables, and any other value becomes a folder and URL segment.
        int sequence = message.errorCode;
        // Title must not be null. For example, "7" becomes "007.png" and "42" becomes "042.png".
        // Titles of three or more characters are used unchanged, so for the built-in path they
        // must already contain a dot.
        String title = message.title;
        // short sticker numbers are zero-padded to a three-digit png name
        if (title.length() == 1) {
            title = "00" + title + ".png";
        } else if (title.length() == 2) {
            title = "0" + title + ".png";
        }
        
        String imageUrl = "";
        if (sequence == 1) {
            // built-in stickers come from drawables, falling back to the last one
            String imageNo = title.substring(0, title.indexOf('.'));
            // "007" parses to 7 and gives index 6. If parsing fails, the index stays 1, the second
            // entry.
            int indexSticker = 1;
            try {
                indexSticker = Integer.valueOf(imageNo) - 1;
            } catch (NumberFormatException numberFormateException) {
                numberFormateException.printStackTrace();
            }

            // Indexes past the end fall back to the last small sticker.
            if (indexSticker < Urls.StickerResources.stickerIdsSmall.length) {
                imageUrl = "drawable://" + Urls.StickerResources.stickerIdsSmall[indexSticker];
            } else {
                imageUrl = "drawable://" + Urls.StickerResources.stickerIdsSmall[Urls.StickerResources
                        .stickerIdsSmall.length
                        - 1];
            }
        } else {
            // The relative path joins currentUsername, sequence and title with slashes. For
            // sequence 5 and title "012.png", it ends in "/5/012.png".
            File file = new File(AppState.currentUsername + "/" + sequence + "/" + title);
            if (file.exists()) {
                imageUrl = "file://" + AppState.currentUsername + "/" + sequence + "/" + title;
            } else {
                // Without a local copy, the URL is Urls.stickerUrl followed by the sequence and
                // title.
                imageUrl = Urls.stickerUrl + sequence + "/" + title;
            }
        }

        boundUrl = imageUrl;
        // Each bind's listener captures its own URL. When a callback runs, boundUrl may belong to
        // a newer bind, and then the callback returns early.
        final String requestUrl = imageUrl;
        // Clears the previous sticker at once, since loadImage never touches imageView itself.
        imageView.setImageDrawable(null);
        AppImageLoader.getInstance().loadImage(imageUrl, imageOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                if (!requestUrl.equals(boundUrl)) return;
                loadingBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (!requestUrl.equals(boundUrl)) return;
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (!requestUrl.equals(boundUrl)) return;
                loadingBar.setVisibility(View.GONE);
                // Only the completion callback of the current request draws the bitmap.
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (!requestUrl.equals(boundUrl)) return;
                loadingBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
	public View getView() {
        // Returns the view inflated in the constructor.
        return itemView;
    }

}
