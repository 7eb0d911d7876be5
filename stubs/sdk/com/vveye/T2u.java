/*
 * Plain stand-in for vveye's T2u P2P tunnel (maps a device's ports, found by its uuid through a
 * relay server, to local ports), written from the app's callers so the app's own code runs.
 * Here the device is the feeder stand-in, which already listens on 127.0.0.1:9090: it is online
 * when a TCP connect there succeeds, and a mapped local port is up when a TCP connect to it does.
 */
package com.vveye;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class T2u {
	private static final String LOCAL_HOST = "127.0.0.1";
	/** Where the feeder stand-in listens. */
	private static final int FEEDER_PORT = 9090;
	private static final int CONNECT_TIMEOUT_MS = 500;

	private static boolean sInitialised;
	/** local port -> uuid of the device it is mapped to */
	private static final Map<Integer, String> sPorts = new HashMap<>();

	/** Joins the relay server; the stand-in has none to reach. Returns 0. */
	public static synchronized int Init(String server, char port, String key) {
		sInitialised = true;
		return 0;
	}

	/** 1 when the device is online, 0 when it is offline, -1 before Init or without a uuid. */
	public static int Query(String uuid) {
		synchronized (T2u.class) {
			if (!sInitialised || uuid == null || uuid.isEmpty()) {
				return -1;
			}
		}
		return reachable(FEEDER_PORT) ? 1 : 0;
	}

	/** Maps the device's remotePort to localPort: localPort, or -1 before Init or without a uuid. */
	public static synchronized int AddPort(String uuid, char remotePort, char localPort) {
		if (!sInitialised || uuid == null || uuid.isEmpty()) {
			return -1;
		}
		sPorts.put((int) localPort, uuid);
		return localPort;
	}

	/** Removes the mapping of localPort: 0, or -1 when it was not mapped. */
	public static synchronized int DelPort(char localPort) {
		return sPorts.remove((int) localPort) != null ? 0 : -1;
	}

	/** 1 when localPort is mapped and answers, 0 when mapped but not answering, -1 when not mapped. */
	public static int PortStatus(char localPort) {
		synchronized (T2u.class) {
			if (!sPorts.containsKey((int) localPort)) {
				return -1;
			}
		}
		return reachable(localPort) ? 1 : 0;
	}

	private static boolean reachable(int port) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(LOCAL_HOST, port), CONNECT_TIMEOUT_MS);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
