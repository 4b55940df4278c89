/*
 * Polls download progress for one ReceivedFileRow and mirrors it in that row's views. The row's
 * Timer runs it on a background thread, and each run only posts a Runnable to row.handler, so the
 * views change on the handler's thread. Progress is read from IntPairCache under message.sequence.
 * At 100 the entry is removed, the message is stored with sendStatus 1, polling stops and a toast
 * names the cached file. With no entry the overlay is cleared and polling stops.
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

final class ReceivedFileProgressTask extends TimerTask {
    final ReceivedFileRow row;
    final IMMessage message;

    ReceivedFileProgressTask(ReceivedFileRow row, IMMessage message) {
        this.row = row;
        this.message = message;
    }

    @Override
    public void run() {
        // row.handler must be set before the task is scheduled, because the first run follows with
        // no delay.
        row.handler.post(new Runnable() {
            @Override
            public void run() {
                if (IntPairCache.Holder.getInstance().contains(message.sequence)) {
                    row.progressBar.setVisibility(View.VISIBLE);
                    row.uploadLayout.setVisibility(View.VISIBLE);
                    row.openFileIcon.setVisibility(View.GONE);

                    int progress = IntPairCache.Holder.getInstance().get(message.sequence);
                    row.progressBar.setProgress(progress);
                    // Only exactly 100 completes the download; a value such as 99 just redraws the
                    // bar, and the next tick reads again.
                    if (progress == 100) {
                        IntPairCache.Holder.getInstance().remove(message.sequence);

                        row.progressBar.setVisibility(View.GONE);
                        row.uploadLayout.setVisibility(View.GONE);
                        row.openFileIcon.setVisibility(View.VISIBLE);
                        row.openFileIcon.setImageResource(R.drawable.azstack_ic_open_file);
                        try {
                            message.sendStatus = 1;
                            // A failed write is only printed, so the in-memory message keeps
                            // sendStatus 1 either way.
                            AppState.messageDao.updateFileStatus(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (row.progressTimer != null) {
                            row.progressTimer.cancel();
                            row.progressTimer.purge();
                        }

                        File f = new File(AzStackUtils.getSubCacheDir(AppState.appContext, "file"),
                                message.content);
                        AzStackUtils.showCenteredToast(row.context,
                                row.context.getString(R.string.azstack_done_download, f.getAbsolutePath()));
                    }
                } else {
                    row.progressBar.setVisibility(View.GONE);
                    row.uploadLayout.setVisibility(View.GONE);
                    row.openFileIcon.setVisibility(View.VISIBLE);

                    if (row.progressTimer != null) {
                        row.progressTimer.cancel();
                        row.progressTimer.purge();
                    }
                }
            }
        });
    }
}
