/*
 * Keeps the chat server list as two parallel lists, hosts and ports, paired by index, and builds
 * socket addresses from them. selectServer only clears and refills hosts and ports and leaves
 * addresses empty, so refreshAddresses must run afterwards.
 */
package com.ralvono.util;

import com.ralvono.VStackOptions;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public final class ServerList {
	public static ArrayList<InetSocketAddress> addresses = new ArrayList<InetSocketAddress>();
	private static List<String> hosts = new ArrayList<String>();
	private static List<Integer> ports = new ArrayList<Integer>();
	/**
	 * Built once from Urls.baseUrl when ServerList loads; later changes to baseUrl do not reach
	 * it.
	 */
	public static final String uploadTempUrl = Urls.baseUrl + "uploadphototmp/";

	/**
	 * If hosts is empty, for example after selectServer with an unmatched code, two default hosts
	 * are added first, each with 8689 or 8688 depending on AppState.useSecurePort.
	 */
	public static void refreshAddresses() {
		addresses.clear();
		// default address
		if (hosts.size() == 0) {
			hosts.add("203.0.113.1");
			if (AppState.useSecurePort) {
				ports.add(8689);
			} else {
				ports.add(8688);
			}

			hosts.add("203.0.113.2");
			if (AppState.useSecurePort) {
				ports.add(8689);
			} else {
				ports.add(8688);
			}
		}
		for (int i = 0; i < hosts.size(); i++) {
			addresses.add(new InetSocketAddress(hosts.get(i), ports.get(i)));
		}
	}

	/**
	 * Points the client at one chat server given at run time instead of the fixed addresses: the
	 * socket goes to host:port, and Urls to http://host:port/.
	 */
	public static void setServer(String host, int port) {
		// Clears all three lists; after the add, hosts is not empty, so refreshAddresses skips the
		// defaults and keeps only this host.
		selectServer(-1);
		hosts.add(host);
		ports.add(port);
		refreshAddresses();
		Urls.baseUrl = "http://" + host + ":" + port + "/";
		Urls.rebuildUrls();
	}

	public static void selectServer(final int server) {
		addresses.clear();
		hosts.clear();
		ports.clear();
		if (server == VStackOptions.TYPE_AZSTACK_SERVER_TEST) {
			hosts.add("203.0.113.3");
			ports.add(8788);
			hosts.add("203.0.113.4");
			ports.add(8788);
		} else if (server == VStackOptions.TYPE_AZSTACK_SERVER_PRODUCTION) {
			hosts.add("node1.example");
			if (AppState.useSecurePort) {
				ports.add(8689);
			} else {
				ports.add(8688);
			}

			hosts.add("node2.example");
			if (AppState.useSecurePort) {
				ports.add(8689);
			} else {
				ports.add(8688);
			}
		} else if (server == 999) {
			hosts.add("chat1.example");
			ports.add(8688);
		} else if (server == 29) {
			hosts.add("partner.example");
			ports.add(8691);
		}
	}
}
