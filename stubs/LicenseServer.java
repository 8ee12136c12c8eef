package stubs;

// STAND-IN for the maker's licence (serial) server, which can't be had. It runs on this machine only
// (127.0.0.1) and NEVER grants a licence: a licence request (type 90) is always refused with
// [91][int code] (code 1 for an empty serial, so the app asks for one; code 2 for any serial: "not valid"),
// profile requests (types 2 and 3) get a reply the app reads as an error, scores (type 80) are ignored.
// The packets use the app's own codec (game.engine.ByteCodec), so the bytes agree.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import game.engine.ByteCodec;

public class LicenseServer {

	private final HttpServer server;

	// port 0 = any free port
	public LicenseServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/licence", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] reply = answer(readBody(exchange.getRequestBody()));
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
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

	// the value for the system property egggz.licence.url
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/licence";
	}

	// The reply body (hex chars) for a request body (hex chars)
	static byte[] answer(byte[] body) {
		byte[] request = unframe(body);
		int type = request != null && request.length >= 4 ? ByteCodec.readInt(request, 0) : -1;
		if (type == 80) {
			return new byte[0];
		}
		if (type == 2 || type == 3) {
			return frame(new byte[] {0});
		}
		// type 90 (and anything else): refused. Serial at 4 + 18, 16 bytes, all spaces when none was given
		int code = 2;
		if (type == 90 && request.length >= 4 + 18 + 16 && new String(request, 4 + 18, 16, java.nio.charset.StandardCharsets.ISO_8859_1).equals("                ")) {
			code = 1;
		}
		byte[] payload = new byte[5];
		payload[0] = 91;
		ByteCodec.writeInt(code, payload, 1);
		return frame(payload);
	}

	// Hex chars -> checked and decrypted payload, or null
	static byte[] unframe(byte[] body) {
		int n = body.length / 2;
		if (n < 8) {
			return null;
		}
		char[] chars = new char[body.length];
		for (int i = 0; i < body.length; i++) {
			chars[i] = (char) (body[i] & 0xFF);
		}
		byte[] w = new byte[n];
		ByteCodec.readChars(chars, w, n);
		if (ByteCodec.readInt(w, n - 4) != ByteCodec.checksum(w, n - 4)) {
			return null;
		}
		byte[] tag = ByteCodec.copyBytes(w, n - 8, 4);
		ByteCodec.decrypt(w, tag, n - 8);
		return ByteCodec.copyBytes(w, 0, n - 8);
	}

	// payload -> E(P) | tag | checksum, as hex chars
	static byte[] frame(byte[] payload) {
		int n = payload.length;
		byte[] w = new byte[n + 8];
		System.arraycopy(payload, 0, w, 0, n);
		byte[] tag = new byte[4];
		ByteCodec.randomBytes(tag);
		ByteCodec.encrypt(w, tag, n);
		System.arraycopy(tag, 0, w, n, 4);
		ByteCodec.writeInt(ByteCodec.checksum(w, n + 4), w, n + 4);
		char[] chars = new char[w.length * 2];
		ByteCodec.encodeToChars(w, chars, w.length);
		byte[] out = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			out[i] = (byte) chars[i];
		}
		return out;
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

	// java stubs.LicenseServer [port]  (default 18090, the app's default setting)
	public static void main(String[] args) throws IOException {
		LicenseServer s = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 18090);
		s.start();
		System.out.println("licence stand-in (always refuses) at " + s.getUrl());
	}
}
