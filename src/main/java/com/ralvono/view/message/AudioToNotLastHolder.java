/*
 * Renders a received audio row with the same flow as AudioToHolder, but with a different CODE_TYPE
 * 0 layout; it shares that class's static playingTimer. bind fills in the time and sender name.
 * When message.read is true it hands the views to AudioPlayer's static fields; otherwise it shows
 * the stored duration. A tap on the row starts playback on a worker thread or stops it.
 */
package com.ralvono.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.util.AppState;
import com.ralvono.util.AudioPlayer;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.ColorPalette;

import java.util.Timer;

public final class AudioToNotLastHolder extends MessageHolder {

    private View contentView;
    private TextView timeView;
    private TextView nameView;
    TextView audioTimeView;
    ImageView playIcon;
    ProgressBar progressBar;
    /**
     * Timer this holder started last; stop uses it only when AudioToHolder.playingTimer is null.
     */
    Timer audioTimer;
    private ImageView broadcastIcon;
    Context context;

    @SuppressLint("InflateParams")
    public AudioToNotLastHolder(Context context, LayoutInflater inflater) {
        this.context = context;
        if (VStackOptions.CODE_TYPE == 0) {
            itemView = inflater.inflate(R.layout.azstack_row_audio_to_not_last, null);
        } else if (VStackOptions.CODE_TYPE == 1) {
            // Under CODE_TYPE 1 this inflates the same layout as AudioToHolder.
            itemView = inflater.inflate(R.layout.emma_row_audio_to, null);
            broadcastIcon = (ImageView) itemView.findViewById(R.id.imv_broadcast);
        }
        contentView = itemView.findViewById(R.id.v_content);
        timeView = (TextView) itemView.findViewById(R.id.tv_time);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        audioTimeView = (TextView) itemView.findViewById(R.id.tv_time_audio);
        playIcon = (ImageView) itemView.findViewById(R.id.im_play);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressbar);

        itemView.setTag(this);
    }

    @Override
    public final void bind(final IMMessage message) {

        timeView.setText(message.mimeType);
        if (VStackOptions.CODE_TYPE == 0) {
            // Cleared so a recycled row does not keep the previous sender when no contact is found
            // or the direction is neither 3 nor 2.
            nameView.setText("");
            if (message.direction == 3
                    || message.direction == 2) {
                int senderId = message.width;
                AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
                if (contact != null) {
                    nameView.setText(contact.getPinyin());
                }
            }
        } else if (VStackOptions.CODE_TYPE == 1) {
            nameView.setText("");
            // Sender id: message.senderId by default, message.width for directions 3 and 2. For
            // example, direction 2 with width 57 looks up contact 57.
            int senderId = message.senderId;
            if (message.direction == 3
                    || message.direction == 2) {
                senderId = message.width;
            }
            AzContact contact = ContactIdCache.getInstance().getContactById(senderId);
            if (contact != null) {
                nameView.setText(contact.getPinyin());
                nameView.setTextColor(ColorPalette.instance.colorAt(senderId));
            }
        }

        if (message.read) {
            // This is the audio being played, update all the views with correct value
            AudioPlayer.playIcon = playIcon;
            AudioPlayer.timeText = audioTimeView;
            AudioPlayer.progressBar = progressBar;
            // Loading icon until AudioPlayer.prepared is true, then the stop icon.
            if (!AudioPlayer.prepared) {
                playIcon.setImageResource(R.drawable.azstack_ic_loading);
            } else {
                playIcon.setImageResource(R.drawable.azstack_ic_stop_black);
            }
            // Progress 0.4 gives 40 on the bar; with message.progress 5 the remaining time below
            // is 0.6 * 5 * 1000 = 3000.
            progressBar.setProgress((int) (AudioPlayer.progress * 100));

            // Set audio time
            int currentTime = (int) ((1.0F - AudioPlayer.progress)
                    * message.progress * 1000.0);
            AudioPlayer.timeText.setText(AzStackUtils.formatDuration(currentTime));
        } else {
            audioTimeView.setText(message.content);
            progressBar.setProgress(0);
        }
        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!message.read) {
                    if (AppState.mediaPlayer == null) {
                        // The handler is prepared and the timer built on the click thread, so the
                        // worker and the shared field refer to the same Timer object.
                        AudioPlayer.initHandler();
                        final Timer timer = new Timer();
                        audioTimer = timer;
                        // Writes AudioToHolder's static field, so rows of either class stop this
                        // clip with the same timer.
                        AudioToHolder.playingTimer = timer;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // playAsync runs on the worker thread, so the click handler
                                // returns without waiting for playback to start.
                                AudioPlayer.playAsync(message, audioTimeView, playIcon, progressBar, timer);
                            }
                        }).start();
                    } else {
                        AzStackUtils.showCenteredToast(context, context.getString(R.string.azstack_play_multi_voice_error));
                    }
                } else {
                    // Prefers the shared timer of the clip started last; audioTimer is used only
                    // when the shared field was never set.
                    AudioPlayer.stopPlayback(message, audioTimeView, playIcon, progressBar,
                            AudioToHolder.playingTimer != null ? AudioToHolder.playingTimer : audioTimer);
                }

            }
        });

    }

    @Override
    public final View getView() {
        return itemView;
    }
}
