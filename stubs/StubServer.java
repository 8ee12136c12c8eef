package stubs;

// STAND-IN plumbing shared by the licence and news stand-ins: an HTTP server on 127.0.0.1 (this machine only)
// that answers each POSTed body with the body answer() gives (null: a bad request).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class StubServer {

	private final HttpServer server;
	private final String path;

	// port 0 = any free port
	protected StubServer(int port, String path) throws IOException {
		this.path = path;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] reply = answer(readBody(exchange.getRequestBody()));
				if (reply == null) {
					exchange.sendResponseHeaders(400, -1);
					exchange.close();
					return;
				}
				exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
	}

	abstract byte[] answer(byte[] body) throws IOException;

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	// the value for the system property egggz.licence.url or egggz.news.url
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + path;
	}

	static byte[] readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int n;
		while ((n = in.read(b)) > 0) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
