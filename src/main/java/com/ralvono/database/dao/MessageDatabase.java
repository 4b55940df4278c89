/*
 * Acts as the single local store for the chat client: it holds queued outgoing packets,
 * conversation rows, message rows, a files table that copies the messages layout, and sync records
 * kept in the attachment table. Most methods build their own SQL or ContentValues and run it on
 * the shared writableDb handle. Each reader maps cursor columns by position, so readMessage,
 * readFile and the conversation loaders depend on the column order fixed in onCreate and
 * onUpgrade. Several queries filter by AppState.currentUserId, which must be set before they run.
 * The notification and file listings combine several of these queries with the contact and room
 * caches.
 */
package com.ralvono.database.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.cache.ChatRoomState;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.RoomInfoCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.IMFile;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.ShareItem;
import com.ralvono.database.model.SyncRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Instances come only from getInstance. The private constructor opens the database at once, so the
 * schema is created or upgraded on first access rather than on the first query.
 */
public class MessageDatabase extends SQLiteOpenHelper {

    /**
     * Volatile, so a thread that sees a non-null value also sees a fully built helper; the
     * unlocked first check in getInstance depends on this.
     */
    private static volatile MessageDatabase instance;

    /**
     * Shared handle used by nearly every query and write here. It is public, so other code can
     * also run statements on the same connection.
     */
    public SQLiteDatabase writableDb;
    /**
     * Only getUnreadCount reads through this handle.
     */
    private SQLiteDatabase readableDb;

    public static MessageDatabase getInstance(Context context) {
        // Double-checked locking: the outer null test skips the lock after the first call, and the
        // inner test stops two threads that both passed the outer test from building two helpers.
        // Only the first call constructs, so the context passed on any later call is ignored.
        if (instance == null) {
            synchronized (MessageDatabase.class) {
                if (instance == null) {
                    instance = new MessageDatabase(context);
                }
            }
        }
        return instance;
    }

    private MessageDatabase(Context context) {
        // onUpgrade compares against version 5. Raising this number needs a matching new step
        // there; without one, existing installs keep the old schema.
        super(context, "azMessageDb.db", null, 5);
        // Opening the writable database here is what triggers onCreate or onUpgrade, so any schema
        // error shows up on the first getInstance call.
        writableDb = getWritableDatabase();
        readableDb = getReadableDatabase();
    }

    /**
     * Builds the whole version 5 schema in one pass for fresh installs, including columns that
     * older installs only get through onUpgrade, such as broadcast_id and last_msg_unread. Readers
     * use positional indexes, so any new column must be appended at the end of messages and files
     * if readMessage and readFile are to keep their indexes.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Indexes that other code reads by position: 0 id, 3 from_user_id, 8 content, 24
            // group_from_id, 25 chat_type, 36 created and 37 broadcast_id. file_thumb_video, at
            // 38, lies past everything readMessage reads.
            db.execSQL("CREATE TABLE IF NOT EXISTS messages(id INTEGER PRIMARY KEY,msg_id INTEGER, conversation_id INTEGER,from_user_id INTEGER,to_user_id INTEGER,attachment INTEGER, date_time TEXT, state_date TEXT, content TEXT, state INTEGER,type INTEGER,is_read INTEGER,attach_path TEXT, short_date TEXT, latitude TEXT,longitude TEXT,address TEXT,duration INTEGER,sticker_category INTEGER,sticker_name NAME,schedule_time INTEGER, schedule_time_text TEXT,group_send_id TEXT,group_dilivery_users TEXT,group_from_id INTEGER,chat_type INTEGER,group_num_dilivery INTEGER,is_download_file INTEGER,file_size INTEGER,text_ascii TEXT,forward_from_id INTEGER,forward_from_name TEXT, file_url TEXT,view_type INTEGER, phone_number TEXT, full_name TEXT, created INTEGER, broadcast_id INTEGER, file_thumb_video TEXT)");
            // Holds the rows written by insertSyncRecord. Its column names do not match the
            // SyncRecord fields stored in them; status, for example, goes into range.
            db.execSQL("CREATE TABLE IF NOT EXISTS attachment(id INTEGER PRIMARY KEY,range INTEGER,file_size INTEGER,msg_id INTEGER,duration INTEGER, type INTEGER, name TEXT);");
            // The order from 0 id through 18 last_msg_unread is what the conversation loaders and
            // getNotificationItem read by position (10 total_unread, 11 conversation_name).
            db.execSQL("CREATE TABLE IF NOT EXISTS conversations_v2(id INTEGER PRIMARY KEY,user_id INTEGER,group_id INTEGER,room_id INTEGER,content TEXT, date_time TEXT, type INTEGER,chat_type INTEGER,msg_type INTEGER,short_date TEXT,total_unread INTEGER,conversation_name TEXT,avatar TEXT,state INTEGER,first_msg_unread_id INTEGER, first_msg_unread_created INTEGER, modified INTEGER, last_msg_id INTEGER, last_msg_unread INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS packets(id INTEGER PRIMARY KEY,service_type INTEGER,data TEXT);");
            // Repeats the messages layout without file_thumb_video, so readFile can use the same
            // indexes 0 to 37 as readMessage.
            db.execSQL("CREATE TABLE IF NOT EXISTS files(id INTEGER PRIMARY KEY,msg_id INTEGER, conversation_id INTEGER,from_user_id INTEGER,to_user_id INTEGER,attachment INTEGER, date_time TEXT, state_date TEXT, content TEXT, state INTEGER,type INTEGER,is_read INTEGER,attach_path TEXT, short_date TEXT, latitude TEXT,longitude TEXT,address TEXT,duration INTEGER,sticker_category INTEGER,sticker_name NAME,schedule_time INTEGER, schedule_time_text TEXT,group_send_id TEXT,group_dilivery_users TEXT,group_from_id INTEGER,chat_type INTEGER,group_num_dilivery INTEGER,is_download_file INTEGER,file_size INTEGER,text_ascii TEXT,forward_from_id INTEGER,forward_from_name TEXT, file_url TEXT,view_type INTEGER, phone_number TEXT, full_name TEXT, created INTEGER, broadcast_id INTEGER)");
            // These statements lack IF NOT EXISTS, which works only because onCreate runs once on
            // an empty database. The msg_id index serves the lookups by sequence in hasMessage,
            // getMessageBySequence and markMessageDeletedByMsgId.
            db.execSQL("CREATE INDEX msg_id_index ON messages(msg_id)");
            db.execSQL("CREATE INDEX con_user_index ON conversations_v2(user_id)");
            db.execSQL("CREATE INDEX att_msg_index ON attachment(msg_id)");
            db.execSQL("CREATE INDEX packet_index ON packets(id)");

        } catch (Exception e) {
            // A failing statement is printed, and the statements after it are skipped. The helper
            // still treats the database as created at version 5.
            e.printStackTrace();
        }
    }


    /**
     * Each step is guarded by the old version, so an install that jumps several versions runs
     * every step it missed, in order. From 1 to 5 that means: create conversations_v2, add
     * broadcast_id, create files. From 3 to 5 it means: add last_msg_unread, create files.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            if (newVersion >= 2) {
                // Only a version 1 database lacks the conversations table.
                if (oldVersion == 1) {
                    // create conversations table
                    db.execSQL("CREATE TABLE IF NOT EXISTS conversations_v2(id INTEGER PRIMARY KEY,user_id INTEGER,group_id INTEGER,room_id INTEGER,content TEXT, date_time TEXT, type INTEGER,chat_type INTEGER,msg_type INTEGER,short_date TEXT,total_unread INTEGER,conversation_name TEXT,avatar TEXT,state INTEGER,first_msg_unread_id INTEGER, first_msg_unread_created INTEGER, modified INTEGER, last_msg_id INTEGER, last_msg_unread INTEGER);");
                }
            }
            // The messages table exists from version 1, so every install below 3 needs this
            // column. DEFAULT 0 fills the existing rows.
            if (newVersion >= 3 && oldVersion < 3) {
                db.execSQL("ALTER TABLE messages ADD COLUMN broadcast_id INTEGER DEFAULT 0");
            }
            // oldVersion > 1 leaves out version 1 installs because the conversations_v2 just
            // created for them already has last_msg_unread. Adding it again would raise a
            // duplicate-column error, and through the catch it would skip the files step.
            if (newVersion >= 4 && oldVersion > 1 && oldVersion < 4) {
                db.execSQL("ALTER TABLE conversations_v2 ADD COLUMN last_msg_unread INTEGER DEFAULT 0");
            }
            // IF NOT EXISTS makes running this step again harmless.
            if (newVersion >= 5 && oldVersion < 5) {
                // create files table
                db.execSQL("CREATE TABLE IF NOT EXISTS files(id INTEGER PRIMARY KEY,msg_id INTEGER, conversation_id INTEGER,from_user_id INTEGER,to_user_id INTEGER,attachment INTEGER, date_time TEXT, state_date TEXT, content TEXT, state INTEGER,type INTEGER,is_read INTEGER,attach_path TEXT, short_date TEXT, latitude TEXT,longitude TEXT,address TEXT,duration INTEGER,sticker_category INTEGER,sticker_name NAME,schedule_time INTEGER, schedule_time_text TEXT,group_send_id TEXT,group_dilivery_users TEXT,group_from_id INTEGER,chat_type INTEGER,group_num_dilivery INTEGER,is_download_file INTEGER,file_size INTEGER,text_ascii TEXT,forward_from_id INTEGER,forward_from_name TEXT, file_url TEXT,view_type INTEGER, phone_number TEXT, full_name TEXT, created INTEGER, broadcast_id INTEGER)");
            }
        } catch (Exception e) {
            // An exception stops the remaining steps. Because it is swallowed, the helper still
            // records newVersion, so steps that were skipped are not retried on the next open.
            e.printStackTrace();
        }
    }

    // insert packet
    public final int savePacket(Packet packet) {
        // Stores the packet's type and its JSON text. insert reports failure as -1, and the long
        // row id is cast to int on return.
        ContentValues values = new ContentValues();
        values.put("service_type", packet.type);
        values.put("data", packet.json.toString());
        return (int) writableDb.insert("packets", null, values);
    }

    /**
     * Returns every queued packet of any type, in table order. Callers pass packet.rowId to
     * removePacket once a packet has been handled.
     */
    public final List<Packet> getPackets() {
        List<Packet> packets = new ArrayList<>();
        // Columns are read by position: 0 id, 1 service_type, 2 data.
        Cursor cursor = writableDb.rawQuery("SELECT * FROM packets", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        Packet packet = new Packet();
                        packet.rowId = cursor.getInt(0);
                        // service_type is narrowed back to short to match packet.type.
                        packet.type = (short) cursor.getInt(1);
                        packet.json = new JSONObject(cursor.getString(2));
                        packets.add(packet);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                while (cursor.moveToNext());
            }
            // The cursor is already known to be non-null here; this check only avoids closing it
            // twice.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return packets;
    }

    public final void removePacket(int id) {
        // Deletes by row id, that is the Packet.rowId filled by getPackets, not by service type.
        // Arguments across this class are bound as strings; against INTEGER columns SQLite applies
        // the column's numeric affinity, so "5" matches 5.
        writableDb.execSQL("DELETE FROM packets WHERE id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Conversation fields are stored in columns whose names differ from them: peerId in user_id,
     * position in group_id, flags in room_id, unreadCount in chat_type, icon in conversation_name
     * and title in avatar. The loaders map back with the same pairing, so a round trip restores
     * each field. The row id is not set here; the returned id, cast to int, is what the update
     * methods later expect in c.type.
     */
    public final int insertConversation(Conversation c) {
        ContentValues values = new ContentValues();
        values.put("user_id", c.peerId);
        values.put("room_id", c.flags);
        values.put("group_id", c.position);
        values.put("content", c.lastContent);
        values.put("date_time", c.draft);
        values.put("type", c.unread);
        values.put("chat_type", c.unreadCount);
        values.put("msg_type", c.status);
        values.put("short_date", c.remark);
        // total_unread takes the badge getter, and the loaders restore it through setUnreadBadge.
        values.put("total_unread", c.getUnreadBadge());
        values.put("conversation_name", c.icon);
        values.put("avatar", c.title);
        values.put("state", c.count);
        values.put("first_msg_unread_id", c.createTime);
        values.put("first_msg_unread_created", c.updateTime);
        values.put("modified", c.sticky);
        values.put("last_msg_id", c.top);
        values.put("last_msg_unread", c.lastReadTime);
        return (int) writableDb.insert("conversations_v2", null, values);
    }

    /**
     * Rewrites every column of the row whose id equals c.type. c.type must therefore hold the id
     * returned by insertConversation or read back by a loader. An unmatched id changes nothing and
     * raises no error.
     */
    public final void updateConversation(Conversation c) {
        ContentValues values = new ContentValues();
        values.put("user_id", c.peerId);
        values.put("room_id", c.flags);
        values.put("group_id", c.position);
        values.put("content", c.lastContent);
        values.put("date_time", c.draft);
        values.put("type", c.unread);
        values.put("chat_type", c.unreadCount);
        values.put("msg_type", c.status);
        values.put("short_date", c.remark);
        values.put("total_unread", c.getUnreadBadge());
        values.put("conversation_name", c.icon);
        values.put("avatar", c.title);
        values.put("state", c.count);
        values.put("first_msg_unread_id", c.createTime);
        values.put("first_msg_unread_created", c.updateTime);
        values.put("modified", c.sticky);
        values.put("last_msg_id", c.top);
        values.put("last_msg_unread", c.lastReadTime);

        // updating row
        String[] args = {String.valueOf(c.type)};
        writableDb.update("conversations_v2", values, "id = ?", args);
    }

    /**
     * Changes only the modified column, which getFavoriteConversations selects on when it equals
     * 1. Returns the number of rows changed.
     */
    public final int updateConversationModified(Conversation c) {
        ContentValues values = new ContentValues();
        values.put("modified", c.sticky);
        String[] args = {String.valueOf(c.type)};
        return writableDb.update("conversations_v2", values, "id = ?", args);
    }

    /**
     * Writes only count into state and remark into short_date. Returns 0 when c.type matches no
     * row id.
     */
    public final int updateConversationCount(Conversation c) {
        ContentValues values = new ContentValues();
        values.put("state", c.count);
        values.put("short_date", c.remark);
        String[] args = {String.valueOf(c.type)};
        return writableDb.update("conversations_v2", values, "id = ?", args);
    }

    public final void markConversationRead(int userId, int chatType) {
        // Matches by user_id and chat_type, not by row id, so every row for that peer in that chat
        // type is cleared. The is_read flags on message rows are not touched;
        // markMessagesReadWithUser does that.
        String sql = "UPDATE conversations_v2 SET total_unread = 0, last_msg_unread = 0 WHERE user_id = ? AND chat_type = ?";
        String[] args = {String.valueOf(userId), String.valueOf(chatType)};
        writableDb.execSQL(sql, args);
    }

    public final int markConversationDeleted(Conversation c) {
        ContentValues values = new ContentValues();
        // State -2 is the same marker that markMessageDeletedByMsgId and updateMessageDeleted
        // write for messages. The content is replaced with the localized deleted text, so any list
        // that shows content shows that text.
        values.put("state", -2);
        values.put("content", AppState.appContext.getString(R.string.azstack_msg_deleted_text));
        String[] args = {String.valueOf(c.type)};
        return writableDb.update("conversations_v2", values, "id = ?", args);
    }

    /**
     * Pages conversations by date_time, newest first, 50 per call, leaving out chat_type 4.
     * Passing the date_time of the last row already shown returns the next page.
     */
    public final List<Conversation> loadConversationsBefore(String dateTime) {
        if (dateTime == null || dateTime.equals("")) {
            // With no cutoff given, a long string of nines is used. Because date_time is TEXT, the
            // comparison is textual, so every stored date_time that sorts below this string is
            // included and the first page starts from the newest.
            dateTime = "99999999999999";
        }
        List<Conversation> conversations = new ArrayList<>();
        String sql = "SELECT * FROM conversations_v2 WHERE date_time < ? AND chat_type <> 4 ORDER BY date_time DESC LIMIT 50";
        Cursor cursor = writableDb.rawQuery(sql, new String[]{dateTime});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Conversation c = new Conversation();
                    // c.type receives the row id, which the update methods use as their key.
                    c.type = cursor.getInt(0);
                    c.peerId = cursor.getInt(1);
                    c.position = cursor.getInt(2);
                    c.flags = cursor.getInt(3);
                    c.lastContent = cursor.getString(4);
                    c.draft = cursor.getString(5);
                    c.unread = cursor.getInt(6);
                    c.unreadCount = cursor.getInt(7);
                    c.status = cursor.getInt(8);
                    c.remark = cursor.getString(9);
                    c.setUnreadBadge(cursor.getInt(10));
                    c.icon = cursor.getString(11);
                    c.title = cursor.getString(12);
                    c.count = cursor.getInt(13);
                    c.createTime = cursor.getLong(14);
                    c.updateTime = cursor.getLong(15);
                    c.sticky = cursor.getInt(16);
                    c.top = cursor.getInt(17);
                    c.lastReadTime = cursor.getLong(18);
                    conversations.add(c);

                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        if (ChatRoomState.Holder.getInstance().conversation != null) {
            // The conversation held in ChatRoomState, when present, is put first in every page,
            // later pages included. It is added without checking whether the query already
            // returned the same conversation.
            conversations.add(0, ChatRoomState.Holder.getInstance().conversation);
        }
        return conversations;
    }

    /**
     * Returns every row with modified = 1 (the sticky field), newest date_time first. There is no
     * page limit and no chat_type filter.
     */
    public final List<Conversation> getFavoriteConversations() {
        List<Conversation> conversations = new ArrayList<>();
        Cursor cursor = writableDb.rawQuery("SELECT * FROM conversations_v2 WHERE modified = 1 ORDER BY date_time DESC", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Conversation c = new Conversation();
                    c.type = cursor.getInt(0);
                    c.peerId = cursor.getInt(1);
                    c.position = cursor.getInt(2);
                    c.flags = cursor.getInt(3);
                    c.lastContent = cursor.getString(4);
                    c.draft = cursor.getString(5);
                    c.unread = cursor.getInt(6);
                    c.unreadCount = cursor.getInt(7);
                    c.status = cursor.getInt(8);
                    c.remark = cursor.getString(9);
                    c.setUnreadBadge(cursor.getInt(10));
                    c.icon = cursor.getString(11);
                    c.title = cursor.getString(12);
                    c.count = cursor.getInt(13);
                    c.createTime = cursor.getLong(14);
                    c.updateTime = cursor.getLong(15);
                    c.sticky = cursor.getInt(16);
                    c.top = cursor.getInt(17);
                    c.lastReadTime = cursor.getLong(18);
                    conversations.add(c);

                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return conversations;
    }

    public final Conversation getConversation(int userId, int chatType) {
        // LIMIT 1 is written inside the selection text, which query places after WHERE. The result
        // is the first matching row, or null when no row matches the user and chat type.
        Cursor cursor = writableDb.query("conversations_v2", null, "user_id = ? AND chat_type = ? LIMIT 1", new String[]{String.valueOf(userId), String.valueOf(chatType)}, null, null, null);
        Conversation c = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                c = new Conversation();
                c.type = cursor.getInt(0);
                c.peerId = cursor.getInt(1);
                c.position = cursor.getInt(2);
                c.flags = cursor.getInt(3);
                c.lastContent = cursor.getString(4);
                c.draft = cursor.getString(5);
                c.unread = cursor.getInt(6);
                c.unreadCount = cursor.getInt(7);
                c.status = cursor.getInt(8);
                c.remark = cursor.getString(9);
                c.setUnreadBadge(cursor.getInt(10));
                c.icon = cursor.getString(11);
                c.title = cursor.getString(12);
                c.count = cursor.getInt(13);
                c.createTime = cursor.getLong(14);
                c.updateTime = cursor.getLong(15);
                c.sticky = cursor.getInt(16);
                c.top = cursor.getInt(17);
                c.lastReadTime = cursor.getLong(18);
                cursor.close();
                return c;
            }
            cursor.close();
        }
        return c;
    }

    public final Conversation getConversationById(int id) {
        // Same mapping as getConversation, keyed by row id; returns null when the id is absent.
        Cursor cursor = writableDb.query("conversations_v2", null, "id = ? LIMIT 1", new String[]{String.valueOf(id)}, null, null, null);
        Conversation c = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                c = new Conversation();
                c.type = cursor.getInt(0);
                c.peerId = cursor.getInt(1);
                c.position = cursor.getInt(2);
                c.flags = cursor.getInt(3);
                c.lastContent = cursor.getString(4);
                c.draft = cursor.getString(5);
                c.unread = cursor.getInt(6);
                c.unreadCount = cursor.getInt(7);
                c.status = cursor.getInt(8);
                c.remark = cursor.getString(9);
                c.setUnreadBadge(cursor.getInt(10));
                c.icon = cursor.getString(11);
                c.title = cursor.getString(12);
                c.count = cursor.getInt(13);
                c.createTime = cursor.getLong(14);
                c.updateTime = cursor.getLong(15);
                c.sticky = cursor.getInt(16);
                c.top = cursor.getInt(17);
                c.lastReadTime = cursor.getLong(18);
                cursor.close();
                return c;
            }
            cursor.close();
        }
        return c;
    }

    public final void deleteConversation(int userId) {
        // Removes the user's conversation rows in every chat type. Messages with that user remain;
        // deleteMessagesWithUser removes those.
        writableDb.execSQL("DELETE FROM conversations_v2 WHERE user_id = ?", new String[]{String.valueOf(userId)});
    }

    /**
     * IMMessage fields land in columns with unrelated names: localPath in date_time, duration in
     * state, state in is_read, mimeType in short_date, direction in chat_type, time in created and
     * version in broadcast_id. readMessage reverses the same pairing. state_date, view_type and
     * file_thumb_video are not written. The returned row id, cast to int, is the messageId that
     * the update methods key on.
     */
    public final int insertMessage(IMMessage message) {
        ContentValues values = new ContentValues();
        values.put("msg_id", message.sequence);
        values.put("conversation_id", message.peerId);
        values.put("from_user_id", message.senderId);
        values.put("to_user_id", message.receiverId);
        values.put("attachment", message.priority);
        // getOlderMessages compares its cutoff against this text, which is the message's
        // localPath.
        values.put("date_time", message.localPath);
        values.put("content", message.content);
        values.put("state", message.duration);
        values.put("type", message.type);
        values.put("is_read", message.state);
        values.put("attach_path", message.fileName);
        values.put("short_date", message.mimeType);
        values.put("latitude", message.url);
        values.put("longitude", message.thumbUrl);
        values.put("address", message.extra);
        values.put("duration", message.progress);
        values.put("sticker_category", message.errorCode);
        values.put("sticker_name", message.title);
        values.put("schedule_time", message.size);
        values.put("schedule_time_text", message.cachePath);
        values.put("group_send_id", message.thumbPath);
        values.put("group_dilivery_users", message.shareUrl);
        values.put("group_from_id", message.width);
        values.put("chat_type", message.direction);
        values.put("group_num_dilivery", message.height);
        values.put("is_download_file", message.sendStatus);
        values.put("file_size", message.orientation);
        // text_ascii stores getDisplayText(), and readMessage puts it straight back into
        // displayText.
        values.put("text_ascii", message.getDisplayText());
        values.put("forward_from_id", message.bitrate);
        values.put("forward_from_name", message.tag);
        values.put("file_url", message.source);
        values.put("phone_number", message.owner);
        values.put("full_name", message.remoteUrl);
        values.put("created", message.time);
        values.put("broadcast_id", message.version);
        return (int) writableDb.insert("messages", null, values);
    }

    /**
     * Inserts the whole list in one transaction with a single compiled statement that is re-bound
     * for each message. It writes fewer columns than insertMessage: attachment, schedule_time,
     * schedule_time_text, group_send_id, group_dilivery_users, group_num_dilivery,
     * forward_from_id, forward_from_name and phone_number keep their column defaults.
     */
    public final void insertMessages(List<IMMessage> messages) {
        try {
            writableDb.beginTransaction();
            SQLiteStatement stmt = writableDb.compileStatement("INSERT INTO messages (msg_id,conversation_id,from_user_id,to_user_id,date_time,content,state,type,is_read,attach_path,short_date,latitude,longitude,address,duration,sticker_category,sticker_name,group_from_id,chat_type,is_download_file,file_size,text_ascii,file_url,full_name,created,broadcast_id) VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            for (IMMessage message : messages) {
                stmt.bindLong(1, message.sequence);
                stmt.bindLong(2, message.peerId);
                stmt.bindLong(3, message.senderId);
                stmt.bindLong(4, message.receiverId);
                // bindString rejects null with IllegalArgumentException. One message with a null
                // string field therefore throws and the catch logs it. setTransactionSuccessful is
                // then never reached, and endTransaction rolls back every row of the batch.
                stmt.bindString(5, message.localPath);
                stmt.bindString(6, message.content);
                stmt.bindLong(7, message.duration);
                stmt.bindLong(8, message.type);
                stmt.bindLong(9, message.state);
                stmt.bindString(10, message.fileName);
                stmt.bindString(11, message.mimeType);
                stmt.bindString(12, message.url);
                stmt.bindString(13, message.thumbUrl);
                stmt.bindString(14, message.extra);
                // progress is bound as a double into the INTEGER-typed duration column;
                // readMessage reads it back with getInt.
                stmt.bindDouble(15, message.progress);
                stmt.bindLong(16, message.errorCode);
                stmt.bindString(17, message.title);
                stmt.bindLong(18, message.width);
                stmt.bindLong(19, message.direction);
                stmt.bindLong(20, message.sendStatus);
                stmt.bindLong(21, message.orientation);
                stmt.bindString(22, message.getDisplayText());
                stmt.bindString(23, message.source);
                stmt.bindString(24, message.remoteUrl);
                stmt.bindLong(25, message.time);
                stmt.bindLong(26, message.version);
                stmt.executeInsert();
                // Clears every bound parameter before the next message is bound.
                stmt.clearBindings();
            }
            writableDb.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even after an exception, so the transaction is always closed; it commits only
            // if setTransactionSuccessful was reached.
            writableDb.endTransaction();
        }
    }

    /**
     * Rewrites the same columns as insertMessage on the row whose id equals message.messageId.
     * Returns the number of rows changed, so 0 means the messageId matched nothing.
     */
    public final int updateMessage(IMMessage message) {
        ContentValues values = new ContentValues();
        values.put("msg_id", message.sequence);
        values.put("conversation_id", message.peerId);
        values.put("from_user_id", message.senderId);
        values.put("to_user_id", message.receiverId);
        values.put("attachment", message.priority);
        values.put("date_time", message.localPath);
        values.put("content", message.content);
        values.put("state", message.duration);
        values.put("type", message.type);
        values.put("is_read", message.state);
        values.put("attach_path", message.fileName);
        values.put("short_date", message.mimeType);
        values.put("latitude", message.url);
        values.put("longitude", message.thumbUrl);
        values.put("address", message.extra);
        values.put("duration", message.progress);
        values.put("sticker_category", message.errorCode);
        values.put("sticker_name", message.title);
        values.put("schedule_time", message.size);
        values.put("schedule_time_text", message.cachePath);
        values.put("group_send_id", message.thumbPath);
        values.put("group_dilivery_users", message.shareUrl);
        values.put("group_from_id", message.width);
        values.put("chat_type", message.direction);
        values.put("group_num_dilivery", message.height);
        values.put("is_download_file", message.sendStatus);
        values.put("file_size", message.orientation);
        values.put("text_ascii", message.getDisplayText());
        values.put("forward_from_id", message.bitrate);
        values.put("forward_from_name", message.tag);
        values.put("file_url", message.source);
        values.put("phone_number", message.owner);
        values.put("full_name", message.remoteUrl);
        values.put("created", message.time);
        values.put("broadcast_id", message.version);
        return writableDb.update("messages", values, "id = ?", new String[]{String.valueOf(message.messageId)});
    }

    /**
     * Moves one message to another conversation_id, taken from its peerId field, and leaves every
     * other column untouched.
     */
    public final int updateMessageConversation(IMMessage message) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", message.peerId);
        return writableDb.update("messages", values, "id = ?", new String[]{String.valueOf(message.messageId)});
    }

    public final IMMessage getMessageById(String id) {
        IMMessage message = null;
        String sql = "SELECT * FROM messages WHERE id = ? ";
        Cursor cursor = writableDb.rawQuery(sql, new String[]{id});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                message = readMessage(cursor);
            }
        }
        // When no row matches, an empty IMMessage is returned instead of null, so callers cannot
        // test for null. getMessage and getMessageByMsgIdAndUser return null in the same case.
        if (message == null) {
            message = new IMMessage();
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return message;
    }

    /**
     * Matches on the msg_id and sender pair. The same msg_id from a different sender counts as
     * absent.
     */
    public final boolean hasMessage(String sequence, String senderId) {
        boolean hasMsg = false;
        String sql = "SELECT * FROM messages WHERE msg_id = ? AND from_user_id = ?";
        Cursor cursor = writableDb.rawQuery(sql, new String[]{sequence, senderId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                hasMsg = true;
            }
            cursor.close();
        }
        return hasMsg;
    }

    public final List<IMMessage> getOlderMessages(int peerId, String time) {
        List<IMMessage> messages = new ArrayList<>();
        // Filters on date_time text below the given value but orders by created. The 100 rows
        // returned are the newest by created among those that are older by date_time.
        String sql = "SELECT * FROM messages WHERE conversation_id = ? AND date_time < ? ORDER BY created DESC LIMIT 100";
        String[] args = {String.valueOf(peerId), String.valueOf(time)};
        Cursor cursor = writableDb.rawQuery(sql, args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    messages.add(readMessage(cursor));
                }
                while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * AppState.currentUserId fills the to_user_id slot, so this returns unread rows (is_read
     * 0) sent by fromId to that id.
     */
    public final List<IMMessage> getUnreadMessages(int fromId) {
        // Rows come back newest created first, with no limit.
        List<IMMessage> messages = new ArrayList<>();
        String sql = "SELECT * FROM messages WHERE from_user_id = ? AND to_user_id = ?  AND is_read =?  ORDER BY created DESC";
        String[] args = {String.valueOf(fromId), String.valueOf(AppState.currentUserId), "0"};
        Cursor cursor = writableDb.rawQuery(sql, args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    messages.add(readMessage(cursor));
                }
                while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Runs after the cursor is closed, whether or not any row was found.
        AzStackUtils.prepare();
        return messages;
    }

    /**
     * The currentUserId and fromId arguments are given in swapped order for the two halves of
     * the OR, so both directions of the chat are covered.
     */
    public final List<IMMessage> getMessages(int fromId, int chatType) {
        // Returns at most 50 rows, newest created first; callers that need chronological order
        // must reverse the list.
        List<IMMessage> messages = new ArrayList<>();
        String sql = "SELECT * FROM messages WHERE((from_user_id = ? AND to_user_id = ?) OR(from_user_id = ? AND to_user_id = ?)) AND chat_type =? ORDER BY created DESC LIMIT 50";
        String[] args = {String.valueOf(AppState.currentUserId), String.valueOf(fromId), String.valueOf(fromId), String.valueOf(AppState.currentUserId), String.valueOf(chatType)};
        Cursor cursor = writableDb.rawQuery(sql, args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    messages.add(readMessage(cursor));
                }
                while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return messages;
    }

    public final IMMessage getMessage(int msgId, int toUserId) {
        // Looks up by msg_id and recipient. Returns null when nothing matches and the first row
        // when several match.
        String sql = "SELECT * FROM messages WHERE msg_id = ? AND to_user_id = ?";
        Cursor cursor = writableDb.rawQuery(sql, new String[]{String.valueOf(msgId), String.valueOf(toUserId)});
        IMMessage message = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                message = readMessage(cursor);
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return message;
    }

    public final IMMessage getMessageBySequence(int sequence) {
        // Returns the first row with this msg_id from any sender. The finally block closes the
        // cursor even on the early return.
        Cursor cursor = writableDb.rawQuery("SELECT * FROM messages WHERE msg_id = ? LIMIT 1", new String[]{String.valueOf(sequence)});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return readMessage(cursor);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Types 4, 3 and 11 are the same set that getAllFiles puts in category 2. Results are ordered
     * oldest created first, unlike the other message lists.
     */
    public final List<IMMessage> getPhotoMessages(int fromId, int chatType) {
        List<IMMessage> messages = new ArrayList<>();
        // fromId may appear on either side of a row; AppState.currentUserId is not required on the
        // other side.
        String sql = "SELECT * FROM messages WHERE(from_user_id = ? OR to_user_id = ?) AND chat_type =? AND (type = ? OR type = ? OR type =?) ORDER BY created";
        String[] args = {String.valueOf(fromId), String.valueOf(fromId), String.valueOf(chatType), "4", "3", "11"};
        Cursor cursor = writableDb.rawQuery(sql, args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    messages.add(readMessage(cursor));
                }
                while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return messages;
    }

    public final IMMessage getMessageByMsgIdAndUser(int msgId, int fromId) {
        IMMessage message = null;
        // The same msg_id and sender match as hasMessage, but returns the mapped row, or null when
        // there is none.
        String sql = "SELECT * FROM messages WHERE msg_id = ? AND from_user_id = ?";
        Cursor cursor = writableDb.rawQuery(sql, new String[]{String.valueOf(msgId), String.valueOf(fromId)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                message = readMessage(cursor);
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return message;
    }

    /**
     * Deletes messages in both directions between userId and AppState.currentUserId;
     * conversation rows are left as they are.
     */
    public final void deleteMessagesWithUser(int userId) {
        String sql = "DELETE FROM messages WHERE(from_user_id = ? AND to_user_id = ?) OR (from_user_id = ? AND to_user_id = ?)";
        String[] args = {String.valueOf(userId), String.valueOf(AppState.currentUserId), String.valueOf(AppState.currentUserId), String.valueOf(userId)};
        writableDb.execSQL(sql, args);
    }

    // count unread messages
    public final int countUnreadMessages(int senderId) {
        // Counts matching rows with cursor.getCount(). An exception from the query is logged and 0
        // is returned.
        int unreadCount = 0;
        String sql = "SELECT * FROM messages WHERE from_user_id = ? AND to_user_id = ? AND is_read = ?";
        String[] agrs = {String.valueOf(senderId), String.valueOf(AppState.currentUserId), "0"};
        try {
            Cursor cursor = writableDb.rawQuery(sql, agrs);
            if (cursor != null && !cursor.isClosed()) {
                unreadCount = cursor.getCount();
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return unreadCount;
    }

    // sum of the unread counts of all conversations
    public final int getUnreadCount() {
        int total = 0;
        String sql = "SELECT * FROM conversations_v2 WHERE total_unread >0 ";
        try {
            // Sums column 10 (total_unread) over the rows where it is positive. If an exception is
            // thrown partway through, the sum reached so far is returned.
            Cursor cursor = readableDb.rawQuery(sql, null);
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    do {
                        total += cursor.getInt(10);
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return total;
    }

    /**
     * Builds a new-message notification in a ShareItem. requestCode becomes the total unread
     * count, path the summary line, title and intent the target screen, items the preview lines,
     * url the first preview line and text the time of the newest unread message. If currentMessage
     * does not belong to an existing unread conversation, it counts as one more. Example: badges 3
     * and 4 give requestCode 7 and conversationCount 2. At most five stored previews are read, so
     * 7 > 5 appends "...".
     */
    @SuppressLint("StringFormatMatches")
    public final ShareItem getNotificationItem(Context context, IMMessage currentMessage, boolean shouldPreviewMessage) {
        ShareItem shareItem = new ShareItem();
        int conversationCount = 0;
        boolean unreadMessageInCurrentConversation = false;
        Conversation unreadConversation = new Conversation();
        Cursor cursor;
        List<String> unreadPreview = new ArrayList<>();
        List<Integer> conversationIds = new ArrayList<>();
        String sql = "SELECT * FROM conversations_v2 WHERE total_unread >0 ";
        try {
            cursor = writableDb.rawQuery(sql, null);
            String[] conversation;
            if (cursor != null && !cursor.isClosed()) {
                // Starts as the number of conversations with total_unread above 0. The one-row
                // branch and the many-row branch differ mainly in how they check whether
                // currentMessage belongs to a row.
                conversationCount = cursor.getCount();

                if (conversationCount == 1) {
                    // The count is 1, so this lands on the single row.
                    cursor.moveToFirst();
                    // get first result
                    conversationIds.add(cursor.getInt(0));
                    unreadConversation.peerId = cursor.getInt(1);
                    unreadConversation.position = cursor.getInt(2);
                    unreadConversation.unreadCount = cursor.getInt(7);
                    unreadConversation.setUnreadBadge(cursor.getInt(10));
                    // requestCode accumulates the badge of each unread conversation read here.
                    shareItem.requestCode += unreadConversation.getUnreadBadge();

                    String content = cursor.getString(4);
                    // For chat_type 1, the preview line is "name: content", using
                    // conversation_name. For other chat types, content is expected as
                    // "sender:text" and is split on the colon.
                    if (cursor.getInt(7) == 1) {
                        unreadPreview.add(cursor.getString(11) + ": " + content);
                    } else {
                        conversation = content.split("\\:");
                        // If content has no colon, or more than one, the split does not yield
                        // exactly two parts and no preview line is added for that conversation.
                        // Example: "X:meet at 10:30" splits into three parts and is dropped.
                        if (conversation.length == 2) {
                            String from = conversation[0];
                            String message = conversation[1];
                            String groupName = cursor.getString(11);
                            int groupId = cursor.getInt(2);
                            ContactGroup group = AppState.contactDao.getGroup(groupId);
                            // group.unread chooses the separator. A value of 1 gives "sender #
                            // group: text"; any other value, or a group that is not cached, gives
                            // "sender @ group: text".
                            if (group != null && group.unread == 1) {
                                unreadPreview.add(from + " # " + groupName + ": " + message);
                            } else {
                                unreadPreview.add(from + " @ " + groupName + ": " + message);
                            }
                        }
                    }

                    if (currentMessage != null) {
                        // currentMessage belongs to this conversation when its direction equals
                        // the row's chat_type and its sender equals the row's user_id.
                        if (unreadConversation.unreadCount == currentMessage.direction && unreadConversation.peerId == currentMessage.senderId) {
                            unreadMessageInCurrentConversation = true;
                        }
                    }
                } else {
                    if (cursor.moveToFirst()) { // more than 1 unread conversations
                        do {
                            // get unread preview
                            conversationIds.add(cursor.getInt(0));
                            // unreadConversation is overwritten on each row, so after the loop it
                            // holds the last row. Those values are not used for the title, because
                            // conversationCount is already above one here.
                            unreadConversation.peerId = cursor.getInt(1);
                            unreadConversation.position = cursor.getInt(2);
                            unreadConversation.unreadCount = cursor.getInt(7);
                            unreadConversation.setUnreadBadge(cursor.getInt(10));
                            if (currentMessage != null) {
                                if (!unreadMessageInCurrentConversation) {
                                    if (unreadConversation.unreadCount == currentMessage.direction && unreadConversation.peerId == currentMessage.senderId) {
                                        unreadMessageInCurrentConversation = true;
                                    }
                                }
                            }
                            shareItem.requestCode += cursor.getInt(10);
                            String content = cursor.getString(4);
                            if (cursor.getInt(7) == 1) {
                                unreadPreview.add(cursor.getString(11) + ": " + content);
                            } else {
                                conversation = content.split("\\:");
                                if (conversation.length == 2) {
                                    String from = conversation[0];
                                    String message = conversation[1];
                                    String groupName = cursor.getString(11);
                                    int groupId = cursor.getInt(2);
                                    ContactGroup group = AppState.contactDao.getGroup(groupId);
                                    if (group != null && group.unread == 1) {
                                        unreadPreview.add(from + " # " + groupName + ": " + message);
                                    } else {
                                        unreadPreview.add(from + " @ " + groupName + ": " + message);
                                    }
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A currentMessage that matched no unread row is counted as one more conversation and
        // becomes the target, with its sender used as both peer and group id. Example: one unread
        // conversation plus a message from another peer gives a count of 2 and the home intent.
        if (!unreadMessageInCurrentConversation && currentMessage != null) {
            conversationCount++;
            unreadConversation.peerId = currentMessage.senderId;
            unreadConversation.position = currentMessage.senderId;
            unreadConversation.unreadCount = currentMessage.direction;
        }

        if (conversationCount > 1) {
            // With more than one conversation, the notification opens the home screen under the
            // client's generic title.
            shareItem.title = VStackClient.getInstance().getNotificationTitle();
            shareItem.intent = VStackClient.getInstance().getHomeIntent();
        } else if (conversationCount == 1) {
                int id = unreadConversation.peerId;
                // unreadCount holds the chat_type here. A value of 1 opens a one-to-one chat
                // titled with the contact's name. A value of 3 opens a group chat titled with the
                // room name, passing group.unread as the extra id (0 when the room is not cached).
                // Any other value opens a chat intent without a title.
                if (unreadConversation.unreadCount == 1) {
                    AzContact contact = ContactIdCache.Holder.getInstance().getContactById(id);
                    if (contact != null) {
                        shareItem.title = contact.getPinyin();
                    }
                    shareItem.intent = AzStackUtils.createChatIntent(AppState.appContext, id);
                } else if (unreadConversation.unreadCount == 3) {
                    ContactGroup group = RoomInfoCache.Holder.getInstance().getRoom(id);
                    int groupId = 0;
                    if (group != null) {
                        shareItem.title = group.name + "";
                        groupId = group.unread;
                    }
                    shareItem.intent = AzStackUtils.createGroupChatIntent(AppState.appContext, id, groupId);
                } else {
                    shareItem.intent = AzStackUtils.createChatIntent(AppState.appContext, id);
                }
        }

        if (conversationCount > 1) {
            // With more than one conversation, the summary format gets requestCode and
            // conversationCount. For a single conversation, the _2 text is used when more than one
            // message is unread and the _3 text otherwise. When conversationCount is 0, no path is
            // set.
            shareItem.path = context.getString(R.string.azstack_sum_new_msg_notification, shareItem.requestCode, conversationCount);
        } else if (conversationCount == 1) {
            if (shareItem.requestCode > 1) {
                shareItem.path = context.getString(R.string.azstack_sum_new_msg_notification_2, shareItem.requestCode);
            } else {
                shareItem.path = context.getString(R.string.azstack_sum_new_msg_notification_3, shareItem.requestCode);
            }
        }

        if (conversationIds.size() > 0) {
            // Builds the IN list by joining the integer ids: ids 4 and 9 give "(4,9)". The values
            // are ints read from the cursor, so they need no quoting.
            String conditions = "(";
            if (conversationIds.size() > 0) {
                for (int i = 0; i < conversationIds.size(); i++) {
                    if (i == conversationIds.size() - 1) {
                        conditions = conditions + conversationIds.get(i);
                    } else {
                        conditions = conditions + conversationIds.get(i) + ",";
                    }
                }
            }
            conditions = conditions + ")";
            // Compares messages.conversation_id with the conversations_v2 row ids collected above.
            // Selects the five newest unread messages in those conversations, leaving out types
            // 20, 17 and 16.
            sql = "SELECT * FROM messages WHERE is_read =?  AND (type <> ?  AND type <> ?  AND type <> ? ) AND conversation_id IN " + conditions + " ORDER BY created DESC LIMIT 5";
            String[] args = {"0", "20", "17", "16"};
            try {
                cursor = writableDb.rawQuery(sql, args);
                if (cursor != null) {
                    shareItem.items = new ArrayList<>();
                    // When previewing, currentMessage is listed before the stored rows. Direction
                    // 1 formats it as a contact line. Any other direction formats it as a group
                    // line, using senderId as the room and width (group_from_id) as the sender.
                    // The line is skipped when the contact or the room is not cached.
                    if (shouldPreviewMessage && currentMessage != null) {
                        if (currentMessage.direction == 1) {
                            AzContact contact = ContactIdCache.Holder.getInstance().getContactById(currentMessage.senderId);
                            if (contact != null) {
                                shareItem.items.add(contact.getPinyin() + ": " + currentMessage.content);
                            }
                        } else {
                            ContactGroup group = RoomInfoCache.Holder.getInstance().getRoom(currentMessage.senderId);
                            AzContact contact = ContactIdCache.Holder.getInstance().getContactById(currentMessage.width);
                            if (contact != null && group != null) {
                                if (group.unread == 1) {
                                    shareItem.items.add(contact.getPinyin() + " # " + group.name + ": " + currentMessage.content);
                                } else {
                                    shareItem.items.add(contact.getPinyin() + " @ " + group.name + ": " + currentMessage.content);
                                }
                            }
                        }
                    }
                    if (cursor.moveToFirst()) {
                        // text is the hour and minute of the created value of the newest unread
                        // message.
                        shareItem.text = DateHelper.formatHourMinute(new Date(cursor.getLong(36)));
                        do {
                            String content = cursor.getString(8);
                            // For chat_type 1, the sender comes from from_user_id. Otherwise
                            // from_user_id is the room and group_from_id is the sender. When no
                            // cached names are found, the raw content is listed.
                            if (cursor.getInt(25) == 1) {
                                int fromId = cursor.getInt(3);
                                AzContact contact = ContactIdCache.Holder.getInstance().getContactById(fromId);
                                if (contact != null) {
                                    content = contact.getPinyin() + ": " + content;
                                }
                            } else {
                                int fromId = cursor.getInt(3);
                                int groupFromId = cursor.getInt(24);
                                AzContact contact = ContactIdCache.Holder.getInstance().getContactById(groupFromId);
                                ContactGroup group = RoomInfoCache.Holder.getInstance().getRoom(fromId);
                                if (contact != null && group != null) {
                                    if (group.unread == 1) {
                                        content = contact.getPinyin() + " # " + group.name + ": " + content;
                                    } else {
                                        content = contact.getPinyin() + " @ " + group.name + ": " + content;
                                    }
                                }
                            }
                            shareItem.items.add(content);
                        }
                        while (cursor.moveToNext());
                    }
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (shareItem.items.size() == 0) {
            // If no stored message produced a line, the conversation previews gathered earlier are
            // used instead.
            shareItem.items.addAll(unreadPreview);
        }

        if (shareItem.items.size() > 0) {
            shareItem.url = shareItem.items.get(0);
        }

        if (shareItem.requestCode > shareItem.items.size()) {
            // "..." shows that more messages are unread than lines are listed. The comparison
            // counts the currentMessage line too.
            shareItem.items.add("...");
        }
        return shareItem;
    }

    /**
     * Summarises the three newest unread type 16 messages. requestCode counts them, flags counts
     * distinct senders and path lists the cached names of those senders, newest first. contact
     * keeps the last distinct sender that has a cached contact, and text is the time of the newest
     * row. Example: rows from senders 7, 7 and 9 give requestCode 3 and flags 2.
     */
    public final ShareItem getMissedCallItem() {
        ShareItem shareItem = new ShareItem();
        String sql = "SELECT * FROM messages WHERE is_read =?  AND type = ?  ORDER BY created DESC LIMIT 3";
        String[] args = {"0", "16"};
        try {
            Cursor cursor = writableDb.rawQuery(sql, args);
            if (cursor != null) {
                shareItem.items = new ArrayList<>();
                shareItem.path = "";
                shareItem.flags = 0;
                shareItem.requestCode = 0;

                // The map is used only as a set of sender ids already seen.
                Map<Integer, Integer> senderIds = new HashMap<>();
                if (cursor.moveToFirst()) {
                    shareItem.text = DateHelper.formatHourMinute(new Date(cursor.getLong(36)));
                    do {
                        int fromId = cursor.getInt(3);
                        shareItem.requestCode++;
                        if (!senderIds.containsKey(fromId)) {
                            shareItem.flags++;
                            senderIds.put(fromId, fromId);
                            AzContact contact = ContactIdCache.Holder.getInstance().getContactById(fromId);
                            if (contact != null) {
                                shareItem.path += contact.getPinyin() + ", ";
                                shareItem.contact = contact;
                            }
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (shareItem.path != null && shareItem.path.length() > 0) {
            // Every name is followed by ", ", so when the second-to-last character is a comma the
            // last two characters are cut: "X, Y, " becomes "X, Y". An empty path stays empty.
            if (shareItem.path.charAt(shareItem.path.length() - 2) == ',') {
                shareItem.path = shareItem.path.substring(0, shareItem.path.length() - 2);
            }
        }
        return shareItem;
    }

    public final int markMessageRead(IMMessage message) {
        // Marks one row read by id. The conversation's total_unread is kept separately and is
        // cleared by markConversationRead.
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        return writableDb.update("messages", values, "id = ?", new String[]{String.valueOf(message.messageId)});
    }

    public final int updateFileStatus(IMMessage message) {
        // Records a download result on the messages table: sendStatus goes into is_download_file
        // and fileName into attach_path. updateFileDownload does the same on the files table.
        ContentValues values = new ContentValues();
        values.put("is_download_file", message.sendStatus);
        values.put("attach_path", message.fileName);
        return writableDb.update("messages", values, "id = ?", new String[]{String.valueOf(message.messageId)});
    }

    public final void deleteMessagesBetween(int senderId, int msgId) {
        // Deletes every message with this msg_id in which senderId is either the sender or the
        // recipient.
        String sql = "( to_user_id = ? OR from_user_id = ? ) AND msg_id = ?";
        String[] args = {String.valueOf(senderId), String.valueOf(senderId), String.valueOf(msgId)};
        writableDb.delete("messages", sql, args);
    }

    public final int updateMessageDelivery(IMMessage message) {
        // Updates only the delivery-related columns: state from duration, date_time, short_date,
        // the delivery count and user list, and created.
        ContentValues values = new ContentValues();
        values.put("state", message.duration);
        values.put("date_time", message.localPath);
        values.put("short_date", message.mimeType);
        values.put("group_num_dilivery", message.height);
        values.put("group_dilivery_users", message.shareUrl);
        values.put("created", message.time);
        return writableDb.update("messages", values, "id = ?", new String[]{String.valueOf(message.messageId)});
    }

    public final int markMessageDeletedByMsgId(int msgId) {
        ContentValues values = new ContentValues();
        // Matches by msg_id alone, so every row sharing that msg_id, from any sender, gets state
        // -2 and the deleted text.
        values.put("state", -2);
        values.put("content", AppState.appContext.getString(R.string.azstack_msg_deleted_text));
        return writableDb.update("messages", values, "msg_id = ?", new String[]{String.valueOf(msgId)});
    }

    public final int updateMessageContent(IMMessage message) {
        // Writes content, duration into state and state into is_read, keyed by messageId.
        ContentValues values = new ContentValues();
        values.put("content", message.content);
        values.put("state", message.duration);
        values.put("is_read", message.state);
        return writableDb.update("messages", values, "id = ?", new String[]{String.valueOf(message.messageId)});
    }

    /**
     * Marks messages read in both directions between userId and AppState.currentUserId.
     */
    public final void markMessagesReadWithUser(int userId) {
        String sql = "UPDATE messages SET " +
                "is_read = 1 WHERE  ((from_user_id = ? AND to_user_id = ?) OR(from_user_id = ? AND to_user_id = ?))";
        String[] args = {String.valueOf(AppState.currentUserId), String.valueOf(userId), String.valueOf(userId), String.valueOf(AppState.currentUserId)};
        writableDb.execSQL(sql, args);
    }

    public final int updateMessageDeleted(IMMessage message) {
        // Unlike markMessageDeletedByMsgId, this keeps the caller's content and type and keys on
        // messageId.
        ContentValues values = new ContentValues();
        values.put("content", message.content);
        values.put("state", -2);
        values.put("type", message.type);
        return writableDb.update("messages", values, "id = ?", new String[]{String.valueOf(message.messageId)});
    }

    public final int insertSyncRecord(SyncRecord thing) {
        // SyncRecord fields go into attachment columns by position rather than by meaning: status
        // in range, count in file_size, timestamp in msg_id, priority in duration, retryCount in
        // type and payload in name. Returns the new row id cast to int.
        ContentValues values = new ContentValues();
        values.put("range", thing.status);
        values.put("file_size", thing.count);
        values.put("msg_id", thing.timestamp);
        values.put("duration", thing.priority);
        values.put("type", thing.retryCount);
        values.put("name", thing.payload);
        return (int) writableDb.insert("attachment", null, values);
    }

    public final void deleteSyncRecord(int id) {
        writableDb.delete("attachment", "id = ?", new String[]{String.valueOf(id)});
    }

    public final int updateSyncRecord(SyncRecord thing) {
        // Changes only the timestamp, stored in msg_id. The row is selected by recordType, which
        // must therefore hold the id returned by insertSyncRecord.
        ContentValues values = new ContentValues();
        values.put("msg_id", thing.timestamp);
        return writableDb.update("attachment", values, "id = ?", new String[]{String.valueOf(thing.recordType)});
    }

    public final void deleteMessage(int id) {
        // A hard delete by row id, unlike the methods that mark rows with state -2.
        writableDb.delete("messages", "id = ?", new String[]{String.valueOf(id)});
    }

    public final List<IMMessage> loadRecentMessagesForUser(int userId) {
        // Returns up to 100 messages of types 17 and 16 in which userId is on either side, highest
        // row id first. The Java check tests the same sender and receiver condition on the mapped
        // fields.
        List<IMMessage> messages = new ArrayList<>();
        String sql = "SELECT * FROM messages WHERE (to_user_id =? OR from_user_id = ?) AND (type = ? OR type = ?) ORDER BY id DESC LIMIT 100";
        String[] args = {String.valueOf(userId), String.valueOf(userId), String.valueOf(17), String.valueOf(16)};
        Cursor cursor = writableDb.rawQuery(sql, args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    IMMessage msg = readMessage(cursor);
                    if (msg.receiverId == userId || msg.senderId == userId) {
                        messages.add(msg);
                    }
                }
                while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * Maps one messages row by column position, so it needs SELECT * on the messages table with
     * the onCreate column order. state_date goes into thumbnail, and column 33 (view_type) is not
     * read. It is public and static so that any code holding a messages cursor can reuse it.
     */
    public static IMMessage readMessage(Cursor cursor) {
        IMMessage message = new IMMessage();
        message.messageId = cursor.getInt(0);
        message.sequence = cursor.getInt(1);
        message.peerId = cursor.getInt(2);
        message.senderId = cursor.getInt(3);
        message.receiverId = cursor.getInt(4);
        message.priority = cursor.getInt(5);
        message.localPath = cursor.getString(6);
        message.thumbnail = cursor.getString(7);  // state date
        message.content = cursor.getString(8);
        message.duration = cursor.getInt(9);
        message.type = cursor.getInt(10);
        message.setState(cursor.getInt(11));
        message.fileName = cursor.getString(12);
        message.mimeType = cursor.getString(13);
        message.url = cursor.getString(14);
        message.thumbUrl = cursor.getString(15);
        message.extra = cursor.getString(16);
        message.progress = cursor.getInt(17);
        message.errorCode = cursor.getInt(18);
        message.title = cursor.getString(19);
        message.size = cursor.getLong(20);
        message.cachePath = cursor.getString(21);
        message.thumbPath = cursor.getString(22);
        message.shareUrl = cursor.getString(23);
        message.width = cursor.getInt(24);
        message.direction = cursor.getInt(25);
        message.height = cursor.getInt(26);
        message.sendStatus = cursor.getInt(27);
        message.orientation = cursor.getInt(28);
        message.displayText = cursor.getString(29);
        message.bitrate = cursor.getInt(30);
        message.tag = cursor.getString(31);
        message.source = cursor.getString(32);
        message.owner = cursor.getString(34);
        message.remoteUrl = cursor.getString(35);
        message.time = cursor.getLong(36);
        message.version = cursor.getInt(37);
        // Content longer than 24 characters turns type 1 into 18 and type 2 into 19, in memory
        // only. Example: a 30-character type 1 message reads back as type 18. If it is then saved
        // with updateMessage, type 18 is written.
        if (message.content.length() > 24) {
            if (message.type == 1) {
                message.type = 18;
            } else if (message.type == 2) {
                message.type = 19;
            }
        }
        return message;
    }

    /**
     * Mirrors updateMessage on the files table, keyed by file.messageId, with the same
     * field-to-column pairing.
     */
    public final int updateFile(IMFile file) {
        ContentValues values = new ContentValues();
        values.put("msg_id", file.sequence);
        values.put("conversation_id", file.peerId);
        values.put("from_user_id", file.senderId);
        values.put("to_user_id", file.receiverId);
        values.put("attachment", file.priority);
        values.put("date_time", file.localPath);
        values.put("content", file.content);
        values.put("state", file.duration);
        values.put("type", file.type);
        values.put("is_read", file.state);
        values.put("attach_path", file.fileName);
        values.put("short_date", file.mimeType);
        values.put("latitude", file.url);
        values.put("longitude", file.thumbUrl);
        values.put("address", file.extra);
        values.put("duration", file.progress);
        values.put("sticker_category", file.errorCode);
        values.put("sticker_name", file.title);
        values.put("schedule_time", file.size);
        values.put("schedule_time_text", file.cachePath);
        values.put("group_send_id", file.thumbPath);
        values.put("group_dilivery_users", file.shareUrl);
        values.put("group_from_id", file.width);
        values.put("chat_type", file.direction);
        values.put("group_num_dilivery", file.height);
        values.put("is_download_file", file.sendStatus);
        values.put("file_size", file.orientation);
        values.put("text_ascii", file.getDisplayText());
        values.put("forward_from_id", file.bitrate);
        values.put("forward_from_name", file.tag);
        values.put("file_url", file.source);
        values.put("phone_number", file.owner);
        values.put("full_name", file.remoteUrl);
        values.put("created", file.time);
        values.put("broadcast_id", file.version);
        return writableDb.update("files", values, "id = ?", new String[]{String.valueOf(file.messageId)});
    }

    /**
     * Mirrors insertMessages on the files table, including the skipped columns and the rollback of
     * the whole batch when any string field is null.
     */
    public final void insertFiles(List<IMFile> files) {
        try {
            writableDb.beginTransaction();
            SQLiteStatement stmt = writableDb.compileStatement("INSERT INTO files (msg_id,conversation_id,from_user_id,to_user_id,date_time,content,state,type,is_read,attach_path,short_date,latitude,longitude,address,duration,sticker_category,sticker_name,group_from_id,chat_type,is_download_file,file_size,text_ascii,file_url,full_name,created,broadcast_id) VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            for (IMFile file : files) {
                stmt.bindLong(1, file.sequence);
                stmt.bindLong(2, file.peerId);
                stmt.bindLong(3, file.senderId);
                stmt.bindLong(4, file.receiverId);
                stmt.bindString(5, file.localPath);
                stmt.bindString(6, file.content);
                stmt.bindLong(7, file.duration);
                stmt.bindLong(8, file.type);
                stmt.bindLong(9, file.state);
                stmt.bindString(10, file.fileName);
                stmt.bindString(11, file.mimeType);
                stmt.bindString(12, file.url);
                stmt.bindString(13, file.thumbUrl);
                stmt.bindString(14, file.extra);
                stmt.bindDouble(15, file.progress);
                stmt.bindLong(16, file.errorCode);
                stmt.bindString(17, file.title);
                stmt.bindLong(18, file.width);
                stmt.bindLong(19, file.direction);
                stmt.bindLong(20, file.sendStatus);
                stmt.bindLong(21, file.orientation);
                stmt.bindString(22, file.getDisplayText());
                stmt.bindString(23, file.source);
                stmt.bindString(24, file.remoteUrl);
                stmt.bindLong(25, file.time);
                stmt.bindLong(26, file.version);
                stmt.executeInsert();
                stmt.clearBindings();
            }
            writableDb.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            writableDb.endTransaction();
        }
    }

    public final IMFile getFileByMsgId(int sequence) {
        // Returns the first files row with this msg_id, or null. The cursor is closed in the
        // finally block on both paths.
        Cursor cursor = writableDb.rawQuery("SELECT * FROM files WHERE msg_id = ? LIMIT 1", new String[]{String.valueOf(sequence)});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return readFile(cursor);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    public final void deleteFile(int sequence) {
        // Removes rows by msg_id, so every files row sharing that sequence is deleted;
        // deleteMessage, by contrast, uses the row id.
        writableDb.delete("files", "msg_id = ?", new String[]{String.valueOf(sequence)});
    }

    /**
     * Applies the same positional mapping and in-memory type rewrite as readMessage, to files
     * rows.
     */
    private static IMFile readFile(Cursor cursor) {
        IMFile file = new IMFile();
        file.messageId = cursor.getInt(0);
        file.sequence = cursor.getInt(1);
        file.peerId = cursor.getInt(2);
        file.senderId = cursor.getInt(3);
        file.receiverId = cursor.getInt(4);
        file.priority = cursor.getInt(5);
        file.localPath = cursor.getString(6);
        file.thumbnail = cursor.getString(7);  // state date
        file.content = cursor.getString(8);
        file.duration = cursor.getInt(9);
        file.type = cursor.getInt(10);
        file.setState(cursor.getInt(11));
        file.fileName = cursor.getString(12);
        file.mimeType = cursor.getString(13);
        file.url = cursor.getString(14);
        file.thumbUrl = cursor.getString(15);
        file.extra = cursor.getString(16);
        file.progress = cursor.getInt(17);
        file.errorCode = cursor.getInt(18);
        file.title = cursor.getString(19);
        file.size = cursor.getLong(20);
        file.cachePath = cursor.getString(21);
        file.thumbPath = cursor.getString(22);
        file.shareUrl = cursor.getString(23);
        file.width = cursor.getInt(24);
        file.direction = cursor.getInt(25);
        file.height = cursor.getInt(26);
        file.sendStatus = cursor.getInt(27);
        file.orientation = cursor.getInt(28);
        file.displayText = cursor.getString(29);
        file.bitrate = cursor.getInt(30);
        file.tag = cursor.getString(31);
        file.source = cursor.getString(32);
        file.owner = cursor.getString(34);
        file.remoteUrl = cursor.getString(35);
        file.time = cursor.getLong(36);
        file.version = cursor.getInt(37);
        if (file.content.length() > 24) {
            if (file.type == 1) {
                file.type = 18;
            } else if (file.type == 2) {
                file.type = 19;
            }
        }
        return file;
    }

    /**
     * Collects file entries from two sources keyed by sequence: files rows first, then messages
     * whose sequence is not yet present, so a files row wins over a message with the same
     * sequence. Categories: 2 for types 3, 4 and 11, and for 14 or 15 whose content ends in jpg,
     * jpeg or png; 3 for types 7, 8 and 12; 1 for the remaining 14 and 15. A HashMap has no order,
     * so the final sort decides the list order.
     */
    public final List<IMFile> getAllFiles() {
        Map<Integer, IMFile> filesMap = new HashMap<>();
        String sql = "SELECT * FROM files WHERE type =? OR type =? OR type =? OR type =? OR type =? OR type =? OR type =? OR type =? OR type =? OR type =?";
        String[] args = {"15", "14", "4", "11", "3", "8", "12", "7"};
        Cursor cursor = writableDb.rawQuery(sql, args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    IMFile file = readFile(cursor);
                    if (file.type == 3 || file.type == 4 || file.type == 11) {
                        file.category = 2;
                    } else if (file.type == 7 || file.type == 8 || file.type == 12) {
                        file.category = 3;
                    } else if (file.type == 15 || file.type == 14) {
                        file.category = 1;
                        // The extension is the text after the last dot and is compared
                        // case-sensitively. "a.b.png" gives "png" and category 2. "IMG.JPG" stays
                        // at 1. A name with no dot stays at 1.
                        String[] split = file.content.split("\\.");
                        if (split.length > 1) {
                            String extension = split[split.length - 1];
                            if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png")) {
                                file.category = 2;
                            }
                        }
                    }
                    // A later row with the same sequence replaces the earlier one in the map.
                    filesMap.put(file.sequence, file);
                }
                while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // add file messages that are not yet in the files table
        List<IMMessage> messages = loadFileMessages();
        for (IMMessage message : messages) {
            // A message whose sequence already has an entry from the files table is skipped, so
            // the files table version is kept.
            if (!filesMap.containsKey(message.sequence)) {
                IMFile file = new IMFile();
                file.messageId = message.messageId;
                file.sequence = message.sequence;
                file.peerId = message.peerId;
                file.senderId = message.senderId;
                file.receiverId = message.receiverId;
                file.priority = message.priority;
                file.localPath = message.localPath;
                file.thumbnail = message.thumbnail;  // state date
                file.content = message.content;
                file.duration = message.duration;
                file.type = message.type;
                file.setState(message.state);
                file.fileName = message.fileName;
                file.mimeType = message.mimeType;
                file.url = message.url;
                file.thumbUrl = message.thumbUrl;
                file.extra = message.extra;
                file.progress = message.progress;
                file.errorCode = message.errorCode;
                file.title = message.title;
                file.size = message.size;
                file.cachePath = message.cachePath;
                file.thumbPath = message.thumbPath;
                file.shareUrl = message.shareUrl;
                file.width = message.width;
                file.direction = message.direction;
                file.height = message.height;
                file.sendStatus = message.sendStatus;
                file.orientation = message.orientation;
                // Filled from getDisplayText() rather than by copying the displayText field
                // directly.
                file.displayText = message.getDisplayText();
                file.bitrate = message.bitrate;
                file.tag = message.tag;
                file.source = message.source;
                file.owner = message.owner;
                file.remoteUrl = message.remoteUrl;
                file.time = message.time;
                file.version = message.version;
                filesMap.put(file.sequence, file);
            }
        }
        // The merged values are copied into a new list and passed to sortFilesByTime, whose result
        // is returned.
        return AzStackUtils.sortFilesByTime(new ArrayList<>(filesMap.values()));
    }

    /**
     * Reads message rows of the same types that getAllFiles requests, newest created first, and
     * tags each row with the same category rules, so both sources are classified alike.
     */
    private List<IMMessage> loadFileMessages() {
        List<IMMessage> messages = new ArrayList<>();
        String sql = "SELECT * FROM messages WHERE type =? OR type =? OR type =? OR type =? OR type =? OR type =? OR type =? OR type =? OR type =? OR type =? ORDER BY created DESC";
        String[] args = {"15", "14", "4", "11", "3", "8", "12", "7"};
        Cursor cursor = writableDb.rawQuery(sql, args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    IMMessage pf = readMessage(cursor);
                    if (pf.type == 3 || pf.type == 4 || pf.type == 11) {
                        pf.category = 2;
                    } else if (pf.type == 7 || pf.type == 8 || pf.type == 12) {
                        pf.category = 3;
                    } else if (pf.type == 15 || pf.type == 14) {
                        pf.category = 1;
                        String[] split = pf.content.split("\\.");
                        if (split.length > 1) {
                            String extension = split[split.length - 1];
                            if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png")) {
                                pf.category = 2;
                            }
                        }
                    }
                    messages.add(pf);
                }
                while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return messages;
    }

    public final int updateFileDownload(IMFile file) {
        // Records a download result on the files table: is_download_file and attach_path, keyed by
        // file.messageId.
        ContentValues values = new ContentValues();
        values.put("is_download_file", file.sendStatus);
        values.put("attach_path", file.fileName);
        return writableDb.update("files", values, "id = ?", new String[]{String.valueOf(file.messageId)});
    }

}
