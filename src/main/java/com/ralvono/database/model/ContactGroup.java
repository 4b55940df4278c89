/*
 * Contact-group model that keeps its member list as a JSON array of ids in contactsJson and turns
 * it into AzContact objects on demand. getContacts resolves ids through ContactIdCache, marks the
 * owner's entry as selected and asks AzStackUtils about users it cannot find yet. setContacts goes
 * the other way: it stores the list and rewrites the JSON from each contact's userId. selectedIds
 * is a separate duplicate-free id list edited by selectId and deselectId, and getSize prefers the
 * explicit size field over counting the JSON.
 */
package com.ralvono.database.model;

import android.annotation.SuppressLint;

import com.ralvono.cache.ContactIdCache;
import com.ralvono.util.AzStackUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class ContactGroup {
    public static int TYPE_GROUP = 0x1;
    public static int TYPE_PRIVATE = 0x1;
    public static int STATE_NORMAL = 0x0;
    public static int STATE_IDLE = 0x0;

    public int groupId;
    public int ownerId;
    public String name = "";
    public String title;
    public String avatarPath = "";
    public String contactsJson = "";
    public int unread = 0;
    public int state = STATE_NORMAL;
    public int mode = STATE_IDLE;
    private List<AzContact> contacts = new ArrayList<>();
    public List<Integer> selectedIds = new ArrayList<>();

    public ContactGroup() {
    }

    public ContactGroup(int groupId, String name, int ownerId, String contacts, int state) {
        this.groupId = groupId;
        this.name = name;
        this.ownerId = ownerId;
        // avatarPath is set to null here, replacing the empty-string default.
        this.avatarPath = null;
        this.contactsJson = contacts;
        this.state = state;
    }

    /**
     * Same as the other constructor but leaves ownerId at 0, so getContacts marks a contact
     * selected only if its userId is 0.
     */
    public ContactGroup(int groupId, String name, String contacts, int state) {
        this.groupId = groupId;
        this.name = name;
        this.avatarPath = null;
        this.contactsJson = contacts;
        this.state = state;
    }

    public final boolean isNormal() {
        return state == STATE_NORMAL;
    }

    public final List<AzContact> getContacts() {
        // Builds the list from contactsJson while it holds fewer contacts than contactsJson lists.
        // Malformed JSON is logged and leaves the list as it was.
        try {
            JSONArray array = new JSONArray(this.contactsJson);
            if (this.contacts == null || this.contacts.size() < array.length()) {
                // Cleared before refilling so that contacts found by an earlier partial build are
                // not added twice.
                this.contacts.clear();
                for (int i = 0; i < array.length(); i++) {
                    int contactId = array.getInt(i);
                    // Ids missing from ContactIdCache are skipped and a user-info request is sent,
                    // so the list can be shorter than the JSON array until a later call.
                    AzContact ac = ContactIdCache.Holder.getInstance().getContactById(contactId);
                    if (ac != null) {
                        if (ac.userId == ownerId) ac.selected = true;
                        this.contacts.add(ac);
                    } else {
                        AzStackUtils.requestUserInfo(contactId);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.contacts;
    }

    @SuppressLint("UseValueOf")
    public final void selectId(int id) {
        Integer Id = new Integer(id);
        if (!selectedIds.contains(Id)) selectedIds.add(Id);
    }

    @SuppressLint("UseValueOf")
    public final void deselectId(int id) {
        Integer Id = new Integer(id);
        // contains and remove compare by value through Integer.equals; passing an Integer makes
        // remove drop that element rather than the entry at that index.
        if (selectedIds.contains(Id)) selectedIds.remove(Id);
    }

    public final void setContacts(List<AzContact> contacts) {
        if (contacts != null) {
            // The caller's list object itself is kept, not copied; a null argument leaves both the
            // list and the JSON unchanged.
            this.contacts = contacts;
            JSONArray array = new JSONArray();
            for (AzContact contact : contacts) {
                array.put(contact.userId);
            }
            this.contactsJson = array.toString();
        }
    }

    public int size;

    /**
     * Example: size 0 and contactsJson "[4,9,12]" give 3; if the JSON fails to parse, the
     * non-positive size itself is returned.
     */
    public final int getSize() {
        int ret = size;
        if (size > 0) {
            ret = size;
        } else {
            try {
                ret = new JSONArray(this.contactsJson).length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
