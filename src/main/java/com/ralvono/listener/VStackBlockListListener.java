/*
 * Callback handed a whole list of string user ids in one call.
 */
package com.ralvono.listener;

import java.util.List;

public interface VStackBlockListListener {
	void onListBlockReceiver(List<String> vStackUserIds);
}
