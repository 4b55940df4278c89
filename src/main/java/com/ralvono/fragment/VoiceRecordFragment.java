/*
 * Records a voice clip from the microphone into an audio file in the cache directory, lets the
 * user play it back, and on confirmation stores it as a sync record plus a message, starts its
 * upload and hands the message to a listener. One int state drives every control: the control
 * image calls toggleRecording, the play icon moves between finished and playing, and the done and
 * cancel buttons finish or discard the clip. A Timer posts a tick through a Handler onto the UI
 * thread each second to update the time label while recording or playing. Playback goes through
 * the shared AppState.mediaPlayer, which this class creates, stops and releases.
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
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.FileUploadTask;
import com.ralvono.cache.MessageCache;
import com.ralvono.cache.TaskCache;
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

public class VoiceRecordFragment extends Fragment {
	private ImageButton doneButton;
	private ImageButton cancelButton;

	private ImageView controlImage;
	TextView timeView;
	/**
	 * Milliseconds since recording began, rewritten by each recording tick; playback needs at
	 * least 1000 and the done button at least 2000.
	 */
	int duration;
	ImageView playIcon;
	/**
	 * Holds one of the five constants below; resetState writes the literal 0, which is IDLE.
	 */
	int state = 0; //control states of this fragment
	private final int IDLE = 0, RECORDING = 1, DONE_RECORDING = 2, PLAYING = 3, PAUSE_PLAYING = 4;

	private TimerTask tickTask; //timer tick runnable. updating incrementing time
    private TimerTask playbackTask; //timer tick runnable. updating decrementing time while playing
	private MediaRecorder recorder; //audio recording engine
	private String fileName;
    String filePath;
    Timer timer;
	private File audioFile;
	Handler handler = new Handler();
    /**
     * Milliseconds of playback counted by the playback tick, subtracted again when playback
     * resumes from a pause.
     */
    int elapsedTime;

	/**
	 * Static, so these are shared by every instance of the fragment rather than owned by one.
	 */
	static IMMessage currentMessage;
    static SyncRecord currentAudio;
    /**
     * Row id returned by insertSyncRecord; it is copied into the message's priority and used by
     * the discard dialogs to delete the record.
     */
    int recordId;
    VoiceRecordListener listener;
    int targetId;
	
	/**
	 * targetId becomes the receiver of the stored message, the upload target and the address of
	 * the cancel packet.
	 */
	public VoiceRecordFragment(int id, VoiceRecordListener listener) {
		this.targetId = id;
        this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
        // Each time the fragment returns to the foreground, any AudioPlayer playback is stopped
        // and its pending state cleared.
        AudioPlayer.stopCurrent();
		AudioPlayer.resetPending();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.azstack_fragment_send_voice, null);
        controlImage = (ImageView) view.findViewById(R.id.im_control);
        playIcon = (ImageView) view.findViewById(R.id.im_play);
        doneButton = (ImageButton) view.findViewById(R.id.btn_done);
        cancelButton = (ImageButton) view.findViewById(R.id.btn_cancel);
        timeView = (TextView) view.findViewById(R.id.tv_time);

		controlImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleRecording();
			}
		});
		playIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playing needs a finished recording of at least one second; a tap on a shorter
				// clip does nothing.
				if(state == DONE_RECORDING && duration >= 1000){ //click play
					if(timer != null){
						timer.cancel();
						timer.purge();
					}

					playIcon.setImageResource(R.drawable.azstack_play_icon);
					timeView.setText(AzStackUtils.formatDuration(duration));

					// Stops and releases any player left in the shared slot so the creation step
					// below builds a fresh one for this file.
					try {
						if (AppState.mediaPlayer != null) {
							AppState.mediaPlayer.stop();
							AppState.mediaPlayer.release();
							AppState.mediaPlayer = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					state = PLAYING;
					playIcon.setImageResource(R.drawable.azstack_stop_icon);
                    final long startTime = System.currentTimeMillis();
					//animate timing when media is playing
					timer = new Timer();
					playbackTask = new TimerTask() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
                                    // Remaining time is rounded up to a whole second and capped at
                                    // the clip length, e.g. duration 5400, elapsed 1200 gives
                                    // 4200, rounded to 5000; at elapsed 0 it gives 6000, capped to
                                    // 5400.
                                    elapsedTime = (int) (System.currentTimeMillis() - startTime);
                                    int time = (duration - elapsedTime);
                                    if (time < 0) {
                                        time = 0;
                                    }
                                    int value = time / 1000;
                                    if (time % 1000 == 0)
                                        time = value * 1000;
                                    else
                                        time = (value + 1) * 1000;
                                    if(time >= duration)
                                        time = duration;
                                    timeView.setText(AzStackUtils.formatDuration(time));
								}
							});
						}
					};
					// The first tick runs at once, then one every 1000 ms.
					timer.schedule(playbackTask, 0, 1000);

					//starting playback
					String fileName = filePath;
					// If setDataSource, prepare or start throws, the player is discarded, the
					// timer cancelled and the controls put back to the finished state.
					if (AppState.mediaPlayer == null) {
						AppState.mediaPlayer = new MediaPlayer();
						try {
							AppState.mediaPlayer.setDataSource(fileName);
							AppState.mediaPlayer.prepare();
							AppState.mediaPlayer.start();
						} catch (Exception e) {
							e.printStackTrace();
							AppState.mediaPlayer.release();
							AppState.mediaPlayer = null;
							timer.cancel();
							state = DONE_RECORDING;
							playIcon.setImageResource(R.drawable.azstack_play_icon);
							timeView.setText(AzStackUtils.formatDuration(duration));
							return;
						}
					}
					// On completion the full duration is shown again and the shared player is
					// released, so the next tap starts from the beginning.
					AppState.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer arg0) {
							state = DONE_RECORDING;
							timer.cancel();
							playIcon.setImageResource(R.drawable.azstack_play_icon);
							timeView.setText(AzStackUtils.formatDuration(duration));
							AppState.mediaPlayer.release();
							AppState.mediaPlayer = null;
						}
					});
				}else if(state == PLAYING){ //click pause
					// Stopping returns to DONE_RECORDING, not PAUSE_PLAYING, and the player is
					// released, so the following play starts over.
					state = DONE_RECORDING;
					playIcon.setImageResource(R.drawable.azstack_play_icon);
					timeView.setText(AzStackUtils.formatDuration(duration));
					if(timer != null){
						timer.cancel();
					}
                    pausePlayer();

                    try {
						if (AppState.mediaPlayer != null) {
							AppState.mediaPlayer.stop();
							AppState.mediaPlayer.release();
							AppState.mediaPlayer = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if(state == PAUSE_PLAYING){ //start playback from pause point
					state = PLAYING;
					playIcon.setImageResource(R.drawable.azstack_stop_icon);
                    final long startTime = System.currentTimeMillis();
					//animate timing when media is playing
					timer = new Timer();
					playbackTask = new TimerTask() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
                                    // Remaining time subtracts both the earlier elapsedTime and
                                    // the time since resuming, e.g. duration 5000, elapsedTime
                                    // 2000 and 300 ms since resume gives 2700, shown as 3000.
                                    int time = (duration - elapsedTime - (int)(System.currentTimeMillis() - startTime));
                                    if (time < 0) {
                                        time = 0;
                                    }
                                    int value = time / 1000;
                                    if (time % 1000 == 0)
                                        time = value * 1000;
                                    else
                                        time = (value + 1) * 1000;
                                    timeView.setText(AzStackUtils.formatDuration(time));
								}
							});
						}
					};
					timer.schedule(playbackTask, 0, 1000);

					// The player resumes only if the shared slot still holds one.
					if (AppState.mediaPlayer != null) {
						AppState.mediaPlayer.start();
					}
				}
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clips shorter than two seconds are refused with a toast.
				if(duration >= 2000){
					stopRecorder();
					// The file length in bytes divided by 1000, in integer division, e.g. 45678
					// bytes gives 45.
					int count = (int) new File(filePath).length() / 1000;
					currentAudio = new SyncRecord();
					currentAudio.count = count;
					currentAudio.retryCount = 0;
					currentAudio.payload = filePath;
					// The checksum field gets the last path segment, e.g. a path ending in
					// audio/12345.aac gives 12345.aac; it stays empty when filePath is null.
					String path = "";
					if(filePath != null) {
						String[] params = filePath.split("/");
						if(params != null && params.length > 0) {
							path = params[params.length - 1];
						}
					}
					currentAudio.checksum = path;
					// The sync record is inserted first so its id can be stored on the message as
					// priority.
					recordId = AppState.messageDao.insertSyncRecord(currentAudio);

					Date currentTime = new Date();
					// Formatted in the device's default locale and time zone.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					String currentDate = sdf.format(currentTime);
					currentMessage = new IMMessage(AppState.currentUserId, targetId, AzStackUtils.formatDuration(duration), currentDate, 7, 1);
					// The next local message id becomes the sequence, which keys both TaskCache
					// and MessageCache below.
					currentMessage.sequence = ++AppState.localMessageId;
					currentMessage.duration = 1;
					currentMessage.setState(1);
					currentMessage.priority = recordId;
					currentMessage.fileName = filePath;
					currentMessage.mimeType = DateHelper.formatHourMinute(currentTime); // update time
					currentMessage.progress = duration / 1000;
					currentMessage.time = currentTime.getTime();

					// The new message id is written back into the sync record's timestamp and the
					// record updated, linking the two rows.
					int messageId = AppState.messageDao.insertMessage(currentMessage);
					currentMessage.messageId = messageId;
                    currentAudio.timestamp = messageId;
                    AppState.messageDao.updateSyncRecord(currentAudio);
					// start the upload and keep its task
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						FileUploadTask task = new FileUploadTask(currentMessage.sequence, filePath, targetId, currentAudio);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						TaskCache.Holder.getInstance().putTask(currentMessage.sequence, task);
					} else {
						FileUploadTask task = new FileUploadTask(currentMessage.sequence, filePath, targetId, currentAudio);
						task.execute(new Void[0]);
						TaskCache.Holder.getInstance().putTask(currentMessage.sequence, task);
					}
					try {
						// If a result for this sequence is already cached, the file message is
						// sent now with checksum, count and that result; otherwise the message is
						// parked in MessageCache under its sequence.
						if (MessageCache.Holder.getInstance().containsResult(currentMessage.sequence)) {
							String result = MessageCache.Holder.getInstance().getResult(currentMessage.sequence);
							ChatPacketSender.sendFileMessage(currentMessage, currentAudio.checksum, currentAudio.count, result, 2);
						} else {
							MessageCache.Holder.getInstance().putMessage(currentMessage.sequence, currentMessage);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The listener receives the message before resetState clears the static
					// currentMessage.
					releaseMedia();
					if(currentMessage != null){
                        listener.onButtonDoneClick(currentMessage);
					}
					resetState();
				}else
					Toast.makeText(getActivity(), getString(R.string.azstack_audio_too_short), Toast.LENGTH_SHORT).show();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                showCancelDialog();
			}
		});

		resetState();
		return view;
	}

    public final boolean isRecording() {
        return state == RECORDING;
    }

    /**
     * While recording this toggles to the finished state; while playing it mirrors the stop branch
     * of the play icon; any other state is left alone.
     */
    public final void stopRecordingOrPlayback() {
        if (state == RECORDING) {
            toggleRecording();
        } else if (state == PLAYING) {
            state = DONE_RECORDING;
            playIcon.setImageResource(R.drawable.azstack_play_icon);
            timeView.setText(AzStackUtils.formatDuration(duration));
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            pausePlayer();
            try {
                if (AppState.mediaPlayer != null) {
                    AppState.mediaPlayer.stop();
                    AppState.mediaPlayer.release();
                    AppState.mediaPlayer = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the recorder reference without releasing it, so each caller in this class stops or
     * releases the recorder beforehand; it must run after the views are bound.
     */
    final void resetState() {
        doneButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        controlImage.setImageResource(R.drawable.azstack_record);
        playIcon.setImageResource(R.drawable.azstack_ic_recording);
        timeView.setText("00:00");
        state = 0;
        duration = 0;
        recorder = null;
        currentMessage = null;
        filePath = null;
    }

    //starting audio recording
	private void beginRecording() {
		state = RECORDING;
		playIcon.setImageResource(R.drawable.azstack_ic_recording);
		controlImage.setImageResource(R.drawable.azstack_stop_record);

		// The file name is the current time in milliseconds with an .aac suffix, placed in the
		// "audio" cache subdirectory.
		fileName = System.currentTimeMillis() + ".aac";
		File cachedDir = AzStackUtils.getSubCacheDir(getActivity(), "audio");
		audioFile = new File(cachedDir, fileName);

		this.filePath = audioFile.getPath();
		String filePathParameter = this.filePath;
        // A recorder is built only when none exists; API 10 and later use MPEG-4 with AAC, older
        // ones 3GPP with AMR-NB under the same .aac name.
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            if (Build.VERSION.SDK_INT >= 10) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }
        }
        recorder.setOutputFile(filePathParameter);
        // On either failure the recorder is released and the fragment returned to idle.
        try {
            recorder.prepare();
            recorder.start();
        } catch (RuntimeException e) {
            e.printStackTrace();
            recorder.release();
            resetState();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            resetState();
            return;
        }
        // The listener is told recording started only once prepare and start succeeded.
        listener.startRecording();

        // The tick recomputes duration from the wall clock; when the label reads 00:30 during
        // recording it shows a toast and stops, capping clips at about thirty seconds.
        final long startTime = System.currentTimeMillis();
		timer = new Timer();
        tickTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						duration = (int) (System.currentTimeMillis() - startTime);
						timeView.setText(AzStackUtils.formatDuration(duration));
						if (timeView.getText().equals("00:30") && state == RECORDING) {
							Toast.makeText(getActivity(), getString(R.string.azstack_overtime_record), Toast.LENGTH_LONG).show();
							toggleRecording();
						}
					}
				});
			}
		};
		timer.schedule(tickTask, 0, 1000);
	}

	//stop audio recording engine
	final void stopRecorder() {
		if (recorder != null) {
			try {
				recorder.stop();
				recorder.release();
				recorder = null;
			} catch (Exception e) {
				e.printStackTrace();
				recorder.release();
				recorder = null;
			}
		}
	}

    /**
     * Stops the recorder as stopRecorder does, then stops and releases the shared player and
     * cancels and drops the timer.
     */
    final void releaseMedia() {
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
                recorder.release();
                recorder = null;
            }
        }
        if (AppState.mediaPlayer != null) {
            if (AppState.mediaPlayer.isPlaying())
                AppState.mediaPlayer.stop();
            AppState.mediaPlayer.release();
            AppState.mediaPlayer = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

	/**
	 * From IDLE it starts recording, from RECORDING it finishes, and from any later state it asks
	 * for confirmation, then discards the clip and starts a new recording.
	 */
	private void toggleRecording() {
		if(state == IDLE){
			beginRecording();
		}else if(state == RECORDING){
			// State changes before the timer stops, so a tick already queued on the handler sees a
			// non-recording state and does not toggle again.
			state = DONE_RECORDING;
			if(timer != null){
				timer.cancel();
                timer.purge();
			}

			stopRecorder();
			doneButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			controlImage.setImageResource(R.drawable.azstack_record);
			playIcon.setImageResource(R.drawable.azstack_play_icon);
		}else{
            MessageDialog dialog = new MessageDialog(getActivity());
            dialog.setContent(getString(R.string.azstack_cancel_voice));
            dialog.setNegativeButton(getString(R.string.azstack_no), null);
            dialog.setPositiveButton(getString(R.string.azstack_yes), new MessageDialog.ClickCallback() {
                @Override
                public void onClick() {
                    controlImage.setImageResource(R.drawable.azstack_record);
                    playIcon.setImageResource(R.drawable.azstack_ic_recording);
                    timeView.setText("00:00");
                    cancelButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.GONE);
                    // When a stored message exists, its sync record and message rows are deleted
                    // and a SEND_FILE_CANCEL packet is built with the target and the sequence.
                    if (currentMessage != null) {
                        AppState.messageDao.deleteSyncRecord(recordId);
                        AppState.messageDao.deleteMessage(currentMessage.messageId);
                        Packet cancelPacket = new Packet(PacketType.SEND_FILE_CANCEL);
                        cancelPacket.put("to", targetId);
                        cancelPacket.put("id", currentMessage.sequence);
                    }

                    try {
                        if(filePath != null)
                            new File(filePath).delete();
                        releaseMedia();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    listener.stopRecording();
                    beginRecording();
                }
            });
            dialog.show();
		}
	}

    /**
     * Pauses only when the shared player exists and is playing.
     */
    private static void pausePlayer() {
        if (AppState.mediaPlayer != null && AppState.mediaPlayer.isPlaying()) {
            AppState.mediaPlayer.pause();
        }
    }

    /**
     * Discards the clip like the dialog in toggleRecording, but ends in the idle state and reports
     * onButtonCancelClick instead of recording again.
     */
    public final void showCancelDialog() {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setContent(getString(R.string.azstack_cancel_voice));
        dialog.setNegativeButton(getString(R.string.azstack_no), null);
        dialog.setPositiveButton(getString(R.string.azstack_yes), new MessageDialog.ClickCallback() {
            @Override
            public void onClick() {
                controlImage.setImageResource(R.drawable.azstack_record);
                playIcon.setImageResource(R.drawable.azstack_ic_recording);
                timeView.setText("00:00");
                cancelButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.GONE);
                if (currentMessage != null) {
                    AppState.messageDao.deleteSyncRecord(recordId);
                    AppState.messageDao.deleteMessage(currentMessage.messageId);
                    Packet cancelPacket = new Packet(PacketType.SEND_FILE_CANCEL);
                    cancelPacket.put("to", targetId);
                    cancelPacket.put("id", currentMessage.sequence);
                }

                try {
                    if(filePath != null)
                        new File(filePath).delete();
                    releaseMedia();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.stopRecording();
                resetState();
                listener.onButtonCancelClick();
            }
        });
        dialog.show();
    }

    /**
     * startRecording fires after the recorder starts, stopRecording when a clip is discarded, and
     * the button callbacks after done or a confirmed cancel.
     */
    public interface VoiceRecordListener{
        void onButtonCancelClick();
        void onButtonDoneClick(IMMessage message);
        void startRecording();
        void stopRecording();
    }
}
