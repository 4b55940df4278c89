/*
 * Conversation model that Android can parcel: writeToParcel writes every field, and the Parcel
 * constructor, used by CREATOR, reads them back in the same order. The unread badge is the one
 * field with a rule, since its getter and setter clamp negative values to 0.
 */
package com.ralvono.database.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Conversation implements Parcelable {
    public int type;
    public int peerId;
    public int flags;
    public String lastContent;
    public String draft;
    public int unread;
    /**
     * New conversations start with unreadCount 1 and status 2; the Parcel constructor overwrites
     * both with the parcelled values.
     */
    public int unreadCount = 1;
    public int top;
    public int status = 2;
    public int position;
    public String remark;
    private int unreadBadge;
    public String icon;
    public String title;
    private int sortOrder;
    public int count;
    public long createTime;
    public long updateTime;
    public int sticky;
    public long lastReadTime;

    public Conversation() {
    }

    /**
     * Each read mirrors a write in writeToParcel with the same type and position; a change on one
     * side alone misaligns every later field.
     */
    public Conversation(Parcel in) {
        this.type = in.readInt();
        this.peerId = in.readInt();
        this.flags = in.readInt();
        this.lastContent = in.readString();
        this.draft = in.readString();
        this.unread = in.readInt();
        this.unreadCount = in.readInt();
        this.top = in.readInt();
        this.status = in.readInt();
        this.position = in.readInt();
        this.remark = in.readString();
        this.unreadBadge = in.readInt();
        this.icon = in.readString();
        this.title = in.readString();
        this.sortOrder = in.readInt();
        this.count = in.readInt();
        this.createTime = in.readLong();
        this.updateTime = in.readLong();
        this.sticky = in.readInt();
        this.lastReadTime = in.readLong();
    }

    public final int getUnreadBadge() {
        // Repairs a negative value in place. Such a value can arrive through the Parcel
        // constructor, which stores the raw int without going through the setter.
        if (this.unreadBadge < 0)
            this.unreadBadge = 0;
        return this.unreadBadge;
    }

    public final void setUnreadBadge(int unreadBadge) {
        this.unreadBadge = unreadBadge < 0 ? 0 : unreadBadge;
    }

    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel source) {
            return new Conversation(source);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(peerId);
        // this. is required because the flags parameter of this method shadows the field; without
        // it the parcel flags would be written instead.
        dest.writeInt(this.flags);
        dest.writeString(lastContent);
        dest.writeString(draft);
        dest.writeInt(unread);
        dest.writeInt(unreadCount);
        dest.writeInt(top);
        dest.writeInt(status);
        dest.writeInt(position);
        dest.writeString(remark);
        dest.writeInt(unreadBadge);
        dest.writeString(icon);
        dest.writeString(title);
        dest.writeInt(sortOrder);
        dest.writeInt(count);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeInt(sticky);
        dest.writeLong(lastReadTime);
    }
}
