package com.ralvono.listener;

/**
 * The host app answers through VStackClient.getListFriendPageComplete and
 * searchListFriendPageComplete.
 */
public interface VStackUserPageListener {
	void getListFriendPage(int page);

	void searchListFriendPage(int page, String name, String position);
}
