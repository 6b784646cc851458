/*
 * Stand-in for the hotel's servers, not part of the app: a small HTTP server on 127.0.0.1 that
 * answers every request from a data folder, so that the app's own host names stay as they are.
 * /main/stb/?cmd=NAME&... and /main/stb?cmd=NAME&... get the file NAME of the folder, /dbase/PATH
 * the file PATH under its dbase/ folder; anything else, or a missing file, gets 404.
 * start() points the JVM's HTTP proxy setting at it; stop() puts the setting back.
 */
package hotelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class HotelServer {
	private final HttpServer server;
	private final String oldHost = System.getProperty("http.proxyHost");
	private final String oldPort = System.getProperty("http.proxyPort");

	private HotelServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = find(folder, exchange.getRequestURI());
				if (file == null || !file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
				}
				exchange.close();
			}
		});
		server.start();
	}

	private static File find(File folder, URI uri) {
		String path = uri.getPath();
		if (path.startsWith("/dbase/"))
			return new File(new File(folder, "dbase"), path.substring("/dbase/".length()));
		if ((path.equals("/main/stb/") || path.equals("/main/stb")) && uri.getQuery() != null)
			for (String pair : uri.getQuery().split("&"))
				if (pair.startsWith("cmd="))
					return new File(folder, pair.substring("cmd=".length()));
		return null;
	}

	/** Serves folder and makes it the JVM's HTTP proxy. */
	public static HotelServer start(File folder) throws IOException {
		HotelServer hotel = new HotelServer(folder);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(hotel.server.getAddress().getPort()));
		return hotel;
	}

	public void stop() {
		server.stop(0);
		restore("http.proxyHost", oldHost);
		restore("http.proxyPort", oldPort);
	}

	private static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}
}
