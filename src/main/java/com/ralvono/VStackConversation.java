package com.ralvono;

/**
 * A conversation as the SDK hands it to the host app.
 */
public class VStackConversation {

    private int id;
    private String name;
    private String text;
    private long modified;
    private int totalUnreadMessage;
    private int lastMessageState;
    private int lastMessageType;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setTotalUnreadMessage(int totalUnreadMessage) {
        this.totalUnreadMessage = totalUnreadMessage;
    }

    public void setLastMessageState(int lastMessageState) {
        this.lastMessageState = lastMessageState;
    }

    public void setLastMessageType(int lastMessageType) {
        this.lastMessageType = lastMessageType;
    }
}
