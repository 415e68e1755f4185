/*
 * Stand-in for the app's ad service (the JSON service com.norleria.ads.ObAds fetches its ad spaces
 * from, at OBApp's endpoint http://www.adserver.example/ads). It answers only the calls ObAds makes
 * and is not rebuilt beyond what the app needs: the ads come from a campaign file, tracked events
 * are printed.
 *
 *   java stubs/AdServer.java <port> <folder>     (binds 127.0.0.1, prints "listening <port>")
 *
 * The app reaches it through the JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port>); requests then arrive with the absolute URI and are routed by path.
 *
 * Campaign file: <folder>/campaign.json, read again on every request (none: no spaces), e.g.
 *   {"spaces": [
 *     {"id": "splashScreen", "ads": [
 *       {"id": 1, "image": "splash.png", "imageVer": 1, "landingUrl": "http://www.example.com/",
 *        "duration": 5, "begin": "202401010000", "end": "203012312359"}]}]}
 *   id        the space, as the app asks for it (splashScreen, popup, regolo, pazienti, ...)
 *   ads       id (number), image (a file name in <folder>), imageVer (number), landingUrl,
 *             duration (seconds: banner rotation, popup reset), begin and end (yyyyMMddHHmm, the
 *             device's time zone)
 *
 * Calls
 *   GET <endpoint>/ads?app&d&r          the campaign as {"spaces": [...]}, each "image" turned into
 *                                       "imageUrl": http://127.0.0.1:<port>/images/<file>
 *   GET /images/<file>                  the file from <folder> (404 when it is not there)
 *   GET <endpoint>/ads/track?event&app&space&ad&ver&os&test
 *                                       {"success": true}; prints
 *                                       "track event=<event> space=<space> ad=<ad> ver=.. app=.. os=.. test=.."
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

public class AdServer {

	static String port;
	static File folder;

	public static void main(String[] args) throws Exception {
		port = args[0];
		folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 0);
		server.createContext("/", exchange -> {
			try {
				String path = exchange.getRequestURI().getPath();
				Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
				if (path.startsWith("/images/")) {
					image(exchange, path.substring("/images/".length()));
				}
				else if (path.endsWith("/ads/track")) {
					System.out.println("track event=" + query.get("event") + " space=" + query.get("space") + " ad=" + query.get("ad")
							+ " ver=" + query.get("ver") + " app=" + query.get("app") + " os=" + query.get("os") + " test=" + query.get("test"));
					reply(exchange, 200, "application/json", "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
				}
				else if (path.endsWith("/ads")) {
					String ads = ads();
					System.out.println("ads app=" + query.get("app") + " d=" + query.get("d") + " r=" + query.get("r"));
					reply(exchange, 200, "application/json", ads.getBytes(StandardCharsets.UTF_8));
				}
				else {
					reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				}
			}
			catch (RuntimeException e) {
				System.out.println("bad request: " + e);
				reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("listening " + port);
	}

	/** The campaign with each ad's "image" replaced by its "imageUrl" on this server. */
	static String ads() throws IOException {
		File file = new File(folder, "campaign.json");
		String campaign = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{\"spaces\": []}";
		return campaign.replaceAll("\"image\"\\s*:\\s*\"([^\"]*)\"", "\"imageUrl\": \"http://127.0.0.1:" + port + "/images/$1\"");
	}

	static void image(HttpExchange exchange, String name) throws IOException {
		File file = new File(folder, name);
		if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
			System.out.println("image " + name + " not found");
			reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		System.out.println("image " + name);
		String lower = name.toLowerCase(Locale.ROOT);
		reply(exchange, 200, lower.endsWith(".png") ? "image/png" : lower.endsWith(".gif") ? "image/gif"
				: lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream",
				Files.readAllBytes(file.toPath()));
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new TreeMap<>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}
}
