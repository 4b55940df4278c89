/*
 * Turns an incoming room chat packet into an IMMessage, inserts it into the shared
 * ChatRoomActivity.messageList in time order, rewrites fields of the shared room Conversation held
 * by ChatRoomState, and broadcasts the message through BroadcastSender. handle reads the JSON
 * "message" object, requires the sender to be in ContactIdCache, then dispatches on its integer
 * "type". Text, emotion and location messages are built inline, while photo, audio and file
 * messages go through sendMediaMessage. addMessage is public and the room join and leave handlers
 * call it too, so they share its ordering rule. Any exception in handle is printed and the packet
 * is dropped.
 */
package com.ralvono.net.response;

import com.ralvono.R;
import com.ralvono.activity.ChatRoomActivity;
import com.ralvono.cache.ChatRoomState;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.SyncRecord;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.UserInfoWaitQueue;
import com.ralvono.util.Urls;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class ChatMessageHandler extends PacketHandler {

  @Override
  public final void handle(Packet packet) {
    try {
      packet.parse();
      // The sequence value is taken before any check, so a packet that is parked for user info or
      // fails later still consumes one value of the shared counter.
      int sequence = ChatRoomState.Holder.getInstance().counter.getAndIncrement();
      // If "message" is not a JSON object the cast throws, and the catch at the end drops the
      // packet.
      JSONObject message = (JSONObject) packet.getObject("message");
      int type = message.getInt("type");
      int from = packet.getInteger("userId");
      int to = packet.getInteger("room");
      final String fullName = packet.getString("fullname");

      // Only positive sender ids are looked up; an id of zero or below skips the cache check and
      // the message is still built.
      if (from > 0) {
        AzContact tmp = ContactIdCache.getInstance().getContactById(from);
        if (tmp == null) {
          // sender is not cached yet
          UserInfoWaitQueue.waitForUserInfo(from, packet);
          // Returning here leaves the message list and the conversation untouched.
          return;
        }
      }

      IMMessage msg;
      // A type other than 0, 1, 2, 3, 4, 8 or 9 matches no case, so the only effect of the packet
      // is the consumed sequence number.
      switch (type) {

      case 0: { // TEXT

        String body = message.getString("text");
        Date now = new Date();
        // The stamp is fourteen digits: four for the year, then two each for month, day, 24-hour
        // hour, minute and second.
        String date = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
        msg = new IMMessage(to, AppState.currentUserId, body, date,
            2, 2);
        msg.remoteUrl = fullName;
        msg.sequence = sequence;
        msg.setState(1);
        msg.duration = 3;
        msg.mimeType = DateHelper.formatHourMinute(now);
        // The sender id goes into width, because the constructor was given the current user id as
        // its second argument.
        msg.width = from;
        msg.time = now.getTime();
        addMessage(msg);
        
        // addMessage has already run, so the last two entries are compared; when
        // DateHelper.isSamePrefix says their localPath values differ, the static list is replaced
        // by the result of insertDateHeaders, and anything holding the old list reference does not
        // see that result.
        if (ChatRoomActivity.messageList.size() > 0) {
          IMMessage lastMsg = ChatRoomActivity.messageList.get(ChatRoomActivity.messageList.size() - 1);
          IMMessage lastMsgClone = ChatRoomActivity.messageList.get(ChatRoomActivity.messageList.size() - 2);
          if(!DateHelper.isSamePrefix(lastMsg.localPath, lastMsgClone.localPath)){
            ChatRoomActivity.messageList = AzStackUtils.insertDateHeaders(ChatRoomActivity.messageList,
                0L);
          }
        }

        // The conversation is one shared object mutated in place; each case writes a different set
        // of fields, so a field a case skips keeps the value left by the previous message.
        Conversation conversation = ChatRoomState.Holder.getInstance().conversation;
        conversation.peerId = msg.receiverId;
        conversation.lastContent = body;
        conversation.draft = date;
        conversation.unread = 2;
        conversation.unreadCount = 2;
        conversation.top = msg.sequence;
        conversation.status = 1;
        conversation.remark = AzStackUtils.formatConversationDate(date,
            AppState.appContext);
        conversation.icon = ChatRoomState.Holder.getInstance().room.name;
        conversation.title = ChatRoomState.Holder.getInstance().room.avatar;
        // The broadcast goes out only after both the list and the conversation reflect the
        // message.
        BroadcastSender.sendIncomingMessage(msg);

        break;
      }
      case 1: { // PHOTO
        String url = message.getString("url");
        String body = AppState.appContext.getString(R.string.azstack_photo_message);

        // Caption and brief are both the localized photo label, so the bubble and the room list
        // show the same text.
        String caption = body;
        sendMediaMessage(url, to, from, caption, 11,
            body, 0, new Date(), sequence, 0, "");
        break;
      }
      case 2: { // AUDIO
        String url = message.getString("url");
        double duration = message.getDouble("duration");
        String durationString = AzStackUtils.formatDuration((long) duration * 1000);
        String shortInfo = AppState.appContext.getString(R.string.azstack_voice_msg);

        // The formatted duration is the visible caption, while the raw double is passed on and
        // stored in progress by sendMediaMessage.
        String caption = durationString;
        sendMediaMessage(url, to, from, caption, 12,
            shortInfo, duration, new Date(), sequence, 0, "");
        break;
      }
      case 3: { // EMOTION
        String imgMeta = message.getString("imgName");
        int flag = message.getInt("catId");
        Date now = new Date();
        String date = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
        String body = AppState.appContext.getString(R.string.azstack_emotion);
        msg = new IMMessage(to, AppState.currentUserId, body, date,
            10, 2);
        msg.remoteUrl = fullName;
        msg.sequence = sequence;
        msg.duration = 3;
        msg.setState(1);
        msg.mimeType = DateHelper.formatHourMinute(now);
        msg.errorCode = flag; // category
        msg.title = imgMeta; // image name
        msg.width = from;
        msg.time = now.getTime();
        
        String uri;

        if (flag == 1) {
          // built-in stickers are drawables indexed by the first three characters of the name
          String emotionName = imgMeta.substring(0, 3);
          // substring throws for names shorter than three characters and valueOf throws for
          // non-digits; either drops the packet. imgId is 1-based, so a name starting "012"
          // selects stickerIdsSmall[11].
          int imgId = Integer.valueOf(emotionName);
          uri = "drawable://" + Urls.StickerResources.stickerIdsSmall[imgId - 1];
        } else {
          File stickerDir = new File(AppState.currentUsername + "/"
              + String.valueOf(flag));
          File imgFile = new File(AppState.currentUsername + "/"
              + String.valueOf(flag) + "/" + imgMeta);
          // The local file is used only when its canonical path stays under the category folder
          // and it exists; otherwise the sticker is fetched by URL from Urls.stickerUrl plus
          // category and name. An IOException from isInsideDir ends in the catch.
          if (isInsideDir(stickerDir, imgFile) && imgFile.exists()) {
            uri = "file://" + AppState.currentUsername + "/"
                + String.valueOf(flag) + "/" + imgMeta;
          } else {
            uri = Urls.stickerUrl + flag + "/" + imgMeta;
          }
        }

        msg.fileName = uri;
        addMessage(msg);
        
        Conversation conversation = ChatRoomState.Holder.getInstance().conversation;
        conversation.peerId = to;
        conversation.status = 2;
        conversation.lastContent = body;
        // Unlike the text case, draft and remark are taken from msg.localPath rather than the
        // local date string.
        conversation.draft = msg.localPath;
        conversation.unread = 10;
        conversation.top = msg.sequence;
        conversation.unreadCount = 2;
        conversation.remark = AzStackUtils.formatConversationDate(msg.localPath,
            AppState.appContext);
        // count is written only in this case within this handler; MessageSentHandler also writes
        // it.
        conversation.count = 3;

        BroadcastSender.sendIncomingMessage(msg);
        break;
      }
      case 4: { // LOCATION
        String address = message.getString("addr");
        String latt = message.getString("latt");
        String longi = message.getString("long");
        Date now = new Date();
        String date = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
        msg = new IMMessage(to, AppState.currentUserId, address, date,
            6, 2);
        msg.remoteUrl = fullName;
        msg.sequence = sequence;
        // Latitude is stored in url and longitude in thumbUrl, and the address serves as both body
        // and extra.
        msg.url = latt;
        msg.thumbUrl = longi;
        msg.extra = address;
        msg.fileName = "";
        msg.setState(1);
        msg.duration = 3;
        msg.mimeType = DateHelper.formatHourMinute(now);
        msg.width = from;
        msg.time = now.getTime();
        addMessage(msg);

        Conversation conversationLoca = ChatRoomState.Holder.getInstance().conversation;
        conversationLoca.peerId = to;
        conversationLoca.lastContent = address;
        conversationLoca.draft = date;
        conversationLoca.top = msg.sequence;
        // remark, icon and title are not set for locations, so they keep earlier values.
        conversationLoca.status = 2;
        conversationLoca.unread = 6;
        conversationLoca.unreadCount = 2;

        BroadcastSender.sendIncomingMessage(msg);

        break;
      }
      case 8:
      case 9: { // FILE
        String url = message.getString("url");
        int fileLength = message.getInt("fileLength");
        String shortInfo = message.getString("fileName");
        String caption = message.getString("fileName");
        // Types 8 and 9 are handled identically; fileLength travels in the orientation parameter
        // of sendMediaMessage.
        sendMediaMessage(url, to, from, caption, 15,
            shortInfo, 0, new Date(), sequence, fileLength, "");
        break;
      }
      }
    } catch (Exception e) {
      // Every failure in parsing or building ends here, with nothing broadcast.
      e.printStackTrace();
    }
  }

  // Inserts the message into the chat list, keeping it ordered by time.
  public static void addMessage(IMMessage msg) {
    // An empty list gets the message followed by a full insertDateHeaders pass; inserts into a
    // non-empty list add no headers here.
    if (ChatRoomActivity.messageList.size() == 0) {
      ChatRoomActivity.messageList.add(msg);
      ChatRoomActivity.messageList = AzStackUtils.insertDateHeaders(
          ChatRoomActivity.messageList, 0L);
    } else {
      // A time equal to the last entry appends after it, so equal times keep arrival order.
      if (msg.time >= ChatRoomActivity.messageList
          .get(ChatRoomActivity.messageList.size() - 1).time) {
        ChatRoomActivity.messageList.add(msg);
      } else {
        // Walks back past entries later than the message and inserts after the first that is not.
        // With times 10, 20, 30 and a new 25, i stops at 1 and the message lands at index 2.
        int i = ChatRoomActivity.messageList.size() - 1;
        while (i >= 0 && ChatRoomActivity.messageList.get(i).time > msg.time)
          i--;
        ChatRoomActivity.messageList.add(i + 1, msg);
      }
    }
  }

  /**
   * Both paths are resolved canonically, which removes ".." steps, before the prefix test; the
   * trailing separator keeps a sibling such as "5x" from matching folder "5".
   */
  private static boolean isInsideDir(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    return file.getCanonicalPath().startsWith(base);
  }

  // Builds an incoming media message, adds it to the chat list and updates the room conversation.
  private static IMMessage sendMediaMessage(String url, int to, int from, String caption,
      int type, String brief, double duration, Date now, int seq, int orientation,
      String mimeType) {
    // The record is filled with the url but is not passed anywhere in this method.
    SyncRecord syncRecord = new SyncRecord();
    syncRecord.retryCount = 0;
    syncRecord.payload = url;

    String date = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
    // type is the caller's code: 11 for photo, 12 for audio, 15 for file.
    IMMessage msg = new IMMessage(to, AppState.currentUserId, caption, date, type, 2);
    msg.setState(1);
    msg.fileName = url;
    msg.mimeType = DateHelper.formatHourMinute(now);
    // progress holds the duration, which is 0 for photo and file messages.
    msg.progress = duration;
    msg.sequence = seq;
    msg.width = from;
    // orientation holds the file length for file messages and 0 otherwise.
    msg.orientation = orientation;
    msg.bitrate = 0;
    // tag receives mimeType, which each caller in this file passes as an empty string.
    msg.tag = mimeType;
    msg.source = url;

    msg.time = now.getTime();
    addMessage(msg);
    // content of the conversation (display in room list)
    Conversation conversationFile = ChatRoomState.Holder.getInstance().conversation;
    // Only these fields are rewritten; remark, icon and title keep their previous values.
    conversationFile.peerId = to;
    conversationFile.top = msg.sequence;

    conversationFile.lastContent = brief;
    conversationFile.draft = date;
    conversationFile.status = 2;
    // unread receives the message type code, matching the inline cases, which also store their
    // type code there.
    conversationFile.unread = type;
    conversationFile.unreadCount = 2;

    BroadcastSender.sendIncomingMessage(msg);
    return msg;
  }
}
