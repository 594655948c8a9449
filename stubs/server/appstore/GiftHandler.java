/*
 * Stand-in: the gift part of the server replacement (assist.appstore.example/shop/...). The gifts
 * come from stubs/gifts.json and their icons from stubs/icons; which codes went to which user is
 * kept in memory.
 *   shop/gift/listv2/?offset=&limit=      {"data": [gift, ...]}
 *   shop/gift/getv2/?gameId=&user=        the gift's next code to the user: {"data": {"code": ...}}
 *   shop/mygift/countv2/?user=            {"data": {"codes": number of the user's codes}}
 *   shop/gift/icon/NAME                   the PNG stubs/icons/NAME
 * An error answer is a 4xx status with {"msg": ...}.
 */
package appstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GiftHandler implements HttpHandler {
	private static final String ICON_URL = "http://assist.appstore.example/shop/gift/icon/";
	private final JSONArray gifts;
	private final Map<String, Integer> taken = new HashMap<>();
	private final Map<String, List<String>> userCodes = new HashMap<>();

	GiftHandler() throws IOException {
		try {
			gifts = new JSONArray(new String(Files.readAllBytes(new File("stubs/gifts.json").toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		try {
			if (path.startsWith("/shop/gift/icon/")) {
				File icon = new File("stubs/icons", new File(path).getName());
				if (!icon.isFile()) {
					send(exchange, 404, "image/png", new byte[0]);
				} else {
					send(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
				}
			} else if (path.startsWith("/shop/gift/listv2")) {
				list(exchange, Integer.parseInt(query.get("offset")), Integer.parseInt(query.get("limit")));
			} else if (path.startsWith("/shop/gift/getv2")) {
				claim(exchange, query.get("gameId"), query.get("user"));
			} else if (path.startsWith("/shop/mygift/countv2")) {
				List<String> codes = userCodes.get(query.get("user"));
				json(exchange, 200, new JSONObject().put("data", new JSONObject().put("codes", codes == null ? 0 : codes.size())));
			} else {
				error(exchange, 404, "No such service");
			}
		} catch (NumberFormatException | JSONException e) {
			error(exchange, 400, "Bad request: " + e.getMessage());
		}
	}

	/** The gifts from offset, at most limit of them, as the list shows them. */
	private void list(HttpExchange exchange, int offset, int limit) throws IOException, JSONException {
		JSONArray page = new JSONArray();
		for (int i = offset; i < gifts.length() && i < offset + limit; i++) {
			JSONObject gift = gifts.getJSONObject(i);
			page.put(new JSONObject()
					.put("id", gift.getString("id"))
					.put("title", gift.getString("title"))
					.put("code_desc", gift.getString("code_desc"))
					.put("code_total", gift.getJSONArray("codes").length())
					.put("code_taken", taken(gift))
					.put("codeEndTime", gift.get("codeEndTime"))
					.put("banner", "")
					.put("iconUrl", ICON_URL + gift.getString("icon")));
		}
		json(exchange, 200, new JSONObject().put("data", page));
	}

	/** Hands the gift's next code to user. */
	private void claim(HttpExchange exchange, String id, String user) throws IOException, JSONException {
		for (int i = 0; i < gifts.length(); i++) {
			JSONObject gift = gifts.getJSONObject(i);
			if (gift.getString("id").equals(id)) {
				JSONArray codes = gift.getJSONArray("codes");
				int next = taken(gift);
				if (next >= codes.length()) {
					error(exchange, 410, "No codes left for " + gift.getString("title"));
					return;
				}
				taken.put(id, next + 1);
				userCodes.computeIfAbsent(user, u -> new ArrayList<>()).add(codes.getString(next));
				json(exchange, 200, new JSONObject().put("data", new JSONObject().put("code", codes.getString(next))));
				return;
			}
		}
		error(exchange, 404, "No such gift: " + id);
	}

	private int taken(JSONObject gift) throws JSONException {
		Integer count = taken.get(gift.getString("id"));
		return count == null ? 0 : count;
	}

	private static void error(HttpExchange exchange, int status, String message) throws IOException {
		try {
			json(exchange, status, new JSONObject().put("msg", message));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
