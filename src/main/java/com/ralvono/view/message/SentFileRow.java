/*
 * Binds a sent file message into a chat row, showing its delivery status and handling its upload
 * or download. bind fills the name, file label and size, starts polling when IntPairCache tracks
 * message.sequence, then sets the status icon from message.duration. A click either opens the file
 * or starts a FileDownloadTask polled by SentFileProgressTask every 100 ms. A progress-bar click
 * cancels the upload registered in TaskCache and broadcasts the message's deletion. The row's
 * Timer and Handler are shared with SentFileProgressTask through package-private fields.
 */
package com.ralvono.view.message;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvono.R;
import com.ralvono.VStackOptions;
import com.ralvono.activity.CusActionbarActivity;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.FileDownloadTask;
import com.ralvono.cache.FileUploadTask;
import com.ralvono.cache.IntPairCache;
import com.ralvono.cache.TaskCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.ColorPalette;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class SentFileRow extends MessageHolder {
	/**
	 * statusIcon, progressBar, openFileIcon and uploadLayout are package-private;
	 * SentFileProgressTask uses all of them but statusIcon.
	 */
	ImageView statusIcon;
	DonutProgress progressBar;
	ImageView openFileIcon;
	View uploadLayout;

	private ImageView broadcastIcon;
	private TextView typeView;

	/**
	 * Both exist from construction, so handler is bound to the constructing thread's looper before
	 * any click or bind replaces it.
	 */
	Timer progressTimer = new Timer();
	Handler handler = new Handler();
	Context context;

	private TextView timeView, nameView, messageView;
	private View resendButton;

    @SuppressLint("InflateParams")
    public SentFileRow(Context ctx, LayoutInflater inflater) {
		context = ctx;
		if (VStackOptions.CODE_TYPE == 0) {
			// Only CODE_TYPE 0 and 1 inflate a layout. broadcastIcon exists only in the type 1
			// layout, which is also the only branch of bind that uses it.
			itemView = inflater.inflate(R.layout.azstack_row_file_send_not_last, null);
		}
		if (VStackOptions.CODE_TYPE == 1) {
			itemView = inflater.inflate(R.layout.emma_row_file_send, null);
			broadcastIcon = itemView.findViewById(R.id.imv_broadcast);
		}
		timeView = itemView.findViewById(R.id.tv_time);
		nameView = itemView.findViewById(R.id.tv_name);
		messageView = itemView.findViewById(R.id.tv_message);
		// The widths are capped at AppState.halfScreenWidth pixels, because setMaxWidth takes pixels.
		messageView.setMaxWidth(AppState.halfScreenWidth);
		statusIcon = itemView.findViewById(R.id.im_status_sent);
		resendButton = itemView.findViewById(R.id.btn_resend);
		uploadLayout = itemView.findViewById(R.id.v_pr_upload);
		openFileIcon = itemView.findViewById(R.id.im_open_file);
		progressBar = itemView.findViewById(R.id.pr_upload);
		typeView =  itemView.findViewById(R.id.tv_type_file);
		typeView.setMaxWidth(AppState.halfScreenWidth);

		if (VStackOptions.CODE_TYPE == 1) {
			View v = itemView.findViewById(R.id.v_file);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
			params.width = AppState.photoSize;
			// With photoSize 600 the file box becomes 600 by 400 pixels.
			int height = AppState.photoSize * 2/3;
			params.height = height;
			v.setLayoutParams(params);
		}
		itemView.setTag(this);
	}

    @Override
    public final void bind(final IMMessage message) {
		// Only CODE_TYPE 1 sets a name, colour and broadcast marker; type 0 leaves those views as
		// inflated.
		if (VStackOptions.CODE_TYPE == 1) {
            // The owner is looked up by AppState.currentUserId. If no contact is found,
            // nameView keeps whatever text it already had.
            AzContact owner = ContactIdCache.getInstance().getContactById(AppState.currentUserId);
			if (owner != null) {
				nameView.setText(owner.getPinyin());
			}
			// The colour is set even when no contact is found.
			nameView.setTextColor(ColorPalette.instance.colorAt(AppState.currentUserId));
			if (message.version > 0) {
				broadcastIcon.setVisibility(View.VISIBLE);
			} else {
				broadcastIcon.setVisibility(View.GONE);
			}
		}

		timeView.setText(message.mimeType);
		messageView.setText(message.content);

		String type = "";
		try {
			if (message.content != null) {
				// The label is the text after the last dot, so "a.tar.gz" gives "gz file".
				String[] t = message.content.split("\\.");
				if (t != null && t.length > 0) {
					type = t[t.length - 1] + " file";
				}
			}
		} catch (Exception e) {
			type = "";
		}

		int size = message.orientation;
		String strSize = "";
		// Values under 1024 keep their number with KB; 2048 gives 2048 / 1024 = 2.0, shown as
		// "2.00MB".
		if (size / 1024 <= 0) {
			strSize = String.format("%.2f", (float) size) + "KB";
		} else {
			float fSize = (float) ((float)size / 1024.0);
			strSize = String.format("%.2f", fSize) + "MB";
		}

		typeView.setText(type + " - " + strSize);
		// 0: file not downloaded yet, 1: file downloaded to the cache
		if (message.sendStatus == 0) {
			openFileIcon.setImageResource(R.drawable.azstack_ic_download_file);
		} else if (message.sendStatus == 1) {
			openFileIcon.setImageResource(R.drawable.azstack_ic_open_file);
		}

		// Stops polling left by an earlier bind before deciding whether to poll for this message.
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer.purge();
		}
		// A tracked sequence means a transfer is in flight, so the status and open icons give way
		// to the bar.
		if (IntPairCache.Holder.getInstance().contains(message.sequence)) {
			statusIcon.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			openFileIcon.setVisibility(View.GONE);

			// Unlike SentFileProgressTask, this tick also toggles statusIcon, and at 100 it tells
			// upload from download by the task type in TaskCache.
			TimerTask progressTask = new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (IntPairCache.Holder.getInstance().contains(message.sequence)) {
								progressBar.setVisibility(View.VISIBLE);
								uploadLayout.setVisibility(View.VISIBLE);
								statusIcon.setVisibility(View.GONE);
								openFileIcon.setVisibility(View.GONE);

								int progress = IntPairCache.Holder.getInstance().get(message.sequence);
								progressBar.setProgress(progress);
								// At 100 a download gets sendStatus 1 and an upload gets duration
								// 1, and the entry is removed, so later ticks and binds take the
								// else branch. The timer is then cancelled so this task stops.
								if (progress == 100) {
									if (TaskCache.Holder.getInstance().getTask(message.sequence) instanceof FileDownloadTask) {
										message.sendStatus = 1;
										AppState.messageDao.updateFileStatus(message);
										openFileIcon.setImageResource(R.drawable.azstack_ic_open_file);
									} else {
										message.duration = 1;
										// An upload's new duration is saved through updateMessage
										// rather than updateFileStatus.
										AppState.messageDao.updateMessage(message);
									}
									IntPairCache.Holder.getInstance().remove(message.sequence);

									progressBar.setVisibility(View.GONE);
									uploadLayout.setVisibility(View.GONE);
									statusIcon.setVisibility(View.VISIBLE);
									openFileIcon.setVisibility(View.VISIBLE);

									if (progressTimer != null) {
										progressTimer.cancel();
										progressTimer.purge();
                                    }
                                }
							} else {
								progressBar.setVisibility(View.GONE);
								uploadLayout.setVisibility(View.GONE);
								statusIcon.setVisibility(View.VISIBLE);
								openFileIcon.setVisibility(View.VISIBLE);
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
            // A cancelled Timer cannot be reused, so polling always starts on a new one.
            progressTimer = new Timer();
			progressTimer.schedule(progressTask, 0, 100);
		}

		// These defaults run after polling was scheduled. A tracked message gets its overlay back
		// when the first posted tick runs, and duration 6 shows the progress bar directly.
		resendButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		uploadLayout.setVisibility(View.GONE);
		openFileIcon.setVisibility(View.VISIBLE);
		statusIcon.setVisibility(View.VISIBLE);
		// Status icon by duration: -3 error with resend, -2 hidden, -1 blocked, 1 sending, 2 sent,
		// 3 delivered, 6 in progress. Any other value leaves the icon image as it was.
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
			case 2:
				// For direction 4 or 2 the icon is hidden, though its image is still set to sent.
				if (message.direction == 4
						|| message.direction == 2) {
					statusIcon.setVisibility(View.GONE);
				}
				statusIcon.setImageResource(R.drawable.azstack_message_sent);
				break;
			case 3:
				statusIcon.setImageResource(R.drawable.azstack_message_delivered);
				break;
			case 6:
				statusIcon.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				openFileIcon.setVisibility(View.GONE);
				break;
		}

		getContentView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					//We have to check if we can write to SDCard permission
					List<String> permissionsNeeded = new ArrayList<>();
					if (ContextCompat.checkSelfPermission(
							context,
							Manifest.permission.READ_EXTERNAL_STORAGE
					) != PackageManager.PERMISSION_GRANTED) {
						permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
					if (ContextCompat.checkSelfPermission(
							context,
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					) != PackageManager.PERMISSION_GRANTED) {
						permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}

					if (permissionsNeeded.size() > 0) {
						String[] accessNeeded = new String[permissionsNeeded.size()];
						for (int i = 0; i < permissionsNeeded.size(); i++) {
							accessNeeded[i] = permissionsNeeded.get(i);
						}
						ActivityCompat.requestPermissions(
								(CusActionbarActivity) context,
								accessNeeded,
								100
						);
						// The click ends after requesting permissions with code 100; the cast
						// needs context to be a CusActionbarActivity.
						return;
					}
				}
				if (message != null) {
					File f = new File(AzStackUtils.getSubCacheDir(AppState.appContext, "file"),
							message.content);
					// Content that resolves outside the cache's file directory ends the click.
					if (!isInFileCache(f)) {
						return;
					}
					// When the file is already in the cache and fileName still equals source,
					// fileName is switched to the cached path and status 1 is stored, so the
					// branch below opens it instead of downloading.
					if (f.exists() && message.fileName.equals(message.source)) {
						message.fileName = f.getAbsolutePath();
						message.sendStatus = 1;
						AppState.messageDao.updateFileStatus(message);
					}

					if (message.sendStatus == 0) {
						// An existing IntPairCache entry means a transfer is tracked, so nothing
						// new starts.
						if (!IntPairCache.Holder.getInstance().contains(message.sequence)) {
							// THREAD_POOL_EXECUTOR was added in HONEYCOMB(HC)
							final FileDownloadTask downloadTask = new FileDownloadTask(message);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								downloadTask.execute();
							}
							// Stored under the sequence for later lookups; the progress-bar
							// listener casts what it finds there to FileUploadTask.
							TaskCache.Holder.getInstance().putTask(message.sequence, downloadTask);
							// A new handler is made on the click's thread before scheduling, since
							// the first tick runs with no delay.
							handler = new Handler();
							final TimerTask progressTask = new SentFileProgressTask(SentFileRow.this, message);

                            if (progressTimer != null) {
                                progressTimer.cancel();
                                progressTimer.purge();
                            }
                            progressTimer = new Timer();
							progressTimer.schedule(progressTask, 0, 100);
						}
					} else if (message.sendStatus == 1) {
						// The same cache path as above, rebuilt after the status may have changed.
						f = new File(AzStackUtils.getSubCacheDir(AppState.appContext, "file"),
								message.content);
						if (f.exists()) {
							AzStackUtils.openFile(f.getAbsolutePath());
						} else {
							// The file is missing although marked downloaded. The status returns
							// to 0 and is broadcast and stored, so the next click downloads again.
							message.sendStatus = 0;
							BroadcastSender.sendDownloadComplete(message.sequence, message.sendStatus);
							AppState.messageDao.updateFileStatus(message);

							uploadLayout.setVisibility(View.GONE);
							openFileIcon.setVisibility(View.VISIBLE);
							openFileIcon.setImageResource(R.drawable.azstack_ic_download_file);
							AzStackUtils.showCenteredToast(AppState.appContext, AppState.appContext
									.getString(R.string.azstack_file_not_found_download_again));
						}
					} else if (message.sendStatus == 2) {
						// Status 2 opens the path in message.fileName, not the cached copy named
						// by content.
						AzStackUtils.openFile(message.fileName);
					}
				}
			}
		});

		progressBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// If the task is missing or not a FileUploadTask, the exception is swallowed
					// before the delete broadcast, so nothing happens.
					FileUploadTask task = (FileUploadTask)TaskCache.Holder.getInstance().getTask(message.sequence);
					task.cancel();
					BroadcastSender.sendDeleteMessage(message.sequence);
				} catch (Exception e) {
					//do nothing
				}
			}
		});
	}

	@Override
	public final View getView() {
		return itemView;
	}

	/**
	 * Canonical paths resolve "." and "..", so content like "../x" fails. The trailing separator
	 * keeps a sibling directory that shares base's prefix from matching, and an IOException also
	 * gives false.
	 */
	private static boolean isInFileCache(File f) {
		try {
			String base = new File(AzStackUtils.getSubCacheDir(AppState.appContext, "file"), ".").getCanonicalPath();
			return f.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
