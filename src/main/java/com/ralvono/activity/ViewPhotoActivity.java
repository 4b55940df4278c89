/*
 * Shows one photo full-screen with pinch zoom and lets the user save a local copy. The path comes
 * from the launching intent or, failing that, from saved state. Universal Image Loader draws the
 * photo into the zoomable view while the progress bar tracks loading, and a failed load closes the
 * screen. The download button works out localPath and runs a BackgroundTask with this activity as
 * its Worker: start shows a progress dialog, doWork fetches photoPath into localPath and end
 * reports the saved file. Single taps toggle the header bar, which also hides itself two seconds
 * after creation unless keepHeaderVisible is set.
 */
package com.ralvono.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.Worker;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class ViewPhotoActivity extends CusActionbarActivity implements Worker{

	private ImageViewTouch photoView;
	private ProgressBar loadingBar;
	private String photoPath = "";
	private View header;
	private boolean keepHeaderVisible = false;
	/**
	 * Memory and disk caching are on, and the same loading drawable is shown while loading, for an
	 * empty URI and after a failure.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisk(true)	
	.resetViewBeforeLoading(true)
	.showImageOnLoading(R.drawable.azstack_photo_loading)
	.showImageForEmptyUri(R.drawable.azstack_photo_loading)
	.showImageOnFail(R.drawable.azstack_photo_loading)
	.resetViewBeforeLoading(true)
	.build();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.azstack_view_photo);
		loadingBar = (ProgressBar) findViewById(R.id.pr_loading);
		Bundle bundle = getIntent().getExtras();
		// Intent extras take priority over saved state; extras without the key leave photoPath
		// null, which the download click checks for.
		if(bundle!=null){
			photoPath = bundle.getString("photo_path");
		} else if(savedInstanceState!=null) {
			photoPath = savedInstanceState.getString("photo_path");
		}
		header = findViewById(R.id.v_header);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.btn_download).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(downloadEnabled) {
					if(AzStackUtils.isOnlineNotRoaming(getBaseContext())){
						if(photoPath!=null && photoPath.length()>0){
							String fileName = System.currentTimeMillis() + ".jpg";
							String[] parts = photoPath.split("/");
							if(parts.length>0){
								fileName = parts[parts.length-1];
							}
							if(!fileName.endsWith(".jpg")){
								fileName += ".jpg";
							}
							// The copy goes into the "picture" sub-cache directory, and localPath
							// must be set here before the task starts because doWork and end both
							// read it.
							localPath = AzStackUtils.getSubCacheDir(ViewPhotoActivity.this, "picture") + "/" + fileName;
							new BackgroundTask(ViewPhotoActivity.this).execute();
						}
					} else{
						AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_no_connection));
					}
				}
			}
		});
		photoView = (ImageViewTouch) findViewById(R.id.im_photo);
		photoView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		photoView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
			
			@Override
			public void onSingleTapConfirmed() {
				if(header.getVisibility()==View.VISIBLE){
					header.setVisibility(View.GONE);
				} else{
					header.setVisibility(View.VISIBLE);
				}
			}
		});
		ImageLoader.getInstance().displayImage(photoPath, photoView,displayOptions,new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					loadingBar.setVisibility(View.VISIBLE);	
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {	
					// Clearing downloadEnabled makes any later tap on the download button do
					// nothing.
					downloadEnabled = false;
					loadingBar.setVisibility(View.GONE);
					finish();
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					loadingBar.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					loadingBar.setVisibility(View.GONE);
				}
			});
		
		// One two-second countdown whose ticks are ignored; onFinish hides the header once, and
		// taps can still show it again afterwards.
		CountDownTimer timer = new CountDownTimer(2000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {}
			
			@Override
			public void onFinish() {
				if(!keepHeaderVisible) header.setVisibility(View.GONE);				
			}
		};
		timer.start();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored so that onCreate can restore the path from saved state when the intent carries no
		// extras.
		outState.putString("photo_path", photoPath);
	};
	
	@Override
	public void start() {
		showProgressResId(R.string.azstack_loading);
	}

	@Override
	public void doWork(Object... params) {
		String from = photoPath;
		String to = localPath;
		File file = new File(to);
		// An existing file at localPath is reused without another download, so saving the same
		// photo twice fetches it once; the download result is not checked here.
		if(!file.exists()){
			AzStackUtils.downloadFile(to, from);
		}
	}

	@Override
	public void end(Object[] results) {
		dismissProgressDialog();
		String path = localPath;
		// The done toast and the media scan run whatever doWork did, and the toast names the
		// folder as the app name followed by /picture.
		AzStackUtils.showCenteredToast(ViewPhotoActivity.this,
				getString(R.string.azstack_done_download, VStackClient.getInstance().getAppName() + "/picture"));
		AzStackUtils.scanMediaFile(path, ViewPhotoActivity.this);
	}
	
	private String localPath = "";
	private boolean downloadEnabled = true;
	
}
