/*
 * Static helpers for a chat client. They turn yyyyMMddHHmmss timestamp strings into display labels
 * and insert date, unread and letter header rows into sorted message and contact lists. They also
 * filter lists for search, build packets for PacketSender, draw initials avatars that ImageLoader
 * uses as placeholders, and manage folders on external storage. saveAndSendMessage links several
 * of these: it stamps a message, writes its conversation and the message through
 * AppState.messageDao, then passes it to AppState.sessionManager according to message type and
 * chat type. logout undoes that state: connection, outgoing queue, database rows, in-memory
 * caches, image caches, preferences and notifications. Many methods read static AppState fields,
 * so AppState.appContext and the DAOs must be set up before these helpers are called.
 */
package com.ralvono.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.VStackContact;
import com.ralvono.VStackConversation;
import com.ralvono.VStackMessage;
import com.ralvono.activity.ChatActivity;
import com.ralvono.activity.ChatGroupActivity;
import com.ralvono.activity.CusActionbarActivity;
import com.ralvono.activity.ViewPhotoActivity;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.cache.ConversationCache;
import com.ralvono.cache.IntPairCache;
import com.ralvono.cache.MessageCache;
import com.ralvono.cache.RoomInfoCache;
import com.ralvono.cache.TaskCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.AzRoom;
import com.ralvono.database.model.Broadcast;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.model.IMFile;
import com.ralvono.database.model.IMMessage;
import com.ralvono.database.model.StackEntry;
import com.ralvono.net.connection.ClientHandler;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.connection.SessionManager;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.chat.sync.ConversationListSyncHandler;
import com.ralvono.chat.sync.MessageSyncHandler;
import com.ralvono.text.NameFormatter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.L;
import com.ralvono.view.AvatarBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AzStackUtils {
    private static final byte[] PREFIX_BYTES = new byte[]{-63, -127};

    /**
     * Matches a run of at least five characters drawn from ASCII letters, digits, dot, underscore
     * and hyphen. With Matcher.matches the whole string must qualify, so "abcd" fails on length
     * and any string containing a space fails on character set.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("[a-zA-Z0-9\\._\\-]{5,}");
    /**
     * Matches a local part of letters, digits and the characters ._%+-, an @, one or more labels
     * each ending in a dot, then a final part of two to four ASCII letters. A host whose last
     * label has five or more letters does not match when the whole string must match.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile("[A-Z0-9a-z\\._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,4}");

    /**
     * The body is empty. A call only forces class initialization, which compiles the two static
     * patterns above ahead of first real use.
     */
    public static void prepare() {
    }

    /**
     * Linear scan that stops at the first element equal to key. An empty array gives false. A null
     * array throws NullPointerException from the enhanced for loop.
     */
    public static boolean containsInt(int[] array, int key) {
        boolean containsInt = false;
        for (int i : array) {
            if (key == i) {
                containsInt = true;
                break;
            }
        }
        return containsInt;
    }

    /**
     * The preference key is the fixed prefix followed by type and then id, with no separator. For
     * example, type 1 with id 23 yields the prefix plus "123". getNotificationMute builds the same
     * key, so both methods must keep the same concatenation order.
     */
    public static void saveNotificationMute(int id, int type, int value) {
        PreferenceUtil.putInt("com.azstack.notification_mute" + type + id, value);
    }

    /**
     * Reads the single app-wide message notification value through PreferenceUtil. It returns 0
     * when nothing has been stored yet.
     */
    public static int getMessageNotificationSetting() {
        return PreferenceUtil.getInt("com.azstackmute.message.notification", 0);
    }

    /**
     * Reads back the value that saveNotificationMute stored for this type and id pair. It returns
     * 0 when no value was ever saved.
     */
    public static int getNotificationMute(int id, int type) {
        return PreferenceUtil.getInt("com.azstack.notification_mute" + type + id, 0);
    }

    /**
     * Sorts the given list in place and returns the same list object. The key is the lower-cased
     * pinyin, with null treated as "", so contacts without a name come first. Collections.sort is
     * stable, so equal names keep their previous relative order. insertLetterHeaders expects a
     * list already in this order.
     */
    public static List<AzContact> sortContactsByName(List<AzContact> source) {
        Collections.sort(source, new Comparator<AzContact>() {
            public int compare(AzContact a, AzContact b) {
                String aname = (a.getPinyin() == null ? "" : a.getPinyin()).toLowerCase();
                String bname = (b.getPinyin() == null ? "" : b.getPinyin()).toLowerCase();
                return aname.compareTo(bname);
            }
        });
        return source;
    }

    /**
     * Sorts in place, newest first, by comparing draft strings in reverse. saveAndSendMessage
     * stores the fixed-width yyyyMMddHHmmss timestamp in draft, so string order equals time order;
     * "…0930…" sorts before "…1015…" on the same day. A conversation with a null draft makes the
     * comparator throw.
     */
    public static List<Conversation> sortConversationsByTime(List<Conversation> source) {
        Collections.sort(source, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation lhs, Conversation rhs) {
                return rhs.draft.compareTo(lhs.draft);
            }
        });
        return source;
    }

    /**
     * Sorts in place, oldest first, by localPath. saveAndSendMessage fills localPath with the
     * fixed-width yyyyMMddHHmmss timestamp, so lexical order is chronological. insertDateHeaders
     * relies on index 0 being the oldest message.
     */
    public static List<IMMessage> sortMessagesByTime(List<IMMessage> source) {
        Collections.sort(source, new Comparator<IMMessage>() {
            @Override
            public int compare(IMMessage lhs, IMMessage rhs) {
                return lhs.localPath.compareTo(rhs.localPath);
            }
        });
        return source;
    }

    /**
     * Same key as sortMessagesByTime, but the operands are reversed, so the newest file comes
     * first.
     */
    public static List<IMFile> sortFilesByTime(List<IMFile> source) {
        Collections.sort(source, new Comparator<IMFile>() {
            @Override
            public int compare(IMFile lhs, IMFile rhs) {
                return rhs.localPath.compareTo(lhs.localPath);
            }
        });
        return source;
    }

    /**
     * An absent active network and a connected-but-roaming network both return false. Only an
     * active, connected, non-roaming network returns true. sendTypingNotification uses this check
     * to drop typing packets.
     */
    public static boolean isOnlineNotRoaming(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = conn.getActiveNetworkInfo();
        if (active != null && active.isConnected()) {
            return !active.isRoaming();
        } else {
            return false;
        }
    }

    /**
     * Parses a 14-digit yyyyMMddHHmmss string and tests it against the current date in a fixed
     * order. The first matching case wins: today label, yesterday label, weekday name within the
     * same week, "dd/MM" within the same year, otherwise "dd/MM/yyyy". The same-day test runs
     * before the same-week test, so today is never shown as a weekday name. Any parse or
     * formatting error is printed, and the method returns "".
     */
    private static String formatChatDate(String timestamp, Context context) {
        String result = "";
        try {
            SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmss");
            Date d = dt.parse(timestamp);
            Date today = new Date();
            if (DateHelper.isSameDay(today, d)) {
                result = context.getString(R.string.azstack_today);
            } else if (DateHelper.isYesterday(today, d)) {
                result = context.getString(R.string.azstack_yesterday);
            } else if (DateHelper.isSameWeek(today, d)) {
                result = DateHelper.getWeekdayName(d, context);
            } else if (DateHelper.isSameYear(today, d)) {
                result = DateHelper.formatDateMillis(d.getTime(), "dd/MM");
            } else {
                result =  DateHelper.formatDateMillis(d.getTime(), "dd/MM/yyyy");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the same case order as formatChatDate, except that a timestamp from today shows hour
     * and minute instead of a "today" label. saveAndSendMessage uses it for the conversation row's
     * remark text. Unparseable input returns "".
     */
    public static String formatConversationDate(String timestamp, Context context) {
        String result = "";
        try {
            Date today = new Date();
            SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmss");
            Date d = dt.parse(timestamp);
            if (DateHelper.isSameDay(today, d)) {
                result = DateHelper.formatHourMinute(d);
            } else if (DateHelper.isYesterday(today, d)) {
                result = context.getString(R.string.azstack_yesterday);
            } else if (DateHelper.isSameWeek(today, d)) {
                result = DateHelper.getWeekdayName(d, context);
            } else if (DateHelper.isSameYear(today, d)) {
                result = DateHelper.formatDateMillis(d.getTime(), "dd/MM");
            } else {
                result =  DateHelper.formatDateMillis(d.getTime(), "dd/MM/yyyy");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Expects messages sorted oldest first, and mutates and returns that same list when it is
     * non-empty. Null or empty input returns a new empty list. First, one existing unread marker
     * (type 21) is removed so repeated calls do not add a second one. A backward pass then inserts
     * date headers (type 0) and the unread marker. Last, a date header goes above the oldest
     * message. Header rows carry the timestamp in localPath and the day label in mimeType.
     */
    public static List<IMMessage> insertDateHeaders(List<IMMessage> messages, long lastRead) {
        if (messages == null || messages.size() == 0) {
            messages = new ArrayList<>();
        } else {
            // Only the first type 21 entry is removed. The break right after remove also keeps the
            // for-each iterator from advancing over a list it has just modified, which would throw
            // ConcurrentModificationException.
            for (IMMessage m : messages) {
                if (m.type == 21) {
                    messages.remove(m);
                    break;
                }
            }
            // Walking from the end toward index 1 means that an insertion at i only shifts entries
            // at i and above, which the loop has already visited. Index 0 has no predecessor, so
            // it is handled after the loop.
            for (int i = messages.size() - 1; i > 0; i--) {
                IMMessage currentMessage = messages.get(i);
                // Existing date headers and unread markers are skipped, so they never get a header
                // of their own.
                if (currentMessage != null &&
                        currentMessage.type != 0 &&
                        currentMessage.type != 21) {
                    IMMessage previousMessage = messages.get(i - 1);
                    String previousMessageDate = previousMessage.localPath;
                    String dateKey = currentMessage.localPath;
                    // When DateHelper.isSamePrefix reports that this message's timestamp key and
                    // the previous message's key differ, a date header labelled with this
                    // message's day is inserted directly above it. The header's time is copied
                    // from the message.
                    if (!DateHelper.isSamePrefix(dateKey, previousMessageDate)) {
                        IMMessage dateMessage = new IMMessage();
                        dateMessage.type = 0;
                        dateMessage.localPath = dateKey;
                        dateMessage.mimeType = formatChatDate(dateKey, AppState.appContext);
                        dateMessage.time = currentMessage.time;
                        // Inserting at i pushes the current message to i + 1. The next iteration
                        // reads index i - 1, which this insertion has not moved.
                        messages.add(i, dateMessage);
                    }
                    // The unread marker goes above the message whose time equals lastRead, and
                    // only when lastRead is positive. The size test counts header rows already
                    // inserted, so a short conversation gets no marker. When a date header was
                    // just added at i, inserting the marker at i puts it above that header:
                    // marker, header, message.
                    if (messages.size() > 5 && currentMessage.time == lastRead && lastRead > 0) {
                        IMMessage unreadMessage = new IMMessage();
                        unreadMessage.type = 21;
                        unreadMessage.localPath = currentMessage.localPath;
                        unreadMessage.mimeType = formatChatDate(currentMessage.localPath, AppState.appContext);
                        unreadMessage.time = currentMessage.time;
                        messages.add(i, unreadMessage);
                    }
                }
            }
            // After the loop, index 0 holds the oldest entry. If it is anything other than a date
            // header (a message or an unread marker), a header with its day label is inserted at
            // the very top, so the first visible row is always a date.
            IMMessage lastMessage = messages.get(0);
            if (lastMessage != null && lastMessage.type != 0) {
                IMMessage lastDateMessage = new IMMessage();
                lastDateMessage.type = 0;
                lastDateMessage.localPath = lastMessage.localPath;
                lastDateMessage.mimeType = formatChatDate(lastMessage.localPath, AppState.appContext);
                lastDateMessage.time = lastMessage.time;
                messages.add(0, lastDateMessage);
            }
        }
        return messages;
    }

    /**
     * Sets starred (show the tail) on each entry. An entry gets a tail when the next entry with a
     * non-zero senderId comes from a different sender. Entries with senderId 0 are stepped over, so
     * headers never split a run from one sender.
     */
    public static void updateMessageTails(List<IMMessage> messages) {
        for (int i = 0; i < messages.size(); i++) {
            IMMessage m1 = messages.get(i);
            int or = 0;
            // The final entry has nothing after it, so it always shows a tail.
            if (i == messages.size() - 1) {
                or = i;
                m1.starred = true;
            } else {
                // skip following entries without a sender
                for (int j = i + 1; j < messages.size(); ) {
                    IMMessage m = messages.get(j);
                    if (m.senderId == 0) {
                        j++;
                        or = j;
                        continue;
                    }
                    or = j;
                    break;
                }
                // If every entry after i has senderId 0, or runs past the end, so Math.min clamps
                // it to the last index. Example: senderIds [5, 0, 0] at i = 0 give or = 3, clamped
                // to 2. That entry's senderId is 0, which differs from 5, so entry 0 gets a tail.
                IMMessage m2 = messages.get(Math.min(or, messages.size() - 1));
                if (m1.senderId != m2.senderId) {
                    m1.starred = true;
                } else {
                    m1.starred = false;
                }
            }
        }
    }

    /**
     * Expects a list sorted by pinyin, as produced by sortContactsByName. It mutates and returns
     * that list, and null or empty input returns a new empty list. A backward pass inserts a
     * header (groupFlag 1) wherever the upper-cased first letter changes between neighbours. The
     * top entry then gets a header too. Example: ["anna", "bob"] becomes ["A", "anna", "B",
     * "bob"]: "B" is inserted at index 1 in the loop, then "A" at index 0.
     */
    public static List<AzContact> insertLetterHeaders(List<AzContact> source) {
        if (source == null || source.size() == 0) {
            source = new ArrayList<>();
            return source;
        }
        for (int i = source.size() - 1; i > 0; i--) {
            AzContact currentContact = source.get(i);
            // Rows that are already headers are not compared, so calling this again on a list with
            // headers skips them at the current index.
            if (currentContact.groupFlag != 1) {
                AzContact previousContact = source.get(i - 1);
                String currentName = currentContact.getPinyin();
                String previousName = previousContact.getPinyin();
                // The value 0 stands for a null or blank name. It is not a letter, so such
                // contacts fall into the "#" group.
                char currentLetter = 0;
                char previousLetter = 0;
                if (currentName != null && currentName.trim().length() > 0) {
                    String ls0 = currentName.trim().substring(0, 1).toUpperCase();
                    currentLetter = ls0.charAt(0);
                }
                if (previousName != null && previousName.trim().length() > 0) {
                    String ls1 = previousName.trim().substring(0, 1).toUpperCase();
                    previousLetter = ls1.charAt(0);
                }
                if (currentLetter != previousLetter) {
                    // When neither first character is a letter (digits, symbols or blank names),
                    // no header is inserted between them, so they share one "#" section. A header
                    // that follows a letter run but starts a non-letter run is labelled "#".
                    if (Character.isLetter(currentLetter) || Character.isLetter(previousLetter)) {
                        AzContact letterContact = new AzContact();
                        letterContact.groupFlag = 1;
                        if (!Character.isLetter(currentLetter)) {
                            letterContact.setPinyin(String.valueOf("#"));
                        } else {
                            letterContact.setPinyin(String.valueOf(currentLetter));
                        }
                        // Inserting at i places the header above the current contact. Because the
                        // loop walks backward, indexes still to be visited do not shift.
                        source.add(i, letterContact);
                    }
                }
            }
        }
        // The first contact is preceded by a header unless it already is one. If its name is null
        // or blank, the header is still inserted but setPinyin is never called on it.
        AzContact firstContact = source.get(0);
        if (firstContact.groupFlag != 1) {
            String firstName = firstContact.getPinyin();
            AzContact letterContact = new AzContact();
            letterContact.groupFlag = 1;
            char firstLetter = 0;
            if (firstName != null && firstName.trim().length() > 0) {
                firstLetter = firstName.trim().substring(0, 1).toUpperCase().charAt(0);
                if (!Character.isLetter(firstLetter)) {
                    letterContact.setPinyin(String.valueOf("#"));
                } else {
                    letterContact.setPinyin(String.valueOf(firstLetter));
                }
            }
            source.add(0, letterContact);
        }
        return source;
    }

    /**
     * get display width and height
     */

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // API level 13 added Display.getSize. Older devices fall back to the separate getWidth and
        // getHeight calls. Both paths fill the same Point with pixel sizes.
        if (Build.VERSION.SDK_INT >= 13) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    /**
     * Hashes the platform-default-charset bytes of text. Each byte is masked to 0–255 and OR-ed
     * with 0x100, which forces three hex digits; the last two are kept. Example: byte 0x0A becomes
     * 0x10A, "10a", then "0a", so the output is always zero-padded to 32 lowercase hex characters.
     * If MD5 is unavailable, it returns "". A null text throws.
     */
    public static String md5Hex(String text) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] mdBytes = md.digest(text.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mdBytes.length; ++i) {
                sb.append(Integer.toHexString((mdBytes[i] & 0xFF) | 0x100).substring(1, 3));
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // exception hex md5 not found
        }
        return result;
    }

    /**
     * format Relative Time
     */
    public static String formatRelativeTime(long timestamp, Context context) {
        Date today = new Date();
        Date d = new Date(timestamp);
        long diffInMillis = today.getTime() - timestamp;
        // The cast to int truncates toward zero. Any difference under 86,400,000 ms, including a
        // negative one, gives day 0 and falls through to the hour, minute and second branches.
        long day = (int) (diffInMillis / 86400000L);
        String result;
        if (day > 0) {
            if (day == 1) {
                //yesterday
                result = DateHelper.formatHourMinuteMillis(timestamp) +
                        " " +
                        context.getString(R.string.azstack_yesterday);
            } else if (DateHelper.isSameWeek(today, d)) {
                //in current week
                result = DateHelper.formatHourMinuteMillis(timestamp) + " " + DateHelper.getWeekdayName(d, context);
            } else if (DateHelper.isSameYear(today, d)) {
                //in current year
                result = DateHelper.formatDateMillis(timestamp, "HH:mm dd/MM");
            } else {
                //out current year
                result = DateHelper.formatDateMillis(timestamp, "HH:mm dd/MM/yyyy");
            }
        } else {
            long hour = (int) (diffInMillis / 3600000L);
            if (hour > 0) {
                if (hour == 1) {
                    result = context.getString(R.string.azstack_time_an_hour);
                } else {
                    // The localized pattern receives the hour count as a long. For example, 5
                    // hours gives the resource text with 5 filled in.
                    result = String.format(context.getString(R.string.azstack_time_hour), hour);
                }
            } else {
                long minute = (int) (diffInMillis / 60000L);
                if (minute > 0) {
                    if (minute == 1) {
                        result = context.getString(R.string.azstack_time_a_minute);
                    } else {
                        result = String.format(context.getString(R.string.azstack_time_minute), minute);
                    }
                } else {
                    long second = (int) (diffInMillis / 1000L);
                    if (second > 0) {
                        // Only differences of at least one whole second reach this branch. Below
                        // 1000 ms the division gives 0, and "just now" is used instead.
                        result = String.format(context.getString(R.string.azstack_time_second), second);
                    } else {
                        result = context.getString(R.string.azstack_time_just_now);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds a MESSAGE packet whose data is fromId (4 bytes), toId (4 bytes, ByteBuffer's default
     * big-endian order), then the UTF-8 bytes of json. Example: json "{}" gives 2 body bytes and a
     * 10-byte payload. If UTF-8 were unavailable, the body would be empty and only the 8 id bytes
     * would be sent. The ids are also set on the packet's fields.
     */
    public static Packet createMessagePacket(int fromId, int toId, String json) {
        byte[] body;
        try {
            body = json.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            body = new byte[0];
        }

        ByteBuffer bb = ByteBuffer.allocate(body.length + 8);
        bb.putInt(fromId);
        bb.putInt(toId);
        bb.put(body);

        Packet packet = new Packet(PacketType.MESSAGE);
        packet.setData(bb.array());
        packet.fromId = fromId;
        packet.toId = toId;

        return packet;
    }

    /**
     * format Elapsed Time to minute:second
     */
    public static String formatElapsedTime(long fromTime, long secondTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        return formatter.format(new Date(fromTime - secondTime));
    }

    /**
     * Treats time as a duration in milliseconds and formats it as "mm:ss" in GMT. Example: 65,000
     * gives "01:05". Whole hours are dropped, as in formatElapsedTime.
     */
    public static String formatDuration(long time) {
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        String res = formatter.format(new Date(time));
        if (res == null) {
            res = "00:00";
        }
        return res;
    }

    /**
     * hide keyboard
     */
    public static void hideKeyboard(Activity ctx) {
        try {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Java picks this overload at compile time when the argument's static type is
     * CusActionbarActivity. Unlike the Activity overload, it swallows failures without printing
     * them.
     */
    public static void hideKeyboard(CusActionbarActivity ctx) {
        try {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Takes the input method service from the dialog's context and the token from the view focused
     * inside the dialog. A null service or a missing focus ends in the catch block.
     */
    public static void hideKeyboard(Dialog dialog) {
        try {
            InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as the Activity overload, chosen when the static type is FragmentActivity. It has
     * no null check on the service; the catch block covers that case.
     */
    public static void hideKeyboard(FragmentActivity ctx) {
        try {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the given EditText's window token, so it works without a focused view. It passes no
     * flags and has no exception handling, so a null service or view throws to the caller.
     */
    public static void hideKeyboard(Context ctx, EditText edt) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
    }

    /**
     * show keyboard
     */
    public static void showKeyboard(Context ctx, View edt) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * When external storage is mounted, returns a folder at the storage root named after the app's
     * label, or after VStackClient's app name if the label is empty, and creates it if it is
     * missing. When storage is not mounted, or mkdirs fails, it returns the app's internal cache
     * directory instead.
     */
    public static File getAppStorageDir(Context context) {
        File appCacheDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String relativePath = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            if (relativePath == null || relativePath.isEmpty()) {
                relativePath = VStackClient.getInstance().getAppName();
            }
            appCacheDir = new File(Environment.getExternalStorageDirectory(), relativePath);
            if (!appCacheDir.exists() && !appCacheDir.mkdirs()) {
                L.w("Unable to create external cache directory");
                return context.getCacheDir();
            }
        }
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }
        return appCacheDir;
    }

    /**
     * Resolves folder under getAppStorageDir and creates it on first use. Every newly created
     * folder except "picture" gets an empty .nomedia file, so the media scanner skips it while
     * pictures stay visible to galleries. On failure, or when storage is unmounted, it returns the
     * internal cache root, not a subfolder of it.
     */
    public static File getSubCacheDir(Context context, String folder) {
        File subCacheDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = getAppStorageDir(context);
            subCacheDir = new File(dir, folder);
            if (!subCacheDir.exists()) {
                if (!subCacheDir.mkdirs()) {
                    L.w("Unable to create external cache directory");
                    return context.getCacheDir();
                }
                if (!folder.equals("picture")) {
                    File noMedia = new File(subCacheDir, ".nomedia");
                    try {
                        noMedia.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (subCacheDir == null) {
            subCacheDir = context.getCacheDir();
        }
        return subCacheDir;
    }

    /**
     * Builds a 10-byte MESSAGE_REPORT payload: packetId (4 bytes), userId (4 bytes), then the
     * 2-byte code of PacketType.MESSAGE_FILE_URL. It queues the packet through the shared
     * PacketSender.
     */
    public static void sendReportPacket(int packetId, int userId) {
        Packet packet = new Packet(PacketType.MESSAGE_REPORT);
        ByteBuffer bb = ByteBuffer.allocate(10);
        bb.putInt(packetId);
        bb.putInt(userId);
        bb.putShort(PacketType.MESSAGE_FILE_URL.code);
        packet.setData(bb.array());
        PacketSender.getInstance().send(packet);
    }

    /**
     * Returns true for any non-null path once no exception occurs. File.delete signals failure by
     * returning false, and that result is not checked, so true does not prove the file is gone. A
     * null path returns false.
     */
    public static boolean deleteFile(String path) {
        boolean rs = false;
        if (path != null) {
            try {
                File f = new File(path);
                f.delete();
                rs = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rs;
    }

    /**
     * Deletes the file on disk, then deletes MediaStore image rows whose DATA column equals the
     * path, so galleries stop listing it. filePathColumn is the selection argument array for the
     * "= ?" placeholder. It returns false only for a null path or an exception.
     */
    public static boolean deleteImageFile(Context context, String path) {
        boolean rs = true;
        if (path != null) {
            try {
                File f = new File(path);
                f.delete();
                String[] filePathColumn = {path};
                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ?", filePathColumn);
            } catch (Exception e) {
                rs = false;
                e.printStackTrace();
            }
        } else {
            rs = false;
        }
        return rs;
    }

    /**
     * For a directory, recurses into each subdirectory to empty it, deletes it, deletes plain
     * files, then deletes f itself. A path that is not a directory is left untouched. It returns
     * false only if an exception occurs, for example when list() returns null on an unreadable
     * directory. Failed individual deletes still return true.
     */
    public static boolean deleteRecursively(File f) {
        boolean rs = true;
        try {
            if (f.isDirectory()) {
                String[] children = f.list();
                for (int i = 0; i < children.length; i++) {
                    File file = new File(f, children[i]);
                    if (file.isDirectory()) {
                        deleteRecursively(file);
                        file.delete();
                    } else {
                        file.delete();
                    }
                }
                f.delete();
            }
        } catch (Exception e) {
            rs = false;
        }
        return rs;
    }

    /**
     * Centers both the toast and its text. The message TextView may be absent (from Android 11 a
     * text toast has no view), hence the null checks.
     */
    public static void showCenteredToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView v = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
        if (v != null) v.setGravity(Gravity.CENTER);
        toast.show();
    }

    /**
     * The contact id travels in the "userId" extra. The caller must start the intent.
     */
    public static Intent createChatIntent(Context context, int contactId) {
        Intent i = new Intent();
        i.setClass(context, ChatActivity.class);
        i.putExtra("userId", contactId);
        return i;
    }

    /**
     * The group id is also passed under "userId". The "mode" extra is set to 4 only when
     * isFirstJoinGroup is 1; otherwise it is absent.
     */
    public static Intent createGroupChatIntent(Context context, int groupId, int isFirstJoinGroup) {
        Intent i = new Intent();
        i.setClass(context, ChatGroupActivity.class);
        i.putExtra("userId", groupId);

        if (isFirstJoinGroup == 1) {
            i.putExtra("mode", 4);
        }
        return i;
    }

    /**
     * A contactId of 0 is ignored. Otherwise it sends a LIST_USERINFO_BY_USERID packet with
     * purpose 3, the client's appId and a one-element userIdList array.
     */
    public static void requestUserInfo(int contactId) {
        if (contactId != 0) {
            Packet packet = new Packet(PacketType.LIST_USERINFO_BY_USERID);
            packet.put("purpose", Integer.valueOf(3));
            packet.put("appId", VStackClient.getAppId());
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(contactId);
            packet.put("userIdList", jsonArray);
            PacketSender.getInstance().send(packet);
        }
    }

    public static boolean hasStickerFile(int stickerCatId) {
        // Checks only that the category folder exists, not what it holds. The path is
        // <sticker folder>/<stickerCatId>, the folder the store unzips into.
        File appCacheDir = getSubCacheDir(AppState.appContext, ".sticker");
        // getSubCacheDir above creates the sticker folder, with its .nomedia file, if it does not
        // exist yet. So even a check that returns false can leave that empty parent folder on
        // disk.
        File stickerFolder = new File(appCacheDir, String.valueOf(stickerCatId));
        return stickerFolder.exists();
    }

    /**
     * The search word is normalized by NameFormatter before the empty check, so a word that
     * normalizes to null or blank returns an empty list, not every contact. Header rows (groupFlag
     * 1) and contacts without a pinyin are skipped. Matching is a case-insensitive substring test.
     * The input list is not modified.
     */
    public static List<AzContact> filterContacts(List<AzContact> contacts, String word) {
        word = NameFormatter.normalize(word);

        List<AzContact> filteredContacts = new ArrayList<>();
        if (contacts == null || contacts.size() == 0 || (word == null) || word.trim().length() == 0) {
            return filteredContacts;
        }

        for (int i = 0; i < contacts.size(); i++) {
            AzContact contact = contacts.get(i);
            String pinyin = contact.getPinyin();
            String name = contact.getPinyin();

            if ((contact.groupFlag == 1) ||
                    (pinyin == null || pinyin.length() <= 0) ||
                    (!pinyin.toLowerCase().contains(word.toLowerCase()) &&
                            (name == null || !name.toLowerCase().contains(word.toLowerCase())))) {
                //header, no names or not contains word
            } else {
                filteredContacts.add(contact);
            }
        }

        return filteredContacts;
    }

    /**
     * Normalizes word, then keeps rooms whose name contains it, ignoring case. Rooms with a null
     * or empty name never match. An empty or blank word yields an empty result.
     */
    public static List<ContactGroup> filterRooms(List<ContactGroup> rooms, String word) {
        word = NameFormatter.normalize(word);

        List<ContactGroup> filteredRooms = new ArrayList<>();
        if (rooms == null || rooms.size() == 0 || (word == null) || word.trim().length() == 0) {
            return filteredRooms;
        }

        for (int i = 0; i < rooms.size(); i++) {
            ContactGroup room = rooms.get(i);
            String roomName = room.name;
            if (roomName == null || roomName.length() <= 0 ||
                    (!roomName.toLowerCase().contains(word.toLowerCase()))) {
                //invalid room name
            } else {
                filteredRooms.add(room);
            }
        }

        return filteredRooms;
    }

    /**
     * Streams the URL's content into path in 1 KB chunks, overwriting any existing file. Errors
     * are printed, not thrown, so a failed download can leave a partial file. This is blocking
     * network I/O, which Android rejects on the main thread.
     */
    public static void downloadFile(String path, String url) {
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        try {
            in = new BufferedInputStream(new URL(url).openStream());
            fout = new FileOutputStream(path);

            final byte data[] = new byte[1024];
            int count;
            while ((count = in.read(data, 0, 1024)) != -1) {
                fout.write(data, 0, count);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Broadcasts a media-scanner request for the file's URI so that galleries and other media apps
     * index it.
     */
    public static void scanMediaFile(String path, Context context) {
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * Sends a TYPING packet addressed to "to" only while isOnlineNotRoaming holds. Otherwise the
     * notification is dropped silently.
     */
    public static void sendTypingNotification(int to) {
        if (isOnlineNotRoaming(AppState.appContext)) {
            Packet packet = new Packet(PacketType.TYPING);
            packet.put("to", Integer.valueOf(to));
            PacketSender.getInstance().send(packet);
        }
    }

    /**
     * Draws the initials in white at font size 40. The background colour is picked by ColorPalette
     * from position, so the same user or group id always gets the same colour. A BitmapDrawable's
     * own bitmap is reused. Any other drawable is rendered into a new 80×80 ARGB_4444 bitmap.
     */
    private static Bitmap createAvatarBitmap(String text, int position) {
        int avatarWidth = 80;
        Drawable drawable = AvatarBuilder.builder()
                .beginConfig().fontSize(40)
                .textColor(AppState.appContext.getResources().getColor(R.color.azstack_white))
                .endConfig()
                .build(text,
                        ColorPalette.instance.colorAt(position));
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(avatarWidth, avatarWidth, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Larger version of createAvatarBitmap: font size 80, a 160×160 canvas and ARGB_8888, which
     * keeps 8 bits per channel for the bigger image.
     */
    private static Bitmap createLargeAvatarBitmap(String text, int position) {
        int avatarWidth = 160;
        Drawable drawable = AvatarBuilder.builder()
                .beginConfig().fontSize(80)
                .textColor(AppState.appContext.getResources().getColor(R.color.azstack_white))
                .endConfig()
                .build(text,
                        ColorPalette.instance.colorAt(position));
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(avatarWidth, avatarWidth, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * For contacts, getDisplayName holds the avatar URL; loadFriendContacts stores the avatar
     * there. The initials bitmap is shown directly when that URL is null or empty. Otherwise it
     * becomes ImageLoader's loading, empty and failure placeholder while the URL is fetched and
     * cached in memory and on disk. A null contact leaves the view unchanged.
     */
    public static void displayContactAvatar(Context context, AzContact contact,
                                            ImageView imageView) {
        if (contact != null) {
            String initials = getContactInitials(contact);
            Bitmap bm = createAvatarBitmap(initials, contact.userId);
            //check if path is not empty
            if (contact.getDisplayName() != null && !contact.getDisplayName().equals("")) {
                Drawable placeholderImage = new BitmapDrawable(context.getResources(), bm);
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .resetViewBeforeLoading(true)
                        .showImageOnLoading(placeholderImage)
                        .showImageForEmptyUri(placeholderImage)
                        .showImageOnFail(placeholderImage)
                        .resetViewBeforeLoading(true)
                        .build();
                ImageLoader.getInstance().displayImage(contact.getDisplayName(), imageView, options);
            } else {
                imageView.setImageBitmap(bm);
            }
        }
    }

    /**
     * Same flow as displayContactAvatar, but uses the 160-pixel initials bitmap for larger views.
     */
    public static void displayContactAvatarLarge(Context context, AzContact contact,
                                                 ImageView imageView) {
        if (contact != null) {
            String initials = getContactInitials(contact);
            Bitmap bm = createLargeAvatarBitmap(initials, contact.userId);
            //check if path is not empty
            if (contact.getDisplayName() != null && !contact.getDisplayName().equals("")) {
                Drawable placeholderImage = new BitmapDrawable(context.getResources(), bm);
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .resetViewBeforeLoading(true)
                        .showImageOnLoading(placeholderImage)
                        .showImageForEmptyUri(placeholderImage)
                        .showImageOnFail(placeholderImage)
                        .resetViewBeforeLoading(true)
                        .build();
                ImageLoader.getInstance().displayImage(contact.getDisplayName(), imageView, options);
            } else {
                imageView.setImageBitmap(bm);
            }
        }
    }

    /**
     * Initials are the first two characters of the name, upper-cased, or "" when the name is
     * shorter. Only an avatarPath equal to "" shows the bitmap directly. A null path goes to
     * ImageLoader, which shows the placeholder through showImageForEmptyUri.
     */
    public static void displayChatAvatar(Context context, ContactGroup chat,
                                         ImageView imageView) {
        if (chat != null) {
            String initials = "";
            if (chat.name != null && chat.name.length() >= 2) {
                initials = chat.name.substring(0, 2).toUpperCase();
            }
            Bitmap bm = createAvatarBitmap(initials, chat.groupId);

            //check if path is not empty
            if (chat.avatarPath != null && chat.avatarPath.equals("")) {
                imageView.setImageBitmap(bm);
            } else {
                Drawable placeholderImage = new BitmapDrawable(context.getResources(), bm);
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .resetViewBeforeLoading(true)
                        .showImageOnLoading(placeholderImage)
                        .showImageForEmptyUri(placeholderImage)
                        .showImageOnFail(placeholderImage)
                        .resetViewBeforeLoading(true)
                        .build();
                ImageLoader.getInstance().displayImage(chat.avatarPath, imageView, options);
            }
        }
    }

    /**
     * Initials: with two or more words, the first character of the first word (case kept) plus the
     * upper-cased first character of the last word, so "Dev Team" gives "DT". One word gives its
     * first two characters upper-cased, or one if that is all there is. The large bitmap, coloured
     * by groupId, backs the avatarPath load.
     */
    public static void displayChatAvatarInitials(Context context, ContactGroup chat,
                                                 ImageView imageView) {
        if (chat != null) {
            String initials = "";
            if (chat.name != null && chat.name.length() >= 0) {
                String[] names = chat.name.trim().split("\\s+");
                if (names.length > 1) {
                    initials = names[0].substring(0, 1);
                    initials += names[names.length - 1].substring(0, 1).toUpperCase();
                } else if (chat.name.length() >= 2) {
                    initials = chat.name.substring(0, 2).toUpperCase();
                } else if (chat.name.length() > 0) {
                    initials = chat.name.substring(0, 1).toUpperCase();
                }
            }
            Bitmap bm = createLargeAvatarBitmap(initials, chat.groupId);

            //check if path is not empty
            if (chat.avatarPath != null && chat.avatarPath.equals("")) {
                imageView.setImageBitmap(bm);
            } else {
                Drawable placeholderImage = new BitmapDrawable(context.getResources(), bm);
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .resetViewBeforeLoading(true)
                        .showImageOnLoading(placeholderImage)
                        .showImageForEmptyUri(placeholderImage)
                        .showImageOnFail(placeholderImage)
                        .resetViewBeforeLoading(true)
                        .build();
                ImageLoader.getInstance().displayImage(chat.avatarPath, imageView, options);
            }
        }
    }

    /**
     * Same initials rules and loading path as displayChatAvatarInitials, applied to a room. The
     * colour comes from room.id and the URL from room.avatar.
     */
    public static void displayRoomAvatar(Context context, AzRoom room,
                                         ImageView imageView) {
        if (room != null) {
            String initials = "";
            if (room.name != null && room.name.length() >= 0) {
                String[] names = room.name.trim().split("\\s+");
                if (names.length > 1) {
                    initials = names[0].substring(0, 1);
                    initials += names[names.length - 1].substring(0, 1).toUpperCase();
                } else if (room.name.length() >= 2) {
                    initials = room.name.substring(0, 2).toUpperCase();
                } else if (room.name.length() > 0) {
                    initials = room.name.substring(0, 1).toUpperCase();
                }
            }
            Bitmap bm = createLargeAvatarBitmap(initials, room.id);

            //check if path is not empty
            if (room.avatar != null && room.avatar.equals("")) {
                imageView.setImageBitmap(bm);
            } else {
                Drawable placeholderImage = new BitmapDrawable(context.getResources(), bm);
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .resetViewBeforeLoading(true)
                        .showImageOnLoading(placeholderImage)
                        .showImageForEmptyUri(placeholderImage)
                        .showImageOnFail(placeholderImage)
                        .resetViewBeforeLoading(true)
                        .build();
                ImageLoader.getInstance().displayImage(room.avatar, imageView, options);
            }
        }
    }

    /**
     * The same file icon drawable covers loading, empty URL and failure, so the view is never
     * blank while the icon URL loads.
     */
    public static void displayFileIcon(String fileIconUrl, ImageView imageView) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.azstack_ic_file_jpg)
                .showImageForEmptyUri(R.drawable.azstack_ic_file_jpg)
                .showImageOnFail(R.drawable.azstack_ic_file_jpg)
                .resetViewBeforeLoading(true)
                .build();
        ImageLoader.getInstance().displayImage(fileIconUrl, imageView, options);
    }

    /**
     * A white colour resource is the placeholder for loading, empty and failed states.
     * resetViewBeforeLoading clears whatever a recycled view showed before.
     */
    public static void displayPlaceholderImage(String url, ImageView imageView) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.color.azstack_white)
                .showImageForEmptyUri(R.color.azstack_white)
                .showImageOnFail(R.color.azstack_white)
                .resetViewBeforeLoading(true)
                .build();

        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    /**
     * Both branches read the trimmed pinyin, so a null pinyin gives "". With two or more words, it
     * takes the first letters of the first and last words: "red fox" gives "RF". A single word of
     * two or more characters gives its first two, so "bob" gives "BO". A one-character name gives
     * itself. The result is upper-cased.
     */
    private static String getContactInitials(AzContact contact) {
        String initials = "";
        String name = null;
        if (contact.getPinyin() != null) {
            name = contact.getPinyin().trim();
        } else if (contact.getPinyin() != null) {
            name = contact.getPinyin().trim();
        }

        if (name != null) {
            String[] names = name.split("\\s+");
            if (names.length > 1) {
                initials = names[0].substring(0, 1);
                initials += names[names.length - 1].substring(0, 1);
            } else if (name.length() >= 2) {
                initials = name.substring(0, 2);
            } else if (name.length() > 0) {
                initials = name.substring(0, 1);
            }
        }

        return initials.toUpperCase();
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the horizontal physical DPI over the 160-dpi baseline and rounds. Example:
        // xdpi 320 turns 10 dp into 20 px. Because xdpi is the measured DPI rather than the
        // density bucket, results can differ slightly between devices in the same bucket.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * A null path is ignored. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the
     * application context, start the viewer.
     */
    public static void openPhotoViewer(Context c, String photoPath) {
        if (photoPath != null) {
            Intent openPhotoIntent = new Intent(c, ViewPhotoActivity.class);
            openPhotoIntent.putExtra("photo_path", photoPath);
            openPhotoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(openPhotoIntent);
        }
    }

    /**
     * Derives a MIME type from the extension and asks the system for an ACTION_VIEW handler.
     * Example: "/files/Report.PDF" gives ".PDF", then "pdf", then the MIME type for PDF. Every
     * failure shows the same "no handler" toast: no installed handler, or a name without a dot
     * (ext stays null and the substring call throws).
     */
    public static void openFile(String filePath) {
        try {
            File url = new File(filePath);
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent();
            newIntent.setAction(android.content.Intent.ACTION_VIEW);
            String urlStr = url.toString();
            // A query string is cut off at "?" before the extension is searched, so "a.jpg?x=1"
            // still yields ".jpg".
            if (urlStr.indexOf("?") >= 0) urlStr = urlStr.substring(0, urlStr.indexOf("?"));

            String ext = null;
            if (urlStr.lastIndexOf(".") == -1) {
                ext = null;
            } else {
                String ext1 = urlStr.substring(urlStr.lastIndexOf("."));
                // Anything from a "%" or "/" onward is dropped, so text after the last dot that
                // runs into an escape or a path separator does not become part of the extension.
                if (ext1.indexOf("%") >= 0) ext1 = ext1.substring(0, ext1.indexOf("%"));
                if (ext1.indexOf("/") >= 0) ext1 = ext1.substring(0, ext1.indexOf("/"));
                ext = ext1.toLowerCase();
            }

            // substring(1) removes the leading dot, because MimeTypeMap expects an extension
            // without it. An unknown extension gives a null type, which is still passed to the
            // intent.
            String mimeType = myMime.getMimeTypeFromExtension(ext.substring(1));
            newIntent.setDataAndType(Uri.fromFile(url), mimeType);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppState.appContext.startActivity(newIntent);
        } catch (ActivityNotFoundException e) { // if user doesn't have an app can open this file
            showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.azstack_no_handle_for_file));
        } catch (Exception e) {
            showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.azstack_no_handle_for_file));
        }
    }

    /**
     * Disables the keyguard, acquires a full wake lock with ACQUIRE_CAUSES_WAKEUP to switch the
     * screen on, and releases it at once. ON_AFTER_RELEASE keeps the screen lit briefly after the
     * release. The keyguard is then re-enabled. Any exception, including a missing permission, is
     * printed and ignored.
     */
    @SuppressLint("Wakelock")
    public static void wakeUpScreen(Context context) {
        try {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("MyKeyguardLock");
            keyguardLock.disableKeyguard();

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                wakeLock.release();
            }
            keyguardLock.reenableKeyguard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the friend array from the client's user listener. It returns an empty list when the
     * client or listener is null. Each entry maps as: vStackUserId to remark, name to pinyin,
     * avatar to displayName, lastVisitDate to timestamp. avatar and lastVisitDate are optional (""
     * and 0). A missing name or vStackUserId stops parsing, and the contacts read so far are
     * returned.
     */
    public static List<AzContact> loadFriendContacts() {
        List<AzContact> friends = new ArrayList<>();

        VStackClient client = VStackClient.getInstance();
        if(client == null || client.getUserListener() == null) {
            return friends;
        }

        JSONArray jsonArray = VStackClient.getInstance().getUserListener().getListFriend();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject contact = jsonArray.getJSONObject(i);
                String name = contact.getString("name");
                String userId = contact.getString("vStackUserId");
                String avatar = contact.optString("avatar");
                long lastVisit = contact.optLong("lastVisitDate");

                AzContact c = new AzContact();
                c.remark = userId;
                c.setPinyin(name);
                c.displayName = avatar;
                c.timestamp = lastVisit;
                friends.add(c);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return friends;
    }

    /**
     * Keeps conversations whose normalized icon (the name shown in the list) or last content
     * contains the normalized word, ignoring case. A null or blank word returns an empty list.
     * Conversations with both fields null are dropped.
     */
    public static List<Conversation> filterConversations(List<Conversation> conversations, String word) {
        List<Conversation> filteredConversations = new ArrayList<>();
        if (conversations == null || conversations.size() == 0 || (word == null) || word.trim().length() == 0) {
            return filteredConversations;
        }

        for (int i = 0; i < conversations.size(); i++) {
            Conversation conversation = conversations.get(i);
            String name = conversation.icon;
            String text = conversation.lastContent;

            name = NameFormatter.normalize(name);
            text = NameFormatter.normalize(text);
            word = NameFormatter.normalize(word);

            if ((name != null && name.toLowerCase().contains(word.toLowerCase())) ||
                    ((text != null && (text.toLowerCase().contains(word.toLowerCase()))))) {
                filteredConversations.add(conversation);
            }
        }

        return filteredConversations;
    }

    /**
     * Keeps broadcasts whose normalized name contains the normalized word, ignoring case. An empty
     * or blank word, or an empty input list, returns an empty result.
     */
    public static List<Broadcast> filterBroadcasts(List<Broadcast> broadcasts, String word) {
        List<Broadcast> filteredBroadcasts = new ArrayList<>();
        if (broadcasts == null || broadcasts.size() == 0 || (word == null) || word.trim().length() == 0) {
            return filteredBroadcasts;
        }

        for (int i = 0; i < broadcasts.size(); i++) {
            Broadcast broadcast = broadcasts.get(i);
            String name = broadcast.name;

            name = NameFormatter.normalize(name);
            word = NameFormatter.normalize(word);

            if ((name != null && name.toLowerCase().contains(word.toLowerCase()))) {
                filteredBroadcasts.add(broadcast);
            }
        }

        return filteredBroadcasts;
    }

    /**
     * Searches the content field of each file after normalization, ignoring case. Null content
     * never matches, and a blank word returns an empty list.
     */
    public static List<IMFile> filterFiles(List<IMFile> files, String word) {
        List<IMFile> filteredFiles = new ArrayList<>();
        if (files == null || files.size() == 0 || (word == null) || word.trim().length() == 0) {
            return filteredFiles;
        }

        for (int i = 0; i < files.size(); i++) {
            IMFile file = files.get(i);
            String name = file.content;

            name = NameFormatter.normalize(name);
            word = NameFormatter.normalize(word);

            if (name != null && name.toLowerCase().contains(word.toLowerCase())) {
                filteredFiles.add(file);
            }
        }

        return filteredFiles;
    }

    /**
     * Tears down the session in order. It closes the connection and notifies the listener, resets
     * connected and authenticated flags and the master host and port, and drops queued outgoing
     * packets. It then deletes all rows from the message and contact databases, clears sync maps
     * and caches, and wipes the memory and disk image caches. Finally it clears the shared
     * preference file and cancels all notifications. The database tables themselves remain; only
     * their rows are removed.
     */
    public static void logout() {
        if (SessionManager.connection != null) {
            ClientHandler handler = (ClientHandler) SessionManager.connection.handler;
            if (handler != null) {
                // reconnecting is turned off before closeAll, so the handler already sees the flag
                // cleared when the connection goes down.
                handler.reconnecting = false;
            }
            SessionManager.connection.closeAll();

            // The disconnect callback fires only when a connection existed and a listener is set.
            if (VStackClient.getInstance().getConnectListener() != null)
                VStackClient.getInstance().getConnectListener().onConnectionDisconnected(VStackClient.getInstance());
        }

        VStackClient.getInstance().setConnected(false);
        VStackClient.getInstance().setAuthenticated(false);

        SessionManager.masterPort = 0;
        SessionManager.masterHost = null;

        // Packets still waiting in the sender queue are discarded, so nothing from this session
        // goes out after the next login.
        PacketSender.getInstance().outgoingQueue.clear();

        Context ctx = AppState.appContext;
        AppState.idByName.clear();

        //delete all data from sqlite
        SQLiteDatabase db = AppState.messageDao.getWritableDatabase();
        // Plain DELETE statements empty each table but keep the schema, so the DAOs can write
        // again straight away after the next login.
        db.execSQL("DELETE FROM messages");
        db.execSQL("DELETE FROM attachment");
        db.execSQL("DELETE FROM conversations_v2");
        db.execSQL("DELETE FROM packets");
        db.execSQL("DELETE FROM files");

        SQLiteDatabase db2 = AppState.contactDao.getWritableDatabase();
        db2.execSQL("DELETE FROM blocks");
        db2.execSQL("DELETE FROM groups");
        db2.execSQL("DELETE FROM contacts");
        db2.execSQL("DELETE FROM broadcasts");

        //clear cache
        MessageSyncHandler.lastEventTimes.clear();
        MessageSyncHandler.pendingCallbacks.clear();
        ConversationListSyncHandler.pendingChatKeys.clear();

        //conversation cache
        ConversationCache conversationCache = ConversationCache.Holder.getInstance();
        conversationCache.conversations.clear();
        conversationCache.unreadCounts.clear();
        //contact cache
        ContactIdCache cache = ContactIdCache.getInstance();
        cache.contactsById.clear();
        cache.contactsByAppUserId.clear();
        //task cache
        TaskCache.Holder.getInstance().tasks.clear();
        //message cache
        MessageCache cache3 = MessageCache.Holder.getInstance();
        cache3.messages.clear();
        cache3.results.clear();
        //room info cache
        RoomInfoCache.Holder.getInstance().rooms.clear();
        //int pair cache
        IntPairCache.Holder.getInstance().values.clear();

        //clear all image cache
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();

        //clear preference
        SharedPreferences p = ctx.getSharedPreferences("com.azstack.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.clear();
        // commit writes the cleared preferences synchronously, so the file is empty before logout
        // returns.
        editor.commit();

        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        UserInfoWaitQueue.clearAll();
    }

    /**
     * Maps stored conversation fields to the public model: type becomes the id, icon the name,
     * lastContent the text, updateTime the modified time. count becomes the last message state and
     * unread the last message type, because saveAndSendMessage writes message.state into count and
     * message.type into unread.
     */
    public static VStackConversation toVStackConversation(Conversation conversation) {
        VStackConversation vStackConversation = new VStackConversation();
        vStackConversation.setLastMessageState(conversation.count);
        vStackConversation.setId(conversation.type);
        vStackConversation.setName(conversation.icon);
        vStackConversation.setText(conversation.lastContent);
        vStackConversation.setModified(conversation.updateTime);
        vStackConversation.setTotalUnreadMessage(conversation.getUnreadBadge());
        vStackConversation.setLastMessageState(conversation.count);
        vStackConversation.setLastMessageType(conversation.unread);
        return vStackConversation;
    }

    /**
     * Maps reused message fields to the public model according to how saveAndSendMessage and the
     * session calls fill them. errorCode is the sticker category and title the sticker name.
     * orientation is the file size and progress the audio duration. url and thumbUrl are latitude
     * and longitude. sequence becomes the id and peerId the conversation id.
     */
    public static VStackMessage toVStackMessage(IMMessage message) {
        VStackMessage msg = new VStackMessage();
        msg.setText(message.content);
        msg.setState(message.state);
        msg.setId(message.sequence);
        msg.setRead(message.state);
        msg.setCreated(message.time);
        msg.setConversationId(message.peerId);
        msg.setType(message.type);
        msg.setStickerCatId(message.errorCode);
        msg.setStickerName(message.title);
        msg.setFileUrl(message.source);
        msg.setFilePath(message.fileName);
        msg.setFileSize(message.orientation);
        msg.setAudioDuration(message.progress);
        msg.setLocationLat(message.url);
        msg.setLocationLng(message.thumbUrl);
        return msg;
    }

    /**
     * remark holds the string user id that loadFriendContacts copied from vStackUserId. The pinyin
     * becomes the name and displayName the avatar URL.
     */
    public static VStackContact toVStackContact(AzContact contact) {
        VStackContact mContact = new VStackContact();
        mContact.setAzStackUserId(contact.remark);
        mContact.setUserId(contact.userId);
        mContact.setName(contact.getPinyin());
        mContact.setAvatar(contact.getDisplayName());
        return mContact;
    }

    /**
     * Resends a queued message through VStackClient's public send methods, grouped by type. Text
     * uses 1, 2, 18 and 19; stickers 9 and 10; files 3, 4, 11, 14 and 15; audio 7, 8 and 12;
     * locations 5 and 6. Other types are not sent. A chatType of 1 sends to the user named by
     * stackEntry.title; any other value sends to the group stackEntry.kind.
     */
    public static void sendPendingMessage(StackEntry stackEntry, int chatType) {
        int type = stackEntry.message.getType();
        if (type == 1 || type == 18 || type == 2 || type == 19) {
            if (chatType == 1) {
                VStackClient.getInstance().sendTextToUser(stackEntry.title,
                        stackEntry.message.getText(),
                        stackEntry.message.getCreated());
            } else {
                VStackClient.getInstance().sendTextToGroup(stackEntry.kind,
                        stackEntry.message.getText(),
                        stackEntry.message.getCreated());
            }
        } else if (type == 9 || type == 10) {
            if (chatType == 1) {
                VStackClient.getInstance().sendStickerToUser(stackEntry.title,
                        stackEntry.message.getStickerCatId(),
                        stackEntry.message.getStickerName());
            } else {
                VStackClient.getInstance().sendStickerToGroup(stackEntry.kind,
                        stackEntry.message.getStickerCatId(),
                        stackEntry.message.getStickerName());
            }
        } else if (type == 4 || type == 3 || type == 11 || type == 14 || type == 15) {
            if (chatType == 1) {
                VStackClient.getInstance().sendFileToUser(stackEntry.title,
                        stackEntry.message.getText(),
                        stackEntry.message.getFilePath());
            } else {
                VStackClient.getInstance().sendFileToGroup(stackEntry.kind,
                        stackEntry.message.getText(),
                        stackEntry.message.getFilePath());
            }
        } else if (type == 8 || type == 7 || type == 12) {
            if (chatType == 1) {
                VStackClient.getInstance().sendAudioToUser(stackEntry.title,
                        stackEntry.message.getAudioDuration(),
                        stackEntry.message.getFilePath());
            } else {
                VStackClient.getInstance().sendAudioToGroup(stackEntry.kind,
                        stackEntry.message.getAudioDuration(),
                        stackEntry.message.getFilePath());
            }
        } else if (type == 5 || type == 6) {
            if (chatType == 1) {
                VStackClient.getInstance().sendLocationToUser(stackEntry.title,
                        stackEntry.message.getText(),
                        stackEntry.message.getLocationLat(),
                        stackEntry.message.getLocationLng());
            } else {
                VStackClient.getInstance().sendLocationToGroup(stackEntry.kind,
                        stackEntry.message.getText(),
                        stackEntry.message.getLocationLat(),
                        stackEntry.message.getLocationLng());
            }
        }
    }

    /**
     * Wraps every Patterns.WEB_URL match in a LinkSpan over the same character range.
     * LinkMovementMethod makes those spans react to taps. setMovementMethod itself makes a
     * TextView focusable, so focusable is reset to false afterward.
     */
    public static void linkifyText(TextView view, String text) {
        SpannableString spannableString = new SpannableString(text);
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            int start = matcher.start(0);
            int end = matcher.end(0);
            //Create a span with the url
            String url = text.substring(start, end);
            LinkSpan span = new LinkSpan(url);
            spannableString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setLinksClickable(true);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setFocusable(false);
        view.setText(spannableString);
    }

    /**
     * Same as the two-argument version, but adds link spans to a spannable the caller built, which
     * may already hold other spans. Match offsets come from text, so text must contain the same
     * characters as spannableString.
     */
    public static void linkifyText(TextView view, String text, SpannableString spannableString) {
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            int start = matcher.start(0);
            int end = matcher.end(0);
            //Create a span with the url
            String url = text.substring(start, end);
            LinkSpan span = new LinkSpan(url);
            spannableString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setLinksClickable(true);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setFocusable(false);
        view.setText(spannableString);
    }

    /**
     * Saves the message locally, creates or updates its conversation, then sends it. The next
     * value of AppState.localMessageId becomes the local msgId.
     */
    public static void saveAndSendMessage(IMMessage message, int partnerId, int chatType) {
        // The counter is incremented before use, so the first message after start gets 1 more than
        // the stored value. That number is copied into message.sequence and the conversation's top
        // field below.
        AppState.localMessageId++;

        int conversationId = 0;
        Date date = new Date();

        // This fixed-width timestamp becomes localPath and draft, the keys that the sort methods
        // compare as strings and that formatChatDate and formatConversationDate parse.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String timestamp = sdf.format(date);

        //update to conversation
        boolean existing = false;
        int type = message.type;

        // Collapses type variants into one type per kind before saving: 7, 8 and 12 become 7; 14
        // and 15 become 14; 9 and 10 become 9; 3, 4 and 11 become 3; 5 and 6 become 5. Other types
        // keep their value, and only type 1 among them is sent below. Example: type 8 is stored as
        // 7 and sent as a file with kind argument 2.
        if (type == 12 || type == 8 || type == 7) {
            message.type = 7;
        } else if (type == 14 || type == 15) {
            message.type = 14;
        } else if (type == 9 || type == 10) {
            message.type = 9;
        } else if (type == 11 || type == 3 || type == 4) {
            message.type = 3;
        } else if (type == 5 || type == 6) {
            message.type = 5;
        }

        message.senderId = AppState.currentUserId;
        message.direction = chatType;
        message.senderId = AppState.currentUserId;
        message.receiverId = partnerId;
        message.localPath = timestamp;
        message.sequence = AppState.localMessageId;
        message.state = 1;
        message.setState(1);
        message.sendStatus = 2;
        message.mimeType = DateHelper.formatHourMinute(date);
        message.width = AppState.currentUserId;
        message.time = date.getTime();
        // Looks up an existing conversation for this partner and chat type. Its type field holds
        // the conversation id, which is reused so the message is attached to the existing row.
        Conversation conversation = AppState.messageDao.getConversation(partnerId, chatType);
        if (conversation != null) {
            conversationId = conversation.type;
            existing = true;
        } else {
            conversation = new Conversation();
        }

        // Fields of the conversation row: draft holds the timestamp used by
        // sortConversationsByTime, unread the message type, unreadCount the chat type, top the
        // local sequence, and count the message state. toVStackConversation reads type and count
        // back as the last message type and state.
        conversation.peerId = message.receiverId;
        conversation.lastContent = message.content;
        conversation.draft = message.localPath;
        conversation.unread = message.type;
        conversation.unreadCount = chatType;
        conversation.top = message.sequence;
        conversation.status = 1;
        conversation.remark = formatConversationDate(message.localPath, AppState.appContext);
        conversation.count = message.state;
        // A new conversation must be inserted before the message, because insertConversation
        // returns the id that is written into message.peerId. Saving the message first would leave
        // it without a conversation id.
        if (existing) {
            AppState.messageDao.updateConversation(conversation);
        } else {
            conversationId = AppState.messageDao.insertConversation(conversation);
        }
        //save to message
        message.peerId = conversationId;
        AppState.messageDao.insertMessage(message);

        // Chat type 1 goes to one-to-one sends, 3 to group sends and 2 to room sends. The room
        // path exists only for types 3, 7, 14 and 5. Text and stickers with chat type 2, or any
        // other chat type, are saved locally but not sent here.
        if (message.type == 1) {
            if (chatType == 1) {
                AppState.sessionManager.forwardMessage(message);
            } else if (chatType == 3) {
                AppState.sessionManager.sendGroupTextMessage(message, "");
            }
        } else if (message.type == 3) {
            if (chatType == 1) {
                // The last argument differs by kind: 1 for type 3, 2 for type 7 and 8 for type 14.
                // content, orientation (the file size) and source are passed unchanged.
                AppState.sessionManager.sendFileMessage(message, message.content, message.orientation, message.source, 1);
            } else if (chatType == 3) {
                AppState.sessionManager.sendGroupFileMessage(message, message.content, message.orientation, message.source, 1, "");
            } else if (chatType == 2) {
                AppState.sessionManager.sendRoomMessage(message, partnerId);
            }
        } else if (message.type == 7) {
            if (chatType == 1) {
                AppState.sessionManager.sendFileMessage(message, message.content, message.orientation, message.source, 2);
            } else if (chatType == 3) {
                AppState.sessionManager.sendGroupFileMessage(message, message.content, message.orientation, message.source, 2, "");
            } else if (chatType == 2) {
                AppState.sessionManager.sendRoomMessage(message, partnerId);
            }
        } else if (message.type == 14) {
            if (chatType == 1) {
                AppState.sessionManager.sendFileMessage(message, message.content, message.orientation, message.source, 8);
            } else if (chatType == 3) {
                AppState.sessionManager.sendGroupFileMessage(message, message.content, message.orientation, message.source, 8, "");
            } else if (chatType == 2) {
                AppState.sessionManager.sendRoomMessage(message, partnerId);
            }
        } else if (message.type == 9) {
            if (chatType == 1) {
                // errorCode carries the sticker category and title the sticker name, matching the
                // mapping in toVStackMessage.
                AppState.sessionManager.sendStickerMessage(message, message.errorCode, message.title, 0, 0);
            } else if (chatType == 3) {
                AppState.sessionManager.sendGroupStickerMessage(message, message.errorCode, message.title, "", 0, 0);
            }
        } else if (message.type == 5) {
            if (chatType == 1) {
                AppState.sessionManager.sendLocationMessage(message);
            } else if (chatType == 3) {
                AppState.sessionManager.sendGroupLocationMessage(message, "");
            } else if (chatType == 2) {
                AppState.sessionManager.sendRoomMessage(message, partnerId);
            }
        }
    }

    /**
     * Copies the message into a new IMFile field by field, taking displayText from getDisplayText
     * rather than a raw field. The copy shares object references such as strings with the message.
     */
    public static IMFile convertToIMFile(IMMessage m) {
        IMFile f = new IMFile();
        f.messageId = m.messageId;
        f.peerId = m.peerId;
        f.senderId = m.senderId;
        f.receiverId = m.receiverId;
        f.type = m.type;
        f.sequence = m.sequence;
        f.state = m.state;
        f.priority = m.priority;
        f.localPath = m.localPath;
        f.thumbnail = m.thumbnail;
        f.content = m.content;
        f.duration = m.duration;
        f.fileName = m.fileName;
        f.mimeType = m.mimeType;
        f.md5 = m.md5;
        f.url = m.url;
        f.thumbUrl = m.thumbUrl;
        f.extra = m.extra;
        f.progress = m.progress;
        f.remoteUrl = m.remoteUrl;
        f.errorCode = m.errorCode;
        f.title = m.title;
        f.subtitle = m.subtitle;
        f.summary = m.summary;
        f.ext = m.ext;
        f.encrypted = m.encrypted;
        f.size = m.size;
        f.cachePath = m.cachePath;
        f.thumbPath = m.thumbPath;
        f.shareUrl = m.shareUrl;
        f.width = m.width;
        f.direction = m.direction;
        f.sendStatus = m.sendStatus;
        f.height = m.height;
        f.orientation = m.orientation;
        f.displayText = m.getDisplayText();
        f.bitrate = m.bitrate;
        f.tag = m.tag;
        f.source = m.source;
        f.owner = m.owner;
        f.time = m.time;
        f.remark = m.remark;
        f.hash = m.hash;
        f.version = m.version;
        f.read = m.read;
        f.deleted = m.deleted;
        f.hidden = m.hidden;

        // Fills in category only when it is still 0: types 3/4/11 give 2, 7/8/12 give 3, 14/15
        // give 1, and other types stay 0. The value is written into the source message m as well
        // as the copy.
        if (m.category == 0) {
            if (m.type == 3 || m.type == 4 || m.type == 11) {
                //image
                m.category = 2;
            } else if (m.type == 7 || m.type == 8 || m.type == 12) {
                //audio
                m.category = 3;
            } else if (m.type == 15 || m.type == 14) {
                m.category = 1;
            }
        }
        f.category = m.category;
        return f;
    }
}
