package com.ralvono.database.model;

/**
 * Plain holder. conversation and group stay null until assigned.
 */
public final class ConversationEntry {
    public Conversation conversation;
    public int kind;
    public String label;
    public int count;
    public ContactGroup group;
    public int position;
}
