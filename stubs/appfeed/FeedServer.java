/*
 * Stand-in for the app feed server (appfeed.example), which can't be reached here. It serves, on
 * 127.0.0.1, the feed XML it is started with to the feed GET (a query with src=<package>). A run
 * points the feed host at it as an HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=port()), so
 * the requests it gets are in absolute form.
 * Alone: java -cp target/classes appfeed.FeedServer FEED.xml [PORT]
 */
package appfeed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class FeedServer {
	private final HttpServer server;
	private final AtomicInteger answered = new AtomicInteger();

	public FeedServer(String feed, int port) throws IOException {
		final byte[] body = feed.getBytes(StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			boolean feedGet = "GET".equals(exchange.getRequestMethod())
					&& query != null && query.startsWith("src=");
			exchange.sendResponseHeaders(feedGet ? 200 : 404, feedGet && body.length > 0 ? body.length : -1);
			if (feedGet && body.length > 0) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
			answered.incrementAndGet();
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	// how many requests have been answered
	public int answered() {
		return answered.get();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		FeedServer feed = new FeedServer(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
				args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("feed stand-in on 127.0.0.1:" + feed.port());
	}
}
