/*
 * Stand-in for the repository server (http://repository.example/hcss/repository.php?item=PATH)
 * and the build server (http://installer.example/latest.php), which cannot be had here. It serves
 * a repository folder on 127.0.0.1 and is reached through the installer's proxy settings, so it
 * answers requests that carry the full URL.
 *
 * Usage: java -cp stubs/target/classes stubs.RepositoryServer PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;

public class RepositoryServer implements HttpHandler {
	private final File folder;

	public RepositoryServer(File folder) throws IOException {
		this.folder = folder.getCanonicalFile();
	}

	/** Starts a server on 127.0.0.1:port (0 for any free port). */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new RepositoryServer(folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + args[1] + " on 127.0.0.1:" + server.getAddress().getPort());
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
			String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
			if ("repository.example".equals(host) && uri.getPath().equals("/hcss/repository.php")
					&& query.startsWith("item=")) {
				sendFile(exchange, URLDecoder.decode(query.substring(5), "UTF-8"));
			} else if ("installer.example".equals(host) && uri.getPath().equals("/latest.php")
					&& query.startsWith("track=")) {
				sendLatest(exchange, URLDecoder.decode(query.substring(6), "UTF-8"));
			} else if ("installer.example".equals(host) && uri.getPath().equals("/latest.php")
					&& query.startsWith("project=")) {
				System.out.println("Installation request: " + URLDecoder.decode(query, "UTF-8"));
				send(exchange, 200, new byte[0]);
			} else {
				send(exchange, 404, new byte[0]);
			}
		} finally {
			exchange.close();
		}
	}

	private void sendFile(HttpExchange exchange, String item) throws IOException {
		while (item.startsWith("/")) {
			item = item.substring(1);
		}
		File file = new File(folder, item).getCanonicalFile();
		if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
			send(exchange, 404, new byte[0]);
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		OutputStream out = exchange.getResponseBody();
		try {
			Files.copy(file.toPath(), out);
		} finally {
			out.close();
		}
	}

	/** The newest build number (numeric order) of the track among all projects. */
	private void sendLatest(HttpExchange exchange, String track) throws IOException {
		long latest = -1;
		File[] projects = new File(folder, "projects").listFiles();
		for (File project : projects == null ? new File[0] : projects) {
			String[] builds = new File(project, track).list();
			for (String build : builds == null ? new String[0] : builds) {
				if (build.matches("\\d+")) {
					latest = Math.max(latest, Long.parseLong(build));
				}
			}
		}
		if (latest < 0) {
			send(exchange, 404, new byte[0]);
		} else {
			send(exchange, 200, (latest + "\n").getBytes("UTF-8"));
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
