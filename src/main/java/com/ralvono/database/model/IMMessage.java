/*
 * Chat message model with the same field set, parcel layout, constructor rules for peer and type,
 * and lazy display text as IMFile, plus a starred flag; it has no category derivation.
 * writeToParcel and the Parcel constructor, reached through CREATOR, must stay in step field for
 * field.
 */
package com.ralvono.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvono.text.NameFormatter;
import com.ralvono.util.AppState;

public class IMMessage implements Parcelable {
    public int messageId;
    public int peerId;
    public int senderId;
    public int receiverId;
    public int type;
    public int sequence;
    public int state;
    public int priority;
    public String localPath;
    public String thumbnail;
    public String content;
    public int duration;
    public String fileName;
    public String mimeType;
    public String md5;
    public String url;
    public String thumbUrl;
    public String extra;
    public double progress;
    public String remoteUrl;
    public int errorCode;
    public String title;
    public String subtitle;
    public String summary;
    public String ext;
    public boolean encrypted;
    public long size;
    public String cachePath;
    public String thumbPath;
    public String shareUrl;
    public int width;
    /**
     * direction defaults to 1, and sendStatus, category and version default to 0. category is
     * parcelled, but nothing here derives it, so it holds whatever was assigned or read.
     */
    public int direction = 1;
    public int sendStatus = 0;
    public int height;
    public int orientation;
    public String displayText;
    public int bitrate;
    public String tag;
    public String source;
    public String owner;
    public long time;
    public int category = 0;
    public String remark;
    public String hash;
    public int version = 0;

    /**
     * read, starred, deleted and hidden are not parcelled; a copy built from a Parcel has all four
     * false.
     */
    public boolean read;
    public boolean starred;
    public boolean deleted = false;
    public boolean hidden = false;

    public IMMessage() {
    }

    /**
     * Example with currentUserId 3: (senderId 3, peerId 8) gives peerId 8 and receiverId 8;
     * (senderId 8, peerId 3) gives peerId 8 and receiverId 3. content must be non-null because its
     * length is read below.
     */
    public IMMessage(int senderId, int peerId, String content, String cachePath, int type, int direction) {
        // The peer is the passed peerId only when senderId equals AppState.currentUserId;
        // otherwise it is the sender.
        this.peerId = (senderId == AppState.currentUserId) ? peerId : senderId;
        this.senderId = senderId;
        this.receiverId = peerId;
        this.content = content;
        this.localPath = cachePath;
        this.type = type;
        this.direction = direction;
        // Type 1 with content longer than 24 characters becomes 18, as with a 30-character text;
        // content of exactly 24 characters keeps type 1.
        if (content.length() > 24
                && type == 1) {
            this.type = 18;
        } else if (content.length() > 24
                && type == 19) {
            this.type = 19;
        }
    }

    public final void setState(int state) {
        // Positive values collapse to 1 and zero or negatives are kept, so setState(5) stores 1
        // and setState(-1) stores -1.
        this.state = (state > 0) ? 1 : state;
    }

    public final String getDisplayText() {
        // Falls back to NameFormatter.normalize(content) when displayText is null or empty, and
        // caches the result. A non-empty value, including one read from a Parcel, is returned as
        // is.
        if (displayText == null) {
            displayText = NameFormatter.normalize(content);
        } else if (displayText.length() == 0) {
            displayText = NameFormatter.normalize(content);
        }
        return displayText;
    }

    /**
     * Reads in exactly the order writeToParcel writes; a field added to one method but not the
     * other shifts every value after it.
     */
    public IMMessage(Parcel in) {
        this.messageId = in.readInt();
        this.peerId = in.readInt();
        this.senderId = in.readInt();
        this.receiverId = in.readInt();
        this.type = in.readInt();
        this.sequence = in.readInt();
        this.state = in.readInt();
        this.priority = in.readInt();
        this.localPath = in.readString();
        this.thumbnail = in.readString();
        this.content = in.readString();
        this.duration = in.readInt();
        this.fileName = in.readString();
        this.mimeType = in.readString();
        this.md5 = in.readString();
        this.url = in.readString();
        this.thumbUrl = in.readString();
        this.extra = in.readString();
        this.progress = in.readDouble();
        this.remoteUrl = in.readString();
        this.errorCode = in.readInt();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.summary = in.readString();
        this.ext = in.readString();
        // encrypted is sent as an int, with 1 for true; any other int reads as false.
        if (in.readInt() == 1) {
            encrypted = true;
        } else {
            encrypted = false;
        }
        this.size = in.readLong();
        this.cachePath = in.readString();
        this.thumbPath = in.readString();
        this.shareUrl = in.readString();
        this.width = in.readInt();
        this.direction = in.readInt();
        this.height = in.readInt();
        this.sendStatus = in.readInt();
        this.orientation = in.readInt();
        this.displayText = in.readString();
        this.bitrate = in.readInt();
        this.tag = in.readString();
        this.source = in.readString();
        this.owner = in.readString();
        this.time = in.readLong();
        // category comes back as written, so a value set before parcelling survives the trip.
        this.category = in.readInt();
        this.remark = in.readString();
        this.hash = in.readString();
        this.version = in.readInt();
    }

    public static final Creator<IMMessage> CREATOR = new Creator<IMMessage>() {
        @Override
        public IMMessage createFromParcel(Parcel source) {
            return new IMMessage(source);
        }

        @Override
        public IMMessage[] newArray(int size) {
            return new IMMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(messageId);
        dest.writeInt(peerId);
        dest.writeInt(senderId);
        dest.writeInt(receiverId);
        dest.writeInt(type);
        dest.writeInt(sequence);
        dest.writeInt(state);
        dest.writeInt(priority);
        dest.writeString(localPath);
        dest.writeString(thumbnail);
        dest.writeString(content);
        dest.writeInt(duration);
        dest.writeString(fileName);
        dest.writeString(mimeType);
        dest.writeString(md5);
        dest.writeString(url);
        dest.writeString(thumbUrl);
        dest.writeString(extra);
        dest.writeDouble(progress);
        dest.writeString(remoteUrl);
        dest.writeInt(errorCode);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(summary);
        dest.writeString(ext);
        // Booleans are written as 1 or 0 because the reader compares against 1.
        if (encrypted) dest.writeInt(1);
        else dest.writeInt(0);
        dest.writeLong(size);
        dest.writeString(cachePath);
        dest.writeString(thumbPath);
        dest.writeString(shareUrl);
        dest.writeInt(width);
        dest.writeInt(direction);
        dest.writeInt(height);
        dest.writeInt(sendStatus);
        dest.writeInt(orientation);
        // displayText is parcelled as cached, possibly null; if it is null, getDisplayText on the
        // copy rebuilds it from content.
        dest.writeString(displayText);
        dest.writeInt(bitrate);
        dest.writeString(tag);
        dest.writeString(source);
        dest.writeString(owner);
        dest.writeLong(time);
        dest.writeInt(category);
        dest.writeString(remark);
        dest.writeString(hash);
        dest.writeInt(version);
    }
}
