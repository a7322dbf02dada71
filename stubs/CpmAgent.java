/*
 * Stand-in for the UPS's agent: the UPS is a device and its agent a server that are not rebuilt
 * here. This small HTTP server on 127.0.0.1:8765 serves the page's files from web/, the built
 * target/pwrscope.jar, and answers /CPMAGENT/PWRSCOPE.CPM with stubs/PWRSCOPE.CPM (or the file
 * named as the first argument), read afresh on each request, so editing that file changes what
 * the applet shows. Start it from the project's root: java stubs/CpmAgent.java [data file]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class CpmAgent
{
	public static void main(String[] args) throws IOException
	{
		Path data = Path.of(args.length > 0 ? args[0] : "stubs/PWRSCOPE.CPM");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/CPMAGENT/PWRSCOPE.CPM", exchange -> send(exchange, data, "text/plain"));
		server.createContext("/pwrscope.jar", exchange -> send(exchange, Path.of("target/pwrscope.jar"), "application/java-archive"));
		server.createContext("/", exchange ->
		{
			String name = exchange.getRequestURI().getPath();
			String type = name.endsWith(".gif") ? "image/gif" : name.endsWith(".jnlp") ? "application/x-java-jnlp-file" : "text/html";
			send(exchange, Path.of("web").resolve(name.substring(1)).normalize(), type);
		});
		server.start();
		System.out.println("UPS agent stand-in on http://127.0.0.1:8765/, data from " + data);
	}

	/**
	 * Sends the file as it is now, or 404 when it is missing.
	 */
	static void send(HttpExchange exchange, Path file, String type) throws IOException
	{
		exchange.getRequestBody().readAllBytes();
		if (!Files.isRegularFile(file))
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
