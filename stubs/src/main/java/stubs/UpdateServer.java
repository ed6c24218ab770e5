package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Stand-in for the app's update server: serves the hosts files of one folder. Either mirror path
 * answers the JSON the update screen reads (version, log, updateUrl, and flag when the folder
 * holds a file "flag"); a path naming a file of the folder gets its text. The app's hosts reach it
 * through the JVM's http.proxyHost/http.proxyPort, so requests may carry absolute URLs.
 * Usage: UpdateServer PORT FOLDER
 */
public class UpdateServer implements HttpHandler {

	private static final String[] MIRROR_PATHS = { "/app/synchost", "/synchost" };
	private final File folder;

	public UpdateServer(File folder) {
		this.folder = folder;
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new UpdateServer(folder));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("update server on 127.0.0.1:" + server.getAddress().getPort());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String host = exchange.getRequestHeaders().getFirst("Host");
		File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
		int status = 200;
		byte[] body;
		if (Arrays.asList(MIRROR_PATHS).contains(path)) {
			body = versionJson("http://" + host + "/").getBytes("UTF-8");
		} else if (file.isFile() && file.getParentFile().equals(folder)) {
			body = Files.readAllBytes(file.toPath());
		} else {
			status = 404;
			body = "not found".getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String versionJson(String base) throws IOException {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		File[] files = folder.listFiles();
		Arrays.sort(files);
		StringBuilder urls = new StringBuilder();
		StringBuilder log = new StringBuilder("<p>hosts:");
		String newest = "0";
		String flag = null;
		for (File f : files) {
			if (f.getName().equals("flag")) {
				flag = new String(Files.readAllBytes(f.toPath()), "UTF-8").trim();
				continue;
			}
			String version = day.format(new Date(f.lastModified()));
			newest = version.compareTo(newest) > 0 ? version : newest;
			urls.append(urls.length() == 0 ? "" : ",").append("{\"name\":\"").append(f.getName())
					.append("\",\"url\":\"").append(base).append(f.getName())
					.append("\",\"version\":\"").append(version).append("\"}");
			log.append(' ').append(f.getName());
		}
		return "{\"version\":\"" + newest + "\",\"log\":\"" + log + "</p>\",\"updateUrl\":[" + urls + "]"
				+ (flag == null ? "" : ",\"flag\":\"" + flag + "\"") + "}";
	}
}
