/*
 * Shows one received file message in a chat row: its name, type and size, and an icon that either
 * starts a download or opens the saved file. Tapping the row starts a FileDownloadTask and a 100
 * ms Timer whose ticks, posted through a Handler, read percentages from IntPairCache keyed by
 * message.sequence. FileDownloadProgressTask and the inline task in bind both do this polling. A
 * cache entry marks a download in progress, TaskCache holds the running task so the ring can
 * cancel it, and sendStatus 0 or 1 records whether the file is downloaded. bind also restarts
 * polling when a row is shown for a message whose download is still running.
 */
package com.ralvono.view.message;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.activity.CusActionbarActivity;
import com.ralvono.cache.FileDownloadTask;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.IntPairCache;
import com.ralvono.cache.TaskCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.ColorPalette;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class FileReceivedView extends MessageHolder {

    Context context;
    private TextView timeView;
    private TextView messageView;
    private TextView nameView;
    /**
     * uploadProgress, openFileIcon, progressContainer, progressTimer and handler are
     * package-private because FileDownloadProgressTask changes them directly from its ticks.
     */
    DonutProgress uploadProgress;
    ImageView openFileIcon;
    View progressContainer;

    private TextView fileTypeView;

    private ImageView broadcastIcon;

    /**
     * At most one polling timer is meant to run per view. Each start cancels and purges the timer
     * held at that moment before creating a new one.
     */
    Timer progressTimer;
    /**
     * The handler is created on the thread that starts polling, so posted Runnables run there,
     * while the timer ticks themselves run on the Timer's background thread.
     */
    Handler handler;

    @SuppressLint("InflateParams")
    public FileReceivedView(Context context, LayoutInflater inflater) {
        this.context = context;
        // Only CODE_TYPE 0 and 1 inflate a layout, and only type 1 looks up the broadcast icon.
        // The lookups below need one of these branches to have run.
        if (VStackOptions.CODE_TYPE == 0) {
            itemView = inflater.inflate(R.layout.azstack_row_file_to_not_last, null);
        }
        if (VStackOptions.CODE_TYPE == 1) {
            itemView = inflater.inflate(R.layout.emma_row_file_to, null);
            broadcastIcon = (ImageView) itemView.findViewById(R.id.imv_broadcast);
        }

        timeView = (TextView) itemView.findViewById(R.id.tv_time);
        messageView = (TextView) itemView.findViewById(R.id.tv_message);
        messageView.setMaxWidth(AppState.halfScreenWidth);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        openFileIcon = (ImageView) itemView.findViewById(R.id.im_open_file);
        progressContainer = itemView.findViewById(R.id.v_pr_upload);
        uploadProgress = (DonutProgress) itemView.findViewById(R.id.pr_upload);

        fileTypeView = (TextView) itemView.findViewById(R.id.tv_type_file);
        fileTypeView.setMaxWidth(AppState.halfScreenWidth);

        // The ring starts hidden; bind shows it only when the cache holds a download for the bound
        // message.
        uploadProgress.setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);

        if (VStackOptions.CODE_TYPE == 1) {
            View content = itemView.findViewById(R.id.v_file);
            LinearLayout.LayoutParams contentCusLayoutParams = (LinearLayout.LayoutParams) content.getLayoutParams();
            // For type 1 the file box is 6/10 by 4/10 of the screen width, e.g. a screen 1080 px
            // wide gives 648 by 432.
            contentCusLayoutParams.width = AppState.screenSize.x * 6 / 10;
            contentCusLayoutParams.height = AppState.screenSize.x * 4 / 10;
            content.setLayoutParams(contentCusLayoutParams);
        }

        // The tag lets code that holds only the row View get back to this holder.
        itemView.setTag(this);
    }

    @Override
    public void bind(final IMMessage message) {
        if (VStackOptions.CODE_TYPE == 0) {
            // With CODE_TYPE 0, only directions 3 and 2 set a name, taken from the contact whose
            // id is message.width. Other rows keep the text they had.
            if (message.direction == 3 || message.direction == 2) {
                int contactId = message.width;
                AzContact contact = ContactIdCache.getInstance().getContactById(contactId);
                if (contact != null) {
                    nameView.setText(contact.getPinyin());
                }
            }
        }
        else if (VStackOptions.CODE_TYPE == 1) {
            // Type 1 uses senderId unless the direction is 3 or 2, and colours the name from the
            // palette by that same id. With no cached contact, both the name and the colour are
            // left unchanged.
            int contactId = message.senderId;
            if (message.direction == 3 || message.direction == 2) {
                contactId = message.width;
            }
            AzContact contact = ContactIdCache.getInstance().getContactById(contactId);

            if (contact != null) {
                nameView.setText(contact.getPinyin());
                nameView.setTextColor(ColorPalette.instance.colorAt(contactId));
            }
        }

        timeView.setText(message.mimeType);

        messageView.setText(message.content);

        String fileType = "";
        try {
            if (message.content != null) {
                // The escaped dot splits on literal dots and the last piece becomes the type, e.g.
                // "report.final.pdf" gives "pdf file" and "notes" gives "notes file".
                String[] fileNames = message.content.split("\\.");
                if (fileNames != null && fileNames.length > 0) {
                    fileType = fileNames[fileNames.length - 1] + " file";
                }
            }
        } catch (Exception e) {

        }

        String fileSize = "";
        // Values under 1024 are printed as they are with a KB suffix, and larger ones are divided
        // by 1024 with an MB suffix: 512 gives "512.00KB" and 2048 gives "2.00MB".
        if (message.orientation / 1024 <= 0) {
            fileSize = String.format("%.2f", (float) message.orientation) + "KB";
        } else {
            fileSize = String.format("%.2f", (float) message.orientation / 1024) + "MB";
        }
        fileTypeView.setText(fileType + " - " + fileSize);

        // Any sendStatus other than 0 or 1 leaves the icon image as it was.
        if (message.sendStatus == 0) {
            openFileIcon.setImageResource(R.drawable.azstack_ic_download_file);
        } else if (message.sendStatus == 1) {
            openFileIcon.setImageResource(R.drawable.azstack_ic_open_file);
        }

        getContentView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // From Android M on, storage permissions are granted at run time. Any missing one
                // is requested with code 100 and the tap ends there, so the user has to tap again
                // after granting. The cast requires context to be a CusActionbarActivity.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    List<String> permissions = new ArrayList<>();
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (permissions.size() > 0) {
                        String[] pers = new String[permissions.size()];
                        for (int i = 0; i < permissions.size(); i++) {
                            pers[i] = permissions.get(i);
                        }
                        ActivityCompat.requestPermissions((CusActionbarActivity) context, pers, 100);
                        return;
                    }
                }

                if (message != null) {
                    if (message.sendStatus == 0) {
                        // A cache entry means a download is already running for this sequence, so
                        // repeated taps do not start a second task.
                        if (!IntPairCache.Holder.getInstance().contains(message.sequence)) {
                            FileDownloadTask downloadTask = new FileDownloadTask(message);
                            // executeOnExecutor on the thread pool lets the download run alongside
                            // other AsyncTasks, which plain execute runs one at a time on newer
                            // versions.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                downloadTask.execute();
                            }
                            // The task is stored by sequence so the ring's click listener can look
                            // it up and cancel it.
                            TaskCache.Holder.getInstance().putTask(message.sequence, downloadTask);
                            if (progressTimer != null) {
                                progressTimer.cancel();
                                progressTimer.purge();
                            }
                            progressTimer = new Timer();
                            // The handler is set before scheduling because the first tick runs at
                            // once and posts through it.
                            handler = new Handler();
                            FileDownloadProgressTask progressTask = new FileDownloadProgressTask(FileReceivedView.this, message);
                            // Polling starts with no delay and repeats every 100 ms until a tick
                            // sees 100 or finds no cache entry.
                            progressTimer.schedule(progressTask, 0, 100L);
                        }
                    } else if (message.sendStatus == 1) {
                        // message is downloaded
                        File baseDir = new File(String.valueOf(
                                AzStackUtils.getSubCacheDir(AppState.appContext, "file")));
                        // isInsideDir rejects a content name that resolves outside the cache dir,
                        // such as one containing "../". In that case the tap does nothing.
                        File file = new File(baseDir, message.content);
                        if (!isInsideDir(baseDir, file)) {
                            return;
                        }
                        if (file.exists()) {
                            AzStackUtils.openFile(file.getAbsolutePath());
                        } else {
                            // A file that is marked downloaded but is missing on disk is reset to
                            // sendStatus 0, broadcast and saved, so the next tap downloads it
                            // again.
                            message.sendStatus = 0;
                            BroadcastSender.sendDownloadComplete(message.sequence, message.sendStatus);

                            AppState.messageDao.updateMessage(message);
                            progressContainer.setVisibility(View.GONE);
                            openFileIcon.setVisibility(View.VISIBLE);
                            openFileIcon.setImageResource(R.drawable.azstack_ic_download_file);
                            AzStackUtils.showCenteredToast(AppState.appContext,
                                    AppState.appContext.getString(R.string.azstack_file_not_found_download_again));
                        }
                    }
                }
            }
        });

        // bind can run again on this holder for another message, so the old timer is dropped and
        // the icon is shown before the state is decided afresh.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
        uploadProgress.setVisibility(View.GONE);
        progressContainer.setVisibility(View.GONE);
        openFileIcon.setVisibility(View.VISIBLE);

        // A cache entry at bind time means a download is in progress, so polling restarts for this
        // row.
        if (IntPairCache.Holder.getInstance().contains(message.sequence)) {
            uploadProgress.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
            openFileIcon.setVisibility(View.GONE);
            progressTimer = new Timer();
            handler = new Handler();
            TimerTask uploadProgressTask = new TimerTask() {

                @Override
                public void run() {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (IntPairCache.Holder.getInstance().contains(message.sequence)) {
                                uploadProgress.setVisibility(View.VISIBLE);
                                progressContainer.setVisibility(View.VISIBLE);
                                openFileIcon.setVisibility(View.GONE);
                                int progress = IntPairCache.Holder.getInstance().get(message.sequence);
                                uploadProgress.setProgress(progress);
                                // At 100 the entry is removed, the new status 1 is broadcast and
                                // saved, and the timer stops. A failure while saving is only
                                // printed.
                                if (progress == 100) {
                                    // if file downloaded
                                    IntPairCache.Holder.getInstance().remove(message.sequence);
                                    uploadProgress.setVisibility(View.GONE);
                                    progressContainer.setVisibility(View.GONE);
                                    openFileIcon.setVisibility(View.VISIBLE);
                                    openFileIcon.setImageResource(R.drawable.azstack_ic_open_file);
                                    try {
                                        message.sendStatus = 1;
                                        BroadcastSender.sendDownloadComplete(
                                                message.sequence, message.sendStatus);
                                        AppState.messageDao.updateMessage(message);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (progressTimer != null) {
                                        progressTimer.cancel();
                                        progressTimer.purge();
                                    }
                                }
                            } else {
                                uploadProgress.setVisibility(View.GONE);
                                progressContainer.setVisibility(View.GONE);
                                openFileIcon.setVisibility(View.VISIBLE);
                                if (progressTimer != null) {
                                    progressTimer.cancel();
                                    progressTimer.purge();
                                }
                            }

                        }
                    });
                }
            };
            // The timer created above is cancelled here and replaced, so only this last timer runs
            // the task, starting at once and repeating every 100 ms.
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer.purge();
            }
            progressTimer = new Timer();
            progressTimer.schedule(uploadProgressTask, 0, 100L);
        }

        // Tapping the ring cancels the task stored for this sequence. If no task is stored, the
        // resulting exception is swallowed and nothing happens.
        uploadProgress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    FileDownloadTask task = (FileDownloadTask) TaskCache.Holder.getInstance()
                            .getTask(message.sequence);
                    task.cancelDownload();
                } catch (Exception e) {

                }

            }
        });
    }

    @Override
    public View getView() {
        return itemView;
    }

    /**
     * Compares canonical paths, which resolve ".", ".." and symbolic links, and appends a
     * separator so that a sibling such as /cache/files2 does not pass as inside /cache/files. Any
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }



}
