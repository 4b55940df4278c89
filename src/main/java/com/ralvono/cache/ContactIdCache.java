/*
 * Keeps a process-wide in-memory cache of contacts and fills it on demand from the contact DAO and
 * the "contacts" table. The single instance lives in the nested Holder and is created when Holder
 * is first loaded; both getInstance methods return it. Each lookup checks memory first and queries
 * the database on a miss. It stores any hit through cacheById, so a later lookup for the same key
 * skips the query.
 */
package com.ralvono.cache;

import android.database.Cursor;

import com.ralvono.database.model.AzContact;
import com.ralvono.util.AppState;

import java.util.HashMap;
import java.util.Map;

public final class ContactIdCache {

    public Map<Integer, AzContact> contactsById;
    public Map<String, AzContact> contactsByAppUserId;
    
    public static final class Holder {

        private static final ContactIdCache instance = new ContactIdCache();

        public static ContactIdCache getInstance() {
            return instance;
        }
    }

    public static ContactIdCache getInstance() {
        return Holder.instance;
    }
    
    private ContactIdCache() {
    	contactsById = new HashMap<Integer, AzContact>();
    	contactsByAppUserId = new HashMap<String, AzContact>();
    }
    
    /**
     * On a miss this queries AppState.contactDao by id. A null result is not cached, so a missing
     * contact is queried again on every call.
     */
    public AzContact getContactById(int id) {
        AzContact result = contactsById.get(id);
        if (result == null) {
            result = AppState.contactDao.getContact(id);
            if (result != null)
                cacheById(result);
        }
        return result;
    }
    
    public AzContact getContactByAppUserId(String appUserId) {
    	AzContact result = null;
    	if (contactsById != null) {
	    	// This is a linear scan over every cached value, comparing remark with appUserId, so
	    	// its cost grows with the cache size.
	    	for(Map.Entry<Integer, AzContact> entry: contactsById.entrySet()) {
	    		AzContact value = entry.getValue();
	    		if (value.remark != null && value.remark.equals(appUserId)) {
	    			return value;
	    		}
	    	}
    	}
    	
    	if (appUserId != null) {
    		Cursor cursor = AppState.contactDao.contactDb.query("contacts", null, "app_user_id = ?", new String[]{appUserId}, null, null, null);
    		if (cursor != null && cursor.moveToFirst()) {
    			result = new AzContact();
    			// Columns are read by position 0 to 6 from a query that selects all columns, so
    			// the mapping depends on the table's column order.
    			result.contactId = cursor.getInt(0);
    			result.userId = cursor.getInt(1);
    			result.remark = cursor.getString(2);
    			result.setPinyin(cursor.getString(3));
    			result.phoneNumber = cursor.getString(4);
    			result.displayName = cursor.getString(5);
    			result.sourceType = cursor.getInt(6);
    			if (!cursor.isClosed()) {
    				cursor.close();
    			}
    		}
    		if (cursor != null && !cursor.isClosed()) {
    			cursor.close();
    		}
    	}
    	
    	if (result != null)
    		cacheById(result);
        return result;
    }
        
    /**
     * The key is contact.userId, whatever id the caller looked up with.
     */
    public void cacheById(AzContact contact) {
        contactsById.put(contact.userId, contact);
    }
    
    public void cacheByAppUserId(AzContact contact) {
        contactsByAppUserId.put(contact.remark, contact);
    }
    
}
