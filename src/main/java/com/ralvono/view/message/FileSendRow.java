/*
 * Shows a file message sent by the current user and drives downloading, upload progress and
 * opening of that file. The constructor inflates one of two layouts and sizes the file area. bind
 * fills the name, type and size text and sets the status icon from msg.duration. While
 * IntPairCache holds a progress value for msg.sequence, bind runs a Timer that every 100 ms posts
 * to the Handler to redraw the DonutProgress until the value hits 100 or disappears. Clicking the
 * content checks storage permissions, then downloads, opens or re-flags the file by
 * msg.sendStatus. Clicking the ring cancels the upload task kept in TaskCache. Both polling loops
 * share the timer and handler fields, so starting one stops the other.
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
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.activity.CusActionbarActivity;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.service.BroadcastSender;
import com.ralvono.cache.FileDownloadTask;
import com.ralvono.cache.FileUploadTask;
import com.ralvono.cache.TaskCache;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.IntPairCache;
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

public final class FileSendRow extends MessageHolder {

    private TextView timeText;
    private TextView nameText;
    private TextView messageText;
    private TextView fileTypeText;
    private ImageView broadcastIcon;
    /**
     * statusIcon, openFileIcon, uploadProgress and uploadLayout are switched between two states:
     * the progress ring showing, or the status and open icons showing.
     */
    ImageView statusIcon;
    private View resendButton;
    ImageView openFileIcon;
    DonutProgress uploadProgress;
    View uploadLayout;
    /**
     * A cancelled java.util.Timer cannot schedule again, so each new poll cancels this one and
     * assigns a fresh Timer. As a result at most one polling task per row is live.
     */
    Timer timer = new Timer();
    /**
     * The Handler is bound to the looper of the thread that creates it. TimerTask.run executes on
     * the Timer's own thread, so every view update is posted through this handler instead of being
     * done there.
     */
    Handler handler = new Handler();
    /**
     * The context is used for the runtime permission check, for the permission request, where it
     * is cast to CusActionbarActivity, and for the download-finished toast.
     */
    Context context;

    @Override
    public final View getView() {
        return itemView;
    }

    /**
     * Resolves name inside the "file" sub-cache directory. If the canonical path leaves that
     * directory, or canonicalisation throws, it falls back to the directory plus the last path
     * segment only. Example: "a/../../b.txt" resolves outside, so dir/b.txt is returned. The
     * trailing separator on base stops a sibling such as "file2" from passing the prefix test.
     */
    private static File cacheFile(String name) {
        File dir = new File(AzStackUtils.getSubCacheDir(AppState.appContext, "file"), "");
        File file = new File(dir, name);
        try {
            String base = dir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
        }
        return new File(dir, file.getName());
    }

    @SuppressLint("InflateParams")
    public FileSendRow(Context context, LayoutInflater layoutInflater) {
        this.context = context;

        if (VStackOptions.CODE_TYPE == 0) {
            itemView = layoutInflater.inflate(R.layout.azstack_row_file_send, null);
        }
        // broadcastIcon is looked up only for CODE_TYPE 1 and stays null otherwise. bind touches
        // it only inside the same CODE_TYPE 1 check.
        if (VStackOptions.CODE_TYPE == 1) {
            itemView = layoutInflater.inflate(R.layout.emma_row_file_send, null);
            broadcastIcon = (ImageView) itemView.findViewById(R.id.imv_broadcast);
        }
        timeText = (TextView) itemView.findViewById(R.id.tv_time);
        nameText = (TextView) itemView.findViewById(R.id.tv_name);
        messageText = (TextView) itemView.findViewById(R.id.tv_message);
        messageText.setMaxWidth(AppState.halfScreenWidth);
        statusIcon = (ImageView) itemView.findViewById(R.id.im_status_sent);
        resendButton = itemView.findViewById(R.id.btn_resend);
        uploadLayout = itemView.findViewById(R.id.v_pr_upload);
        openFileIcon = (ImageView) itemView.findViewById(R.id.im_open_file);
        uploadProgress = (DonutProgress) itemView.findViewById(R.id.pr_upload);
        fileTypeText = (TextView) itemView.findViewById(R.id.tv_type_file);
        // The type-and-size caption shares the half-screen cap with the file name so the two lines
        // wrap alike.
        fileTypeText.setMaxWidth(AppState.halfScreenWidth);

        // The file area is AppState.photoSize wide and two thirds as tall, using integer
        // division: 300 gives 300 x 200.
        if (VStackOptions.CODE_TYPE == 1) {
            View fileLayout = itemView.findViewById(R.id.v_file);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) fileLayout.getLayoutParams();
            layoutParams.width = AppState.photoSize;
            layoutParams.height = AppState.photoSize * 2 / 3;
            fileLayout.setLayoutParams(layoutParams);
        }

        // The tag lets code holding only the View recover this holder.
        itemView.setTag(this);
    }

    @Override
    public final void bind(final IMMessage msg) {

        // Name and colour come from contact id AppState.currentUserId. The broadcast icon
        // shows when msg.version is above 0.
        if (VStackOptions.CODE_TYPE == 1) {
            AzContact contact = ContactIdCache.getInstance().getContactById(AppState.currentUserId);
            if (contact != null) {
                nameText.setText(contact.getPinyin());
            }
            nameText.setTextColor(ColorPalette.instance.colorAt(AppState.currentUserId));

            if (msg.version > 0) {
                broadcastIcon.setVisibility(View.VISIBLE);
            } else {
                broadcastIcon.setVisibility(View.GONE);
            }
        }
        timeText.setText(msg.mimeType);
        messageText.setText(msg.content);

        // The type is the text after the last dot plus " file". "report.pdf" gives "pdf file", and
        // "notes" gives "notes file". Because split drops trailing empty parts, "a." gives "a
        // file", an empty name gives " file", and a name of only dots gives an empty array, which
        // the length check turns into "". A null content leaves typeFile empty.
        String typeFile = "";
        try {
            if (msg.content != null) {
                String[] partFileName = msg.content.split("\\.");
                if (partFileName != null && partFileName.length > 0) {
                    typeFile = partFileName[partFileName.length - 1] + " file";
                }
            }
        } catch (Exception e) {
        }

        // The size comes from msg.orientation. Integer division picks the unit: 512 gives
        // "512.00KB" and 2048 gives "2.00MB". Zero and negative values also take the KB branch.
        // String.format uses the default locale, so the decimal separator may be a comma.
        String sizeFile = "";
        int size = msg.orientation;
        if (size / 1024 <= 0) {
            sizeFile = String.format("%.2f", (float) size) + "KB";
        } else {
            sizeFile = String.format("%.2f", size / 1024.0f) + "MB";
        }

        fileTypeText.setText(typeFile + " - " + sizeFile);
        // A sendStatus of 0 shows the download drawable and 1 shows the open drawable. Other
        // values keep whatever drawable the recycled view already had.
        if (msg.sendStatus == 0) {
            openFileIcon.setImageResource(R.drawable.azstack_ic_download_file);
        } else if (msg.sendStatus == 1) {
            openFileIcon.setImageResource(R.drawable.azstack_ic_open_file);
        }

        // This stops any poll left over from an earlier bind of this reused row, so a timer never
        // keeps updating views for a different message. The cancelled timer is replaced only if a
        // new poll starts below.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // A progress entry for this sequence means a transfer is running. The ring replaces the
        // status and open icons, and polling starts.
        if (IntPairCache.Holder.getInstance().contains(msg.sequence)) {
            statusIcon.setVisibility(View.GONE);
            uploadProgress.setVisibility(View.VISIBLE);
            openFileIcon.setVisibility(View.GONE);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Each tick hops to the handler's thread before touching widgets. It re-checks
                    // the cache there because the entry may have been removed since the tick was
                    // scheduled.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (IntPairCache.Holder.getInstance().contains(msg.sequence)) {
                                uploadProgress.setVisibility(View.VISIBLE);
                                uploadLayout.setVisibility(View.VISIBLE);
                                statusIcon.setVisibility(View.GONE);
                                openFileIcon.setVisibility(View.GONE);
                                int percent = IntPairCache.Holder.getInstance().get(msg.sequence);


                                uploadProgress.setProgress(percent);
                                // At 100 a download gets sendStatus 1 and an upload gets
                                // duration 1, and either is persisted. Its
                                // progress entry is then removed, so later polls take the else
                                // branch.
                                if (percent == 100) {
                                    if (TaskCache.Holder.getInstance().getTask(msg.sequence) instanceof FileDownloadTask) {
                                        msg.sendStatus = 1;
                                        AppState.messageDao.updateFileStatus(msg);
                                        openFileIcon.setImageResource(R.drawable.azstack_ic_open_file);
                                    } else {
                                        msg.duration = 1;
                                        AppState.messageDao.updateMessage(msg);
                                    }
                                    IntPairCache.Holder.getInstance().remove(msg.sequence);
                                    uploadProgress.setVisibility(View.GONE);
                                    uploadLayout.setVisibility(View.GONE);
                                    statusIcon.setVisibility(View.VISIBLE);
                                    openFileIcon.setVisibility(View.VISIBLE);
                                    if (timer != null) {
                                        timer.cancel();
                                        timer.purge();
                                    }
                                }
                            } else {
                                uploadProgress.setVisibility(View.GONE);
                                uploadLayout.setVisibility(View.GONE);
                                statusIcon.setVisibility(View.VISIBLE);
                                openFileIcon.setVisibility(View.VISIBLE);
                                if (timer != null) {
                                    timer.cancel();
                                    timer.purge();
                                }
                            }
                        }
                    });
                }
            };
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            // The task fires at once and then every 100 ms until one of the branches above cancels
            // it.
            timer = new Timer();
            timer.schedule(timerTask, 0, 100);
        }
        // These defaults apply whether or not a poll was started. A running poll's posted updates
        // turn the ring back on at its next tick.
        resendButton.setVisibility(View.GONE);
        uploadProgress.setVisibility(View.GONE);
        uploadLayout.setVisibility(View.GONE);
        openFileIcon.setVisibility(View.VISIBLE);
        statusIcon.setVisibility(View.VISIBLE);

        // msg.duration picks the status drawable. A value of 6 shows the ring in place of the
        // status and open icons, and -3 also shows the resend button. A value outside the listed
        // cases keeps the previous drawable.
        switch (msg.duration) {
            case 1:
                statusIcon.setImageResource(R.drawable.azstack_message_sending);
                break;
            case 6:
                statusIcon.setVisibility(View.GONE);
                uploadProgress.setVisibility(View.VISIBLE);
                openFileIcon.setVisibility(View.GONE);
                break;
            case 2:
                // For direction 4 or 2 the sent icon is hidden, though its drawable is still set
                // for when it becomes visible again.
                if (msg.direction == 4 || msg.direction == 2) {
                    statusIcon.setVisibility(View.GONE);
                }
                statusIcon.setImageResource(R.drawable.azstack_message_sent);
                break;
            case 3:
                statusIcon.setImageResource(R.drawable.azstack_message_delivered);
                break;
            case -2:
                statusIcon.setVisibility(View.GONE);
                break;
            case -3:
                statusIcon.setImageResource(R.drawable.azstack_message_error);
                resendButton.setVisibility(View.VISIBLE);
                break;
            case -1:
                statusIcon.setImageResource(R.drawable.azstack_message_block);
                break;
            default:
                break;
        }

        // A new listener is set on every bind so that it captures this bind's msg rather than one
        // from an earlier reuse of the row.
        getContentView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and above, any missing read or write storage permission is requested
                // with code 100 and the click ends there. The user has to tap again after
                // granting.
                if (Build.VERSION.SDK_INT >= 23) {
                    List<String> mPermissions = new ArrayList<>();
                    boolean hasPermission;

                    hasPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                    if (!hasPermission) {
                        mPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    hasPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                    if (!hasPermission) {
                        mPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (mPermissions.size() > 0) {
                        String[] array = new String[mPermissions.size()];
                        for (int i = 0; i < mPermissions.size(); i++) {
                            array[i] = mPermissions.get(i);
                        }
                        ActivityCompat.requestPermissions((CusActionbarActivity) context, array, 100);
                        return;
                    }
                }
                if (msg != null) {
                    // A cached copy is looked up by msg.content. If it exists while fileName still
                    // equals source, fileName is pointed at the local copy and sendStatus becomes
                    // 1, so the branch below opens the file instead of downloading it again.
                    File file = msg.content != null ? cacheFile(msg.content) : null;
                    if (file != null && file.exists()) {
                        if (msg.fileName.equals(msg.source)) {
                            msg.fileName = file.getAbsolutePath();
                            msg.sendStatus = 1;
                            AppState.messageDao.updateFileStatus(msg);
                        }
                    }
                    if (msg.sendStatus == 0) {
                        // An existing progress entry means a transfer for this sequence is already
                        // running, so a repeated tap starts no second download.
                        if (!IntPairCache.Holder.getInstance().contains(msg.sequence)) {
                            FileDownloadTask task = new FileDownloadTask(msg);
                            // From API 11 onward, AsyncTask.execute runs tasks one at a time, so
                            // the thread pool executor lets this download run alongside other
                            // tasks.
                            if (Build.VERSION.SDK_INT >= 11) {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                task.execute();
                            }
                            // The task is stored by sequence so that bind's poll can tell a
                            // download from an upload when it reaches 100, and so the ring click
                            // can find an upload to cancel.
                            TaskCache.Holder.getInstance().putTask(msg.sequence, task);

                            final IMMessage current = msg;
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                            }
                            timer = new Timer();
                            // The handler is recreated on the thread running the click, so posts
                            // from this poll land on that thread.
                            handler = new Handler();

                            // This poll mirrors the one in bind, but on reaching 100 it always
                            // marks the message as downloaded, persists it and shows a toast with
                            // the local path.
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (IntPairCache.Holder.getInstance().contains(current.sequence)) {
                                                uploadProgress.setVisibility(View.VISIBLE);
                                                uploadLayout.setVisibility(View.VISIBLE);
                                                openFileIcon.setVisibility(View.GONE);
                                                int percent = IntPairCache.Holder.getInstance().get(current.sequence);


                                                uploadProgress.setProgress(percent);
                                                if (percent == 100) {
                                                    IntPairCache.Holder.getInstance().remove(current.sequence);
                                                    uploadProgress.setVisibility(View.GONE);
                                                    uploadLayout.setVisibility(View.GONE);
                                                    openFileIcon.setVisibility(View.VISIBLE);
                                                    openFileIcon.setImageResource(R.drawable.azstack_ic_open_file);
                                                    // A failure while persisting is printed and not
                                                    // rethrown, so the timer is still cancelled and the
                                                    // toast still shows.
                                                    try {
                                                        current.sendStatus = 1;
                                                        AppState.messageDao.updateFileStatus(current);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (timer != null) {
                                                        timer.cancel();
                                                        timer.purge();
                                                    }
                                                    // The toast path uses the same cacheFile lookup as
                                                    // the click handler, so it names where the file is
                                                    // expected in the cache.
                                                    File fileDownload = cacheFile(current.content);
                                                    AzStackUtils.showCenteredToast(context, context.getString(R.string.azstack_done_download, fileDownload.getAbsolutePath()));
                                                }
                                            } else {
                                                // The entry disappeared before 100, so the row
                                                // returns to the idle state and the timer stops.
                                                uploadProgress.setVisibility(View.GONE);
                                                uploadLayout.setVisibility(View.GONE);
                                                openFileIcon.setVisibility(View.VISIBLE);
                                                if (timer != null) {
                                                    timer.cancel();
                                                    timer.purge();
                                                }
                                            }
                                        }
                                    });
                                }
                            };
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                            }
                            // The task fires at once and then every 100 ms until completion or
                            // removal of the progress entry cancels it.
                            timer = new Timer();

                            timer.schedule(timerTask, 0, 100);
                        }
                    } else if (msg.sendStatus == 1) {
                        // A message marked downloaded whose cached file is gone is reset to 0. It
                        // is broadcast with sendDownloadComplete and persisted, and the user is
                        // told to download again. The next tap then takes the download branch.
                        if (file != null && file.exists()) {
                            AzStackUtils.openFile(file.getAbsolutePath());
                        } else {
                            msg.sendStatus = 0;
                            BroadcastSender.sendDownloadComplete(msg.sequence, msg.sendStatus);
                            AppState.messageDao.updateFileStatus(msg);

                            uploadLayout.setVisibility(View.GONE);
                            openFileIcon.setVisibility(View.VISIBLE);
                            openFileIcon.setImageResource(R.drawable.azstack_ic_download_file);
                            AzStackUtils.showCenteredToast(
                                    AppState.appContext,
                                    AppState.appContext.getString(R.string.azstack_file_not_found_download_again));
                        }
                    } else if (msg.sendStatus == 2) {
                        // With sendStatus 2 the file is opened straight from msg.fileName, without
                        // the cache-directory lookup.
                        AzStackUtils.openFile(msg.fileName);
                    }
                }
            }
        });

        // Clicking the ring cancels the upload stored for this sequence and broadcasts deletion of
        // the message. If no task is stored, or the stored one is not a FileUploadTask, the
        // exception is swallowed and nothing is broadcast.
        uploadProgress.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FileUploadTask handler = (FileUploadTask) TaskCache.Holder.getInstance().getTask(msg.sequence);
                    handler.cancel();
                    BroadcastSender.sendDeleteMessage(msg.sequence);
                } catch (Exception e) {
                }
            }
        });
    }
}
