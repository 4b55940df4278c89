/*
 * Shows one image full-screen with pinch zoom, loaded by Universal Image Loader from the
 * "path_ext" value, with a spinner while it loads. If loading fails, the screen closes. A single
 * tap toggles the header bar, and a two-second timer hides the header unless headerPinned is true.
 * Both paths come from the intent extras, or from the saved state when the intent has none, and
 * are written back when state is saved.
 */
package com.ralvono.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;

import com.ralvono.R;
import com.ralvono.util.Worker;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ReviewPhotoActivity extends CusActionbarActivity implements
		Worker {

	/**
	 * Only photoPathExt is handed to the loader; photoPath is just carried through restore and
	 * save.
	 */
	private String photoPath = "",photoPathExt="";
	private View header;
	private ProgressBar progressBar;
	private boolean headerPinned = false;
	private ImageViewTouch imageView;
	/**
	 * RGB_565 uses two bytes per pixel against four for ARGB_8888, which halves the memory of a
	 * large photo. Caching in memory and on disk lets a reopened photo skip loading again.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder() 
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.azstack_view_photo);

		progressBar = (ProgressBar) findViewById(R.id.pr_loading);
		Bundle bundle = getIntent().getExtras();
		// Intent extras win; saved state is read only when the intent carries no extras bundle at
		// all.
		if (bundle != null) {
			photoPath = bundle.getString("path");
			photoPathExt = bundle.getString("path_ext");
		} else if (savedInstanceState != null) {
			photoPath = savedInstanceState
					.getString("path");
			photoPathExt = savedInstanceState
					.getString("path_ext");
		}

		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		header = findViewById(R.id.v_header);

		imageView = ((ImageViewTouch) findViewById(R.id.im_photo));
		// FIT_TO_SCREEN scales the bitmap so the whole image is visible before any zoom.
		imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

		imageView.setSingleTapListener(
		        new ImageViewTouch.OnImageViewTouchSingleTapListener() {
		            
		            @Override
		            public void onSingleTapConfirmed() {
		            	if (header.getVisibility() == View.VISIBLE) {
		    				header.setVisibility(View.GONE);
		    			} else {
		    				header.setVisibility(View.VISIBLE);
		    			}		            	
		            }
		});

		ImageLoader.getInstance().displayImage(photoPathExt,imageView,displayOptions,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						progressBar.setVisibility(View.VISIBLE);
					}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						progressBar.setVisibility(View.GONE);
						// On failure the activity closes rather than staying open on an empty
						// viewer.
						finish();
					}
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						progressBar.setVisibility(View.GONE);
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						progressBar.setVisibility(View.GONE);
					}
				});

		// Runs 2000 ms with a 1000 ms tick. onTick is empty, so the only effect is onFinish about
		// two seconds after creation.
		CountDownTimer t = new CountDownTimer(2000, 1000) {
			
			@Override
			public void onTick(long arg0) {
				
			}
			
			@Override
			public void onFinish() {
				// When headerPinned is true, the header stays as the user last left it.
				if (!headerPinned) {
					header.setVisibility(View.GONE);
				}				
			}
		};
		
		t.start();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same keys onCreate reads, so a recreated activity without extras can reload the
		// same image.
		outState.putString("path", photoPath);
		outState.putString("path_ext", photoPathExt);
	}
	
	
}
