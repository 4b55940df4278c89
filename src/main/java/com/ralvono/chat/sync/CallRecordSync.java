/*
 * Turns the call records in a sync packet into stored call-log messages, one per call id. For each
 * record the peer is whichever side is not AppState.currentUserId; the peer is looked up in
 * ContactIdCache and an IMMessage is built with the formatted call length and start time. The
 * message is inserted only when no stored message already has the call id as its sequence. A
 * record whose peer is not cached ends processing of the rest of the list and hands the packet to
 * UserInfoWaitQueue.
 */
package com.ralvono.chat.sync;

import com.ralvono.net.packet.Packet;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.UserInfoWaitQueue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CallRecordSync extends PacketHandler {


	private Date callStart;

	@Override
	public final void handle(Packet packet) {
		packet.parse();
		try {
			SimpleDateFormat parseFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			// Only a result code of 1 is processed; any other value leaves the packet with no
			// effect.
			int status = packet.getInteger("r");
			if (status == 1) {
				JSONArray inbox = (JSONArray) packet.get("list");
				for (int i = 0; i < inbox.length(); i++) {
					// get the object
					JSONObject info = inbox.getJSONObject(i);
					int callId = info.getInt("callId");
					int to = info.getInt("toUser");
					int from = info.getInt("fromUser");
					long startOn = info.getLong("startOn");
					int callTime = info.getInt("callTime");
					callStart = new Date(startOn);
					int type;
					AzContact contact;
					IMMessage message;
					if (from == AppState.currentUserId) {
						contact = ContactIdCache.getInstance()
								.getContactById(to);
						message = new IMMessage(from,
								to,AzStackUtils.formatDuration((long) callTime),
								parseFormat.format(callStart),
								17, 1);
						// type ends up in message.duration: 3 for an outgoing call, 7 for an
						// incoming call with callTime 0, and 3 for any other incoming call.
						type = 3;
					} else {
						contact = ContactIdCache.getInstance()
								.getContactById(from);
						message = new IMMessage(from,
								to, AzStackUtils.formatDuration((long) callTime),
								parseFormat.format(callStart),
								16, 1);
						message.setState(1);
						if (callTime == 0) {
							message.setState(1);
							type = 7;
						} else {
							message.setState(1);
							type = 3;
						}

					}

					if (contact == null) {
						// cache is expired: the packet runs again once the other party's info is in
						UserInfoWaitQueue.waitForUserInfo(from == AppState.currentUserId ? to : from, packet);
						return;
					}
					message.remoteUrl = contact.getPinyin();
					message.sequence = callId;
					message.mimeType = DateHelper.formatHourMinute(
							callStart);
					message.time = startOn;
					message.duration = type;
					// When a deferred packet runs again, this sequence check keeps records that
					// were already stored in the earlier pass from being inserted twice.
					if (AppState.messageDao
							.getMessageBySequence(callId) == null) {
						message.messageId = AppState.messageDao
								.insertMessage(message);
						AppState.messageDao.updateMessage(message);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
