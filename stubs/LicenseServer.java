package stubs;

// STAND-IN for the maker's licence (serial) server, which can't be had. It runs on this machine only
// (127.0.0.1) and NEVER grants a licence: a licence request (type 90) is always refused with
// [91][int code] (code 1 for an empty serial, so the app asks for one; code 2 for any serial: "not valid"),
// profile requests (types 2 and 3) get a reply the app reads as an error, scores (type 80) are ignored.
// The packets use the app's own codec (game.engine.ByteCodec), so the bytes agree.

import java.io.IOException;

import game.engine.ByteCodec;

public class LicenseServer extends StubServer {

	// port 0 = any free port
	public LicenseServer(int port) throws IOException {
		super(port, "/licence");
	}

	// The reply body (hex chars) for a request body (hex chars)
	byte[] answer(byte[] body) {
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
}
