/*
 * Records a voice clip from the microphone, lets the user play it back, and on confirmation stores
 * it and uploads it as a message to a group. The int state field drives the flow: 0 idle, 1
 * recording (entered through toggleRecording and startRecording), 2 recorded, 3 playing (entered
 * from playView's click handler). The done button writes a SyncRecord and an IMMessage through
 * messageDao, starts a FileUploadTask registered in TaskCache, then either sends the group file
 * message or parks the message in MessageCache. Playback uses the app-wide AppState.mediaPlayer,
 * and a single Timer whose ticks are posted to handler updates the time label for both recording
 * and playback.
 */
package com.ralvono.fragment;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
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
 * Built with the target group id and the listener that is told when recording starts or stops and
 * when the clip is sent or cancelled.
 */
public class VoiceRecordGroupFragment extends Fragment {

	private ImageView controlView;
	ImageView playView;
	private ImageButton doneButton;
	private ImageButton cancelButton;
	TextView timeView;
	private String fileName;
	private File audioFile;

	private MediaRecorder recorder;

	/*
	 * 0 => idle, not record, no voice file yet 
	 * 1 => recording
	 * 2 => recorded, haven't sent 
	 * 3 => playing
	 * 4 => paused
	 */
	int state = 0;

	String filePath;

	/**
	 * Milliseconds recorded, refreshed on each one-second tick, so it is close to a multiple of
	 * 1000. Done requires at least 2000 and playback requires at least 1000.
	 */
	int durationMs;
	/**
	 * Playback time already elapsed, set by the playback countdown; the resume branch subtracts it
	 * from durationMs.
	 */
	int elapsedMs;

	/**
	 * The same field holds the recording timer and the playback timer; each path cancels the old
	 * one before it schedules a new one.
	 */
	Timer timer;

	private TimerTask playTask;
	private TimerTask recordTask;
	/**
	 * TimerTask runs on a background thread, so each tick posts to this handler, which is bound to
	 * the thread that created the fragment, before it touches views.
	 */
	Handler handler = new Handler();

	// current recording message
	static IMMessage pendingMessage;
	/**
	 * Static, like pendingMessage, so these values are shared by every instance of this fragment.
	 */
	static SyncRecord voiceFileInfo;

	// matched with id in FILE TABLE
	int recordId;

	// target receiver
	int groupId;

	VoiceRecordFragment.VoiceRecordListener listener;

	public VoiceRecordGroupFragment(int groupId, VoiceRecordFragment.VoiceRecordListener listener) {
		super();
		this.groupId = groupId;
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stops any clip that AudioPlayer is playing so that it does not overlap with recording or
		// preview.
		AudioPlayer.stopCurrent();
		AudioPlayer.resetPending();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.azstack_fragment_send_voice, null);

		controlView = (ImageView) v.findViewById(R.id.im_control);
		playView = (ImageView) v.findViewById(R.id.im_play);
		doneButton = (ImageButton) v.findViewById(R.id.btn_done);
		cancelButton = (ImageButton) v.findViewById(R.id.btn_cancel);
		timeView = (TextView) v.findViewById(R.id.tv_time);

		controlView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleRecording();
			}
		});

		playView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state == 2 && durationMs >= 1000) { // start playback of the recorded file
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}

					playView.setImageResource(R.drawable.azstack_play_icon);
					timeView.setText(AzStackUtils.formatDuration(durationMs));
					try {
						if (AppState.mediaPlayer != null) {
							AppState.mediaPlayer.stop();
							AppState.mediaPlayer.release();
							AppState.mediaPlayer = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					state = 3;
					playView.setImageResource(R.drawable.azstack_stop_icon);

					// The countdown rounds the remaining time up to whole seconds and caps it at
					// durationMs. For example, with durationMs 4300 and 1200 ms elapsed, 3100 is
					// shown as 4000; at 0 ms elapsed, 4300 rounds to 5000 and is capped back to
					// 4300.
					final long current = System.currentTimeMillis();
					timer = new Timer();
					playTask = new TimerTask() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									elapsedMs = (int) (System.currentTimeMillis() - current);
									int remained = durationMs - elapsedMs;
									if (remained < 0)
										remained = 0;
									int second = remained / 1000;
									if (remained % 1000 != 0) {
										second++;
										remained = second * 1000;
									} else
										remained = second * 1000;

									if (remained >= durationMs)
										remained = durationMs;

									timeView.setText(AzStackUtils.formatDuration(remained));
								}
							});
						}
					};
					// The first tick runs immediately, then once every second.
					timer.schedule(playTask, 0, 1000);
					String path = filePath;

					// The shared player was released just above, so a new one is normally built
					// here. If loading or starting fails, the code returns to state 2 and the play
					// icon and full duration are shown again.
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
							state = 2;
							playView.setImageResource(R.drawable.azstack_play_icon);
							timeView.setText(AzStackUtils.formatDuration(durationMs));
							return;
						}
					}
					// When playback ends naturally the state returns to 2, the countdown stops,
					// and the shared player is released so that the next tap rebuilds it.
					AppState.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer player) {
							state = 2;
							timer.cancel();
							playView.setImageResource(R.drawable.azstack_play_icon);
							timeView.setText(AzStackUtils.formatDuration(durationMs));
							AppState.mediaPlayer.release();
							AppState.mediaPlayer = null;
						}
					});

				} else if (state == 3) {
					// Stopping pauses and then stops and releases the player, so the next play
					// starts again from the beginning.
					state = 2;
					playView.setImageResource(R.drawable.azstack_play_icon);

					timeView.setText(AzStackUtils.formatDuration(durationMs));

					if (timer != null) {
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
				} else if (state == 4) {

					// The resume branch continues from elapsedMs with no cap. For example,
					// durationMs 5000 and elapsedMs 2000 show 3000 on the first tick.
					state = 3;
					playView.setImageResource(R.drawable.azstack_stop_icon);
					final long current = System.currentTimeMillis();
					timer = new Timer();
					playTask = new TimerTask() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {

									int mil = (int) (System.currentTimeMillis() - current);
									int d = durationMs - elapsedMs - mil;
									if (d < 0)
										d = 0;
									int second = d / 1000;
									if (d % 1000 != 0) {
										second++;
										d = second * 1000;
									} else
										d = second * 1000;

									timeView.setText(AzStackUtils.formatDuration(d));

								}
							});
						}
					};
					timer.schedule(playTask, 0, 1000);

					// Resumes only a player that still exists; no new one is created here.
					if (AppState.mediaPlayer != null)
						AppState.mediaPlayer.start();

				}
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// Clips shorter than two seconds are rejected with a toast, and the recorded file
				// is kept.
				if (durationMs < 2000) {
					Toast.makeText(getActivity(), getString(R.string.azstack_audio_too_short), Toast.LENGTH_SHORT).show();
					return;
				}
				stopRecorder();

				// Sending requires the group to report isNormal(). Otherwise the listener is told
				// recording stopped, and no database rows are written.
				if (!AppState.contactDao.getGroup(groupId).isNormal()) {
					AzStackUtils.showCenteredToast(getActivity(), getString(R.string.azstack_not_member_of_group));
					listener.stopRecording();
					return;
				}

				File file = new File(filePath);
				// The size is truncated to int and then divided by 1000, so 15999 bytes gives a
				// count of 15.
				int size = (int) (file.length());

				voiceFileInfo = new SyncRecord();
				voiceFileInfo.count = size / 1000;
				voiceFileInfo.retryCount = 0;
				voiceFileInfo.payload = filePath;
				// The last path segment, for example 123.aac, is stored as the record's checksum
				// and is sent later as the file name.
				String name = "";
				if (filePath != null) {
					String[] subs = filePath.split("/");
					if (subs != null && subs.length > 0)
						name = subs[subs.length - 1];
				}
				voiceFileInfo.checksum = name;
				// The sync record and the message point at each other: the message's priority
				// holds recordId, and after the message is inserted the record's timestamp is set
				// to the message id and saved again.
				recordId = AppState.messageDao.insertSyncRecord(voiceFileInfo);
				Date now = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String currentTime = sdf.format(now);
				// The body is the formatted duration, and the time string uses the yyyyMMddHHmmss
				// pattern.
				pendingMessage = new IMMessage(AppState.currentUserId, groupId, AzStackUtils.formatDuration(durationMs), currentTime,
						7, 3);
				// This local sequence is the key used in both TaskCache and MessageCache, so it
				// must be assigned before the upload task is created.
				pendingMessage.sequence = ++AppState.localMessageId;
				pendingMessage.duration = 1;
				pendingMessage.setState(1);
				pendingMessage.priority = recordId;
				pendingMessage.fileName = filePath;
				pendingMessage.width = AppState.currentUserId;
				pendingMessage.mimeType = DateHelper.formatHourMinute(now);
				// Whole seconds, truncated, so 4300 ms is stored as 4.
				pendingMessage.progress = durationMs / 1000;
				pendingMessage.time = now.getTime();
				int id = AppState.messageDao.insertMessage(pendingMessage);
				pendingMessage.messageId = id;
				voiceFileInfo.timestamp = id;
				AppState.messageDao.updateSyncRecord(voiceFileInfo);

				// From Honeycomb on, AsyncTask runs serially by default, so the upload is put on
				// the thread pool to run in parallel. Both branches register the task under the
				// same sequence.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					FileUploadTask fileUploadTask = new FileUploadTask(pendingMessage.sequence, filePath, groupId, voiceFileInfo);
					fileUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					TaskCache.Holder.getInstance().putTask(pendingMessage.sequence, fileUploadTask);
				} else {
					FileUploadTask fileUploadTask = new FileUploadTask(pendingMessage.sequence, filePath, groupId, voiceFileInfo);
					fileUploadTask.execute();
					TaskCache.Holder.getInstance().putTask(pendingMessage.sequence, fileUploadTask);
				}
				try { // send metadata of voice file if upload success
					MessageCache messageCacheHolder = MessageCache.Holder.getInstance();
					// If an upload result for this sequence is already cached, the group file
					// message is sent right away with that path and the room name. Otherwise the
					// message is stored under the sequence. Exceptions are logged and the flow
					// continues.
					if (messageCacheHolder.containsResult(pendingMessage.sequence)) {// file was uploaded success before
						String fullPath = messageCacheHolder.getResult(pendingMessage.sequence);
						ContactGroup contactGroup = RoomInfoCache.Holder.getInstance().getRoom(pendingMessage.receiverId);
						ChatPacketSender.sendGroupFileMessage(pendingMessage, voiceFileInfo.checksum, voiceFileInfo.count, fullPath,
								2, contactGroup.name);
					} else {
						messageCacheHolder.putMessage(pendingMessage.sequence, pendingMessage);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The listener must receive pendingMessage before reset(), because reset() clears
				// it.
				releaseMedia();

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

		// Puts the freshly bound views into the idle state; reset() relies on these view fields
		// being set.
		reset();

		return v;
	}

	public final boolean isRecording() {
		return state == 1;
	}

	/**
	 * While recording, this stops the recording and moves to state 2. While playing, it stops
	 * playback. In other states it does nothing.
	 */
	public final void togglePlayback() {
		if (state == 1) {
			toggleRecording();
		} else if (state == 3) {
			state = 2;
			playView.setImageResource(R.drawable.azstack_play_icon);

			timeView.setText(AzStackUtils.formatDuration(durationMs));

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
	 * Only the recorder reference is cleared here. The startRecording failure path releases the
	 * recorder itself before it calls this.
	 */
	final void reset() {
		doneButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);

		controlView.setImageResource(R.drawable.azstack_record);
		playView.setImageResource(R.drawable.azstack_ic_recording);
		timeView.setText("00:00");
		state = 0;
		durationMs = 0;
		recorder = null;
		pendingMessage = null;
		filePath = null;
	}

	private void startRecording() {
		state = 1;
		playView.setImageResource(R.drawable.azstack_ic_recording);
		controlView.setImageResource(R.drawable.azstack_stop_record);

		// The file is named after the current time in milliseconds and placed in the audio
		// subdirectory of the cache.
		fileName = System.currentTimeMillis() + ".aac";
		File parentDir = AzStackUtils.getSubCacheDir(getActivity(), "audio");
		audioFile = new File(parentDir, fileName);
		filePath = audioFile.getPath();
		String path = filePath;

		// A recorder is created and configured only when none exists, and stopRecorder clears it
		// after each recording.
		if (recorder == null) {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			// choose codec format for android device
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			} else {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
		}

		recorder.setOutputFile(path);
		// If prepare or start fails, the recorder is released and the fragment returns to state 0.
		try {
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			recorder.release();
			reset();
			return;
		}
		// The listener hears about the recording only after prepare and start have succeeded.
		listener.startRecording();

		final long startedAt = System.currentTimeMillis();

		timer = new Timer();
		recordTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						durationMs = (int) (System.currentTimeMillis() - startedAt);

						timeView.setText(AzStackUtils.formatDuration(durationMs));

						// Recording stops automatically once the label reads 00:30 while still in
						// state 1, which moves the state to 2.
						if (timeView.getText().equals("00:30") && state == 1) {
							Toast.makeText(getActivity(), getString(R.string.azstack_overtime_record), Toast.LENGTH_LONG).show();
							toggleRecording();
						}

					}
				});
			}
		};
		timer.schedule(recordTask, 0, 1000);
	}

	/**
	 * MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for example
	 * right after start; the exception is caught so that release still runs.
	 */
	final void stopRecorder() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Frees the recorder, the shared player and the timer. Unlike the stop paths, it also nulls
	 * the timer.
	 */
	final void releaseMedia() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
		if (AppState.mediaPlayer != null) {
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
	 * From idle this starts recording, and from recording it stops and shows done and cancel. From
	 * any later state it asks the user to discard the clip and, if confirmed, records a new one.
	 */
	private void toggleRecording() {
		if (state == 0) { // if ready record voice file
			startRecording();
		} else if (state == 1) { // if recording voice file
			state = 2;
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
			stopRecorder();

			doneButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			controlView.setImageResource(R.drawable.azstack_record);
			playView.setImageResource(R.drawable.azstack_play_icon);
		} else { // if finished record voice file

			MessageDialog dialog = new MessageDialog(getActivity());
			dialog.setContent(getString(R.string.azstack_cancel_voice));
			dialog.setNegativeButton(getString(R.string.azstack_no), null);
			dialog.setPositiveButton(getString(R.string.azstack_yes), new MessageDialog.ClickCallback() {

				@Override
				public void onClick() {

					controlView.setImageResource(R.drawable.azstack_record);
					playView.setImageResource(R.drawable.azstack_ic_recording);
					timeView.setText("00:00");
					cancelButton.setVisibility(View.GONE);
					doneButton.setVisibility(View.GONE);
					if (pendingMessage != null) {
						AppState.messageDao.deleteSyncRecord(recordId);
						AppState.messageDao.deleteMessage(pendingMessage.messageId);

						Packet packet = new Packet(PacketType.SEND_FILE_CANCEL);
						packet.put("to", groupId);
						packet.put("id", pendingMessage.sequence);
					}

					// Deletes the clip from disk and releases any playback or recording still
					// held.
					try {
						if (filePath != null) {
							File file = new File(filePath);
							file.delete();
						}
						releaseMedia();
					} catch (Exception e) {
						e.printStackTrace();
					}

					listener.stopRecording();

					// The state stays at its old value until startRecording sets it to 1.
					startRecording();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Performs the same discard as toggleRecording, but ends by resetting to idle and calling
	 * onButtonCancelClick instead of starting a new recording.
	 */
	public final void showCancelDialog() {

		MessageDialog dialog = new MessageDialog(getActivity());
		dialog.setContent(getString(R.string.azstack_cancel_voice));
		dialog.setNegativeButton(getString(R.string.azstack_no), null);
		dialog.setPositiveButton(getString(R.string.azstack_yes), new MessageDialog.ClickCallback() {

			@Override
			public void onClick() {

				controlView.setImageResource(R.drawable.azstack_record);
				playView.setImageResource(R.drawable.azstack_ic_recording);
				timeView.setText("00:00");
				cancelButton.setVisibility(View.GONE);
				doneButton.setVisibility(View.GONE);
				if (pendingMessage != null) {
					AppState.messageDao.deleteSyncRecord(recordId);
					AppState.messageDao.deleteMessage(pendingMessage.messageId);

					Packet packet = new Packet(PacketType.SEND_FILE_CANCEL);
					packet.put("to", groupId);
					packet.put("id", pendingMessage.sequence);
				}

				try {
					if (filePath != null) {
						File file = new File(filePath);
						file.delete();
					}
					releaseMedia();
				} catch (Exception e) {
					e.printStackTrace();
				}

				listener.stopRecording();
				reset();
				listener.onButtonCancelClick();
			}
		});
		dialog.show();
	}

	/**
	 * Pauses only a player that is currently playing, so calling it while stopped has no effect.
	 */
	private static void pausePlayer() {
		if (AppState.mediaPlayer != null && AppState.mediaPlayer.isPlaying()) {
			AppState.mediaPlayer.pause();
		}
	}

}
