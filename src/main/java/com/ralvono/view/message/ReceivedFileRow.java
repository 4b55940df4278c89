/*
 * Binds a received file message into a chat row and drives its download from the row. bind fills
 * the sender name, file label and size, then picks the download or open icon from sendStatus. A
 * click either opens the cached file or starts a FileDownloadTask, registers it in TaskCache and
 * schedules a ReceivedFileProgressTask every 100 ms. Progress travels through IntPairCache keyed
 * by message.sequence, which the polling tasks read. If that entry still exists when the row is
 * bound again, bind restarts polling with an inline task of the same shape.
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

public final class ReceivedFileRow extends MessageHolder {
	private TextView timeView, messageView, nameView;
	private ImageView broadcastIcon;
	/**
	 * Package-private so ReceivedFileProgressTask can update these views and stop progressTimer.
	 */
	ImageView openFileIcon;
	View uploadLayout;
	DonutProgress progressBar;
	private TextView typeView;
	Timer progressTimer;
	/**
	 * Null until a click starts a download or bind finds a tracked one; both assign it before
	 * scheduling polling.
	 */
	Handler handler;
	Context context;

    @SuppressLint("InflateParams")
    public ReceivedFileRow(Context ctx, LayoutInflater inflater) {
		context = ctx;
		// Only CODE_TYPE 0 and 1 inflate a layout, and broadcastIcon is looked up only in the type
		// 1 layout.
		if (VStackOptions.CODE_TYPE == 0) {
			itemView = inflater.inflate(R.layout.azstack_row_file_to, null);
		}
		if (VStackOptions.CODE_TYPE == 1) {
			itemView = inflater.inflate(R.layout.emma_row_file_to, null);
			broadcastIcon = itemView.findViewById(R.id.imv_broadcast);
		}

		timeView = itemView.findViewById(R.id.tv_time);
		messageView = itemView.findViewById(R.id.tv_message);
		messageView.setMaxWidth(AppState.halfScreenWidth);
		nameView = itemView.findViewById(R.id.tv_name);
		openFileIcon = itemView.findViewById(R.id.im_open_file);
		uploadLayout = itemView.findViewById(R.id.v_pr_upload);
		progressBar = itemView.findViewById(R.id.pr_upload);
		typeView =  itemView.findViewById(R.id.tv_type_file);
		typeView.setMaxWidth(AppState.halfScreenWidth);
		progressBar.setVisibility(View.GONE);
		uploadLayout.setVisibility(View.GONE);
		if (VStackOptions.CODE_TYPE == 1) {
			View v = itemView.findViewById(R.id.v_file);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
			// With a 1080-pixel screen width the file box becomes 648 by 432 pixels.
			params.width = AppState.screenSize.x * 6 / 10;
			int height = AppState.screenSize.x * 4 / 10;
			params.height = height;
			v.setLayoutParams(params);
		}
		itemView.setTag(this);
	}

	@Override
	public final void bind(final IMMessage message) {
		if (VStackOptions.CODE_TYPE == 0) {
			if (message.direction == 3
					|| message.direction == 2)
			{
				// For directions 2 and 3 the sender id is read from message.width; for other
				// directions in CODE_TYPE 0, nameView keeps its previous text.
				int senderId = message.width;
                AzContact owner = ContactIdCache.getInstance().getContactById(senderId);
				if (owner != null) {
					nameView.setText(owner.getPinyin());
				}
			}
		} else if (VStackOptions.CODE_TYPE == 1) {
			int senderId = message.senderId;
			if (message.direction == 3
					|| message.direction == 2)
			{
				senderId = message.width;
			}
            AzContact owner = ContactIdCache.getInstance().getContactById(senderId);
			if (owner != null) {
				nameView.setText(owner.getPinyin());
				// The colour is keyed by the same sender id used for the contact lookup.
				nameView.setTextColor(ColorPalette.instance.colorAt(senderId));
			}
		}

		timeView.setText(message.mimeType);
		messageView.setText(message.content);

		String type = "";
		try {
			if (message.content != null) {
				// The label is the text after the last dot: "report.final.pdf" gives "pdf file",
				// and a name without a dot such as "notes" gives "notes file".
				String[] t = message.content.split("\\.");
				if (t != null && t.length > 0) {
					type = t[t.length - 1] + " file";
				}
			}
		} catch (Exception e) {
			type = "";
		}

		int size = message.orientation;
		String strSize;
		// Integer division picks the unit: 500 gives "500.00KB", while 1536 gives 1536 / 1024 =
		// 1.5, shown as "1.50MB".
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

					// Missing permissions are requested with request code 100 and the click ends
					// there, so the user must tap again after granting them. The cast requires
					// context to be a CusActionbarActivity.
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
						return;
					}
				}
				if (message != null) {
					if (message.sendStatus == 0) {
						// An IntPairCache entry means a download is already tracked, so a repeat
						// click starts nothing.
						if (!IntPairCache.Holder.getInstance().contains(message.sequence)) {
							// THREAD_POOL_EXECUTOR was added in HONEYCOMB(HC)
							final FileDownloadTask downloadTask = new FileDownloadTask(message);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								downloadTask.execute();
							}
							// Stored under the sequence so the progress-bar click listener can
							// find and cancel this task.
							TaskCache.Holder.getInstance().putTask(message.sequence, downloadTask);

							// Cancelling the old timer keeps a single polling task per row.
							if (progressTimer != null) {
								progressTimer.cancel();
								progressTimer.purge();
							}
							progressTimer = new Timer();
							// Created here on the click's thread before scheduling, because the
							// task's first run starts with no delay and posts to row.handler.
							handler = new Handler();
							final TimerTask progressTask = new ReceivedFileProgressTask(ReceivedFileRow.this, message);
							progressTimer.schedule(progressTask, 0, 100);
						}
					} else if (message.sendStatus == 1) {
						File f = new File(AzStackUtils.getSubCacheDir(AppState.appContext, "file"),
								message.content);
						// A click whose content resolves outside the cache's file directory does
						// nothing.
						if (!isInFileCache(f)) {
							return;
						}
						if (f.exists()) {
							AzStackUtils.openFile(f.getAbsolutePath());
						} else {
							// The record says downloaded but the file is gone. The status goes
							// back to 0 and is broadcast and stored, and the row shows the
							// download icon, so the next click downloads again.
							message.sendStatus = 0;
							BroadcastSender.sendDownloadComplete(message.sequence, message.sendStatus);
							AppState.messageDao.updateFileStatus(message);

							uploadLayout.setVisibility(View.GONE);
							openFileIcon.setVisibility(View.VISIBLE);
							openFileIcon.setImageResource(R.drawable.azstack_ic_download_file);
							AzStackUtils.showCenteredToast(AppState.appContext, AppState.appContext
									.getString(R.string.azstack_file_not_found_download_again));
						}
					}
				}
			}
		});

		// Stop any polling left by an earlier bind and clear its progress overlay. The tracked
		// branch below shows the overlay again.
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer.purge();
		}
		progressBar.setVisibility(View.GONE);
		uploadLayout.setVisibility(View.GONE);
		openFileIcon.setVisibility(View.VISIBLE);

		// A download still tracked when bind runs gets polling again, bound to this row's views.
		if (IntPairCache.Holder.getInstance().contains(message.sequence)) {
			progressBar.setVisibility(View.VISIBLE);
			uploadLayout.setVisibility(View.VISIBLE);
			openFileIcon.setVisibility(View.GONE);

			handler = new Handler();
			// Same tick logic as ReceivedFileProgressTask, except that completion also broadcasts
			// sendDownloadComplete and shows no toast.
			final TimerTask progressTask = new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (IntPairCache.Holder.getInstance().contains(message.sequence)) {
								progressBar.setVisibility(View.VISIBLE);
								uploadLayout.setVisibility(View.VISIBLE);
								openFileIcon.setVisibility(View.GONE);

								int progress = IntPairCache.Holder.getInstance().get(message.sequence);
								progressBar.setProgress(progress);
								if (progress == 100) {
									IntPairCache.Holder.getInstance().remove(message.sequence);

									progressBar.setVisibility(View.GONE);
									uploadLayout.setVisibility(View.GONE);
									openFileIcon.setVisibility(View.VISIBLE);
									openFileIcon.setImageResource(R.drawable.azstack_ic_open_file);
									try {
										message.sendStatus = 1;
										BroadcastSender.sendDownloadComplete(message.sequence, message.sendStatus);
										AppState.messageDao.updateFileStatus(message);
									} catch (Exception e) {
										e.printStackTrace();
									}

									if (progressTimer != null) {
										progressTimer.cancel();
										progressTimer.purge();
									}
								}
							} else {
								progressBar.setVisibility(View.GONE);
								uploadLayout.setVisibility(View.GONE);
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
			// A cancelled Timer cannot schedule again, so a new one is created each time polling
			// starts.
			progressTimer = new Timer();
			progressTimer.schedule(progressTask, 0, 100);
		}

		progressBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A missing task, or one of another type, throws here; the exception is swallowed,
				// so the click does nothing.
				try {
					FileDownloadTask task = (FileDownloadTask)TaskCache.Holder.getInstance().getTask(message.sequence);
					task.cancelDownload();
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
	 * Canonical paths resolve "." and ".." segments, so content such as "../x" lands outside base
	 * and returns false. Appending the separator stops a sibling directory whose name starts with
	 * the same text from matching. An IOException also returns false.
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
