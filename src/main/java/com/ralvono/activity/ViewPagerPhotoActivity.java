/*
 * Pages through photo messages full screen with a header that hides itself and a download button.
 * onCreate picks the list by the chatType extra: messageDao queries for types 1, 2 and 4, a filter
 * over ChatRoomActivity.messageList for 3, or a parcelable extra otherwise. It then moves to the
 * page whose sequence matches the currentPhoto extra. A download sets photoUrl, asks for
 * write-storage permission on API 23 and above (request 100), builds localPath in a "picture"
 * cache folder and runs a BackgroundTask with this activity as Worker. start shows a progress
 * dialog, doWork fetches the file unless it already exists, and end dismisses the dialog, shows a
 * toast and scans the file into the gallery.
 */
package com.ralvono.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.adapter.PhotoPagerAdapter;
import com.ralvono.database.model.IMMessage;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.Worker;
import com.ralvono.view.CusViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViewPagerPhotoActivity extends CusActionbarActivity
        implements Worker {

    /**
     * The pager's page index is also the index into this list.
     */
    ArrayList<IMMessage> photos;
    CusViewPager pager;
    View headerView;

    private CountDownTimer hideTimer;
    private PhotoPagerAdapter photoAdapter;
    private FrameLayout homeButton;
    private FrameLayout downloadButton;

    private int userId;
    private int currentPhotoId;
    /**
     * Set by the adapter's download callback or the download button just before downloadPhoto, and
     * read again in doWork.
     */
    String photoUrl = "";
    /**
     * Computed in downloadPhoto and read by doWork and end.
     */
    private String localPath = "";
    private int chatType = 0;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.azstack_activity_view_pager_photo);

        Intent i = getIntent();
        chatType = i.getIntExtra("chatType", 0);
        userId = i.getIntExtra("userId", 0);
        currentPhotoId = i.getIntExtra("currentPhoto", 0);

        if (chatType == 1) {
            photos = (ArrayList)AppState.messageDao.getPhotoMessages(userId, 1);
        } else if (chatType == 2) {
            photos = (ArrayList)AppState.messageDao.getPhotoMessages(userId, 3);
        } else if (chatType == 3) {
            photos = new ArrayList<>();
            for (int k = 0; k < ChatRoomActivity.messageList.size(); k++) {
                // Chat type 3 keeps only messages of type 3, 4 or 11 from ChatRoomActivity's
                // static list.
                if (ChatRoomActivity.messageList.get(k).type == 3
                        || ChatRoomActivity.messageList.get(k).type == 4
                        || ChatRoomActivity.messageList.get(k).type == 11) {
                    photos.add(ChatRoomActivity.messageList.get(k));
                }
            }
        } else if (chatType == 4) {
            photos = (ArrayList)AppState.messageDao.getPhotoMessages(userId, 4);
        } else {
            // Any other chat type takes the list passed in the "listPhoto" extra.
            photos = i.getParcelableArrayListExtra("listPhoto");
        }

        headerView = findViewById(R.id.v_header);
        pager = (CusViewPager) findViewById(R.id.view_pager);

        photoAdapter = new PhotoPagerAdapter(this, photos, new PhotoPagerAdapter.PhotoActionListener() {
            @Override
            public void onImageTapped() {
                // A tap toggles the header; showing it restarts the timer so it hides again after
                // two seconds.
                if (headerView.getVisibility() == View.VISIBLE) {
                    headerView.setVisibility(View.GONE);
                } else {
                    headerView.setVisibility(View.VISIBLE);

                    startHideTimer();
                }
            }

            @Override
            public void onDownloadClicked(String photoPath) {
                // The adapter supplies the path directly instead of the current page's fileName.
                photoUrl = photoPath;
                downloadPhoto();
            }

            @Override
            public void onImageReady(final ImageViewTouch touch) {
                touch.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Touches go to the image view (the pager sees them first, see
                        // CusViewPager), and returning true consumes them here.
                        touch.onTouchEvent(event);
                        return true;
                    }
                });
            }
        });

        pager.setAdapter(photoAdapter);
        // The loop does not stop at a match, so the last match wins; with no match the pager stays
        // on page 0.
        for (int k = 0; k<photos.size(); k++) {
            if (photos.get(k).sequence == currentPhotoId) {
                pager.setCurrentItem(k);
            }
        }

        homeButton = (FrameLayout) findViewById(R.id.btn_home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewPagerPhotoActivity.this.onBackPressed();
            }
        });

        downloadButton = (FrameLayout) findViewById(R.id.btn_download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only proceeds when AzStackUtils.isOnlineNotRoaming reports a usable connection;
                // otherwise a no-connection toast is shown.
                if (AzStackUtils.isOnlineNotRoaming(getBaseContext())) {
                    try {
                        // Downloads the page currently shown; an out-of-range index is caught and
                        // only printed.
                        photoUrl = photos.get(pager.getCurrentItem()).fileName;
                        downloadPhoto();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_no_connection));
                }
            }
        });

        // Starts the countdown so the header shown on open hides on its own.
        startHideTimer();
    }

    final void startHideTimer() {
        // Cancelling the previous timer keeps only one countdown pending, so repeated taps reset
        // the two seconds.
        if (hideTimer != null) {
            hideTimer.cancel();
        }

        // Runs for 2000 ms with 1000 ms ticks; the ticks are unused and only onFinish matters.
        hideTimer = new CountDownTimer(2000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                headerView.setVisibility(View.GONE);
            }
        };
        hideTimer.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        boolean granted = false;
        // granted is true only when the array is non-empty and every result is granted.
        if (grantResults.length > 0) {
            for (int per: grantResults) {
                if (per != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }

                granted = true;
            }
        }
        switch (requestCode) {
            // Code 100 comes from downloadPhoto; photoUrl is still set, so the download resumes
            // after a grant.
            case 100: {
                if (granted) {
                    downloadPhoto();
                }
                return;
            }
        }
    }

    final void downloadPhoto() {
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissions = new ArrayList<>();
            // Only write access is needed to save into the cache folder.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (permissions.size() > 0) {
                String[] per = new String[permissions.size()];
                for (int k = 0; k<permissions.size(); k++) {
                    per[k] = permissions.get(k);
                }

                ActivityCompat.requestPermissions(this, per, 100);
                // Returns so no download starts until onRequestPermissionsResult calls this method
                // again.
                return;
            }
        }

        // A null or empty photoUrl makes this a no-op.
        if (photoUrl != null && photoUrl.length() > 0) {
            String fileName = System.currentTimeMillis() + ".jpg";
            // "x/y/cat.png" gives "cat.png", then ".jpg" is appended to make "cat.png.jpg"; the
            // timestamp name survives only when the split is empty, as for "/".
            String[] arrayName = photoUrl.split("/");
            if (arrayName.length > 0) {
                fileName = arrayName[arrayName.length - 1];
            }
            if (!fileName.endsWith(".jpg")) {
                fileName += ".jpg";
            }
            localPath = AzStackUtils.getSubCacheDir(this, "picture") + "/" + fileName;


            // A new BackgroundTask is created for every download.
            BackgroundTask backgroundTask = new BackgroundTask(this);
            backgroundTask.execute();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void start() {
        showProgressResId(R.string.azstack_loading);
    }

    @Override
    public void doWork(Object... params) {
        // Values are read from the fields when the work runs, so they reflect the last
        // downloadPhoto call.
        String url = photoUrl;
        String local = localPath;
        File f = new File(local);
        // An existing file at localPath is reused without downloading again.
        if (!f.exists()) {
            AzStackUtils.downloadFile(local, url);
        }
    }

    @Override
    public void end(Object[] result) {
        dismissProgressDialog();
        //Scan media to photo gallery
        String mediaFile = localPath;
        // The toast names the app's "picture" folder, and the scan then makes the saved file
        // visible in the gallery.
        AzStackUtils.showCenteredToast(this, getString(R.string.azstack_done_download, VStackClient.getInstance().getAppName() + "/picture"));
        AzStackUtils.scanMediaFile(mediaFile, this);
    }
}
