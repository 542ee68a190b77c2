/*
 * Runs the app's backend stand-ins on their own: the BackendServer (service.example,
 * fb.service.example, nps.service.example through the HTTP proxy setting) and the ImRelay (the IM
 * server), both on 127.0.0.1. Prints their ports, the JVM options that point an app run at them,
 * and the seed's accounts, then serves until the process is stopped.
 * Arguments (optional): the backend's port and the relay's port (0 or none: free ports).
 */
package com.ralsarex.stub;

public class StubServers {

	public static void main(String[] args) throws Exception {
		int backendPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		int relayPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		BackendServer backend = BackendServer.start(backendPort);
		ImRelay relay = ImRelay.start(relayPort);
		System.out.println("stub backend on 127.0.0.1:" + backend.port() + " (seed " + Store.seedFile() + ")");
		System.out.println("IM relay at " + relay.address());
		System.out.println("point an app run at them with: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
				+ backend.port() + " -D" + ImRelay.SERVER_PROPERTY + "=" + relay.address());
		System.out.println("seed accounts (phone / password / identities):");
		for (Store.User user : backend.store().users()) {
			System.out.println("  " + user.phone + " / " + user.seedPassword + " / "
					+ (user.teacher && user.parent ? "teacher + parent" : user.teacher ? "teacher" : "parent")
					+ "  " + user.name);
		}
		System.out.println("SMS codes are printed here as they are sent.");
		Thread.currentThread().join();
	}
}
