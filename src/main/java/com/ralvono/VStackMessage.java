/*
 * Plain holder for one message: ids, text, state, type, read flag and creation time, plus the
 * optional sticker, file, audio and location fields. Each setter stores its argument unchanged and
 * each getter returns it, so the object keeps whatever mix of fields its creator filled and checks
 * none of them against type.
 */
package com.ralvono;

/**
 * A message as the SDK hands it to the host app.
 */
public class VStackMessage {

    private int id;
    private int conversationId;
    private String text;
    private int state;
    private int type;
    /**
     * read is an int, not a boolean; this class gives its values no meaning.
     */
    private int read;
    private long created;
    /**
     * Sticker fields, like the file and location ones, stay 0 or null on messages that don't carry
     * them.
     */
    private int stickerCatId;
    private String stickerName;
    private String fileUrl;
    private String filePath;
    /**
     * fileSize is a long and audioDuration a double; unset, both read 0.
     */
    private long fileSize;
    private double audioDuration;
    /**
     * Coordinates are kept as strings and never parsed here, so a getter returns exactly the text
     * that was set, or null.
     */
    private String locationLat;
    private String locationLng;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getConversationId() {
        return conversationId;
    }

    public void setConversationId(int conversationId) {
        this.conversationId = conversationId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public int getStickerCatId() {
        return stickerCatId;
    }

    public void setStickerCatId(int stickerCatId) {
        this.stickerCatId = stickerCatId;
    }

    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public double getAudioDuration() {
        return audioDuration;
    }

    public void setAudioDuration(double audioDuration) {
        this.audioDuration = audioDuration;
    }

    public String getLocationLat() {
        return locationLat;
    }

    public void setLocationLat(String locationLat) {
        this.locationLat = locationLat;
    }

    public String getLocationLng() {
        return locationLng;
    }

    public void setLocationLng(String locationLng) {
        this.locationLng = locationLng;
    }
}
