/*
 * Stand-in: a small working replacement for the app's servers (assist.appstore.example,
 * api.appstore.example, apk.appstore.example). It listens on port 80 of this machine; stubs/hosts,
 * given to the JVM as -Djdk.net.hosts.file, points those names here, so the app's URLs stay as
 * they are; it binds to the address that the hosts file gives. The tests and the launcher start it.
 */
package appstore;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class AppStoreServer {
	private static HttpServer server;

	private AppStoreServer() {
	}

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("assist.appstore.example"), 80), 0);
		server.createContext("/shop/", new GiftHandler());
		server.createContext("/apk/", new ApkHandler());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}
}
