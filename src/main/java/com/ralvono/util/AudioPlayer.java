/*
 * Plays voice messages through the single AppState.mediaPlayer. A Timer firing every 20 ms posts
 * updates to a Handler that drive a play/stop icon, a progress bar and a remaining-time label.
 * play() prepares synchronously; playAsync() prepares in the background, needs initHandler()
 * first, and starts its timer only once prepared. All state is static and shared by both paths, so
 * starting either one cancels the timer in progressTimer and releases any existing player.
 * stopPlayback, stopCurrent and resetPending stop playback and restore the views to the message's
 * content.
 */
package com.ralvono.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.database.model.IMMessage;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public final class AudioPlayer {

    /**
     * Holds whichever timer currently drives progress. Starts and stops cancel it, and a cancelled
     * Timer cannot be scheduled again.
     */
    public static Timer progressTimer;
    static Timer pendingTimer;
    static Timer prepareTimer;
    public static IMMessage currentMessage;

    public static TextView statusText;

    /**
     * prepared is true on the async path from onPrepared until completion or error. progress is
     * the fraction of message.progress that has elapsed and is reset to 0 on stops.
     */
    public static boolean prepared;
    public static IMMessage pendingMessage;
    static Handler handler;
    public static float progress;
    public static ImageView playIcon;
    public static ProgressBar progressBar;
    public static TextView timeText;

    /**
     * Tạo hàm khởi tạo Handler
     */
    public static void initHandler() {
        // The Handler binds to the calling thread's Looper, so this must run on the UI thread for
        // its posts to touch views. playAsync does nothing until it has run.
        if (handler == null)
            handler = new Handler();
    }

    /**
     * Must be called on a thread with a Looper, since it creates a Handler. The timer argument
     * must be a fresh Timer: the previous one is cancelled below, and scheduling on a cancelled
     * Timer throws IllegalStateException.
     */
    public static void play(final IMMessage message, TextView timeText, ImageView playIconParam, ProgressBar progressBarP,
                            final Timer progressTimer) {

        currentMessage = message;
        AudioPlayer.timeText = timeText;
        playIcon = playIconParam;
        progressBar = progressBarP;

        // Earlier playback from either path is stopped and released first, so only one player
        // exists.
        if (AppState.mediaPlayer != null) {
            AppState.mediaPlayer.stop();
            AppState.mediaPlayer.release();
            AppState.mediaPlayer = null;
        }

        if (AudioPlayer.progressTimer != null) {
            AudioPlayer.progressTimer.cancel();
        }

        currentMessage.read = false;

        AudioPlayer.timeText.setText(message.content);
        progressBar.setProgress(0);
        progress = 0;

        playIcon.setImageResource(R.drawable.azstack_ic_stop);

        final long startTime = System.currentTimeMillis();
        final Handler uiHandler = new Handler();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // message.progress is read as seconds. For progress 5 and 1300 ms elapsed,
                        // timeLeft is 3700, truncated to 3000 below, and progress is 0.26, so the
                        // bar shows 26.
                        float delta = (float) (System.currentTimeMillis() - startTime);
                        int timeLeft = (int) (currentMessage.progress * 1000.0 - (int) delta);

                        if (timeLeft < 0) {
                            timeLeft = 0;
                        }

                        progress = (delta / 1000.0f) / (float) currentMessage.progress;
                        timeLeft = (timeLeft / 1000) * 1000;
                        int percent = (int)(progress * 100);
                        // At 100 percent the views are reset but the timer keeps running; the
                        // completion listener cancels it.
                        if (percent < 100) {
                            progressBar.setProgress(percent);
                            AudioPlayer.timeText.setText(AzStackUtils.formatDuration(timeLeft));
                        }
                        else {
                            progressBar.setProgress(0);
                            AudioPlayer.timeText.setText(message.content);
                            playIcon.setImageResource(R.drawable.azstack_ic_play_black2);
                        }
                    }
                });
            }
        };

        AppState.mediaPlayer = new MediaPlayer();
        // Completion releases the player, cancels the timer and restores the same views as a
        // manual stop.
        AppState.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                playIcon.setImageResource(R.drawable.azstack_ic_play_black);
                AppState.mediaPlayer.stop();
                AppState.mediaPlayer.release();
                AppState.mediaPlayer = null;

                if (AudioPlayer.progressTimer != null) {
                    AudioPlayer.progressTimer.cancel();
                }

                currentMessage.read = false;
                AudioPlayer.timeText.setText(message.content);
                progress = 0;
                progressBar.setProgress(0);

            }
        });

        try {
            AppState.mediaPlayer.setDataSource(message.fileName);
            // prepare() blocks the calling thread until the source is ready. On an IOException the
            // player is released and the views reset, and the timer is never scheduled.
            AppState.mediaPlayer.prepare();

        }
        catch (IOException e) {
            e.printStackTrace();
            AppState.mediaPlayer.release();
            AppState.mediaPlayer = null;
            currentMessage.read = false;
            AudioPlayer.timeText.setText(message.content);
            playIcon.setImageResource(R.drawable.azstack_ic_play_black);
            return;
        }

        AppState.mediaPlayer.start();
        progressTimer.schedule(task, 0, 20);
        // read becomes true only after start succeeds.
        currentMessage.read = true;

        AudioPlayer.progressTimer = progressTimer;
    }

    /**
     * The fields are snapshotted and mediaPlayer is nulled at once, so later calls create a new
     * player. Cancel and release run on a new thread, off the caller's.
     */
    public static void releasePlayerAsync() {
        final Timer pending = pendingTimer;
        final Timer prepare = prepareTimer;
        final MediaPlayer player = AppState.mediaPlayer;
        AppState.mediaPlayer = null;
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (pending != null) {
                    pending.cancel();
                }
                if (prepare != null) {
                    prepare.cancel();
                }
                if (player != null) {
                    player.release();
                }
            }
        }).start();
    }

    public static void resetPending() {
        if (pendingMessage != null) {
            // stopPlayback already releases and nulls mediaPlayer, so releasePlayerAsync then only
            // cancels the pending and prepare timers.
            stopPlayback(pendingMessage, statusText, playIcon, progressBar, pendingTimer);
            releasePlayerAsync();
        }
    }

    public static void playAsync(final IMMessage message, final TextView statusText,
                                 ImageView playIconP, ProgressBar progressBarP, final Timer pendingTimer) {
        // Returns without doing anything until initHandler has created the shared handler.
        if (handler == null) {
            return;
        }

        AudioPlayer.statusText = statusText;
        playIcon = playIconP;
        progressBar = progressBarP;

        // pendingMessage and the timer are kept in static fields so resetPending and the listeners
        // can reach them after this method returns.
        AudioPlayer.pendingMessage = message;
        AudioPlayer.pendingTimer = pendingTimer;
        if (AudioPlayer.progressTimer != null) {
            AudioPlayer.progressTimer.cancel();
        }
        if (prepareTimer != null) {
            prepareTimer.cancel();
        }

        if (AppState.mediaPlayer != null) {
            AppState.mediaPlayer.release();
            AppState.mediaPlayer = null;
        }
        AudioPlayer.pendingMessage.read = true;
        AudioPlayer.progress = 0;
        prepared = false;

        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(0);
                AudioPlayer.statusText.setText(message.content);
                playIcon.setImageResource(R.drawable.azstack_ic_loading);
            }
        });

        AppState.mediaPlayer = new MediaPlayer();
        AppState.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Playback and the 20 ms timer start only here, once preparation finishes. The start time
        // is taken now, so the preparation delay does not count toward progress.
        AppState.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                AppState.mediaPlayer.start();
                AudioPlayer.pendingMessage.read = true;
                playIcon.setImageResource(R.drawable.azstack_ic_stop_black);

                final long startTime = System.currentTimeMillis();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                float delta = (float) (System.currentTimeMillis() - startTime);
                                int timeLeft = (int) (pendingMessage.progress * 1000.0 - (int) delta);
                                progress = (delta / 1000.0f) / (float) pendingMessage.progress;

                                if (timeLeft < 0)
                                    timeLeft = 0;

                                // Round the remaining time up to whole seconds
                                int seconds = timeLeft / 1000;
                                int newTimeLeft = seconds * 1000;

                                // Example: timeLeft 3700 gives 3 seconds plus a remainder, so
                                // 4000; exactly 3000 stays 3000.
                                if (timeLeft % 1000 != 0) {
                                    newTimeLeft = (seconds + 1) * 1000;
                                }

                                AudioPlayer.statusText.setText(AzStackUtils.formatDuration(newTimeLeft));
                                int percent = (int)(progress * 100);
                                if (percent < 100) {
                                    progressBar.setProgress(percent);
                                    AudioPlayer.statusText.setText(AzStackUtils.formatDuration(newTimeLeft));
                                }
                                else {
                                    progressBar.setProgress(0);
                                    AudioPlayer.statusText.setText(message.content);
                                    playIcon.setImageResource(R.drawable.azstack_ic_play_black2);
                                }
                            }
                        });
                    }
                };
                pendingTimer.schedule(task, 0, 20);

                if (prepareTimer != null) {
                    prepareTimer.cancel();
                }
            }
        });

        AppState.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                playIcon.setImageResource(R.drawable.azstack_ic_play_black2);
                if (pendingTimer != null) {
                    pendingTimer.cancel();
                }
                if (prepareTimer != null) {
                    prepareTimer.cancel();
                }
                AppState.mediaPlayer.release();
                AppState.mediaPlayer = null;

                pendingMessage.read = false;
                prepared = false;
                progress = 0;
                progressBar.setProgress(0);
                AudioPlayer.statusText.setText(pendingMessage.content);
            }
        });

        // Returning false makes MediaPlayer go on to call the completion listener, which also
        // releases the player and cancels the timers.
        AppState.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AudioPlayer.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playIcon.setImageResource(R.drawable.azstack_ic_play_black2);
                        if (pendingTimer != null) {
                            pendingTimer.cancel();
                        }
                        if (prepareTimer != null) {
                            prepareTimer.cancel();
                        }
                        pendingMessage.read = false;
                        prepared = false;
                        progressBar.setProgress(0);
                        AudioPlayer.statusText.setText(message.content);
                    }
                });
                return false;
            }
        });

        try {
            AppState.mediaPlayer.setDataSource(message.fileName);
            // prepareAsync returns at once. Exceptions from setDataSource or prepareAsync reset
            // the views through handler.
            AppState.mediaPlayer.prepareAsync();
        }
        catch (Exception e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playIcon.setImageResource(R.drawable.azstack_ic_play_black2);
                    if (pendingTimer != null) {
                        pendingTimer.cancel();
                    }
                    if (prepareTimer != null) {
                        prepareTimer.cancel();
                    }
                    pendingMessage.read = false;
                    prepared = false;
                    progressBar.setProgress(0);
                    AudioPlayer.statusText.setText(message.content);
                }
            });
        }

        // Stored before preparation finishes, so a stop or a new play during loading cancels this
        // timer.
        AudioPlayer.progressTimer = pendingTimer;

    }

    /**
     * Exceptions from stop or release are ignored so the views still reset. The icon chosen
     * depends on whether receiverId equals AppState.currentUserId.
     */
    public static void stopPlayback(IMMessage message, TextView statusText, ImageView playIcon, ProgressBar progressBar, Timer progressTimer) {

        // stop() can throw IllegalStateException when the player's state does not allow stopping.
        // It is swallowed so release still runs and the views are reset.
        try {
            if (AppState.mediaPlayer != null) {
                try {
                    AppState.mediaPlayer.stop();
                }
                catch (IllegalStateException e) {
                }
                AppState.mediaPlayer.release();
                AppState.mediaPlayer = null;
            }
        }
        catch (Exception e) {

        }
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        message.read = false;
        if (message.receiverId != AppState.currentUserId)
            playIcon.setImageResource(R.drawable.azstack_ic_play_black);
        else
            playIcon.setImageResource(R.drawable.azstack_ic_play_black2);
        
        statusText.setText(message.content);
        progressBar.setProgress(0);
    }

    /**
     * Views are restored only if playIcon is set, and the label used is timeText from the last
     * play() call.
     */
    public static void stopCurrent() {
        if (currentMessage != null) {
            try {
                if (AppState.mediaPlayer != null) {
                    try {
                        AppState.mediaPlayer.stop();
                    }
                    catch (IllegalStateException e) {
                    }
                    AppState.mediaPlayer.release();
                    AppState.mediaPlayer = null;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (progressTimer != null) {
                progressTimer.cancel();
            }

            currentMessage.read = false;
            if (playIcon != null) {

                playIcon.setImageResource(R.drawable.azstack_ic_play_black);
                timeText.setText(currentMessage.content);
                progressBar.setProgress(0);
            }

        }
    }

}
