package com.meltatia.common;

import java.io.IOException;
import java.net.ServerSocket;

public final class PlatformUtil {

	private PlatformUtil() {
	}

	/**
	 * @return a TCP port that is free on this machine at the time of the call
	 */
	public static int findAvailableTcpPort() throws IOException {
		// Port 0 lets the OS pick a free port. Closing the socket frees it again, so another
		// process could take it before the caller binds.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
