/*
 * Renders a chat row for an outgoing audio message and keeps it in step with upload progress and
 * with the playback state shared by all rows. The constructor inflates one of two layouts, chosen
 * by VStackOptions.CODE_TYPE, and caches the child views. bind then fills in the time, the sender
 * name, a status icon picked from message.duration, and the play controls. While IntPairCache
 * holds an entry for message.sequence, a Timer polls it every 100 ms and posts view updates
 * through the holder's Handler. Playback state lives in static fields of AudioPlayer and AppState,
 * so the row showing the playing clip hands its views to AudioPlayer on each bind, and a tap
 * either starts or stops playback.
 */
package com.ralvono.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.cache.FileUploadTask;
import com.ralvono.cache.IntPairCache;
import com.ralvono.cache.TaskCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AudioPlayer;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.ColorPalette;
import com.ralvono.cache.ContactIdCache;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.Timer;
import java.util.TimerTask;

public final class AudioSentHolder extends MessageHolder {

    private View contentView;
    private TextView timeView;
    private TextView nameView;
    TextView audioTimeView;
    ImageView playIcon;
    ProgressBar progressBar;
    private ImageView broadcastIcon;
    private ImageView statusIcon;
    private View resendButton;
    View uploadLayout;
    DonutProgress uploadProgress;
    Context context;
    /**
     * Timer passed to AudioPlayer.play each time a tap starts playback; every such tap replaces it
     * with a new Timer.
     */
    Timer audioTimer;
    /**
     * Poller for the upload ring. A holder keeps at most one: bind cancels the previous poller
     * before scheduling another, and the poller cancels itself once the upload entry is gone or
     * reaches 100.
     */
    Timer progressTimer;
    /**
     * Created when the holder is constructed, so it posts to the looper of the constructing
     * thread; the poller's timer thread goes through it so that view changes run there.
     */
    Handler handler = new Handler();

    @SuppressLint("InflateParams")
    public AudioSentHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        // Only CODE_TYPE 1 looks up the broadcast icon, and bind touches that icon only under the
        // same value, so under 0 the field stays null and is never read.
        if (VStackOptions.CODE_TYPE == 0) {
            itemView = inflater.inflate(R.layout.azstack_row_audio_sent_not_last, null);
        } else if (VStackOptions.CODE_TYPE == 1) {
            itemView = inflater.inflate(R.layout.emma_row_audio_sent, null);
            broadcastIcon = (ImageView) itemView.findViewById(R.id.imv_broadcast);
        }
        contentView = itemView.findViewById(R.id.v_content);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        timeView = (TextView) itemView.findViewById(R.id.tv_time);
        audioTimeView = (TextView) itemView.findViewById(R.id.tv_time_audio);
        playIcon = (ImageView) itemView.findViewById(R.id.im_play);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressbar);
        statusIcon = (ImageView) itemView.findViewById(R.id.im_status_sent);
        resendButton = itemView.findViewById(R.id.btn_resend);
        uploadLayout = itemView.findViewById(R.id.v_pr_upload);
        uploadProgress = (DonutProgress) itemView.findViewById(R.id.pr_upload);
        // Both upload views start hidden; only the progress poller in bind makes them visible.
        uploadProgress.setVisibility(View.GONE);
        uploadLayout.setVisibility(View.GONE);
        itemView.setTag(this);
    }

    @Override
    public final void bind(final IMMessage message) {
        timeView.setText(message.mimeType);
        if (VStackOptions.CODE_TYPE == 1) {
            // The name and its colour are looked up by AppState.currentUserId.
            AzContact contact = ContactIdCache.getInstance().getContactById(AppState.currentUserId);
            if (contact != null) {
                nameView.setText(contact.getPinyin());
            }
            nameView.setTextColor(ColorPalette.instance.colorAt(AppState.currentUserId));
            if (message.version > 0) {
                broadcastIcon.setVisibility(View.VISIBLE);
            } else {
                broadcastIcon.setVisibility(View.GONE);
            }
        }

        // Set message status display
        resendButton.setVisibility(View.GONE);

        // The icon is made visible again and the resend button hidden first because a recycled row
        // may still show its last message's state. The switch below only shows the button for -3
        // and only hides the icon for -2 and for some case-2 directions.
        statusIcon.setVisibility(View.VISIBLE);
        // Status code from message.duration: -3 gives the error icon plus the resend button, -2 no
        // icon, -1 the block icon, 1 sending, 2 sent and 3 delivered. Any other value keeps
        // whatever image the icon already had.
        switch (message.duration) {
            case -3:
                statusIcon.setImageResource(R.drawable.azstack_message_error);
                resendButton.setVisibility(View.VISIBLE);
                break;
            case -2:
                statusIcon.setVisibility(View.GONE);
                break;
            case -1:
                statusIcon.setImageResource(R.drawable.azstack_message_block);
                break;
            case 1:
                statusIcon.setImageResource(R.drawable.azstack_message_sending);
                break;
            case 2: // sent successfully
                // With direction 4 or 2 a sent message shows no icon; the sent image is still
                // assigned but stays invisible.
                if (message.direction == 4
                        || message.direction == 2) {
                    statusIcon.setVisibility(View.GONE);
                }
                statusIcon.setImageResource(R.drawable.azstack_message_sent);
                break;
            case 3: // delivered successfully
                statusIcon.setImageResource(R.drawable.azstack_message_delivered);
                break;
            default:
                // do nothing
                break;
        }

        // Message is uploading, add correct progressbar to screen
        if (IntPairCache.Holder.getInstance().contains(message.sequence)) {

            // The task captures this bind's message, so a poller left from an earlier bind would
            // keep tracking the old sequence. That is why any existing timer is cancelled below
            // before the new one is scheduled.
            TimerTask progressTask = new TimerTask() {

                @Override
                public void run() {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            // This runs on the handler thread every poll. Once the entry is gone,
                            // because the upload failed or was cancelled, the ring is hidden and the
                            // timer cancelled.
                            if (IntPairCache.Holder.getInstance().contains(message.sequence)) {
                                // The upload is still running, update the progressbar
                                uploadProgress.setVisibility(View.VISIBLE);
                                uploadLayout.setVisibility(View.VISIBLE);
                                // Progress is the int stored for this sequence, and 100 counts as
                                // finished. For example, values 20, 55 and 100 on three polls fill
                                // the ring and then hide it.
                                int progress = IntPairCache.Holder.getInstance().get(message.sequence);


                                uploadProgress.setProgress(progress);
                                if (progress == 100) {
                                    // clear progressbar
                                    IntPairCache.Holder.getInstance().remove(message.sequence);
                                    uploadProgress.setVisibility(View.GONE);
                                    uploadLayout.setVisibility(View.GONE);

                                    // Cancel the progress timer
                                    if (progressTimer != null) {
                                        progressTimer.cancel();
                                        progressTimer.purge();
                                    }
                                }
                            } else {
                                // The task fail or cancelled, remove the progress bar
                                uploadProgress.setVisibility(View.GONE);
                                uploadLayout.setVisibility(View.GONE);
                                if (progressTimer != null) {
                                    progressTimer.cancel();
                                    progressTimer.purge();
                                }
                            }
                        }
                    });
                }
            };

            // Stop and purge current task
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer.purge();
            }

            // Then create and schedule new task
            progressTimer = new Timer();
            // The first poll runs at once (delay 0) and then every 100 ms, so the ring appears
            // without waiting a full period.
            progressTimer.schedule(progressTask, 0L, 100L);

        } else if (progressTimer != null) {
            // No upload for this message, stop any poller left from an earlier bind
            progressTimer.cancel();
            progressTimer.purge();
            // Set to null so that a later bind with no upload skips this branch instead of
            // cancelling a finished timer again.
            progressTimer = null;
            uploadProgress.setVisibility(View.GONE);
            uploadLayout.setVisibility(View.GONE);
        }

        if (message.read) {
            // This is the audio being played, update all the views with correct value
            AudioPlayer.playIcon = playIcon;
            AudioPlayer.timeText = audioTimeView;
            AudioPlayer.progressBar = progressBar;

            AudioPlayer.playIcon.setImageResource(R.drawable.azstack_ic_stop_black);

            // AudioPlayer.progress is a fraction; 0.25 becomes 25 on the bar.
            AudioPlayer.progressBar.setProgress((int) (AudioPlayer.progress * 100));

            // Set audio time
            int currentTime = (int) ((1.0F - AudioPlayer.progress) * message.progress * 1000.0);
            AudioPlayer.timeText.setText(AzStackUtils.formatDuration(currentTime));
        } else {
            // Rows that are not playing show the stored message.content text and an empty bar.
            audioTimeView.setText(message.content);
            progressBar.setProgress(0);
        }

        // Set onclick handlers
        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // message.read picks the action: false starts playback, true stops the clip shown
                // in this row.
                if (!message.read) {
                    // Only one clip may play at a time; while AppState.mediaPlayer is set, a tap
                    // on another row shows a toast instead.
                    if (AppState.mediaPlayer == null) {
                        // Each playback gets a fresh Timer. Stop passes AudioPlayer.progressTimer,
                        // which play sets, so a row rebound to the playing clip stops its timer.
                        audioTimer = new Timer();
                        AudioPlayer.play(message, audioTimeView, playIcon, progressBar, audioTimer);
                    } else {
                        AzStackUtils.showCenteredToast(context, context.getString(R.string.azstack_play_multi_voice_error));
                    }
                } else {
                    AudioPlayer.stopPlayback(message, audioTimeView, playIcon, progressBar, AudioPlayer.progressTimer);
                }

            }
        });

        uploadProgress.setOnClickListener(new View.OnClickListener() {

            @Override
			public void onClick(View view) {
                try {
                    // If getTask returns null or cancel throws, the exception is caught and
                    // printed, and sendDeleteMessage is skipped because it runs after cancel.
                    FileUploadTask task = (FileUploadTask) TaskCache.Holder.getInstance().getTask(message.sequence);
                    task.cancel();
                    BroadcastSender.sendDeleteMessage(message.sequence);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public final View getView() {
        return itemView;
    }
}
