/*
 * Shows one sticker set, passed in the "sticker_set" extra, and lets the user download it, cancel
 * a running download, or delete a downloaded set. A download click starts a BackgroundTask given
 * this activity. doWork fetches the set's zip over HTTP into the ".sticker" cache subdirectory,
 * unzips it there, rescales its PNGs and broadcasts DONE_LOAD_STICKER. The click handler and
 * doWork share the downloading, downloaded and cancelled flags: the read loops in doWork and unzip
 * poll cancelled, and back is ignored while downloading is true. Deleting removes the folder named
 * by the set id and broadcasts DONE_DELETE_STICKER.
 */
package com.ralvono.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.database.model.StickerSet;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.BackgroundTask;
import com.ralvono.util.BitmapLoader;
import com.ralvono.util.NotificationAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The activity passes itself both to setOnClickListener and to new BackgroundTask, so onClick,
 * start, doWork and end are all its own overrides.
 */
public class StickerDetailActivity extends CusActionbarActivity {

    /*
     * UI
     */
    View loadingView;
    Button downloadButton;
    /**
     * The progress bar and percentage label sit inside loadingView; doWork changes them only
     * through handler posts.
     */
    ProgressBar progressBar;
    TextView percentText;
    /*
     * Extra data
     */
    StickerSet stickerSet;
    /*
     * Download task
     */
    private Handler handler = new Handler();
    /**
     * True from the download click until success, a bad response or cancel. While true, back is
     * ignored. An exception in doWork clears it too.
     */
    boolean downloading = false;
    /**
     * Set only by doWork after a successful unzip and rescale. If a click finds both downloading
     * and downloaded true, it re-sends the done broadcast and closes the screen instead of
     * cancelling.
     */
    private boolean downloaded = false;
    /**
     * Polled by the read loops in doWork and unzip. It is cleared when a download starts and set
     * by a cancel click, a bad response or an exception.
     */
    boolean cancelled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.azstack_activity_sticker_detail);
        Bundle extras = getIntent().getExtras();
        // Intent extras win. The saved state is read only when the intent carries no extras at
        // all.
        if (extras != null) {
            stickerSet = extras.getParcelable("sticker_set");
        } else {
            if (savedInstanceState != null) {
                stickerSet = savedInstanceState.getParcelable("sticker_set");
            }
        }
        getSupportActionBar().setTitle(R.string.azstack_sticker);
        // Loading view
        loadingView = findViewById(R.id.v_loading);
        progressBar = (ProgressBar) findViewById(R.id.pr_loading);
        percentText = (TextView) findViewById(R.id.tv_percent);
        // Download button
        downloadButton = (Button) findViewById(R.id.btn_download);
        // Set id 1 gets no click listener, so its button never downloads or deletes; it only shows
        // a label.
        if (stickerSet.id != 1) {
            downloadButton.setOnClickListener(this);
        }
        // Labels: a downloaded set other than id 1 shows delete, a downloaded id 1 shows
        // downloaded, and any set not downloaded shows download.
        if (stickerSet.isDownloaded) {
            if (stickerSet.id != 1) {
                downloadButton.setText(R.string.azstack_delete);
            } else {
                downloadButton.setText(R.string.azstack_downloaded);
            }
        } else {
            downloadButton.setText(R.string.azstack_download);
        }
        // Sticker name
        TextView stickerName = (TextView) findViewById(R.id.tv_name);
        stickerName.setText(stickerSet.name);
        ImageView miniCover = (ImageView) findViewById(R.id.im_mini_cover);
        // Mini Cover
        getBaseContext();
        AzStackUtils.displayPlaceholderImage(stickerSet.miniCover, miniCover);
        ImageView fullCover = (ImageView) findViewById(R.id.im_full_cover);
        // Full Cover
        getBaseContext();
        AzStackUtils.displayPlaceholderImage(stickerSet.fullCover, fullCover);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the set so onCreate can restore it when the new intent has no extras.
        savedInstanceState.putParcelable("sticker_set", stickerSet);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, so it is ignored during a download; the
            // superclass handler still runs afterwards.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while downloading, so leaving takes a cancel click on the button
        // first.
        if (!downloading) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_download) {
            // There are three paths: not downloaded and idle starts a download; not downloaded and
            // busy cancels or finishes; downloaded asks to delete.
            if (!stickerSet.isDownloaded) {
                if (!downloading) {
                    // cancelled is cleared before the task starts, so a flag left by an earlier
                    // cancel or failure does not stop the new loops at once.
                    cancelled = false;
                    downloading = true;
                    loadingView.setVisibility(View.VISIBLE);
                    progressBar.setProgress(0);
                    // During the download the same button acts as cancel.
                    downloadButton.setText(R.string.azstack_cancel);
                    new BackgroundTask(this).execute();
                } else {
                    if (downloaded) {
                        Intent intent = new Intent(NotificationAction.DONE_LOAD_STICKER.key);
                        intent.putExtra("id", stickerSet.id);
                        LocalBroadcastManager.getInstance(StickerDetailActivity.this).sendBroadcast(intent);
                        finish();
                    } else {
                        // The loops see this flag and stop. The partial folder named by the set id
                        // and its zip are removed right away, while doWork deletes both again
                        // once it notices the flag.
                        cancelled = true;
                        downloading = false;
                        // These are the same zip and folder paths that doWork deletes after
                        // noticing a cancel.
                        File dir = new File(AzStackUtils.getSubCacheDir(this, ".sticker"), String.valueOf(stickerSet.id));
                        File zipFile = new File(AzStackUtils.getSubCacheDir(this, ".sticker"), stickerSet.id + ".zip");
                        AzStackUtils.deleteRecursively(dir);
                        AzStackUtils.deleteFile(zipFile.getPath());
                        loadingView.setVisibility(View.GONE);
                        downloadButton.setText(R.string.azstack_download);
                    }
                }
            } else {
                // Deleting needs confirmation; the negative button dismisses the dialog and does
                // nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.azstack_delete_sticker_set);
                builder.setNegativeButton(R.string.azstack_cancel, null);
                builder.setPositiveButton(R.string.azstack_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File f = new File(AzStackUtils.getSubCacheDir(StickerDetailActivity.this, ".sticker"), String.valueOf(stickerSet.id));
                        boolean status = AzStackUtils.deleteRecursively(f);
                        // Only a successful recursive delete marks the set not downloaded, raises
                        // AppState.stickersChanged and broadcasts the id. Otherwise a toast
                        // reports failure and no state changes.
                        if (status) {
                            AppState.stickersChanged = true;
                            stickerSet.isDownloaded = false;
                            downloadButton.setText(R.string.azstack_download);
                            Intent intent = new Intent(NotificationAction.DONE_DELETE_STICKER.key);
                            intent.putExtra("id", stickerSet.id);
                            LocalBroadcastManager.getInstance(StickerDetailActivity.this).sendBroadcast(intent);
                        } else {
                            AzStackUtils.showCenteredToast(StickerDetailActivity.this, getString(R.string.azstack_del_sticker_fail));
                        }
                    }
                });
                builder.create().show();
            }
        }
    }

    /**
     * Uncompress zip file
     *
     * @param zipFile path of the zip file
     * @param targetDirectory directory the entries are written to
     * @return true if the archive was read through, false if cancelled or on error
     */
    private boolean unzip(String zipFile, String targetDirectory) {
        // If a cancel has already happened, the file is never opened and the result is false.
        boolean status = false;
        if (!cancelled) {
            try {
                FileInputStream fis = new FileInputStream(zipFile);
                ZipInputStream zis = new ZipInputStream(fis);
                ZipEntry ze;
                int size;
                byte[] buffer = new byte[1024];

                // Each entry name is resolved against targetDirectory and used only if its
                // canonical path lies inside it. Outside directories are not created, and outside
                // files are skipped after closeEntry.
                while ((ze = zis.getNextEntry()) != null) {
                    if (ze.isDirectory()) {
                        String dirstr = ze.getName();
                        File dir = new File(targetDirectory, dirstr);
                        if (isInsideDirectory(new File(targetDirectory), dir)) {
                            dir.mkdirs();
                        }
                    } else {
                        if (!cancelled) {
                            if (!ze.isDirectory()) {
                                String path = ze.getName();
                                File unzipFile = new File(targetDirectory, path);
                                if (!isInsideDirectory(new File(targetDirectory), unzipFile)) {
                                    zis.closeEntry();
                                    continue;
                                }
                                // A file of the same name that already exists is overwritten.
                                FileOutputStream fout = new FileOutputStream(unzipFile);
                                // A cancel mid-entry leaves a truncated file. Later entries are
                                // then skipped, and status ends up false.
                                while (!cancelled && (size = zis.read(buffer)) != -1) {
                                    fout.write(buffer, 0, size);
                                }

                                zis.closeEntry();
                                fout.close();
                            }
                        }
                    }
                }
                zis.close();
                // status is true only when every entry was read with no cancel. Any exception goes
                // to the catch and leaves status false.
                status = !cancelled;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test. The appended separator stops a sibling such as "/c/s2/x" from matching base "/c/s".
     * Example: target "/c/s" with entry "../x" gives "/c/x", which does not start with "/c/s/", so
     * the result is false.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Left empty, as is end. The work and its UI updates all happen in doWork.
     */
    @Override
    public void start() {
    }

    /**
     * Runs the whole download. It makes a GET request, streams the body to "<id>.zip" while
     * posting progress, unzips into the ".sticker" directory, rescales the PNGs, then sets the
     * flags and broadcasts DONE_LOAD_STICKER. Views are changed only through handler.post or
     * runOnUiThread.
     */
    @Override
    public void doWork(Object... params) {
        try {
            URL url = new URL(stickerSet.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();
            String path = stickerSet.url;
            AzStackUtils.prepare();

            // Only HTTP 200 proceeds. Any other code takes the else branch, which resets the UI
            // and shows a failure toast.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The zip is named by the set id in the ".sticker" cache subdirectory and replaces
                // any earlier file there.
                File file = new File(AzStackUtils.getSubCacheDir(this, ".sticker"), stickerSet.id + ".zip");
                FileOutputStream fileOutput = new FileOutputStream(file);

                // Get the size of the file
                int totalSize = connection.getContentLength();

                // Variable to store total downloaded data
                int downloadedData = 0;

                // Create a buffer...
                byte[] buffer = new byte[1024];
                int bufferLength; // Used to store a temporary size of the buffer
                InputStream inputStream = connection.getInputStream();

                // The loop ends on a cancel or when read returns -1; because the test is > 0, a
                // read of 0 also ends it.
                while (!cancelled && (bufferLength = inputStream.read(buffer)) > 0) {
                    // Write the data to the file
                    fileOutput.write(buffer, 0, bufferLength);

                    // Add up the size of the downloaded data
                    downloadedData += bufferLength;

                    // The value is captured in a final local so each post shows its own figure.
                    // Example: 51200 of 204800 bytes gives 51200 * 100 / 204800 = 25.
                    final int percent = (downloadedData * 100 / totalSize);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(percent);
                            percentText.setText(percent + "%");
                        }
                    });
                }

                // Close the output stream when complete //
                fileOutput.close();

                // Unzip file
                File unzipDir = AzStackUtils.getSubCacheDir(this, ".sticker");
                // Entries are extracted straight into the ".sticker" directory, which is created
                // first if it is absent.
                if (!unzipDir.exists()) {
                    unzipDir.mkdir();
                }
                // unzip returns false on cancel or error. The zip is then kept, unless the cancel
                // check below removes it.
                boolean check = this.unzip(file.getPath(), unzipDir.getPath());
                if (check) {
                    // delete zip file
                    AzStackUtils.deleteFile(file.getPath());

                    // Scale images to a quarter of the screen width
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    // Each PNG becomes a square whose side is a quarter of the default display
                    // width; a 1080-pixel-wide display gives 270x270.
                    int new_w = wm.getDefaultDisplay().getWidth() / 4;
                    int new_h = new_w;
                    // Every name in the directory listing that contains ".png", except icon.png,
                    // is decoded, scaled and written back over itself at full PNG quality.
                    String[] files = unzipDir.list();

                    if (files != null && files.length > 0) {
                        for (int j = 0; j < files.length; j++) {
                            String f = files[j];
                            if (f.equals("icon.png")) {
                                // skip
                            } else if (f.contains(".png")) {
                                Bitmap bitmap = BitmapLoader.decodeFile(new File(unzipDir, f));
                                bitmap = Bitmap.createScaledBitmap(bitmap, new_w, new_h, true);
                                File output = new File(unzipDir, f);
                                FileOutputStream outputStream = new FileOutputStream(output);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                outputStream.flush();
                                outputStream.close();
                            }
                        }
                    }

                    // The flags and the broadcast are set here, while isDownloaded and the view
                    // changes are posted to the handler.
                    downloaded = true;
                    downloading = false;
                    AppState.stickersChanged = true;
                    Intent intent = new Intent(NotificationAction.DONE_LOAD_STICKER.key);
                    intent.putExtra("id", stickerSet.id);
                    LocalBroadcastManager.getInstance(StickerDetailActivity.this).sendBroadcast(intent);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stickerSet.isDownloaded = true;
                            loadingView.setVisibility(View.GONE);
                            downloadButton.setText(R.string.azstack_delete);
                        }
                    });
                }
                // This runs whether or not unzip succeeded. After a cancel it removes the zip and
                // the id-named folder, repeating the deletes the cancel click already made.
                if (cancelled) {
                    // Cancel download, it need to delete zip file and the files unzipped so far
                    AzStackUtils.deleteFile(file.getPath());
                    AzStackUtils.deleteRecursively(new File(unzipDir, String.valueOf(stickerSet.id)));
                }
            } else {
                new StringBuilder("Bad server response : ").append(connection.getResponseMessage());
                // A non-200 response marks the task cancelled and restores the idle button, the
                // hidden loading view and a failure toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelled = true;
                        downloading = false;
                        downloadButton.setText(R.string.azstack_download);
                        loadingView.setVisibility(View.GONE);
                        AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_download_sticker_unsuccess));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed connection, file or image resets the screen the same way as a bad response.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelled = true;
                    downloading = false;
                    downloadButton.setText(R.string.azstack_download);
                    loadingView.setVisibility(View.GONE);
                    AzStackUtils.showCenteredToast(getBaseContext(), getString(R.string.azstack_download_sticker_unsuccess));
                }
            });
        }
    }

    @Override
    public void end(Object... results) {
    }
}
