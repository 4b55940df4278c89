/*
 * Contact model that Android can pass around as a Parcelable. writeToParcel flattens the fields,
 * and the Parcel constructor, called through CREATOR, reads them back in the same order. The
 * getters for pinyin and displayName replace null with an empty string and store it, so callers
 * never get null from them.
 */
package com.ralvono.database.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AzContact implements Parcelable {
    public int contactId;
    public int userId;
    public String displayName = "";
    private String pinyin;
    public String phoneNumber;
    public int status;
    private boolean favorite;
    public int groupFlag;
    public int sourceType;
    public long timestamp;
    public String avatarUrl;
    public String remark;
    public int sequence;
    /**
     * Package-private, so only classes in this package, such as ContactGroup, can set it directly;
     * it is parcelled with the other fields.
     */
    boolean selected;
    public double weight;

    public AzContact() {
    }

    /**
     * Reads must match writeToParcel field for field, in both type and order; adding or moving a
     * field on one side only shifts every later value. weight is neither written nor read, so it
     * comes back as 0.0.
     */
    public AzContact(Parcel in) {
        this.contactId = in.readInt();
        this.userId = in.readInt();
        this.pinyin = in.readString();
        this.displayName = in.readString();
        this.phoneNumber = in.readString();
        this.status = in.readInt();
        // Booleans travel as ints: 1 means true and any other value means false.
        if (in.readInt() == 1) {
            favorite = true;
        } else {
            favorite = false;
        }
        this.groupFlag = in.readInt();
        this.sourceType = in.readInt();
        this.timestamp = in.readLong();
        this.avatarUrl = in.readString();
        if (in.readInt() == 1) {
            selected = true;
        } else {
            selected = false;
        }
        this.remark = in.readString();
        this.sequence = in.readInt();
    }

    public static final Creator<AzContact> CREATOR = new Creator<AzContact>() {

        @Override
        public AzContact createFromParcel(Parcel in) {
            return new AzContact(in);
        }

        @Override
        public AzContact[] newArray(int size) {
            return new AzContact[size];
        }
    };

    public final String getPinyin() {
        if (pinyin == null)
            pinyin = "";
        return pinyin;
    }

    public final void setPinyin(String pinyin) {
        this.pinyin = pinyin;
        this.phoneNumber = pinyin;
    }

    public final String getDisplayName() {
        if (displayName == null)
            displayName = "";
        return displayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(contactId);
        dest.writeInt(userId);
        dest.writeString(pinyin);
        dest.writeString(displayName);
        dest.writeString(phoneNumber);
        dest.writeInt(status);
        if (favorite) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(groupFlag);
        dest.writeInt(sourceType);
        dest.writeLong(timestamp);
        dest.writeString(avatarUrl);
        if (selected) dest.writeInt(1);
        else dest.writeInt(0);
        dest.writeString(remark);
        dest.writeInt(sequence);
    }
}
