/*
 * Keeps one SQLite file holding four tables (blocks, groups, contacts and broadcasts) behind a
 * lazily built singleton. Group and broadcast rows are both read into ContactGroup objects, and
 * block and contact rows into AzContact objects, with a column-to-field mapping that differs per
 * table. The list readers filter by membership state and, for groups, by the public_chat flag,
 * then sort in memory by a trimmed, lower-cased name. Writes are plain inserts or updates keyed on
 * an id column that has no unique constraint, so only saveBlock checks for an existing row first.
 * onCreate builds the schema, and onUpgrade adds the later tables and columns.
 */
package com.ralvono.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.database.schema.GroupSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserDatabase extends SQLiteOpenHelper {
	
	/**
	 * Writable handle opened in the constructor and used directly by the contact methods. The
	 * other methods call getWritableDatabase, which returns the helper's cached open database, so
	 * both paths use the same connection.
	 */
	public SQLiteDatabase contactDb;
	
	private static volatile UserDatabase instance = null;
	/**
	 * Double-checked locking on the volatile field builds the helper only once. The context passed
	 * on the first call is the one used, and contexts passed later are ignored.
	 */
	public static UserDatabase getInstance(Context context) {
		if (instance == null) {
			synchronized (UserDatabase.class) {
				if (instance == null) {
					instance = new UserDatabase(context);
				}
			}
		}
		return instance;
	}
	
	private UserDatabase(Context context) {
		// Version 3. Opening a file stamped with a lower version runs onUpgrade with that old
		// version, and a file with no schema runs onCreate.
		super(context, "azUserDb.db", null, 3);
		// Opening here makes the first getInstance call run onCreate or onUpgrade on the calling
		// thread.
		contactDb = getWritableDatabase();
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Starting from version 1, this block runs and then the version 3 block below also
			// runs, so a 1 to 3 upgrade adds all three group columns.
			if(oldVersion==1){
				db.execSQL("CREATE TABLE IF NOT EXISTS broadcasts(" + "id INTEGER PRIMARY KEY," + "broadcast_id INTEGER,"
						+ "name TEXT," + "admin_id TEXT," + "avatar_small TEXT," + "str_users TEXT,"
						+ "is_member_of_broadcast INTEGER," + "is_get_broadcast_info INTEGER" + ");");
				// The DEFAULT 0 gives existing groups public_chat = 0. After an upgrade they
				// therefore appear in getGroups and not in the public lists.
				db.execSQL("ALTER TABLE groups ADD COLUMN "+ GroupSchema.publicChat + " INTEGER DEFAULT 0");
				// Existing groups read back size 0 from this default until updateGroup writes a
				// count.
				db.execSQL("ALTER TABLE groups ADD COLUMN "+ GroupSchema.countMember + " INTEGER DEFAULT 0");
			}
			// This checks the target version, not the old one, so both 1 to 3 and 2 to 3 add tag.
			// All statements share one try, so if one throws (for example, adding a column that
			// already exists), the statements after it are skipped and the error is only printed.
			if(newVersion==3){
				db.execSQL("ALTER TABLE groups ADD COLUMN "+ GroupSchema.tag + " TEXT");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Upserts a block row keyed on user_id, with getBlock deciding between update and insert.
	 * getPinyin is stored in name, the display name in avatar_small, and sourceType in is_block.
	 */
	public final void saveBlock(AzContact user) {
		try {
			AzContact user2 = getBlock(user.userId);
			if (user2 != null) {
				try {
					SQLiteDatabase db = getWritableDatabase();
					String[] args = { String.valueOf(user.userId) };
					ContentValues values = new ContentValues();
					values.put("user_id", user.userId);
					values.put("name", user.getPinyin());
					// A null or empty display name is left out. An update then keeps the stored
					// avatar_small, and an insert leaves it NULL, which getBlock returns as a null
					// displayName.
					if(user.getDisplayName() != null && !user.getDisplayName().equals("")){
						values.put("avatar_small", user.getDisplayName());
					}
					values.put("is_block", user.sourceType);
					db.update("blocks", values, "user_id=?", args);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				try {
					SQLiteDatabase db = getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("user_id", user.userId);
					values.put("name", user.getPinyin());
					if(user.getDisplayName() != null && !user.getDisplayName().equals("")){
						values.put("avatar_small", user.getDisplayName());
					}
					values.put("is_block", user.sourceType);
					db.insert("blocks", null, values);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (NullPointerException e) {
			// A null user makes the first user.userId access throw and land here, so nothing is
			// written.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first row for userId, or null when there is none. The cursor is closed on both
	 * paths.
	 */
	private AzContact getBlock(int userId) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query("blocks", null, "user_id=?", new String[] { String.valueOf(userId) }, null,
				null, null);
		// Reads the columns back into the fields saveBlock took them from, so avatar_small becomes
		// displayName and is_block becomes sourceType.
		if (cursor != null && cursor.moveToFirst()) {
			String userName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			String avatar_small = cursor.getString(cursor.getColumnIndexOrThrow("avatar_small"));
			int is_block = cursor.getInt(cursor.getColumnIndexOrThrow("is_block"));
			// All values are already read, so the cursor can be closed before the AzContact is
			// built.
			if (!cursor.isClosed()) {
				cursor.close();
			}
			AzContact user = new AzContact();
			user.userId = userId;
			user.setPinyin(userName);
			user.displayName = avatar_small;
			user.sourceType = is_block;
			return user;
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return null;
	}

	public final int getBlockType(int userId) {
		AzContact user = getBlock(userId);
		// -1 means there is no row for this user. Any other value is the stored is_block, which
		// saveBlock wrote from sourceType.
		return user != null ? user.sourceType : -1;
	}
	/*-----------------------Group database------------------*/
	public final ContactGroup getGroup(int groupId) {
		// Returns the first row with this group_id, or null when there is none or a read throws.
		// unread is filled from public_chat, size from count_member and title from tag.
		ContactGroup group = null;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query("groups", null, "group_id = ?", new String[] { String.valueOf(groupId) }, null,
				null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				group = new ContactGroup();
				group.groupId = cursor.getInt(cursor.getColumnIndexOrThrow("group_id"));
				group.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				group.ownerId = cursor.getInt(cursor.getColumnIndexOrThrow("admin_id"));
				group.avatarPath = cursor.getString(cursor.getColumnIndexOrThrow("avatar_small"));
				group.contactsJson = cursor.getString(cursor.getColumnIndexOrThrow("str_users"));
				group.state = cursor.getInt(cursor.getColumnIndexOrThrow("is_member_of_group"));
				group.mode = cursor.getInt(cursor.getColumnIndexOrThrow("is_get_group_info"));
				group.unread = cursor.getInt(cursor.getColumnIndexOrThrow(GroupSchema.publicChat));
				group.size = cursor.getInt(cursor.getColumnIndexOrThrow(GroupSchema.countMember));
				group.title = cursor.getString(cursor.getColumnIndexOrThrow(GroupSchema.tag));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed column lookup, such as a column the file does not have, discards the partly
			// filled group instead of returning it.
			group = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return group;
	}

	/**
	 * Adds a row without checking for an existing group_id. With no unique constraint on that
	 * column, a second insert for the same id adds a second row, and getGroup then returns
	 * whichever row the query yields first. unread is written to public_chat, so it decides which
	 * list reader shows the group.
	 */
	public final void insertGroup(ContactGroup group) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("group_id", group.groupId);
		values.put("name", group.name);
		values.put("admin_id", group.ownerId);
		values.put("avatar_small", group.avatarPath);
		values.put("avatar_small", group.avatarPath);
		values.put("str_users", group.contactsJson);
		values.put("is_member_of_group", group.state);
		values.put("is_get_group_info", group.mode);
		values.put(GroupSchema.publicChat, group.unread);
		values.put(GroupSchema.countMember, group.size);
		values.put(GroupSchema.tag, group.title);
		db.insert("groups", null, values);
	}

	/**
	 * Rewrites every column except group_id on rows matching group.groupId. When no row matches,
	 * nothing is written and no row is inserted.
	 */
	public final void updateGroup(ContactGroup group) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = { String.valueOf(group.groupId) };
		ContentValues values = new ContentValues();
		values.put("name", group.name);
		values.put("admin_id", group.ownerId);
		values.put("avatar_small", group.avatarPath);
		values.put("str_users", group.contactsJson);
		values.put("is_member_of_group", group.state);
		values.put("is_get_group_info", group.mode);
		values.put(GroupSchema.publicChat, group.unread);
		values.put(GroupSchema.countMember, group.size);
		values.put(GroupSchema.tag, group.title);
		db.update("groups", values, "group_id = ?", args);
	}

	/**
	 * Lists groups whose membership state is STATE_NORMAL and whose public_chat is 0, sorted by
	 * name.
	 */
	public final List<ContactGroup> getGroups() {
		List<ContactGroup> groups = new ArrayList<ContactGroup>();
		SQLiteDatabase db = getWritableDatabase();
		// A NULL public_chat does not satisfy =0 or =1 in SQL, so such rows appear in none of the
		// three group lists.
		String selection = "is_member_of_group = ? AND " + GroupSchema.publicChat + " =0 ";
		String[] selectionArgs = { String.valueOf(ContactGroup.STATE_NORMAL) };
		Cursor cursor = db.query("groups", null, selection, selectionArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ContactGroup g = new ContactGroup();
					g.groupId = cursor.getInt(cursor.getColumnIndexOrThrow("group_id"));
					g.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					g.ownerId = cursor.getInt(cursor.getColumnIndexOrThrow("admin_id"));
					g.avatarPath = cursor.getString(cursor.getColumnIndexOrThrow("avatar_small"));
					g.contactsJson = cursor.getString(cursor.getColumnIndexOrThrow("str_users"));
					g.state = cursor.getInt(cursor.getColumnIndexOrThrow("is_member_of_group"));
					g.mode = cursor.getInt(cursor.getColumnIndexOrThrow("is_get_group_info"));
					g.unread = cursor.getInt(cursor.getColumnIndexOrThrow(GroupSchema.publicChat));
					g.size = cursor.getInt(cursor.getColumnIndexOrThrow(GroupSchema.countMember));
					g.title = cursor.getString(cursor.getColumnIndexOrThrow(GroupSchema.tag));
					groups.add(g);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// A null name compares as empty, a non-blank name is trimmed, and both are lower-cased in
		// the default locale and compared by UTF-16 code units. Example: "  Bob " becomes "bob"
		// and sorts after "alice", while a null name, compared as "", sorts first.
		Collections.sort(groups, new Comparator() {
			@Override
			public final int compare(Object lhs, Object rhs) {
				ContactGroup user1 = (ContactGroup) lhs;
				ContactGroup user2 = (ContactGroup) rhs;
				String name1 = user1.name;
				String name2 = user2.name;
				String tempName1 = name1;
				String tempName2 = name2;
				if (tempName1 == null) {
					name1 = "";
				} else {
					// A name made only of spaces is kept untrimmed, so "  " stays two spaces and
					// sorts after "" but before any letter.
					if (tempName1.trim().length() > 0) {
						name1 = tempName1.trim();
					}
				}
				name1 = name1.toLowerCase();
				if (tempName2 == null) {
					name2 = "";
				} else {
					if (tempName2.trim().length() > 0) {
						name2 = tempName2.trim();
					}
				}
				name2 = name2.toLowerCase();
				return name1.compareTo(name2);
			}
		});
		return groups;
	}
	/**
	 * Lists every group with public_chat 1, whatever its membership state. The selection has no
	 * placeholder, so the argument array is empty.
	 */
	public final List<ContactGroup> getPublicChatGroups() {
		List<ContactGroup> groups = new ArrayList<ContactGroup>();
		SQLiteDatabase db = getWritableDatabase();
		String selection = GroupSchema.publicChat + " =1 ";
		String[] selectionArgs = { };
		Cursor cursor = db.query("groups", null, selection, selectionArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ContactGroup g = new ContactGroup();
					g.groupId = cursor.getInt(cursor.getColumnIndexOrThrow("group_id"));
					g.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					g.ownerId = cursor.getInt(cursor.getColumnIndexOrThrow("admin_id"));
					g.avatarPath = cursor.getString(cursor.getColumnIndexOrThrow("avatar_small"));
					g.contactsJson = cursor.getString(cursor.getColumnIndexOrThrow("str_users"));
					g.state = cursor.getInt(cursor.getColumnIndexOrThrow("is_member_of_group"));
					g.mode = cursor.getInt(cursor.getColumnIndexOrThrow("is_get_group_info"));
					g.unread = cursor.getInt(cursor.getColumnIndexOrThrow(GroupSchema.publicChat));
					g.size = cursor.getInt(cursor.getColumnIndexOrThrow(GroupSchema.countMember));
					g.title = cursor.getString(cursor.getColumnIndexOrThrow(GroupSchema.tag));
					groups.add(g);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		Collections.sort(groups, new Comparator() {
			@Override
			public final int compare(Object lhs, Object rhs) {
				ContactGroup user1 = (ContactGroup) lhs;
				ContactGroup user2 = (ContactGroup) rhs;
				String name1 = user1.name;
				String name2 = user2.name;
				String tempName1 = name1;
				String tempName2 = name2;
				if (tempName1 == null) {
					name1 = "";
				} else {
					if (tempName1.trim().length() > 0) {
						name1 = tempName1.trim();
					}
				}
				name1 = name1.toLowerCase();
				if (tempName2 == null) {
					name2 = "";
				} else {
					if (tempName2.trim().length() > 0) {
						name2 = tempName2.trim();
					}
				}
				name2 = name2.toLowerCase();
				return name1.compareTo(name2);
			}
		});
		return groups;
	}
	/**
	 * Like getPublicChatGroups, but keeps only rows whose membership state is STATE_NORMAL.
	 */
	public final List<ContactGroup> getPublicGroups() {
		List<ContactGroup> groups = new ArrayList<ContactGroup>();
		SQLiteDatabase db = getWritableDatabase();
		String selection = GroupSchema.publicChat + " =1 AND is_member_of_group = ?";
		String[] selectionArgs = { String.valueOf(ContactGroup.STATE_NORMAL) };
		Cursor cursor = db.query("groups", null, selection, selectionArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ContactGroup g = new ContactGroup();
					g.groupId = cursor.getInt(cursor.getColumnIndexOrThrow("group_id"));
					g.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					g.ownerId = cursor.getInt(cursor.getColumnIndexOrThrow("admin_id"));
					g.avatarPath = cursor.getString(cursor.getColumnIndexOrThrow("avatar_small"));
					g.contactsJson = cursor.getString(cursor.getColumnIndexOrThrow("str_users"));
					g.state = cursor.getInt(cursor.getColumnIndexOrThrow("is_member_of_group"));
					g.mode = cursor.getInt(cursor.getColumnIndexOrThrow("is_get_group_info"));
					g.unread = cursor.getInt(cursor.getColumnIndexOrThrow(GroupSchema.publicChat));
					g.size = cursor.getInt(cursor.getColumnIndexOrThrow(GroupSchema.countMember));
					g.title = cursor.getString(cursor.getColumnIndexOrThrow(GroupSchema.tag));
					groups.add(g);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		Collections.sort(groups, new Comparator() {
			@Override
			public final int compare(Object lhs, Object rhs) {
				ContactGroup user1 = (ContactGroup) lhs;
				ContactGroup user2 = (ContactGroup) rhs;
				String name1 = user1.name;
				String name2 = user2.name;
				String tempName1 = name1;
				String tempName2 = name2;
				if (tempName1 == null) {
					name1 = "";
				} else {
					if (tempName1.trim().length() > 0) {
						name1 = tempName1.trim();
					}
				}
				name1 = name1.toLowerCase();
				if (tempName2 == null) {
					name2 = "";
				} else {
					if (tempName2.trim().length() > 0) {
						name2 = tempName2.trim();
					}
				}
				name2 = name2.toLowerCase();
				return name1.compareTo(name2);
			}
		});
		return groups;
	}


	/*---------------------Contact database-----------------*/
	public final void insertContact(AzContact user) {
		// Writes through contactDb with no check for an existing user_id. getPinyin fills both
		// name and name_ascii, remark goes to app_user_id, the display name to avatar, and
		// sourceType to block_type.
		ContentValues values = new ContentValues();
		values.put("user_id", user.userId);
		values.put("app_user_id", user.remark);
		values.put("name", user.getPinyin());
		values.put("name_ascii", user.getPinyin());
		values.put("avatar", user.getDisplayName());
		values.put("block_type", user.sourceType);
		contactDb.insert("contacts", null, values);
	}

	/**
	 * Reads the first matching row by column position, which relies on the column order in
	 * onCreate: 0 id, 1 user_id, 2 app_user_id, 3 name, 4 name_ascii, 5 avatar, 6 block_type.
	 * Returns null when no row matches.
	 */
	public final AzContact getContact(int userId) {
		AzContact user = null;
		String[] selectionArgs = { String.valueOf(userId) };
		Cursor cursor = contactDb.query("contacts", null, "user_id = ?", selectionArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				user = new AzContact();
				user.contactId = cursor.getInt(0);
				user.userId = cursor.getInt(1);
				user.remark = cursor.getString(2);
				user.setPinyin(cursor.getString(3));
				// Index 4 is name_ascii, which insertContact and updateContact fill from
				// getPinyin, so phoneNumber receives that value.
				user.phoneNumber = cursor.getString(4);
				user.displayName = cursor.getString(5);
				user.sourceType = cursor.getInt(6);
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return user;
	}

	/**
	 * Rewrites all contact columns, user_id included, on rows whose user_id matches. No row is
	 * inserted when none match.
	 */
	public final void updateContact(AzContact user) {
		String[] whereArgs = { String.valueOf(user.userId) };
		ContentValues values = new ContentValues();
		values.put("user_id", user.userId);
		values.put("app_user_id", user.remark);
		values.put("name", user.getPinyin());
		values.put("name_ascii", user.getPinyin());
		values.put("avatar", user.getDisplayName());
		values.put("block_type", user.sourceType);
		contactDb.update("contacts", values, "user_id = ?", whereArgs);
	}
	/*---------------------BroadCast database-----------------*/
	public final ContactGroup getBroadcast(int broadcastId) {
		// Returns the first row with this broadcast_id, or null. groupId holds broadcast_id, and
		// state and mode hold the two broadcast flags. unread, size and title have no column in
		// this table, so they keep the values of a new ContactGroup.
		ContactGroup group = null;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query("broadcasts", null, "broadcast_id = ?", new String[] { String.valueOf(broadcastId) }, null,
				null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				group = new ContactGroup();
				group.groupId = cursor.getInt(cursor.getColumnIndexOrThrow("broadcast_id"));
				group.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				group.ownerId = cursor.getInt(cursor.getColumnIndexOrThrow("admin_id"));
				group.avatarPath = cursor.getString(cursor.getColumnIndexOrThrow("avatar_small"));
				group.contactsJson = cursor.getString(cursor.getColumnIndexOrThrow("str_users"));
				group.state = cursor.getInt(cursor.getColumnIndexOrThrow("is_member_of_broadcast"));
				group.mode = cursor.getInt(cursor.getColumnIndexOrThrow("is_get_broadcast_info"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return group;
	}

	/**
	 * Lists broadcasts whose membership state is STATE_NORMAL, sorted by the same name rule as the
	 * group lists.
	 */
	public final List<ContactGroup> getBroadcasts() {
		List<ContactGroup> groups = new ArrayList<ContactGroup>();
		SQLiteDatabase db = getWritableDatabase();
		String[] selectionArgs = { String.valueOf(ContactGroup.STATE_NORMAL) };
		Cursor cursor = db.query("broadcasts", null, "is_member_of_broadcast = ?", selectionArgs, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ContactGroup g = new ContactGroup();
					g.groupId = cursor.getInt(cursor.getColumnIndexOrThrow("broadcast_id"));
					g.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					g.ownerId = cursor.getInt(cursor.getColumnIndexOrThrow("admin_id"));
					g.avatarPath = cursor.getString(cursor.getColumnIndexOrThrow("avatar_small"));
					g.contactsJson = cursor.getString(cursor.getColumnIndexOrThrow("str_users"));
					g.state = cursor.getInt(cursor.getColumnIndexOrThrow("is_member_of_broadcast"));
					g.mode = cursor.getInt(cursor.getColumnIndexOrThrow("is_get_broadcast_info"));
					groups.add(g);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		Collections.sort(groups, new Comparator() {
			@Override
			public final int compare(Object lhs, Object rhs) {
				ContactGroup user1 = (ContactGroup) lhs;
				ContactGroup user2 = (ContactGroup) rhs;
				String name1 = user1.name;
				String name2 = user2.name;
				String tempName1 = name1;
				String tempName2 = name2;
				if (tempName1 == null) {
					name1 = "";
				} else {
					if (tempName1.trim().length() > 0) {
						name1 = tempName1.trim();
					}
				}
				name1 = name1.toLowerCase();
				if (tempName2 == null) {
					name2 = "";
				} else {
					if (tempName2.trim().length() > 0) {
						name2 = tempName2.trim();
					}
				}
				name2 = name2.toLowerCase();
				return name1.compareTo(name2);
			}
		});
		return groups;
	}

	/**
	 * Inserts a new broadcast row.
	 */
	public final void insertBroadcast(ContactGroup group) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// group.groupId is stored as broadcast_id. Like insertGroup, this does not check for an
		// existing row.
		values.put("broadcast_id", group.groupId);
		values.put("name", group.name);
		values.put("admin_id", group.ownerId);
		values.put("avatar_small", group.avatarPath);
		values.put("avatar_small", group.avatarPath);
		values.put("str_users", group.contactsJson);
		values.put("is_get_broadcast_info", group.mode);
		values.put("is_member_of_broadcast", group.state);
		db.insert("broadcasts", null, values);
	}

	/**
	 * Matches group.groupId against broadcast_id and rewrites the other columns. Nothing is
	 * inserted when no row matches.
	 */
	public final void updateBroadcast(ContactGroup group) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = { String.valueOf(group.groupId) };
		ContentValues values = new ContentValues();
		values.put("name", group.name);
		values.put("admin_id", group.ownerId);
		values.put("avatar_small", group.avatarPath);
		values.put("str_users", group.contactsJson);
		values.put("is_member_of_broadcast", group.state);
		values.put("is_get_broadcast_info", group.mode);
		db.update("broadcasts", values, "broadcast_id = ?", args);
	}

	public final List<AzContact> getBroadcastContacts(int broadcastId) {
		// getBroadcast returns null when no row exists, and getContacts is then called on that
		// null, so a row for broadcastId must exist.
		ContactGroup group = getBroadcast(broadcastId);
		List<AzContact> contacts = new ArrayList<AzContact>();
		contacts = group.getContacts();
		// Sorts the list returned by getContacts in place by getPinyin, using the same null, trim
		// and lower-case rule as the group lists.
		Collections.sort(contacts, new Comparator() {
			@Override
			public final int compare(Object lhs, Object rhs) {
				AzContact user1 = (AzContact) lhs;
				AzContact user2 = (AzContact) rhs;
				String name1 = user1.getPinyin();
				String name2 = user2.getPinyin();
				String tempName1 = name1;
				String tempName2 = name2;
				if (tempName1 == null) {
					name1 = "";
				} else {
					if (tempName1.trim().length() > 0) {
						name1 = tempName1.trim();
					}
				}
				name1 = name1.toLowerCase();
				if (tempName2 == null) {
					name2 = "";
				} else {
					if (tempName2.trim().length() > 0) {
						name2 = tempName2.trim();
					}
				}
				name2 = name2.toLowerCase();
				return name1.compareTo(name2);
			}

		});
		return contacts;
	}

	public final void deleteBroadcast(int groupId) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = { String.valueOf(groupId) };
		// Removes every row with this broadcast_id, including duplicates left by repeated inserts.
		db.delete("broadcasts", "broadcast_id = ?", args);
	}

	/**
	 * Runs when the file has no schema yet. Each table is created in its own try, so a failing
	 * statement is printed and the remaining tables are still created.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS blocks(" + "id INTEGER PRIMARY KEY," + "user_id INTEGER,"
					+ "name TEXT," + "avatar_small TEXT," + "is_block INTEGER" + ");");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// This definition already includes public_chat, tag and count_member, so a new file
			// needs no upgrade step. Group reads look up columns by name, so the different column
			// order left by ALTER TABLE does not matter.
			db.execSQL(GroupSchema.CREATE_GROUPS_TABLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// user address book
		try {
			// The column order here fixes the positions getContact reads by index.
			db.execSQL("CREATE TABLE IF NOT EXISTS contacts(" + "id INTEGER PRIMARY KEY," + "user_id INTEGER, "
					+ "app_user_id TEXT," + "name TEXT," + "name_ascii TEXT," + "avatar TEXT, "
					+ "block_type INTEGER" + ");");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS broadcasts(" + "id INTEGER PRIMARY KEY," + "broadcast_id INTEGER,"
					+ "name TEXT," + "admin_id TEXT," + "avatar_small TEXT," + "str_users TEXT,"
					+ "is_member_of_broadcast INTEGER," + "is_get_broadcast_info INTEGER" + ");");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
