/*
 * List row for an outgoing voice message. bind fills the time label, the sender name and broadcast
 * icon (in one layout variant), the delivery icon and an upload-progress ring. It then points the
 * static AudioPlayer views at this row when its clip is the one playing. Upload progress comes
 * from IntPairCache, keyed by message.sequence. A Timer polls it every 100 ms and posts view
 * updates through the row's Handler. Play, stop and upload-cancel listeners are replaced on every
 * bind.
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
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.TaskCache;
import com.ralvono.cache.IntPairCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AudioPlayer;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.ColorPalette;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.Timer;
import java.util.TimerTask;

public final class AudioSentRow extends MessageHolder {
	private View contentView;
	Context context;
	private TextView nameView;
	private TextView timeView;
	TextView audioTimeView;
	ImageView playButton;
	ProgressBar audioProgressBar;
	private ImageView statusView;
	private View resendButton;
	/**
	 * A new Timer is created on each play tap and handed to AudioPlayer.play.
	 */
	Timer playTimer;
	/**
	 * Polling timer for the upload ring. bind cancels it first, so a recycled row stops tracking
	 * its previous message.
	 */
	Timer progressTimer;
	View uploadView;
	DonutProgress uploadProgress;
	/**
	 * Bound to the looper of the thread that builds the row. Timer tasks run on their own thread
	 * and must post here before touching views.
	 */
	Handler handler = new Handler();
	
	private ImageView broadcastView;
	

	@SuppressLint("InflateParams")
	public AudioSentRow(Context context, LayoutInflater inflater) {
		this.context = context;
		
		// CODE_TYPE chooses the layout. Only type 1 has the broadcast icon, so broadcastView stays
		// null otherwise, and bind touches it only under the same check.
		if (VStackOptions.CODE_TYPE == 0) {
			itemView = inflater.inflate(R.layout.azstack_row_audio_sent, null);
		} else if (VStackOptions.CODE_TYPE == 1) {
			itemView = inflater.inflate(R.layout.emma_row_audio_sent, null);
			broadcastView = (ImageView) itemView.findViewById(R.id.imv_broadcast);
		}

		contentView = itemView.findViewById(R.id.v_content);
		nameView = (TextView) itemView.findViewById(R.id.tv_name);
		timeView = (TextView) itemView.findViewById(R.id.tv_time);
		audioTimeView = (TextView) itemView.findViewById(R.id.tv_time_audio);
		playButton = (ImageView) itemView.findViewById(R.id.im_play);
		audioProgressBar = (ProgressBar) itemView.findViewById(R.id.progressbar);
		statusView = (ImageView) itemView.findViewById(R.id.im_status_sent);
		resendButton = itemView.findViewById(R.id.btn_resend);
		uploadView = itemView.findViewById(R.id.v_pr_upload);
		uploadProgress = (DonutProgress) itemView.findViewById(R.id.pr_upload);
		
		// The ring stays hidden until bind finds a progress entry for the message.
		uploadProgress.setVisibility(View.GONE);
		uploadView.setVisibility(View.GONE);
		
		itemView.setTag(this);
	}

	@Override
	public final void bind(final IMMessage message) {
		// mimeType holds the text shown as the time label.
		timeView.setText(message.mimeType);

		if (VStackOptions.CODE_TYPE == 1) {
			// The lookup key is AppState.currentUserId, not a field of message. Both the name
			// and its color follow that value.
			final AzContact contact = ContactIdCache.getInstance().getContactById(AppState.currentUserId);
			if (contact != null) {
				nameView.setText(contact.getPinyin());
			}
			nameView.setTextColor(ColorPalette.instance.colorAt(AppState.currentUserId));
			
			// A version above zero marks the message as a broadcast and shows the icon.
			if (message.version > 0) {
				broadcastView.setVisibility(View.VISIBLE);
			} else {
				broadcastView.setVisibility(View.GONE);
			}
		}
		
		// Rows are recycled, so resend and status visibility are reset on every bind before the
		// switch picks the state.
		resendButton.setVisibility(View.GONE);
		statusView.setVisibility(View.VISIBLE);
		// delivery status icon of the message
		switch (message.duration) {
			case 1: {
				statusView.setImageResource(R.drawable.azstack_message_sending);
				break;
			}
			case 2: {
				// For directions 4 and 2 a sent message shows no icon, though the image is still
				// set.
				if (message.direction == 4 || 
						message.direction == 2) {
					statusView.setVisibility(View.GONE);
				}
				statusView.setImageResource(R.drawable.azstack_message_sent);
				break;
			}
			case -3: {
				statusView.setImageResource(R.drawable.azstack_message_error);
				resendButton.setVisibility(View.VISIBLE);
				break;
			}
			case 3: {
				statusView.setImageResource(R.drawable.azstack_message_delivered);
				break;
			}
			case -1: {
				statusView.setImageResource(R.drawable.azstack_message_block);
				break;
			}
			case -2: {
				statusView.setVisibility(View.GONE);
				break;
			}
		}
		
		
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer.purge();
			progressTimer = null;
		}
		uploadProgress.setVisibility(View.GONE);
		uploadView.setVisibility(View.GONE);
		// Polling starts only when an entry exists. Each tick checks contains again because the
		// entry can be removed between ticks.
		if (IntPairCache.Holder.getInstance().contains(message.sequence)) {
			TimerTask progressTask = new TimerTask() {
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (IntPairCache.Holder.getInstance().contains(message.sequence)) {
								uploadProgress.setVisibility(View.VISIBLE);
								uploadView.setVisibility(View.VISIBLE);
								// The value is used as a percentage: 42 draws the ring at 42, and
								// exactly 100 removes the entry, hides the ring and cancels the
								// timer.
								int progress = IntPairCache.Holder.getInstance().get(message.sequence);
								uploadProgress.setProgress(progress);
								if (progress == 100) {
									IntPairCache.Holder.getInstance().remove(message.sequence);
									uploadProgress.setVisibility(View.GONE);
									uploadView.setVisibility(View.GONE);
									// progressTimer is read when the tick runs, so this cancels
									// whichever timer the row holds at that moment.
									if (progressTimer != null) {
										progressTimer.cancel();
										progressTimer.purge();
									}
								}
							} else {
								// If the entry is gone the ring is hidden and the timer is
								// cancelled.
								uploadProgress.setVisibility(View.GONE);
								uploadView.setVisibility(View.GONE);
								if (progressTimer != null) {
									progressTimer.cancel();
									progressTimer.purge();
								}
							}
						}
					});
		        }
		    };

		    if (progressTimer != null) {
		    	progressTimer.cancel();
		    	progressTimer.purge();
		    }
		    progressTimer = new Timer();
		    // The first tick runs immediately, then one every 100 ms until cancelled.
		    progressTimer.schedule(progressTask, 0, 100);
		}
		

		// read is treated as "this clip is playing". The row takes over AudioPlayer's static views
		// so the running player updates this row even after recycling.
		if (message.read) {
			AudioPlayer.playIcon = playButton;
			AudioPlayer.timeText = audioTimeView;
			AudioPlayer.progressBar = audioProgressBar;
			
			AudioPlayer.playIcon.setImageResource(R.drawable.azstack_ic_stop_black);
			AudioPlayer.progressBar.setProgress((int) (AudioPlayer.progress * 100));

			int durationLeft = 0;
			// AudioPlayer.progress is the played fraction. For example, 0.25 played with
			// message.progress 20 gives (1 − 0.25) × 20 × 1000 = 15000, which formatDuration turns
			// into the label.
			durationLeft = (int) ((1f - AudioPlayer.progress) 
					* message.progress * 1000.0);

			AudioPlayer.timeText.setText(AzStackUtils.formatDuration(durationLeft));
		} else {
			// An idle row shows content as the duration text and an empty bar.
			audioTimeView.setText(message.content);
			audioProgressBar.setProgress(0);
		}

		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				if (!message.read) {
					// Only one clip plays at a time: while AppState.mediaPlayer is non-null, a
					// toast refuses the new play.
					if (AppState.mediaPlayer == null) {
						// A fresh Timer for each play. Stop passes AudioPlayer.progressTimer, which
						// play sets, so a row rebound to the playing clip still stops its timer.
						playTimer = new Timer();
						AudioPlayer.play(message, audioTimeView, playButton, audioProgressBar, playTimer);
					} else {
						AzStackUtils.showCenteredToast(context, context.getString(R.string.azstack_play_multi_voice_error));
					}
				} else {
					AudioPlayer.stopPlayback(message, audioTimeView, playButton, audioProgressBar, AudioPlayer.progressTimer);
				}
			}
		});
		
		uploadProgress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramAnonymousView) {
				try {
					// If no task is stored for the sequence, or it is not a FileUploadTask, the
					// exception is caught and printed before the delete broadcast, so nothing is
					// sent.
					FileUploadTask uploadTask = (FileUploadTask) TaskCache.Holder.getInstance().getTask(message.sequence);
					uploadTask.cancel();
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
