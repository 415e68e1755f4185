/*
 * Stand-in for the app's sync and sign-in server (the web service IObstetricsServerProxy talks to
 * through WebServiceClient). It answers only the one call the app makes and is not rebuilt beyond
 * what the app's code needs: users come from the command line, data lives in memory.
 *
 *   java stubs/SyncServer.java <port> <user:password>...     (binds 127.0.0.1, prints "listening <port>")
 *
 * Wire format
 *   POST <server>/sync, form fields:
 *     userid, password   the credentials
 *     version            the last version the device has (0: none)
 *     commit             JSON array of the device's pending changes, each
 *                        {"operation": "add"|"modify"|"delete", "table": "patients"|"calendar_events", "values": {...}}
 *                        add: values with the local "id"; modify: values with "global_id"; delete: {"global_id"}
 *   Reply (always HTTP 200, JSON object):
 *     {"success": true, "version": <user's version now>, "updates": [...]}, updates being entries
 *     {"operation": ..., "table": ..., "values": {...}}:
 *       "added"  {"id": local id, "global_id": new id}   for each add of the commit
 *       "update" the row as stored, with "global_id"     for each modify of the commit, and for rows
 *                                                        other devices changed after "version"
 *       "delete" {"global_id"}                           for each delete of the commit (or a modify
 *                                                        of a deleted row), and rows other devices
 *                                                        deleted after "version"
 *       "add"    the row as stored, with "global_id"     rows other devices added after "version"
 *     or {"success": false, "error": <code>, "message": <text>}, code 1 access denied (unknown user
 *     or wrong password), 0 unknown (a malformed request); 2 (user expired) is never sent here.
 *   Values are kept as the app sends them, except childbirth_calculated, allergies_check,
 *   surgical_operations_check and disorders_check: sent by the app as 0/1, answered as true/false.
 *
 * Another device is simply another client posting the same call for the same user.
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class SyncServer {

	static class Row {
		String table;
		long globalId, created, version;
		boolean deleted;
		Map<String, Object> values;
	}

	static class User {
		String password;
		long version = 0;
		Map<Long, Row> rows = new TreeMap<>();
	}

	static final Map<String, User> users = new HashMap<>();
	static long nextGlobalId = 1;
	static final List<String> BOOLEANS = Arrays.asList("childbirth_calculated", "allergies_check", "surgical_operations_check", "disorders_check");

	public static void main(String[] args) throws Exception {
		for (int i = 1; i < args.length; i++) {
			User u = new User();
			u.password = args[i].substring(args[i].indexOf(':') + 1);
			users.put(args[i].substring(0, args[i].indexOf(':')), u);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/sync", exchange -> {
			String reply;
			synchronized (users) {
				Map<String, String> form = new HashMap<>();
				for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
				try {
					reply = write(sync(form));
				}
				catch (RuntimeException e) {
					System.out.println("sync bad request: " + e);
					reply = write(error(0, "Bad request"));
				}
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("listening " + args[0]);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> sync(Map<String, String> form) {
		String userid = form.get("userid");
		User user = users.get(userid);
		if (user == null || !user.password.equals(form.get("password"))) {
			System.out.println("sync user=" + userid + " denied");
			return error(1, "Access denied");
		}
		long since = Long.parseLong(form.get("version"));
		List<Object> commit = (List<Object>) new Reader(form.getOrDefault("commit", "[]")).value();
		List<Object> updates = new ArrayList<>();
		Set<Row> touched = new HashSet<>();
		int adds = 0, modifies = 0, deletes = 0;
		for (Object o : commit) {
			Map<String, Object> entry = (Map<String, Object>) o;
			String operation = (String) entry.get("operation"), table = (String) entry.get("table");
			Map<String, Object> values = new TreeMap<>((Map<String, Object>) entry.get("values"));
			if ("add".equals(operation)) {
				adds++;
				Row row = new Row();
				row.table = table;
				row.globalId = nextGlobalId++;
				row.created = row.version = ++user.version;
				Object localId = values.remove("id");
				values.put("global_id", row.globalId);
				row.values = values;
				user.rows.put(row.globalId, row);
				touched.add(row);
				Map<String, Object> added = new TreeMap<>();
				added.put("id", localId);
				added.put("global_id", row.globalId);
				updates.add(entry("added", table, added));
				continue;
			}
			Row row = user.rows.get(((Number) values.get("global_id")).longValue());
			if (row == null || !row.table.equals(table)) continue;
			touched.add(row);
			if ("modify".equals(operation)) modifies++; else deletes++;
			if (!row.deleted) {
				row.version = ++user.version;
				if ("modify".equals(operation)) row.values = values; else row.deleted = true;
			}
			updates.add(row.deleted ? entry("delete", table, Map.of("global_id", row.globalId)) : entry("update", table, row.values));
		}
		int others = 0;
		for (Row row : user.rows.values()) {
			if (row.version <= since || touched.contains(row)) continue;
			others++;
			if (row.deleted) updates.add(entry("delete", row.table, Map.of("global_id", row.globalId)));
			else updates.add(entry(row.created > since ? "add" : "update", row.table, row.values));
		}
		System.out.println("sync user=" + userid + " version=" + since + " adds=" + adds + " modifies=" + modifies
				+ " deletes=" + deletes + " others=" + others + " -> version=" + user.version);
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("success", true);
		reply.put("version", user.version);
		reply.put("updates", updates);
		return reply;
	}

	static Map<String, Object> entry(String operation, String table, Map<String, Object> values) {
		Map<String, Object> replyValues = new TreeMap<>(values);
		for (String key : BOOLEANS) {
			if (replyValues.get(key) instanceof Number) replyValues.put(key, ((Number) replyValues.get(key)).intValue() != 0);
		}
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("operation", operation);
		entry.put("table", table);
		entry.put("values", replyValues);
		return entry;
	}

	static Map<String, Object> error(int code, String message) {
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("success", false);
		reply.put("error", code);
		reply.put("message", message);
		return reply;
	}

	/** Writes maps, lists, strings, numbers, booleans and null; non-ASCII as \\u escapes. */
	@SuppressWarnings("unchecked")
	static String write(Object v) {
		if (v instanceof Map) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) j.add(write(e.getKey()) + ":" + write(e.getValue()));
			return j.toString();
		}
		if (v instanceof List) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			for (Object o : (List<Object>) v) j.add(write(o));
			return j.toString();
		}
		if (!(v instanceof String)) return String.valueOf(v);
		StringBuilder b = new StringBuilder("\"");
		for (char c : ((String) v).toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}

	/** Reads one JSON value: objects as maps, arrays as lists, integers as Long, other numbers as Double. */
	static class Reader {
		final String s;
		int i = 0;

		Reader(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				if (peek() == '}') { i++; return map; }
				do {
					skip();
					String key = (String) value();
					expect(':');
					map.put(key, value());
				} while (next() == ',');
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				if (peek() == ']') { i++; return list; }
				do list.add(value()); while (next() == ',');
				return list;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; (c = s.charAt(i++)) != '"'; ) {
					if (c != '\\') { b.append(c); continue; }
					c = s.charAt(i++);
					if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
					else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
				}
				return b.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			String word = s.substring(start, i);
			if (word.equals("null")) return null;
			if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
			return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		}

		char peek() {
			skip();
			return s.charAt(i);
		}

		char next() {
			char c = peek();
			i++;
			return c;
		}

		void expect(char c) {
			if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + i);
		}

		void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}
	}
}
