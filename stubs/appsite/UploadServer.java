/* Stand-in for the web site's upload endpoint, /i/ajax/uploadAndroid.php?id=CODE on port 80: it stores
   each POSTed body under its code in a given folder and answers with the code and the byte count.
   Start: java stubs/appsite/UploadServer.java <folder>   (as root, for port 80) */
package appsite;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UploadServer {
	public static HttpServer start(final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/i/ajax/uploadAndroid.php", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String code = query != null && query.startsWith("id=") ? query.substring(3) : "";
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] answer;
			if (code.isEmpty()) {
				answer = "no id".getBytes();
				exchange.sendResponseHeaders(400, answer.length);
			} else {
				Files.write(new File(folder, code).toPath(), body);
				answer = (code + " " + body.length).getBytes();
				exchange.sendResponseHeaders(200, answer.length);
			}
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]));
	}
}
