/*
 * Process-wide map of AzContact objects keyed by their remark string; adding a contact replaces
 * any earlier one with an equal remark, and a null remark is accepted as a key.
 */
package com.ralvono.cache;

import com.ralvono.database.model.AzContact;

import java.util.HashMap;
import java.util.Map;

public final class ContactCache {
	
	private ContactCache(){
		contacts = new HashMap<String, AzContact>();
	}
	public Map<String, AzContact> contacts;
	
	public final void addContact(final AzContact contact){
		contacts.put(contact.remark, contact);
	}
	
	public static final class Holder{
		 private static final ContactCache instance = new ContactCache();

		 public static ContactCache getInstance() {
			 return instance;
		 }
	 }

}
