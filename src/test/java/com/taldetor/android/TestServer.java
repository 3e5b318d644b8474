package com.taldetor.android;

import java.io.IOException;

import stubserver.StubServer;

/** Starts the stand-in server once for the whole test run and points the JVM's HTTP proxy at it. */
public final class TestServer {

	private static StubServer server;

	private TestServer() {
	}

	public static synchronized StubServer start() {
		if (server == null) {
			try {
				server = StubServer.start(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
		return server;
	}
}
