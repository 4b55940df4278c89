/*
 * Holds the groups table's column names and its CREATE statement. UserDatabase builds its group
 * queries and its ALTER TABLE upgrades from these same names.
 */
package com.ralvono.database.schema;

public final class GroupSchema {
	
	public static String publicChat = "public_chat";
	public static String countMember = "count_member";
	public static String tag = "tag";

	public static final String CREATE_GROUPS_TABLE = "CREATE TABLE IF NOT EXISTS groups(" + "id INTEGER PRIMARY KEY," + "group_id INTEGER,"
			+ "name TEXT," + "admin_id TEXT," + "avatar_small TEXT," + "str_users TEXT," + "is_member_of_group INTEGER," + "is_get_group_info INTEGER, "+   publicChat +" INTEGER, "+ tag +" TEXT, "+countMember+" INTEGER);";
	
}
