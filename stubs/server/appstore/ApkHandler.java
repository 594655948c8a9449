/*
 * Replacement of the APK host (apk.appstore.example), part of the server replacement.
 * GET /apk/NAME-SIZE.apk serves a file of SIZE bytes made from its name (byte i is byteAt(name, i)).
 * A Range "bytes=A-B" or "bytes=A-" gets 206 with Content-Range (B past the end is cut to the end,
 * A past the end gets 416); no Range gets 200 with Content-Length; a path without a size gets 404.
 * The bytes go out in 8 KB pieces 20 ms apart, as over a slow network, so that progress shows.
 */
package appstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ApkHandler implements HttpHandler {
	private static final Pattern PATH = Pattern.compile("/apk/(.+-(\\d+)\\.apk)");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	static byte byteAt(String name, long i) {
		return (byte) (name.hashCode() + i * 7 + (i >> 8));
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
			if (!path.matches()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String name = path.group(1);
			long size = Long.parseLong(path.group(2));
			long from = 0;
			long to = size - 1;
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range != null) {
				Matcher bytes = RANGE.matcher(range);
				if (!bytes.matches() || Long.parseLong(bytes.group(1)) >= size) {
					exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
					exchange.sendResponseHeaders(416, -1);
					return;
				}
				from = Long.parseLong(bytes.group(1));
				if (!bytes.group(2).isEmpty()) to = Math.min(to, Long.parseLong(bytes.group(2)));
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			exchange.sendResponseHeaders(range == null ? 200 : 206, to < from ? -1 : to - from + 1);
			OutputStream out = exchange.getResponseBody();
			byte[] piece = new byte[8192];
			for (long at = from; at <= to; at += piece.length) {
				int count = (int) Math.min(piece.length, to - at + 1);
				for (int k = 0; k < count; k++) piece[k] = byteAt(name, at + k);
				out.write(piece, 0, count);
				out.flush();
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			exchange.close();
		}
	}
}
