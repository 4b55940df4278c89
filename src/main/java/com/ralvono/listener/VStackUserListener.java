package com.ralvono.listener;

import org.json.JSONArray;

import java.util.List;

/**
 * The host app supplies user information: it answers getUserInfo through
 * VStackClient.getUserInfoComplete with the same purpose.
 */
public interface VStackUserListener {
	void getUserInfo(List<String> vStackUserIds, int purpose);

	void viewUserInfo(String vStackUserId);

	JSONArray getListFriend();
}
