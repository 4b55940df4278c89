package com.ralvono.database.model;

/**
 * One entry of the call history list: the calls with one person, newest first, counted.
 */
public class Broadcast {
    public int messageId;
    public int userId;
    public String azStackUserId;
    public String name;
    public String displayName;
    public String avatar;
    public String phone;
    public String phoneNumber;
    public long created;
    public int type;
    public int status;
    public int count;
}
