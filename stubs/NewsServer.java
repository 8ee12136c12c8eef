package stubs;

// STAND-IN for the maker's news server, which can't be had. It runs on this machine only (127.0.0.1)
// and serves the news of a file of its own (first line: the news code; the rest: the text, UTF-8).
// A request (type 24, the app's current code) that already has the newest code gets an empty body;
// otherwise the framed packet P = [type 1][int code][text as UTF-8], which the app stores as news.dat.
// The packets use the app's own codec (game.engine.ByteCodec), so the bytes agree.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import game.engine.ByteCodec;

public class NewsServer {

	private final HttpServer server;
	private final Path newsFile;

	// port 0 = any free port; newsFile: first line the news code, the rest the text
	public NewsServer(int port, String newsFile) throws IOException {
		this.newsFile = Paths.get(newsFile);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/news", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] reply = answer(LicenseServer.readBody(exchange.getRequestBody()));
				if (reply == null) {
					exchange.sendResponseHeaders(400, -1);
					exchange.close();
					return;
				}
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	// the value for the system property egggz.news.url
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/news";
	}

	// The reply body for a raw request: empty (nothing new), the framed news, or null (bad request)
	byte[] answer(byte[] w) throws IOException {
		int n = w.length;
		if (n < 12 || ByteCodec.readInt(w, n - 4) != ByteCodec.checksum(w, n - 4)) {
			return null;
		}
		ByteCodec.decrypt(w, ByteCodec.copyBytes(w, n - 8, 4), n - 8);
		if (ByteCodec.readInt(w, 0) != 24) {
			return null;
		}
		int clientCode = ByteCodec.readInt(w, 4);
		if (!Files.exists(newsFile)) {
			return new byte[0];
		}
		String content = new String(Files.readAllBytes(newsFile), StandardCharsets.UTF_8);
		int eol = content.indexOf('\n');
		int code = Integer.parseInt((eol < 0 ? content : content.substring(0, eol)).trim());
		if (clientCode >= code) {
			return new byte[0];
		}
		byte[] text = (eol < 0 ? "" : content.substring(eol + 1)).getBytes(StandardCharsets.UTF_8);
		byte[] p = new byte[5 + text.length + 8];
		p[0] = 1;
		ByteCodec.writeInt(code, p, 1);
		System.arraycopy(text, 0, p, 5, text.length);
		byte[] tag = new byte[4];
		ByteCodec.randomBytes(tag);
		ByteCodec.encrypt(p, tag, 5 + text.length);
		System.arraycopy(tag, 0, p, 5 + text.length, 4);
		ByteCodec.writeInt(ByteCodec.checksum(p, 5 + text.length + 4), p, 5 + text.length + 4);
		return p;
	}

	// java stubs.NewsServer [port [file]]  (default 18091, the app's default setting, and stubs/news.txt)
	public static void main(String[] args) throws IOException {
		NewsServer s = new NewsServer(args.length > 0 ? Integer.parseInt(args[0]) : 18091, args.length > 1 ? args[1] : "stubs/news.txt");
		s.start();
		System.out.println("news stand-in at " + s.getUrl());
	}
}
