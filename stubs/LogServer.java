/*
 * Stand-in for the app's log server, for runs and tests on this machine. It keeps the logs it is
 * sent in memory, each with its recording's bytes.
 *
 * Run: java stubs/LogServer.java [port]   (default 8080, on 127.0.0.1)
 *   POST /uploadLogs?mobile_no=..&imei=..&from=..&to=..&duration=..&date=..&type=..&log_type=..
 *        with the recording as the body: keeps the log, answers [{"result":true}]
 *   POST /deleteLogs with the same fields form-encoded: removes the log that matches mobile_no,
 *        from, to, date, type and log_type, answers [{"result":true|false,"message":"..."}]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class LogServer {
	/** The recordings of the logs kept, by mobile_no, from, to, date, type and log_type. */
	public final Map<String, byte[]> logs = new ConcurrentHashMap<>();
	private final HttpServer server;

	public LogServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/uploadLogs", exchange -> {
			Map<String, String> log = fields(exchange.getRequestURI().getRawQuery());
			logs.put(key(log), exchange.getRequestBody().readAllBytes());
			reply(exchange, "[{\"result\":true}]");
		});
		server.createContext("/deleteLogs", exchange -> {
			Map<String, String> log = fields(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			boolean deleted = logs.remove(key(log)) != null;
			String message = (deleted ? "Deleted " : "No ") + log.get("log_type") + " log from " + log.get("from")
					+ " to " + log.get("to") + " at " + log.get("date");
			reply(exchange, "[{\"result\":" + deleted + ",\"message\":\""
					+ message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]");
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static String key(Map<String, String> log) {
		return String.join("|", log.get("mobile_no"), log.get("from"), log.get("to"), log.get("date"),
				log.get("type"), log.get("log_type"));
	}

	private static Map<String, String> fields(String form) {
		Map<String, String> fields = new HashMap<>();
		for (String field : form == null ? new String[0] : form.split("&")) {
			String[] nameValue = field.split("=", 2);
			fields.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
		}
		return fields;
	}

	private static void reply(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		LogServer server = new LogServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("LogServer listening on http://127.0.0.1:" + server.port());
	}
}
