/*
 * Stand-in for the urly.fi web service, which these machines can't reach. It serves what
 * UrlShortener calls, GET /api/shorten/?url=<percent-encoded link>: it keeps each link it is given
 * and answers, as a plain-text body, that link's short code, made from its own count. A missing or
 * empty url gets status 400.
 * Start it by hand with `java stubs/UrlyService.java <port>` and point the app at it with
 * -Durly.server=http://127.0.0.1:<port>; the tests start it in-process on a free port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UrlyService {
	private final Map<String, String> codes = new HashMap<>();
	private final HttpServer server;

	public UrlyService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/shorten/", this::shorten);
		server.start();
	}

	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void shorten(HttpExchange exchange) throws IOException {
		String link = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("url=")) {
				link = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
			}
		}
		int status = 400;
		String body = "missing url";
		if (link != null && !link.isEmpty()) {
			synchronized (codes) {
				body = codes.computeIfAbsent(link, l -> Integer.toString(codes.size() + 1, 36));
			}
			status = 200;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println("urly.fi stand-in at " + new UrlyService(Integer.parseInt(args[0])).address());
	}
}
