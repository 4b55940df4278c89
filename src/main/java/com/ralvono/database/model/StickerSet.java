package com.ralvono.database.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sticker pack from the sticker store list. Parcelable because it travels as an Intent extra;
 * the Parcel constructor reads the fields in the order writeToParcel writes them.
 */
public class StickerSet implements Parcelable {
    public int id;
    public String name;
    public String miniCover;
    public String fullCover;
    public String url;
    public boolean isDownloaded;

    public StickerSet() {
    }

    public StickerSet(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.miniCover = in.readString();
        this.fullCover = in.readString();
        this.url = in.readString();
        this.isDownloaded = in.readInt() == 1;
    }

    public static final Creator<StickerSet> CREATOR = new Creator<StickerSet>() {

        @Override
        public StickerSet createFromParcel(Parcel in) {
            return new StickerSet(in);
        }

        @Override
        public StickerSet[] newArray(int size) {
            return new StickerSet[size];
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
        dest.writeString(miniCover);
        dest.writeString(fullCover);
        dest.writeString(url);
        dest.writeInt(isDownloaded ? 1 : 0);
    }
}
