/*
 * Builds and posts system notifications for incoming chat messages and missed calls, and pushes a
 * launcher badge count. When the client has a home intent, message notifications go through
 * showConversationNotification, which posts one grouped inbox-style notification under
 * messageNotifyId from a ShareItem summary; otherwise each peer gets its own notification keyed by
 * its peer id. Every show method is synchronized on the class, and all of them read and write the
 * static lastNotifyTime, so vibration and sound are rate-limited across paths. The delete intents
 * lead to VStackNotificationReceiver, which clears the preference flag that these methods set to
 * true.
 */
package com.ralvono.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.VStackUIOptions;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.dao.MessageDatabase;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.ShareItem;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.PreferenceUtil;

/**
 * The helper to show notification when received a message or a miss call
 * from other.
 * 
 */
public final class NotificationHelper {

	/**
	 * Fixed notification ids for the grouped message notification and the missed-call
	 * notification; they also serve as request codes for the pending intents of those two
	 * notifications.
	 */
	public static int messageNotifyId = 1357908642;
	public static int missedCallNotifyId = 1357908643;

	/* Minimum time span for vibrate and ring of two sequences of messages. */
	public static long notifyIntervalMillis = 1 * 1000;

	/* The last time when system vibrate and ring. */
	public static long lastNotifyTime = 0;

	/**
	 *  showing the notification for normal messages (If multi chat intent is null)
	 *  
	 * @param message 		the received message
	 */
	public synchronized static void showMessageNotification(Context appContext,
                                                            IMMessage message) {
		// With a home intent set, the grouped conversation notification is used instead of a
		// per-chat one; isNewMessage is false here, so the stored unread badge is not incremented
		// and the alert window stays at notifyIntervalMillis.
		if (VStackClient.getInstance().getHomeIntent() != null) {
			showConversationNotification(appContext, message, false, false);
		} else {
            // Check for group mute
        	int result = AzStackUtils.getNotificationMute(message.senderId, message.direction);
            // A mute result of 1 drops the message with no notification, vibration or sound.
            if (result == 1) {
                return;
            }

			Uri defSoundUri = null;
            Intent intent = new Intent();

			String receiverName = "";
			int unBubbleGruop = 0;

            // peerId is the sender for chats and the group id for group messages; it keys the
            // unread count, the pending intent and the notification.
            int peerId = message.senderId;

            // Direction 1 is treated as a one-to-one chat with the sender, 3 as a group whose id
            // is senderId; any other direction opens a plain chat with an empty title.
            if (message.direction == 1) {
                AzContact cvs = ((ContactIdCache.Holder) null).getInstance().getContactById(peerId);
                if (cvs != null) {
                    receiverName = cvs.getPinyin();
                }
                intent = AzStackUtils.createChatIntent(AppState.appContext, peerId);
            } else if (message.direction == 3) {

				// The group's unread count is passed into the group chat intent; a missing group
				// leaves the title empty and the count at 0.
				ContactGroup group = AppState.contactDao.getGroup(peerId);
				if(group != null){
					receiverName=group.name + "";
					unBubbleGruop = group.unread;
				}

                intent = AzStackUtils.createGroupChatIntent(AppState.appContext, peerId, unBubbleGruop);
            } else {
                intent = AzStackUtils.createChatIntent(AppState.appContext, peerId);
                receiverName = "";
            }

            // Counted before the notification is built and shown as content info, even when it is
            // 0.
            int newMessages = AppState.messageDao
                    .countUnreadMessages(peerId);

            intent.putExtra("fullname", receiverName);

            String messageText = message.content;

            // Non-text types show a localized placeholder instead of the raw content: types 4 and
            // 11 photo, 12 audio, 15 file, 6 location, 10 sticker; every other type keeps
            // message.content.
            if (message.type == 4
                    || message.type == 11) {
                messageText = String.format(AppState.appContext.getString(R.string.azstack_photo_message));
            }else if (message.type == 12) {
                messageText = String.format(AppState.appContext.getString(R.string.azstack_audio_message));
            }else if (message.type == 15) {
                messageText = String.format(AppState.appContext.getString(R.string.azstack_file));
            }else if (message.type == 6) {
                messageText = String.format(AppState.appContext.getString(R.string.azstack_location));
            }else if (message.type == 10) {
                messageText = String.format(AppState.appContext.getString(R.string.azstack_sticker));
            }

			// For group messages the width field is read as the id of the member who wrote it, and
			// that contact's name is prefixed as "name: text"; without a contact or name the text
			// stays unprefixed.
			if (message.direction == 3) {
				AzContact cvs = ((ContactIdCache.Holder) null).getInstance().getContactById(message.width);
				if(cvs != null){
					String name = cvs.getPinyin();
					if(name != null){
						messageText = name +": "+messageText;
					}
				}
			}

            SharedPreferences prefs = AppState.appContext.getSharedPreferences(
                    "com.azstack.preference", Context.MODE_PRIVATE);
            // With preview turned off the text becomes a generic new-message string; this runs
            // after the group prefix, so the sender name is hidden too.
            if (prefs.getBoolean("com.azstack.new_msg_preview", true) == false) {
                messageText = AppState.appContext.getString(R.string.azstack_have_new_message);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    AppState.appContext);
            String ticker = ": " + messageText;

            // Make the ticker differ from the previous one so it is shown again
            if (BroadcastSender.tag.equals(ticker)) {
                ticker = ticker + " ";
			}

			mBuilder.setTicker(receiverName + ticker);
			// BroadcastSender.tag holds the last ticker suffix and is shared with
			// showNewMessageNotification. Example: three equal texts "hi" give ": hi", then ": hi
			// " (matches the stored value), then ": hi" again since the stored value is now ": hi
			// ".
			BroadcastSender.tag = ticker;

            int smallIconId = VStackUIOptions.getInstance(appContext)
                    .getNotificationIcon();
            // The large icon is decoded from the same resource as the small icon.
            Bitmap largeIcon = BitmapFactory.decodeResource(AppState.appContext.getResources(),
                    smallIconId);
            mBuilder.setSmallIcon(smallIconId);
            mBuilder.setLargeIcon(largeIcon);
            mBuilder.setContentTitle(receiverName);
            mBuilder.setContentText(messageText);
            mBuilder.setContentInfo(String.valueOf(newMessages));
            mBuilder.setAutoCancel(true);

            // Only alert once per interval
            boolean shouldAlert = false;
            long current = System.currentTimeMillis();
            // Example with the 1000 ms interval: messages at t=0, 500 and 1200 alert at 0 and 1200
            // only. lastNotifyTime advances only when an alert is allowed, so a steady stream
            // every 900 ms alerts on every second message.
            if (current - lastNotifyTime > notifyIntervalMillis) {
                lastNotifyTime = current;
                shouldAlert = true;
            }

            AudioManager am = (AudioManager) appContext
                    .getSystemService(Context.AUDIO_SERVICE);

            // vibrate when receive message
            boolean isVibrate = prefs.getBoolean(
                    "com.azstack.new_msg_vibrate", true);
            // Vibration only needs the ringer to be non-silent, so vibrate mode still vibrates,
            // while sound below needs normal mode.
            if (isVibrate && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                if (shouldAlert) {
                    AppState.vibrator.vibrate(300);
                }
            }

            // Sound only once per window, with the sound preference on, the ringer in normal mode,
            // and the app neither muted nor refreshing.
            if ((shouldAlert
                    && prefs.getBoolean(
                            "com.azstack.new_msg_sound", true)
                    && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                    && (!AppState.isMuted && !AppState.isRefreshing)) {
                // The sound comes from the app's own raw resource, addressed through its package
                // name; when this branch is skipped the builder gets no sound.
                defSoundUri = Uri.parse("android.resource://"
                                + AppState.appContext.getPackageName() + "/raw/azstack_msg_received");
                mBuilder.setSound(defSoundUri);
            }

            // Red light, 300 ms on and 3000 ms off.
            mBuilder.setLights(Color.RED, 300, 3000);

            // The peer id is the request code, so each peer gets its own pending intent;
            // FLAG_ONE_SHOT lets it fire only once.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    AppState.appContext, peerId, intent,
                    PendingIntent.FLAG_ONE_SHOT);
            mBuilder.setContentIntent(contentIntent);

            // update notification conversation list
            NotificationManager mNotificationManager = (NotificationManager) AppState.appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = mBuilder.build();
			// Keyed by peer id, so a new message from the same peer replaces its notification
			// while different peers stack.
			mNotificationManager.notify(peerId, notification);
		}
	}

    /**
     * Showing notification for conversations
     *
     * @param message
     *            the received message
     * @param alwayssound
     *            true to show the notification without ticker and alert
     * @param isNewMessage
     *            true when the message is new and increases the unread count
     */
	public synchronized static void showConversationNotification(
                                                                 Context appContext, IMMessage message,
                                                                 boolean alwayssound, boolean isNewMessage) {

        // Type 13 messages are dropped when the client disables group-event notifications; a null
        // client instance skips this check.
        if (message != null && message.type == 13
                && VStackClient.getInstance() != null
                && !VStackClient.getInstance().isEnableNotifyGroupEven()) {
            return;
        }
        
        // Only new messages bump the stored unread badge; the conversation row is written back
        // with its last content, the message type as status and the new total.
        if (message != null && isNewMessage) {
            Conversation conv = AppState.messageDao.getConversation(message.senderId, message.direction);
            if (conv != null) {
                conv.setUnreadBadge(conv.getUnreadBadge() + 1);
                conv.status = message.type;
                MessageDatabase db = AppState.messageDao;
                ContentValues values = new ContentValues();
                values.put("content", conv.lastContent);
                values.put("msg_type", Integer.valueOf(conv.status));
                values.put("total_unread", Integer.valueOf(conv.getUnreadBadge()));
                String[] whereArgs = {String.valueOf(conv.type)};
                db.writableDb.update("conversations_v2", values, "id = ?", whereArgs);
            }
        }
        
        // message may be null here, and the returned item must not be. The item is also kept in
        // AppState.shareItem.
        ShareItem item = AppState.messageDao.getNotificationItem(appContext, message, isNewMessage);
        AppState.shareItem = item;
        // A requestCode of 0 removes the grouped notification rather than posting an empty one,
        // and the mute checks are not reached.
        if (item.requestCode == 0) {
            NotificationManager mNotificationManager = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(messageNotifyId);
        } else {

            // Check for group mute
            if (AzStackUtils.getMessageNotificationSetting() == 1
                    || (message != null && AzStackUtils
                    .getNotificationMute(message.senderId, message.direction) == 1)) {
                // Returns when the global message-notification setting is 1 or this chat is muted;
                // the unread update above has already been written by then.
                return;
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    AppState.appContext);
            int smallIconId = VStackUIOptions.getInstance(appContext)
                    .getNotificationIcon();
            Bitmap largeIcon = BitmapFactory.decodeResource(AppState.appContext.getResources(),
                    smallIconId);
            mBuilder.setSmallIcon(smallIconId);
            mBuilder.setLargeIcon(largeIcon);
            mBuilder.setContentTitle(item.title);
            // requestCode doubles as the count shown in the info slot.
            mBuilder.setContentInfo(String.valueOf(item.requestCode));

            // Sets a title for the Inbox style big view
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(item.title);
            // item.path is the summary text under the inbox lines.
            inboxStyle.setSummaryText(item.path);

            // Moves events into the big view
            for (int i = 0; i < item.items.size(); i++) {
                // Each entry of item.items becomes one line of the expanded view.
                inboxStyle.addLine(item.items.get(i));
            }

            mBuilder.setStyle(inboxStyle);

            mBuilder.setAutoCancel(true);

			// alwayssound true posts the update quietly: no ticker, no sound, no lights, and
			// lastNotifyTime is left untouched.
			if (alwayssound) {
				mBuilder.setTicker(null);
			} else {
                mBuilder.setTicker(item.url);
                
                long current = System.currentTimeMillis();
                long intervalMs = NotificationHelper.notifyIntervalMillis;
                // New messages widen the window tenfold, so with the default 1000 ms this path
                // alerts at most once per 10 seconds; since lastNotifyTime is shared, an alert on
                // another path also restarts the wait.
                if (isNewMessage) {
                    intervalMs *= 10;
                }                

                // Only alert once per interval
                boolean shouldAlert = false;
                if (current - lastNotifyTime > intervalMs) {
                    lastNotifyTime = current;
                    shouldAlert = true;
                }

                AudioManager am = (AudioManager) appContext
                        .getSystemService(Context.AUDIO_SERVICE);
                
                // As on the per-chat path, every condition must hold.
                if ((shouldAlert
                        && AppState.prefs.getBoolean("com.azstack.new_msg_sound", true)
                        && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                        && (!AppState.isMuted && !AppState.isRefreshing)) {
                    mBuilder.setSound(Uri.parse("android.resource://" + AppState.appContext.getPackageName() + "/raw/azstack_msg_received"));
                }

                mBuilder.setLights(Color.RED, 300, 3000);
            }

            PendingIntent contentIntent;

            // Marks a notification as showing; the receiver writes false to this key when the user
            // dismisses it.
            PreferenceUtil.putBoolean("com.azstack.is_notification_cancel", true);

            item.intent.putExtra(
                    "isNotificationDisplay", true);
            // FLAG_UPDATE_CURRENT keeps the pending intent for this request code and refreshes its
            // extras, so a tap delivers the latest item.intent extras.
            contentIntent = PendingIntent
                    .getActivity(AppState.appContext,
                            messageNotifyId, item.intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);

            Intent deleteIntent = new Intent(AppState.appContext,
                    VStackNotificationReceiver.class);
            deleteIntent
                    .setAction("azstack_notification_cancelled");

            // Dismissing the notification sends this broadcast to VStackNotificationReceiver;
            // FLAG_CANCEL_CURRENT replaces any earlier matching pending broadcast.
            PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(
                    AppState.appContext, messageNotifyId, deleteIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            mBuilder.setDeleteIntent(pendingIntentDelete);
            // update notification conversation list
            NotificationManager mNotificationManager = (NotificationManager) AppState.appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotificationManager
                    .notify(messageNotifyId, notification);

        }
    }

    /**
     * Update count of missed call as the notification
     */
	public synchronized static void showMissedCallNotification(
			Context appContext) {
		
		// The missed-call summary comes from the message database.
		ShareItem item = AppState.messageDao.getMissedCallItem();

		// flags of 0 cancels the missed-call notification instead of posting it.
		if (item.flags == 0) {
			NotificationManager mNotificationManager = (NotificationManager) appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(missedCallNotifyId);
		} else {

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					AppState.appContext);
			// Public visibility shows the full content on the lock screen.
			mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
			int smallIconId = VStackUIOptions.getInstance(appContext)
					.getNotificationIcon();
			Bitmap largeIcon = BitmapFactory.decodeResource(AppState.appContext.getResources(),
					smallIconId);
			mBuilder.setSmallIcon(smallIconId);
			mBuilder.setLargeIcon(largeIcon);
			mBuilder.setContentText(item.path);
			mBuilder.setContentTitle(AppState.appContext.getString(R.string.azstack_miss_call));
			// The count shown is requestCode (calls), although the branch above tests flags (callers).
			mBuilder.setContentInfo(String.valueOf(item.requestCode));
			mBuilder.setAutoCancel(true);
			mBuilder.setTicker(AppState.appContext.getString(R.string.azstack_miss_call));

			appContext.getSystemService(Context.AUDIO_SERVICE);
			// Sound here ignores the ringer mode, the sound preference and the alert window; only
			// the mute and refresh states stop it, and this path never vibrates.
			if (!AppState.isMuted && !AppState.isRefreshing) {
				mBuilder.setSound(Uri.parse("android.resource://" + AppState.appContext.getPackageName() + "/raw/azstack_msg_received"));
			}

			mBuilder.setLights(Color.RED, 300, 3000);

			/*
			 * Action
			 */

			PreferenceUtil.putBoolean("com.azstack.is_notification_cancel", true);

			// With flags 1 and a known contact, both the tap and the Message action open a chat
			// with that caller; otherwise the home intent is used if set, and with neither the
			// notification has no tap action.
			if (item.flags == 1 && item.contact != null) {
				Intent messageIntent = AzStackUtils.createChatIntent(
						AppState.appContext, item.contact.userId);
				messageIntent.putExtra(
						"isNotificationDisplay",
						true);

				PendingIntent pendingMessage = PendingIntent
						.getActivity(
								AppState.appContext,
								missedCallNotifyId,
								messageIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.addAction(
						R.drawable.azstack_ic_notification_message,
						AppState.appContext.getString(R.string.azstack_message),
						pendingMessage);

				mBuilder.setContentIntent(pendingMessage);
			} else if (VStackClient.getInstance().getHomeIntent() != null) {
				Intent intent = VStackClient.getInstance().getHomeIntent();
				intent.putExtra(
						"isNotificationDisplay",
						true);
				PendingIntent contentIntent = PendingIntent
						.getActivity(AppState.appContext,
								messageNotifyId, intent,
								PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.setContentIntent(contentIntent);
			}

			Intent deleteIntent = new Intent(AppState.appContext,
					VStackNotificationReceiver.class);
			deleteIntent
					.setAction("azstack_notification_cancelled");

			// Request code missedCallNotifyId keeps this delete broadcast apart from the message
			// notification's, though both reset the same flag.
			PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(
					AppState.appContext, missedCallNotifyId, deleteIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setDeleteIntent(pendingIntentDelete);

			NotificationManager mNotificationManager = (NotificationManager) AppState.appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = mBuilder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(missedCallNotifyId, notification);
		}

	}



	/**
	 * Update the count shown on the application's launcher icon.
	 */
	public static void updateBadgeCount() {
		// Clamps loadedCount to 0 before summing and then clamps the sum, so the badge never gets
		// a negative number; example: loadedCount -2, retryDelay 3, maxRetries 1 gives 0 + 3 + 1 =
		// 4.
		if (AppState.loadedCount < 0)
			AppState.loadedCount = 0;
		AppState.reconnectCount =
				AppState.loadedCount + AppState.retryDelay + AppState.maxRetries;
		if (AppState.reconnectCount < 0)
			AppState.reconnectCount = 0;
		// The same total is sent to both badge broadcasts.
		sendSonyBadge(AppState.reconnectCount);
		sendAppBadge(AppState.reconnectCount);
	}

	/**
	 * Send the bade count to application's launcher icon.
	 * 
	 * @param count
	 */
	private static void sendAppBadge(int count) {
		// Generic badge broadcast naming this package and the launch activity class whose icon
		// carries the count.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count", count);
			intent.putExtra("badge_count_package_name",
					AppState.appContext.getPackageName());
			intent.putExtra("badge_count_class_name",
					"com.bomchat.activity.StartSplashActivity");
			AppState.appContext.sendBroadcast(intent);
		}


	/**
	 * Send the bade count to application's launcher icon of Sony devices.
	 * 
	 * @param count
	 */
	private static void sendSonyBadge(final int count) {
		Intent intent = new Intent();
		intent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
		intent.putExtra(
				"com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
				"com.bomchat.activity.StartSplashActivity");
		// A count of 0 hides the badge instead of showing 0; the message text is read from
		// AppState.reconnectCount, which equals count for both callers here.
		if (count == 0) {
			intent.putExtra(
					"com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE",
					false);
		} else {
			intent.putExtra(
					"com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE",
					true);
		}
		intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE",
				AppState.reconnectCount+"");
		intent.putExtra(
				"com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
				AppState.appContext.getPackageName());
		AppState.appContext.sendBroadcast(intent);
	}
	
	/**
	 *  showing the notification for normal messages (If multi chat intent is null)
	 *  
	 * @param userId		the sending user
	 * @param groupId		the group ( For group chat )
	 * @param target		the chat type
	 * @param msgType		the message type
	 * @param msgContent	the message content
	 * @param receiverName	the name shown before the message text in group chats
	 * @param tempName		the notification title
	 */
	public synchronized static void showNewMessageNotification(Context appContext,
			int userId, int groupId, int target, int msgType, String msgContent, String receiverName, String tempName) {
		
		// With a home intent set, the raw fields are packed into an IMMessage and passed on as a
		// new message, so the stored unread badge is incremented, the tenfold alert window applies
		// and the launcher badge is not refreshed.
		if (VStackClient.getInstance().getHomeIntent() != null) {
			IMMessage message = new IMMessage();
			message.direction = target;
			String messageText = msgContent;
			if (msgType == 4
					|| msgType == 11) {
				messageText = String.format(AppState.appContext.getString(R.string.azstack_photo_message));
			} else if (msgType == 12) {
				messageText = String
						.format(AppState.appContext
								.getString(R.string.azstack_audio_message));
			} else if (msgType == 15) {
				messageText = String
						.format(AppState.appContext.getString(R.string.azstack_file));
			} else if (msgType == 6) {
				messageText = String
						.format(AppState.appContext
								.getString(R.string.azstack_location));
			} else if (msgType == 10) {
				messageText = String
						.format(AppState.appContext
								.getString(R.string.azstack_sticker));
			}
			
			message.type = msgType;
			message.content = messageText;
			message.senderId = userId;
			
			// For one-to-one chats the user is both sender and peer; otherwise the group id goes
			// in senderId and peerId and the writing user in width, the layout
			// showMessageNotification reads for group messages.
			if(target == 1){
				message.senderId = userId;
				message.peerId = userId;
			}else{
				message.senderId = groupId;
				message.peerId = groupId;
				message.width = userId;
			}
			
			showConversationNotification(appContext, message, false, true);
			
		} else {
			
			Intent intent = new Intent();
			
			int peerId = 0;
			int unBubbleGruop = 0;
			Uri defSoundUri = null;
			
			int newMessages = 0;
			
			// A positive groupId makes the group the peer, which keys the unread count, the
			// pending intent and the notification id; target alone picks the intent and title.
			if(groupId>0){
				peerId = groupId;
			}else{
				peerId = userId;
			}

			// Target 1 takes receiverName as title, 3 keeps tempName as the group title, and any
			// other value clears the title.
			if (target == 1) {
				tempName = receiverName;
				intent = AzStackUtils.createChatIntent(AppState.appContext, userId);
			} else if (target == 3) {
				
				ContactGroup group = AppState.contactDao.getGroup(groupId);
				if(group != null){
					unBubbleGruop = group.unread;
				}
				
				intent = AzStackUtils.createGroupChatIntent(AppState.appContext, groupId, unBubbleGruop);
			} else {
				tempName = "";
				intent = AzStackUtils.createChatIntent(AppState.appContext, userId);
			}

			// Unread messages are counted by peerId. The count is shown only when it is positive.
			newMessages = AppState.messageDao
					.countUnreadMessages(peerId);

			intent.putExtra("fullname", tempName);

			String messageText = msgContent;
			if (msgType == 4 || msgType == 11) {
				messageText = String.format(AppState.appContext.getString(R.string.azstack_photo_message));
			}else if (msgType == 12) {
				messageText = String.format(AppState.appContext.getString(R.string.azstack_audio_message));
			}else if (msgType == 15) {
				messageText = String.format(AppState.appContext.getString(R.string.azstack_file));
			}else if (msgType == 6) {
				messageText = String.format(AppState.appContext.getString(R.string.azstack_location));
			}else if (msgType == 10) {
				messageText = String.format(AppState.appContext.getString(R.string.azstack_sticker));
			}

			// Unlike showMessageNotification, the group prefix comes from the receiverName
			// argument rather than a contact lookup.
			if (target == 3) {
				messageText = receiverName +": "+messageText;
			}

			SharedPreferences prefs = AppState.appContext.getSharedPreferences(
					"com.azstack.preference", Context.MODE_PRIVATE);
			if (prefs.getBoolean("com.azstack.new_msg_preview", true) == false) {
				messageText = AppState.appContext.getString(R.string.azstack_have_new_message);
			}

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					AppState.appContext);
			String ticker = ": " + messageText;

			// Make the ticker differ from the previous one so it is shown again
			if (BroadcastSender.tag.equals(ticker)) {
				ticker = ticker + " ";
			}

			mBuilder.setTicker(tempName + ticker);
			BroadcastSender.tag = ticker;

			int smallIconId = VStackUIOptions.getInstance(appContext)
					.getNotificationIcon();
			Bitmap largeIcon = BitmapFactory.decodeResource(AppState.appContext.getResources(),
					smallIconId);
			mBuilder.setSmallIcon(smallIconId);
			mBuilder.setLargeIcon(largeIcon);
			mBuilder.setContentTitle(tempName);
			mBuilder.setContentText(messageText);
			if (newMessages > 0) {
				mBuilder.setContentInfo(String.valueOf(newMessages));
			}
			mBuilder.setAutoCancel(true);

			// Only alert once per interval
			boolean shouldAlert = false;
			long current = System.currentTimeMillis();
			if (current - lastNotifyTime > notifyIntervalMillis) {
				lastNotifyTime = current;
				shouldAlert = true;
			}

			AudioManager am = (AudioManager) appContext
					.getSystemService(Context.AUDIO_SERVICE);

			// vibrate when receive message
			boolean isVibrate = prefs.getBoolean(
					"com.azstack.new_msg_vibrate", true);
			if (isVibrate && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				if (shouldAlert) {
					AppState.vibrator.vibrate(300);
				}
			}

			if ((shouldAlert
					&& prefs.getBoolean(
							"com.azstack.new_msg_sound", true)
					&& am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
					&& (!AppState.isMuted && !AppState.isRefreshing)) {
				defSoundUri = Uri.parse("android.resource://" + AppState.appContext.getPackageName() + "/raw/azstack_msg_received");
				mBuilder.setSound(defSoundUri);
			}

			mBuilder.setLights(Color.RED, 300, 3000);

			PendingIntent contentIntent = PendingIntent.getActivity(
					AppState.appContext, peerId, intent,
					PendingIntent.FLAG_ONE_SHOT);
			mBuilder.setContentIntent(contentIntent);

			// update notification conversation list
			NotificationManager mNotificationManager = (NotificationManager) AppState.appContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Keyed by peerId like the per-chat path, so a group and a user with the same numeric
			// id share one notification slot.
			mNotificationManager.notify(peerId, mBuilder.build());
			
			// Same badge refresh as updateBadgeCount, run after each per-peer notification.
			if (AppState.loadedCount < 0) {
				AppState.loadedCount = 0;
			}
			AppState.reconnectCount =
					AppState.loadedCount + AppState.retryDelay + AppState.maxRetries;
			if (AppState.reconnectCount < 0) {
				AppState.reconnectCount = 0;
			}
			sendSonyBadge(AppState.reconnectCount);
			sendAppBadge(AppState.reconnectCount);
		}
	}

}
