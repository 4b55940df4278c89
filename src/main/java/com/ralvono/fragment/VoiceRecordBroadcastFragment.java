/*
 * Records a short voice clip from the microphone for a broadcast group, lets the user play it
 * back, and then either stores it as a pending message and starts its upload, or discards it. An
 * integer state drives the buttons: 0 is idle, 1 is recording, 2 is recorded and stopped, 3 is
 * playing back, and 4 resumes a paused playback. A java.util.Timer ticks once a second on a
 * background thread and posts to the handler, so the time label is only changed on the handler's
 * thread. Playback uses the shared AppState.mediaPlayer, so starting or stopping here releases
 * whatever player that field holds. The listener is told when recording starts, stops, is sent or
 * is canceled.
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
import com.ralvono.cache.RoomInfoCache;
import com.ralvono.cache.TaskCache;
import com.ralvono.database.model.AzContact;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceRecordBroadcastFragment extends Fragment {
	String filePath;
	private MediaRecorder recorder;
	/**
	 * Holds the state codes 0 to 4 that select each button's behaviour; resetState puts it back to
	 * 0.
	 */
	public int state = 0;
	/**
	 * Clip length in milliseconds, updated by the record timer on each tick. Playback needs at
	 * least 1000 and sending needs at least 2000.
	 */
	public int elapsedMillis;
	public Timer timer;
	public TextView timeText;
	public ImageView playButton;
	private ImageView controlButton;
	private ImageButton doneButton;
	private ImageButton cancelButton;
	private String fileName;
	private File audioFile;
	private TimerTask recordTimerTask;
	private TimerTask playbackTimerTask;
	/**
	 * Milliseconds played so far, measured from the start of the first playback; the resume branch
	 * subtracts it to continue the countdown.
	 */
	int playbackOffset;
	/**
	 * Built with the looper of the thread that creates the fragment; timer tasks post here so
	 * views are touched on that thread.
	 */
	Handler handler = new Handler();
	List<AzContact> contacts = new ArrayList<AzContact>();
	/**
	 * Static, so it is shared by every instance. It is set by the Done button and cleared by
	 * resetState.
	 */
	static IMMessage pendingMessage;
	static SyncRecord pendingAttachment;
	/**
	 * Row id of the stored sync record, used by the cancel dialogs to delete it.
	 */
	int recordId;
	int groupId;
	VoiceRecordFragment.VoiceRecordListener listener;

	/**
	 * Loads the group's broadcast contacts; their count decides how many local message ids a send
	 * reserves.
	 */
	public VoiceRecordBroadcastFragment(int groupId, VoiceRecordFragment.VoiceRecordListener listener) {
		this.groupId = groupId;
		this.listener = listener;
		contacts = AppState.contactDao.getBroadcastContacts(groupId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		releaseRecorder();
		// Drops queued tick runnables so none of them updates views after the fragment is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stops any audio already playing through AudioPlayer before this screen takes the
		// speaker.
		AudioPlayer.stopCurrent();
		AudioPlayer.resetPending();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.azstack_fragment_send_voice, null);

		controlButton = (ImageView) rootView.findViewById(R.id.im_control);
		playButton = (ImageView) rootView.findViewById(R.id.im_play);
		doneButton = (ImageButton) rootView.findViewById(R.id.btn_done);
		cancelButton = (ImageButton) rootView.findViewById(R.id.btn_cancel);
		timeText = (TextView) rootView.findViewById(R.id.tv_time);

		controlButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleRecording();
			}
		});
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final VoiceRecordBroadcastFragment me = VoiceRecordBroadcastFragment.this;
				// Playback starts only from the recorded state and only for clips of at least one
				// second.
				if (me.state == 2 && me.elapsedMillis >= 1000) {
					if (me.timer != null) {
						me.timer.cancel();
						me.timer.purge();
					}
					me.playButton.setImageResource(R.drawable.azstack_play_icon);
					me.timeText.setText(AzStackUtils.formatDuration(me.elapsedMillis));
					// Releases any shared player, so the null check below always builds a fresh
					// player for this file.
					try {
						if (AppState.mediaPlayer != null) {
							AppState.mediaPlayer.stop();
							AppState.mediaPlayer.release();
							AppState.mediaPlayer = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					me.state = 3;
					me.playButton.setImageResource(R.drawable.azstack_stop_icon);
					// The label counts down from the clip length, based on wall-clock time since
					// this moment.
					final long startTime = System.currentTimeMillis();
					me.timer = new Timer();
					me.playbackTimerTask = new TimerTask() {
						@Override
						public void run() {
							me.handler.post(new Runnable() {
								@Override
								public void run() {
									me.playbackOffset = (int) (System.currentTimeMillis() - startTime);
									int displayMillis = me.elapsedMillis - (me.playbackOffset);
									if (displayMillis < 0) {
										displayMillis = 0;
									}
									// Rounds up to a whole second, then caps at the clip length.
									// With elapsed 5400 and 1200 played, 4200 becomes 5000. At the
									// first tick, 5400 would round to 6000 and is capped to 5400.
									int secondDisplay = displayMillis / 1000;
									int remain = displayMillis % 1000;
									if (remain == 0) {
										displayMillis = secondDisplay * 1000;
									} else {
										displayMillis = (secondDisplay + 1) * 1000;
									}
									if (displayMillis >= me.elapsedMillis) {
										displayMillis = me.elapsedMillis;
									}
									me.timeText.setText(AzStackUtils.formatDuration(displayMillis));
								}
							});
						}
					};
					// A delay of zero makes the first tick run at once, and then once a second.
					me.timer.schedule(me.playbackTimerTask, 0, 1000);
					String filePath = me.filePath;
					if (AppState.mediaPlayer == null) {
						AppState.mediaPlayer = new MediaPlayer();
						try {
							AppState.mediaPlayer.setDataSource(filePath);
							AppState.mediaPlayer.prepare();
							AppState.mediaPlayer.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// On natural completion the fragment returns to state 2, stops the ticks and
					// frees the shared player, so Play can start it again.
					AppState.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							me.state = 2;
							me.timer.cancel();
							me.playButton.setImageResource(R.drawable.azstack_play_icon);
							me.timeText.setText(AzStackUtils.formatDuration(me.elapsedMillis));
							AppState.mediaPlayer.release();
							AppState.mediaPlayer = null;
						}
					});
				} else if (me.state == 3) {
					// Stopping playback returns to state 2 and shows the full clip length again.
					me.state = 2;
					me.playButton.setImageResource(R.drawable.azstack_play_icon);
					me.timeText.setText(AzStackUtils.formatDuration(me.elapsedMillis));
					if (me.timer != null) {
						me.timer.cancel();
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
				} else if (me.state == 4) {
					// Resumes with the existing player. The countdown is elapsed minus
					// playbackOffset minus time since resume. For example, 8000 − 3000 − 1500 =
					// 3500, which rounds up to 4000.
					me.state = 3;
					me.playButton.setImageResource(R.drawable.azstack_stop_icon);
					final long startTime = System.currentTimeMillis();
					me.timer = new Timer();
					me.playbackTimerTask = new TimerTask() {
						@Override
						public void run() {
							me.handler.post(new Runnable() {
								@Override
								public void run() {
									int displayMillis = me.elapsedMillis - me.playbackOffset - (int) (System.currentTimeMillis() - startTime);
									if (displayMillis < 0) {
										displayMillis = 0;
									}

									int secondDisplay = displayMillis / 1000;
									int remain = displayMillis % 1000;
									if (remain == 0) {
										displayMillis = secondDisplay * 1000;
									} else {
										displayMillis = (secondDisplay + 1) * 1000;
									}

									me.timeText.setText(AzStackUtils.formatDuration(displayMillis));
								}
							});
						}
					};
					me.timer.schedule(me.playbackTimerTask, 0, 1000);
					if (AppState.mediaPlayer != null) {
						AppState.mediaPlayer.start();
					}
				}
			}
		});
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
        final VoiceRecordBroadcastFragment me = VoiceRecordBroadcastFragment.this;
        // Clips under two seconds are rejected with a toast, and nothing is stored.
        if (me.elapsedMillis < 2 * 1000) {
          Toast.makeText(me.getActivity(), getString(R.string.azstack_audio_too_short), Toast.LENGTH_SHORT).show();
          return;
        }
         // handle recorder
        me.stopRecorder();

        // If the broadcast is not in the normal state, the listener is told recording stopped and
        // nothing is stored.
        if (!AppState.contactDao.getBroadcast(me.groupId).isNormal()) {
        	AzStackUtils.showCenteredToast(me.getActivity(), me.getString(R.string.azstack_not_member_of_group));
        	me.listener.stopRecording();
        	return;
        }
        
        // Size in bytes, stored as whole kilobytes: 45,678 bytes gives a count of 45.
        int size = (int) new File(me.filePath).length();
        pendingAttachment = new SyncRecord();
        pendingAttachment.count = size / 1000;
        pendingAttachment.retryCount = 0;
        pendingAttachment.payload = me.filePath;
        // The checksum field takes the last path segment, which is the file name built in
        // startRecording.
        String checkSum = "";
        if (me.filePath != null) {
        	String[] splits = me.filePath.split("/");
        	if (splits != null && splits.length > 0) {
        		checkSum = splits[splits.length - 1];
        	}
        }
        pendingAttachment.checksum = checkSum;
        // The sync record is inserted first so its id can go into the message's priority field.
        // The message id is then written back into the record's timestamp and saved.
        me.recordId = AppState.messageDao.insertSyncRecord(pendingAttachment);
        Date now = new Date();
        // Local time as yyyyMMddHHmmss, passed to the message as its date string.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateString = formatter.format(now);
        // insert message
        pendingMessage = new IMMessage(AppState.currentUserId, me.groupId, AzStackUtils.formatDuration(me.elapsedMillis),
                dateString, 7, 4);
        // Takes the next local id as the sequence, then skips one id per contact. With a counter
        // of 10 and three contacts, the sequence is 11 and the counter ends at 14.
        pendingMessage.sequence = ++AppState.localMessageId;
        AppState.localMessageId += me.contacts.size();
        pendingMessage.duration = 1;
        pendingMessage.setState(1);
        pendingMessage.priority = me.recordId;
        pendingMessage.fileName = me.filePath;
        // These message fields carry other data: width holds the sender id, mimeType the hour and
        // minute, progress the whole seconds, and version the group id.
        pendingMessage.width = AppState.currentUserId;
        pendingMessage.mimeType = DateHelper.formatHourMinute(now);
        pendingMessage.progress = me.elapsedMillis / 1000;
        pendingMessage.version = me.groupId;
        int messageId = AppState.messageDao.insertMessage(pendingMessage);
        pendingMessage.messageId = messageId;
        pendingAttachment.timestamp = messageId;
        AppState.messageDao.updateSyncRecord(pendingAttachment);
        // From API 11 the upload runs on the shared thread pool. Older devices use execute().
        // Either way, the task is registered in TaskCache under the message sequence.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	FileUploadTask task = new FileUploadTask(pendingMessage.sequence, me.filePath, groupId, pendingAttachment);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
			TaskCache.Holder.getInstance().putTask(pendingMessage.sequence, task);
        } else {
        	FileUploadTask task = new FileUploadTask(pendingMessage.sequence, me.filePath, groupId, pendingAttachment);
    		task.execute(new Void[]{});
    		TaskCache.Holder.getInstance().putTask(pendingMessage.sequence, task);
        }

        try {
        	// If an upload result for this sequence is already cached, the broadcast file message
        	// is sent now with the server path. Otherwise the message is parked in MessageCache
        	// under its sequence.
        	if (MessageCache.Holder.getInstance().containsResult(pendingMessage.sequence)) {
	        	String serverPath = MessageCache.Holder.getInstance().getResult(pendingMessage.sequence);
	        	ContactGroup group = RoomInfoCache.Holder.getInstance().getRoom(pendingMessage.receiverId);
	        	ChatPacketSender sessionManager = AppState.sessionManager;
	            sessionManager.sendBroadcastFileMessage(pendingMessage, pendingAttachment.checksum, 
	            		pendingAttachment.count, serverPath, 2, group.name);
        	} else {
        		MessageCache.Holder.getInstance().putMessage(pendingMessage.sequence, pendingMessage);
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}

        // reset control state
        me.releaseRecorder();

        // reset UI
        if (pendingMessage != null)
            me.listener.onButtonDoneClick(pendingMessage);
        // Runs after the listener has received the message, because resetState sets the static
        // pendingMessage to null.
        me.resetState();
      }
    });
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCancelDialog();
			}
		});

		resetState();
		return rootView;
	}

	public final boolean isRecording() {
		return state == 1;
	}

	/**
	 * Used when prepare or start fails: frees the recorder without stopping it and puts the UI
	 * back to idle. The listener is not notified.
	 */
	private void abortRecording() {
		recorder.release();
		recorder = null;
		resetState();
	}

	/**
	 * Reset current state of UI.
	 * Be sure to call this method to prepare for a new recording session.
	 */
	final void resetState() {
		doneButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		controlButton.setImageResource(R.drawable.azstack_record);
		playButton.setImageResource(R.drawable.azstack_ic_recording);
		timeText.setText("00:00");
		state = 0;
		elapsedMillis = 0;
		// Only drops the reference. Callers that hold a live recorder release it before calling
		// this.
		recorder = null;
		pendingMessage = null;
		filePath = null;
	}

	private void startRecording() {
		state = 1;
		playButton.setImageResource(R.drawable.azstack_ic_recording);
		controlButton.setImageResource(R.drawable.azstack_stop_record);
		// The name is the current time in milliseconds plus ".aac", in the "audio" cache
		// subfolder. The same name is used for the AMR branch too.
		fileName = System.currentTimeMillis() + ".aac";
		audioFile = new File(AzStackUtils.getSubCacheDir(getActivity(), "audio"), fileName);
		filePath = audioFile.getPath();

		String path = filePath;
		// MediaRecorder needs the audio source set before the output format, and the format before
		// the encoder, so these calls stay in this order.
		if (recorder == null) {
			recorder = new MediaRecorder();
			recorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
			// API 10 and above record AAC in an MPEG-4 container; older devices use AMR-NB in
			// 3GPP.
			if (Build.VERSION.SDK_INT >= 10) {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			} else {
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			}
		}
		try {
			recorder.setOutputFile(path);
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
    // The listener is told only after the recorder has actually started.
    listener.startRecording();

		final long startTime = System.currentTimeMillis();
		timer = new Timer();
		recordTimerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Elapsed time comes from the wall clock, not from counting ticks, so a
						// late tick does not make it drift.
						elapsedMillis = (int) (System.currentTimeMillis() - startTime);
						timeText.setText(AzStackUtils.formatDuration(elapsedMillis));
						// Recording stops automatically when the formatted label reads "00:30".
						// The state check keeps a queued tick from toggling again after the stop.
						if(timeText.getText().equals("00:30") && state == 1)
						{
							  Toast.makeText(getActivity(), getString(R.string.azstack_overtime_record), Toast.LENGTH_LONG).show();
								toggleRecording();
						}
					}
				});
			}
		};
		timer.schedule(recordTimerTask, 0, 1000);
	}

	/**
	 * Stops recorder when recording.
	 */
	final void stopRecorder() {
		// MediaRecorder.stop() throws if nothing was captured. The recorder is released either
		// way.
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
	}

	/**
	 * Stops recorder, player and timer.
	 */
	final void releaseRecorder() {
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
		// Stops the shared player only while it is playing, then releases it whatever its state.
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
	 * Pause playback.
	 */
	public static void pausePlayback() {
		// Static, because it acts only on the shared AppState player.
		if (AppState.mediaPlayer != null && AppState.mediaPlayer.isPlaying())
			AppState.mediaPlayer.pause();
	}

	public final void toggleRecording() {
		if (state == 0) { // start recording
			startRecording();
		} else if (state == 1) { // stop recording
			// The state changes before the timer is canceled, so a tick already queued skips the
			// auto-stop.
			state = 2;
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
			stopRecorder();
			doneButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			controlButton.setImageResource(R.drawable.azstack_record);
			playButton.setImageResource(R.drawable.azstack_play_icon);
		} else { // discard the recording and start a new one
			// In any state from 2 upward, the record button asks for confirmation. Yes deletes the
			// file and any pending rows, releases everything and starts a new recording.
			MessageDialog dialog = new MessageDialog(getActivity());
			dialog.setContent(getString(R.string.azstack_cancel_voice));
			dialog.setNegativeButton(getString(R.string.azstack_no), null);
			dialog.setPositiveButton(getString(R.string.azstack_yes), new MessageDialog.ClickCallback() {

				@Override
				public void onClick() {
					controlButton.setImageResource(R.drawable.azstack_record);
					playButton.setImageResource(R.drawable.azstack_ic_recording);
					timeText.setText("00:00");
					cancelButton.setVisibility(View.GONE);
					doneButton.setVisibility(View.GONE);
					// The database rows are removed only while a pending message exists.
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
						releaseRecorder();	
					} catch (Exception e) {
						e.printStackTrace();
					}
					listener.stopRecording();
					// Builds a new file and recorder, moving state straight to 1 without going
					// through idle.
					startRecording();
				}
				
			});
			dialog.show();
		}
	}

	/**
	 * Uses the same cleanup as the re-record dialog, but returns to idle and reports a cancel
	 * instead of starting again.
	 */
	public final void showCancelDialog() {
		MessageDialog dialog = new MessageDialog(getActivity());
		dialog.setContent(getString(R.string.azstack_cancel_voice));
		dialog.setNegativeButton(getString(R.string.azstack_no), null);
		dialog.setPositiveButton(getString(R.string.azstack_yes), new MessageDialog.ClickCallback() {

			@Override
			public void onClick() {
				controlButton.setImageResource(R.drawable.azstack_record);
				playButton.setImageResource(R.drawable.azstack_ic_recording);
				timeText.setText("00:00");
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
					releaseRecorder();	
				} catch (Exception e) {
					e.printStackTrace();
				}
				listener.stopRecording();
				// Resets the state before the listener's cancel callback runs, so that callback
				// sees the idle UI.
				resetState();
				listener.onButtonCancelClick();
			}
		});
		dialog.show();
	}
}
