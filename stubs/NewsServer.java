package stubs;

// STAND-IN for the maker's news server, which can't be had. It runs on this machine only (127.0.0.1)
// and serves the news of a file of its own (first line: the news code; the rest: the text, UTF-8).
// A request (type 24, the app's current code) that already has the newest code gets an empty body;
// otherwise the framed packet P = [type 1][int code][text as UTF-8], which the app stores as news.dat.
// The packets use the app's own codec (game.engine.ByteCodec), so the bytes agree.

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import game.engine.ByteCodec;

public class NewsServer extends StubServer {

	private final Path newsFile;

	// port 0 = any free port; newsFile: first line the news code, the rest the text
	public NewsServer(int port, String newsFile) throws IOException {
		super(port, "/news");
		this.newsFile = Paths.get(newsFile);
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
}
