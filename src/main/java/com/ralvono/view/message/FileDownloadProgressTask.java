/*
 * Polls the shared download-progress cache for one message each time its timer fires, and mirrors
 * that value on a FileReceivedView's ring, icon and container. The timer thread only posts a
 * Runnable to the view's handler, so all view changes run on that handler's thread. The handler
 * must therefore be assigned before the task is scheduled. At 100 it clears the cache entry, marks
 * and saves the message as downloaded, stops the view's timer and shows where the file was saved.
 */
package com.ralvono.view.message;

import android.view.View;

import com.ralvono.R;
import com.ralvono.cache.IntPairCache;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;

import java.io.File;
import java.util.TimerTask;

/**
 * On every tick the task reads fileView.handler and fileView.progressTimer again, so it acts on
 * whatever handler and timer the view holds at that moment.
 */
final class FileDownloadProgressTask extends TimerTask {
    final FileReceivedView fileView;
    final IMMessage message;

    FileDownloadProgressTask(FileReceivedView fileView, IMMessage message) {
        super();
        this.fileView = fileView;
        this.message = message;
    }

    @Override
    public void run() {
        fileView.handler.post(new Runnable() {

            @Override
            public void run() {
                if (IntPairCache.Holder.getInstance().contains(message.sequence)) {
                    fileView.uploadProgress.setVisibility(View.VISIBLE);
                    fileView.progressContainer.setVisibility(View.VISIBLE);
                    fileView.openFileIcon.setVisibility(View.GONE);
                    int progress = IntPairCache.Holder.getInstance().get(message.sequence);
                    fileView.uploadProgress.setProgress(progress);
                    // Only exactly 100 ends the download; lower values just move the ring and keep
                    // the timer running.
                    if (progress == 100) {
                        // if file downloaded
                        IntPairCache.Holder.getInstance().remove(message.sequence);
                        fileView.uploadProgress.setVisibility(View.GONE);
                        fileView.progressContainer.setVisibility(View.GONE);
                        fileView.openFileIcon.setVisibility(View.VISIBLE);
                        fileView.openFileIcon.setImageResource(R.drawable.azstack_ic_open_file);
                        try {
                            // sendStatus 1 makes the next tap on the row open the file instead of
                            // downloading it. If saving fails, the error is printed and the UI
                            // still switches to the open icon.
                            message.sendStatus = 1;
                            AppState.messageDao.updateMessage(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (fileView.progressTimer != null) {
                            fileView.progressTimer.cancel();
                            fileView.progressTimer.purge();
                        }

                        // The path shown is the "file" sub cache dir joined with message.content,
                        // e.g. content "a.pdf" gives .../file/a.pdf.
                        File savedFile = new File(AzStackUtils.getSubCacheDir(
                                AppState.appContext, "file"), message.content);
                        AzStackUtils.showCenteredToast(fileView.context, fileView.context.getString(R.string.azstack_done_download, savedFile.getAbsolutePath()));
                    }
                } else {
                    // With no cache entry, the ring hides, the open or download icon shows
                    // again and the view's current timer is stopped.
                    fileView.uploadProgress.setVisibility(View.GONE);
                    fileView.progressContainer.setVisibility(View.GONE);
                    fileView.openFileIcon.setVisibility(View.VISIBLE);
                    if (fileView.progressTimer != null) {
                        fileView.progressTimer.cancel();
                        fileView.progressTimer.purge();
                    }
                }

            }
        });
    }
}
