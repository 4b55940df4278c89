/*
 * Builds and fills one chat row showing a photo message, and opens a full-screen photo viewer when
 * the row is tapped. The constructor inflates one of two layouts chosen by VStackOptions.CODE_TYPE
 * and caches its child views. bind must follow the constructor and may run again whenever the row
 * is reused for another message. Each bind resizes the image view from the message's stated
 * dimensions, fills the sender name and starts an asynchronous image load. The load's callbacks
 * update the shared imageView and loadingBar only while imageUri still matches, and bind finally
 * replaces the click listener with one that captures the new message.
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

public final class PhotoRowTo extends MessageHolder {
    
    /**
     * Receives message.mimeType on each bind.
     */
    private TextView timeView;
    
    ImageView imageView;
    
    /**
     * Looked up only in the type 1 layout, so it stays null when CODE_TYPE is 0.
     */
    private ImageView broadcastView;
    
    ProgressBar loadingBar;
    
    /**
     * URI of the most recent bind. The loader callbacks compare against it, so a load started for
     * an earlier message on this reused row leaves the views alone.
     */
    String imageUri;
    
    /**
     * Kept to start the photo viewer from the click listener.
     */
    Context context;
    
    private TextView nameView;
    
    /**
     * The image view starts as a square of AppState.photoSize per side, and bind may reshape it
     * for each message.
     */
    @SuppressLint("InflateParams")
	public PhotoRowTo(final Context context, final LayoutInflater inflater) {
        this.context = context;
        // Only CODE_TYPE 0 and 1 inflate a layout, and the lookups below need itemView set by one
        // of them.
        if(VStackOptions.CODE_TYPE == 0)
        	 itemView = inflater.inflate(R.layout.azstack_row_photo_to, null);
        else if(VStackOptions.CODE_TYPE == 1) {
       	 itemView = inflater.inflate(R.layout.emma_row_photo_to, null);
       	broadcastView = (ImageView) itemView.findViewById(R.id.imv_broadcast);
        }
        
        timeView = (TextView) itemView.findViewById(R.id.tv_time);
        loadingBar = (ProgressBar) itemView.findViewById(R.id.pr_loading);
        imageView = (ImageView) itemView.findViewById(R.id.im_file);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        // The cast requires the image's parent in both layouts to be a RelativeLayout, and bind
        // repeats the same cast.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        params.width = AppState.photoSize;
        params.height = AppState.photoSize;
        imageView.setLayoutParams(params);
        // Stores the holder on its view, so code holding only the view can get the holder back
        // through getTag.
        itemView.setTag(this);
    }
    
    @Override
	public void bind(final IMMessage message) {
        timeView.setText(message.mimeType);
        
        // message.url and message.thumbUrl are parsed as pixel width and height. If either is not
        // a number, the view falls back to the full square, cropped to fill it.
        try {
            // Integer.valueOf throws NumberFormatException on null or non-numeric text, which
            // lands in the catch below.
            int imageWidth = Integer.valueOf(message.url);
            int imageHeight = Integer.valueOf(message.thumbUrl);
            
            // Zero or negative dimensions also fall back to the square.
            if (imageWidth > 0 && imageHeight > 0) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                
                // fit the longer side to the fixed size, keeping the aspect ratio
                float ratio = imageWidth / (float) imageHeight;
                
                // Example with photoSize 300: an 800x400 image has ratio 2.0 and becomes 300x150,
                // and a 400x800 image has ratio 0.5 and becomes 150x300. A square image has ratio
                // 1, takes the else branch and stays 300x300.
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
                // FIT_XY does not distort here because the view already has the image's
                // proportions. The truncating int casts can shorten one side by less than a pixel.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                params.width = AppState.photoSize;
                params.height = AppState.photoSize;
                imageView.setLayoutParams(params);
                // CENTER_CROP fills the square without distortion by cutting off whatever
                // overflows.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        } catch (Exception ex) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            params.width = AppState.photoSize;
            params.height = AppState.photoSize;
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        
        // Type 0 names only rows with direction 3 or 2, reading the contact id from message.width.
        // Other directions leave nameView unchanged.
        if(VStackOptions.CODE_TYPE == 0) {
	        if (message.direction == 3 || message.direction == 2) {
	        	int id = message.width;
	            AzContact contact = ContactIdCache.getInstance().getContactById(id);
	            if (contact != null)
	                nameView.setText(contact.getDisplayName());
	        }
        }
        else if(VStackOptions.CODE_TYPE == 1) {
        	// Type 1 names every row after senderId by default, and also tints the name with
        	// ColorPalette.colorAt of the same id.
        	int senderId = message.senderId;
        	if(message.direction == 3 || message.direction == 2)
        		senderId = message.width;
        	AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
            if (contact != null) {
                nameView.setText(contact.getDisplayName());
                nameView.setTextColor(ColorPalette.instance.colorAt(senderId));
            }
        }
        
        // The options cache the bitmap in memory and on disk, and use one drawable for loading,
        // for an empty URI and for failure.
        final DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.azstack_photo_loading)
                .showImageForEmptyUri(R.drawable.azstack_photo_loading)
                .showImageOnFail(R.drawable.azstack_photo_loading)
                .resetViewBeforeLoading(true)
                .build();
        
        // prefer the local file when one is known
        imageUri = message.source;
        // A fileName of ten characters or fewer, or one equal to source, keeps the remote source.
        if (message.fileName != null && message.fileName.length() > 10 && !message.fileName.equals(imageUri)) {
        	imageUri = "file://" + message.fileName;
        }
        // loadImage is given no view, so the callbacks below set the bitmap and toggle visibility
        // themselves.
        AppImageLoader.getInstance().loadImage(imageUri, displayImageOptions, new ImageLoadingListener() {
            
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // The callback parameter shadows the field, hence the qualified
                // PhotoRowTo.this.imageUri. A mismatch means the row was rebound, and the result
                // is dropped.
                if (imageUri.equals(PhotoRowTo.this.imageUri)) {
                    loadingBar.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the image's layout space while the bar
                    // shows.
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
            
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (imageUri.equals(PhotoRowTo.this.imageUri)) {
                    loadingBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
            
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (imageUri.equals(PhotoRowTo.this.imageUri)) {
                    imageView.setImageBitmap(loadedImage);
                    loadingBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
            
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (imageUri.equals(PhotoRowTo.this.imageUri)) {
                    loadingBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Setting the listener on every bind replaces the previous one, so a tap always acts on
        // the message bound last.
        getContentView().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                if (message != null) {
                    // userId is the receiver when the sender equals AppState.currentUserId,
                    // otherwise the sender.
                    int userId = message.senderId;
                    if (message.senderId == AppState.currentUserId) {
                        userId = message.receiverId;
                    }
                    
                    Intent intent = new Intent(PhotoRowTo.this.context, ViewPagerPhotoActivity.class);
                    // The viewer receives message.sequence as the photo to open and the whole
                    // message as an extra. This overload of putExtra requires IMMessage to be
                    // Serializable or Parcelable.
                    intent.putExtra("currentPhoto", message.sequence);
                    intent.putExtra("message", message);
                    intent.putExtra("userId", userId);
                    // Maps direction 1, 3, 2 and 4 to chatType 1, 2, 3 and 4. Any other direction
                    // sends no chatType extra.
                    if (message.direction == 1) {
                        intent.putExtra("chatType", 1);
                    } else if (message.direction == 3) {
                        intent.putExtra("chatType", 2);
                    } else if (message.direction == 2) {
                        intent.putExtra("chatType", 3);
                    } else if (message.direction == 4) {
                        intent.putExtra("chatType", 4);
                    }
                    
                    // Needed for startActivity when the stored context is not an Activity, since
                    // such a context has no task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PhotoRowTo.this.context.startActivity(intent);
                }
            }
        });
    }
    
    @Override
	public View getView() {
        // Returns the view inflated in the constructor, the same one tagged with this holder.
        return itemView;
    }
    
}
