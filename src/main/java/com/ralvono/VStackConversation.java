/*
 * Plain holder for one conversation's id, name, text, modified time, unread total and last message
 * state and type; each setter stores its argument unchanged and each getter returns it, with no
 * derived values.
 */
package com.ralvono;

/**
 * A conversation as the SDK hands it to the host app.
 */
public class VStackConversation {

    private int id;
    private String name;
    private String text;
    /**
     * modified is a long while the other numbers are ints; a field never set keeps its Java
     * default, 0 for numbers and null for name and text.
     */
    private long modified;
    private int totalUnreadMessage;
    private int lastMessageState;
    private int lastMessageType;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public int getTotalUnreadMessage() {
        return totalUnreadMessage;
    }

    public void setTotalUnreadMessage(int totalUnreadMessage) {
        this.totalUnreadMessage = totalUnreadMessage;
    }

    public int getLastMessageState() {
        return lastMessageState;
    }

    public void setLastMessageState(int lastMessageState) {
        this.lastMessageState = lastMessageState;
    }

    public int getLastMessageType() {
        return lastMessageType;
    }

    public void setLastMessageType(int lastMessageType) {
        this.lastMessageType = lastMessageType;
    }
}
