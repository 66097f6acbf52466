/*
 * Stand-in for the game's master host, which is not part of this code: a plain HTTP server on a
 * loopback port that answers only GET /index/getPush?uid=..&server_id=.. as HeartEngine calls it.
 *
 *   java stubs/PushServer.java PORT [UID,SERVER_ID,MESSAGE ...]
 *
 * It holds the messages given at its start, each for a uid and a server id, and answers a request
 * with the next message for that request's uid and server id as {"data":{"content":"..."}}, each
 * message once; with none left the answer is {"data":{}}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class PushServer {
	private static final Map<String, Queue<String>> messages = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		for (int i = 1; i < args.length; i++) {
			String[] parts = args[i].split(",", 3);
			messages.computeIfAbsent(parts[0] + "," + parts[1], k -> new ArrayDeque<>()).add(parts[2]);
		}
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/index/getPush", PushServer::answer);
		server.start();
		System.out.println("PushServer listening on port " + port);
	}

	private static synchronized void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		Queue<String> queue = messages.get(query.get("uid") + "," + query.get("server_id"));
		String message = queue == null ? null : queue.poll();
		String body = message == null ? "{\"data\":{}}"
				: "{\"data\":{\"content\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
