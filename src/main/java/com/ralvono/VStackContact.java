/*
 * Plain holder for one contact's two ids, name and avatar, set and read with no checks, so an
 * unset userId reads 0 and unset strings read null.
 */
package com.ralvono;

/**
 * A contact as the SDK hands it to the host app.
 */
public class VStackContact {

    private String azStackUserId;
    private int userId;
    private String name;
    private String avatar;

    public void setAzStackUserId(String azStackUserId) {
        this.azStackUserId = azStackUserId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAzStackUserId() {
        return azStackUserId;
    }

    public int getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
