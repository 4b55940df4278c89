/*
 * Records a short voice clip from the microphone into the app's audio cache, lets the user replay
 * it, and hands it off for upload as a chat message. An integer state field decides what every
 * button does. toggleRecording moves from idle to recording to finished. The play button previews
 * the finished clip through the player shared in AppState. Done queues the file and message, and
 * cancel discards them. Timers tick once a second and post to a handler, so the time label changes
 * on the handler's thread. reset returns views and fields to idle and needs the views bound first.
 */
package com.ralvono.fragment;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.R;
import com.ralvono.cache.ChatRoomState;
import com.ralvono.cache.FileUploadTask;
import com.ralvono.cache.MessageCache;
import com.ralvono.cache.RoomInfoCache;
import com.ralvono.cache.TaskCache;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.SyncRecord;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.util.AppState;
import com.ralvono.util.AudioPlayer;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.view.dialog.MessageDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Recording panel for one chat target; the listener is told when recording starts and stops and
 * when done or cancel completes.
 */
public class VoiceRecordRoomFragment extends Fragment {

    /**
     * Values held in state; together they choose which branch each click handler takes.
     */
    private static final int ST_NONE           = 0x00;
    private static final int ST_RECORD         = 0x01;
    private static final int ST_RECORD_FINISH  = 0x02;
    private static final int ST_PLAYING        = 0x03;
    private static final int ST_PAUSE_PLAYBACK = 0x04;

    private ImageView       controlImage;
    public  ImageView       playImage;
    private ImageButton     doneButton;
    private ImageButton     cancelButton;
    public  TextView        timeText;
    private MediaRecorder   recorder;
    /**
     * Both tasks run on the single timer field, which each start path replaces with a fresh Timer.
     */
    private TimerTask       recordTask, playTask;
    public  Timer           timer;
    /**
     * Full path of the current clip, null when idle; done reads it for the upload and the cancel
     * dialogs delete it.
     */
    String filePath;
    private String          fileName;
    private File            file;
    public  int             state = ST_NONE;
    /**
     * Created when the fragment is constructed, so runnables posted from timer threads run on that
     * thread's looper, where the views are touched.
     */
    Handler handler = new Handler();
    /**
     * Clip length in milliseconds, refreshed on each record tick; playback counts down from it and
     * done refuses anything below 2000.
     */
    public  int    duration;

    int targetId;
    /**
     * Milliseconds played as measured at the latest countdown tick; the resume branch subtracts it
     * so the countdown continues from that point.
     */
    int elapsed;
    VoiceRecordFragment.VoiceRecordListener listener;
    /**
     * Static, so the last queued upload record and message are shared across instances; reset
     * clears pendingMessage but not pendingVoice.
     */
    static SyncRecord pendingVoice;
    static IMMessage  pendingMessage;

    public VoiceRecordRoomFragment(int targetId,
                                   VoiceRecordFragment.VoiceRecordListener listener) {
        this.targetId = targetId;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stops any clip already playing through AudioPlayer whenever the panel resumes, so it
        // can't overlap a recording or preview.
        AudioPlayer.stopCurrent();
        AudioPlayer.resetPending();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        View view = inflater.inflate(R.layout.azstack_fragment_send_voice, null);
        controlImage = (ImageView) view.findViewById(R.id.im_control);
        playImage = (ImageView) view.findViewById(R.id.im_play);
        doneButton = (ImageButton) view.findViewById(R.id.btn_done);
        cancelButton = (ImageButton) view.findViewById(R.id.btn_cancel);
        timeText = (TextView) view.findViewById(R.id.tv_time);

        controlImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toggleRecording();
            }
        });


        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preview only starts from the finished state and needs at least one second of
                // audio; shorter clips ignore the tap.
                if (state == ST_RECORD_FINISH && duration >= 1000) {
                    String path = filePath;
                    // Cancels whatever timer the field still holds before a new countdown timer
                    // replaces it.
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    playImage.setImageResource(R.drawable.azstack_play_icon);
                    timeText.setText(AzStackUtils.formatDuration(duration));
                    try {
                        // The player lives in AppState and is shared, so any earlier instance is
                        // stopped and released before a new one is built; failures here are only
                        // logged.
                        if (AppState.mediaPlayer != null) {
                            AppState.mediaPlayer.stop();
                            AppState.mediaPlayer.release();
                            AppState.mediaPlayer = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    state = ST_PLAYING;
                    playImage.setImageResource(R.drawable.azstack_stop_icon);
                    final long startTime = System.currentTimeMillis();
                    timer = new Timer();
                    playTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Remaining playback time, rounded up to a full second
                                    elapsed = (int) (System.currentTimeMillis() - startTime);
                                    // Trace: duration 5400 and elapsed 1200 give eMod 4200, el 4,
                                    // remainder 200, so the label shows 5000; at elapsed 0, eMod
                                    // 5400 rounds up to 6000 and is then capped.
                                    int eMod = duration - elapsed;
                                    if (eMod < 0) {
                                        eMod = 0;
                                    }
                                    int el = eMod / 1000;
                                    if (eMod % 1000 == 0) {
                                        el = el * 1000;
                                    } else {
                                        el = (el + 1) * 1000;
                                    }
                                    // The cap keeps the first tick from showing more than the clip
                                    // length when rounding up overshoots it.
                                    if (el >= duration) {
                                        el = duration;
                                    }
                                    timeText.setText(AzStackUtils.formatDuration(el));
                                }
                            });
                        }
                    };
                    // First tick fires immediately, then once a second.
                    timer.schedule(playTask, 0, 1000);
                    // prepare is synchronous, so the player is ready by the time start runs.
                    if (AppState.mediaPlayer == null) {
                        AppState.mediaPlayer = new MediaPlayer();
                        try {
                            AppState.mediaPlayer.setDataSource(path);
                            AppState.mediaPlayer.prepare();
                            AppState.mediaPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppState.mediaPlayer.release();
                            AppState.mediaPlayer = null;
                            timer.cancel();
                            state = ST_RECORD_FINISH;
                            playImage.setImageResource(R.drawable.azstack_play_icon);
                            timeText.setText(AzStackUtils.formatDuration(duration));
                            return;
                        }
                    }

                    // When playback ends by itself, the panel returns to the finished state and
                    // the shared player is freed, so the next tap builds a new one.
                    AppState.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            state = ST_RECORD_FINISH;
                            timer.cancel();
                            playImage.setImageResource(R.drawable.azstack_play_icon);
                            timeText.setText(AzStackUtils.formatDuration(duration));
                            AppState.mediaPlayer.release();
                            AppState.mediaPlayer = null;
                        }
                    });
                } else if (state == ST_PLAYING) {
                    state = ST_RECORD_FINISH;
                    playImage.setImageResource(R.drawable.azstack_play_icon);
                    timeText.setText(AzStackUtils.formatDuration(duration));
                    if (timer != null) {
                        timer.cancel();
                    }
                   pausePlayback();
                    try {
                        if (AppState.mediaPlayer != null) {
                            AppState.mediaPlayer.stop();
                            AppState.mediaPlayer.release();
                            AppState.mediaPlayer = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (state == ST_PAUSE_PLAYBACK) {
                    state = ST_PLAYING;
                    playImage.setImageResource(R.drawable.azstack_stop_icon);
                    final long startTime = System.currentTimeMillis();
                    timer = new Timer();
                    playTask = new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    int elapsed = (int) (System.currentTimeMillis() - startTime);
                                    // Remaining time is the duration minus what played before the
                                    // pause minus time since resuming; duration 8000, earlier
                                    // elapsed 3000 and 500 ms after resuming give 4500, shown
                                    // rounded up as 5000.
                                    elapsed = duration - VoiceRecordRoomFragment.this.elapsed - elapsed;
                                    if (elapsed < 0) {
                                        elapsed = 0;
                                    }
                                    int el = elapsed / 1000;
                                    if (elapsed % 1000 == 0) {
                                        el = el * 1000;
                                    } else {
                                        el = (el + 1) * 1000;
                                    }
                                    timeText.setText(AzStackUtils.formatDuration(el));
                                }
                            });
                        }
                    };
                    timer.schedule(playTask, 0, 1000);
                    if (AppState.mediaPlayer != null) {
                        AppState.mediaPlayer.start();
                    }
                }
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clips under two seconds are refused with a toast, and the panel stays as it is.
                if (duration < 2000) {
                    Toast.makeText(getActivity(), getString(R.string.azstack_audio_too_short), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Has no effect when toggleRecording has already released the recorder.
                stopRecorder();
                int fileSize = (int) new File(filePath).length();
                pendingVoice = new SyncRecord();
                // Size in whole thousands of bytes, truncated: 12345 bytes gives 12.
                pendingVoice.count = fileSize / 1000;
                pendingVoice.retryCount = 0;
                pendingVoice.payload =  filePath;
                String checksum = "";
                // checksum becomes the last path segment, so a path ending in audio/123.aac yields
                // 123.aac; it stays empty if filePath is null.
                if (filePath != null) {
                    String[] arrSplit = filePath.split("/");
                    if (arrSplit != null && arrSplit.length > 0) {
                        checksum = arrSplit[arrSplit.length - 1];
                    }
                }
                pendingVoice.checksum = checksum;
                Date date = new Date();
                // Send time as a fourteen-digit local timestamp string, passed to the message
                // constructor.
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss");
                String strDate = sdfDate.format(date);
                pendingMessage = new IMMessage(AppState.currentUserId, targetId, AzStackUtils.formatDuration(duration), strDate, 7, 2);
                // Sequence taken from the shared room counter; it keys this message in TaskCache
                // and MessageCache and ties the upload task to it.
                pendingMessage.sequence = ChatRoomState.Holder.getInstance().counter.getAndIncrement();
                pendingMessage.duration = 1;
                pendingMessage.setState(1);
                pendingMessage.fileName = filePath;
                pendingMessage.width = AppState.currentUserId;
                pendingMessage.mimeType =  DateHelper.formatHourMinute(date);
                // Integer division happens before the cast, so 5400 ms gives 5.0.
                pendingMessage.progress = (float) (duration / 1000);

                FileUploadTask task;
                // Both branches build and register the same task; from API 11 it runs on the
                // thread pool executor instead of the default serial one.
                if (Build.VERSION.SDK_INT >= 11) {
                    task = new FileUploadTask(pendingMessage.sequence, filePath, targetId, pendingVoice);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    TaskCache.Holder.getInstance().putTask(pendingMessage.sequence, task);
                } else {
                    task = new FileUploadTask(pendingMessage.sequence, filePath, targetId, pendingVoice);
                    task.execute();
                    TaskCache.Holder.getInstance().putTask(pendingMessage.sequence, task);
                }
                try {
                    // If MessageCache already holds a result for this sequence, the group file
                    // message is sent at once with that result and the room name; otherwise the
                    // message is stored under its sequence. Any exception is logged and the
                    // handler carries on.
                    if (MessageCache.Holder.getInstance().containsResult(pendingMessage.sequence)) {
                        String iv = MessageCache.Holder.getInstance().getResult(pendingMessage.sequence);
                        ContactGroup contact = RoomInfoCache.Holder.getInstance().getRoom(pendingMessage.receiverId);
                        AppState.sessionManager.sendGroupFileMessage(pendingMessage, pendingVoice.checksum, pendingVoice.count, iv, 2, contact.name);
                    } else MessageCache.Holder.getInstance().putMessage(pendingMessage.sequence, pendingMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Frees recorder, shared player and timer before the listener receives the
                // message.
                release();
                // The listener must be called before reset, because reset sets pendingMessage to
                // null.
                if (pendingMessage != null) {
                    listener.onButtonDoneClick(pendingMessage);
                }
                reset();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });
        // Puts the freshly bound views into the idle state; it must follow the findViewById calls
        // above.
        reset();
        return view;
    }

    /**
     * True only while the microphone is capturing, not during preview.
     */
    public final boolean isRecording() {
        return state == ST_RECORD;
    }

    /**
     * Drops the recorder reference without stopping or releasing it and clears filePath without
     * deleting the file, so the done, cancel and abort paths release and delete first.
     */
    final void reset() {
        doneButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        controlImage.setImageResource(R.drawable.azstack_record);
        playImage.setImageResource(R.drawable.azstack_ic_recording);
        timeText.setText("00:00");
        state = ST_NONE;
        duration = 0;
        recorder = null;
        pendingMessage = null;
        filePath = null;
    }

    private void startRecording() {
        state = ST_RECORD;
        playImage.setImageResource(R.drawable.azstack_ic_recording);
        controlImage.setImageResource(R.drawable.azstack_stop_record);
        // Name is the current time in milliseconds plus an .aac suffix, placed in the audio
        // subfolder of the cache directory.
        fileName = System.currentTimeMillis() + ".aac";
        file = new File(AzStackUtils.getSubCacheDir(getActivity(), "audio"), fileName);
        filePath = file.getPath();
        // Source, format and encoder are set only when a new recorder is built; the output file is
        // set every time because the path changes per clip.
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // From API 10, audio is AAC in an MPEG-4 container; older devices use AMR narrowband
            // in 3GPP, while the file name keeps its .aac suffix.
            if (Build.VERSION.SDK_INT >= 10) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
        }
        recorder.setOutputFile(filePath);
        // If prepare or start fails, the recorder is released, the file deleted and the panel
        // reset; listener.startRecording is then never called.
        try {
            recorder.prepare();
            recorder.start();
        } catch (RuntimeException e) {
            e.printStackTrace();
            abortRecording();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            abortRecording();
            return;
        }
        listener.startRecording();
        final long startTime = System.currentTimeMillis();
        timer = new Timer();
        // duration is recomputed from wall-clock time on each tick rather than counted up, so a
        // late tick still shows the true length.
        recordTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        duration = (int) (System.currentTimeMillis() - startTime);
                        // The thirty-second check below compares this label text, so it depends on
                        // formatDuration producing 00:30 at that length.
                        timeText.setText(AzStackUtils.formatDuration(duration));
                        // Recording stops automatically at 30 seconds
                        if (timeText.getText().equals("00:30") && state == ST_RECORD) {
                            Toast.makeText(getActivity(), getString(R.string.azstack_overtime_record), Toast.LENGTH_LONG).show();
                            // Goes through the recording branch of toggleRecording, exactly as a
                            // tap on the control would.
                            toggleRecording();
                        }
                    }
                });
            }
        };
        timer.schedule(recordTask, 0, 1000);
    }

    /**
     * Cleanup after a failed prepare or start: the recorder is released without stop, the partial
     * file removed and the panel reset.
     */
    private void abortRecording() {
        recorder.release();
        recorder = null;
        file.delete();
        reset();
    }

    /**
     * Stops and frees the recorder; failures are only logged.
     */
    final void stopRecorder() {
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws when no valid audio was captured, so it is caught; the
                // finally block releases the recorder in every case.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                recorder.release();
                recorder = null;
            }
        }
    }



    /**
     * Frees all three resources the panel may hold: recorder, shared player and timer. Each is
     * null-checked and cleared, so repeated calls do nothing more.
     */
    final void release() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                recorder.release();
                recorder = null;
            }
        }

        if (AppState.mediaPlayer != null) {
            // The shared player is stopped only while playing, then released and cleared either
            // way.
            if (AppState.mediaPlayer.isPlaying()) {
                AppState.mediaPlayer.stop();
            }
            AppState.mediaPlayer.release();
            AppState.mediaPlayer = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    /**
     * A tap on the control starts recording from idle and finishes the clip while recording. In
     * any other state it asks whether to discard the clip and record again.
     */
    public final void toggleRecording() {
        if (state == ST_NONE) {
            startRecording();
        }
        else if (state == ST_RECORD) {
            // state changes before the timer is cancelled, so a tick already posted cannot
            // re-trigger the thirty-second stop, which requires ST_RECORD.
            state = ST_RECORD_FINISH;
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            stopRecorder();
            // Done and cancel appear only once a clip exists.
            doneButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            controlImage.setImageResource(R.drawable.azstack_record);
            playImage.setImageResource(R.drawable.azstack_play_icon);
        } else {
            MessageDialog dialog = new MessageDialog(getActivity());
            dialog.setContent(getString(R.string.azstack_cancel_voice));
            dialog.setNegativeButton(getString(R.string.azstack_no), null);
            // On confirm, the clip is deleted and all resources freed, then a new recording starts
            // at once; startRecording overwrites the non-idle state.
            dialog.setPositiveButton(getString(R.string.azstack_yes), new MessageDialog.ClickCallback() {
                @Override
                public final void onClick() {
                    controlImage.setImageResource(R.drawable.azstack_record);
                    playImage.setImageResource(R.drawable.azstack_ic_recording);
                    timeText.setText("00:00");
                    cancelButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.GONE);
                    if (pendingMessage != null) {
                        Packet pk = new Packet(PacketType.SEND_FILE_CANCEL);
                        pk.put("to", targetId);
                        pk.put("id", pendingMessage.sequence);
                    }
                    try {
                        if (filePath != null) {
                            File file = new File(filePath);
                            file.delete();
                        }
                        release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The listener hears that the old recording stopped before startRecording
                    // reports the new one.
                    listener.stopRecording();
                    startRecording();
                }
            });
            dialog.show();
        }
    }

    /**
     * Same discard steps as the re-record dialog in toggleRecording, but it ends in the idle state
     * and tells the listener the clip was cancelled.
     */
    public final void showCancelDialog() {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setContent(getString(R.string.azstack_cancel_voice));
        dialog.setNegativeButton(getString(R.string.azstack_no), null);
        dialog.setPositiveButton(getString(R.string.azstack_yes), new MessageDialog.ClickCallback() {
            @Override
            public final void onClick() {
                controlImage.setImageResource(R.drawable.azstack_record);
                playImage.setImageResource(R.drawable.azstack_ic_recording);
                timeText.setText("00:00");
                cancelButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
                if (pendingMessage != null) {
                    Packet pk = new Packet(PacketType.SEND_FILE_CANCEL);
                    pk.put("to", targetId);
                    pk.put("id", pendingMessage.sequence);
                }
                try {
                    if (filePath != null) {
                        File file = new File(filePath);
                        file.delete();
                    }
                    release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.stopRecording();
                // reset runs after release, so the recorder reference it drops has already been
                // freed.
                reset();
                listener.onButtonCancelClick();
            }
        });
        dialog.show();
    }

    /**
     * Static and acts only on the shared AppState player, leaving it paused but not released; does
     * nothing if there is no player or it is not playing.
     */
    public static void pausePlayback() {
        if (AppState.mediaPlayer != null && AppState.mediaPlayer.isPlaying()) {
            AppState.mediaPlayer.pause();
        }
    }

}
