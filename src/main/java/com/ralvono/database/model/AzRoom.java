package com.ralvono.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat room from the room list. Parcelable because the list travels as an Intent extra; the
 * Parcel constructor reads the fields in the order writeToParcel writes them.
 */
public class AzRoom implements Parcelable {
    public int id;
    public String name;
    public int count;
    public String description;
    public String avatar;
    /**
     * The last member update type (UPDATE_MEMBER_ROOM "type") received for this room.
     */
    public int f;

    public AzRoom() {
    }

    public AzRoom(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.count = in.readInt();
        this.description = in.readString();
        this.avatar = in.readString();
        this.f = in.readInt();
    }

    public static final Creator<AzRoom> CREATOR = new Creator<AzRoom>() {

        @Override
        public AzRoom createFromParcel(Parcel in) {
            return new AzRoom(in);
        }

        @Override
        public AzRoom[] newArray(int size) {
            return new AzRoom[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeString(description);
        dest.writeString(avatar);
        dest.writeInt(f);
    }
}
