/*
 * Chat file and message model that Android can parcel, with helpers that derive values from other
 * fields. The convenience constructor works out the conversation peer from AppState.currentUserId
 * and may change the type based on content length. getDisplayText and getCategory fill their
 * fields lazily from content and type and cache the result. writeToParcel and the Parcel
 * constructor, used by CREATOR, must handle the same fields in the same order.
 */
package com.ralvono.database.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvono.text.NameFormatter;
import com.ralvono.util.AppState;

public class IMFile implements Parcelable {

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
     * direction defaults to 1, and sendStatus, category and version default to 0 until set;
     * category 0 also marks "not yet derived" for getCategory.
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
     * read, deleted and hidden are not parcelled, so a copy rebuilt from a Parcel has all three
     * false.
     */
    public boolean read;
    public boolean deleted = false;
    public boolean hidden = false;

    public IMFile() {
    }

    /**
     * Example with currentUserId 5: (senderId 5, peerId 9) gives peerId 9 and receiverId 9;
     * (senderId 7, peerId 5) gives peerId 7 and receiverId 5. content must be non-null because its
     * length is read below.
     */
    public IMFile(int senderId, int peerId, String content, String cachePath, int type, int direction) {
        // When senderId equals AppState.currentUserId the peer is the passed peerId;
        // otherwise it is the sender.
        this.peerId = (senderId == AppState.currentUserId) ? peerId : senderId;
        this.senderId = senderId;
        this.receiverId = peerId;
        this.content = content;
        this.localPath = cachePath;
        this.type = type;
        this.direction = direction;
        // A 25-character content with type 1 becomes type 18; at 24 characters or fewer the passed
        // type is kept.
        if (content.length() > 24
                && type == 1) {
            this.type = 18;
        } else if (content.length() > 24
                && type == 19) {
            this.type = 19;
        }
    }

    public final void setState(int state) {
        // Any positive state collapses to 1, while zero and negatives are stored unchanged; for
        // example, 3 becomes 1 and -2 stays -2.
        this.state = (state > 0) ? 1 : state;
    }

    public final String getDisplayText() {
        // Computed from content only when displayText is null or empty, then cached. Once a
        // non-empty value is stored, later changes to content are not reflected.
        if (displayText == null) {
            displayText = NameFormatter.normalize(content);
        } else if (displayText.length() == 0) {
            displayText = NameFormatter.normalize(content);
        }
        return displayText;
    }

    /**
     * Mirrors writeToParcel read for read; the encrypted flag travels as an int where 1 is true
     * and anything else is false.
     */
    public IMFile(Parcel in) {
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
        // direction and sendStatus are interleaved with width and height in this order in both
        // methods; reordering one side only would swap their values.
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
        this.category = in.readInt();
        this.remark = in.readString();
        this.hash = in.readString();
        this.version = in.readInt();
    }

    public static final Creator<IMFile> CREATOR = new Creator<IMFile>() {
        @Override
        public IMFile createFromParcel(Parcel source) {
            return new IMFile(source);
        }

        @Override
        public IMFile[] newArray(int size) {
            return new IMFile[size];
        }
    };

    // derives the category from the type while it is still unset
    public final int getCategory() {
        // Types 3, 4 and 11 give 2; types 7, 8 and 12 give 3; types 14 and 15 give 1. Any other
        // type leaves 0, so the switch runs again on the next call. A category already set,
        // including one read from a Parcel, is not recomputed when type changes.
        if (category == 0) {
            switch (type) {
                case 3:
                case 4:
                case 11:
                    category = 2;
                    break;

                case 7:
                case 8:
                case 12:
                    category = 3;
                    break;

                case 15:
                case 14:
                    category = 1;
                    break;
            }
        }
        return category;
    }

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
        // Written as 1 or 0 to match the int comparison in the Parcel constructor.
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
