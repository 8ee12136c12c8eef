package game.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers: byte/char codec, packet codec, private files, XML, dialogs posted to the UI thread,
 * the requests to the licence and news servers, and the device licensing members.
 */
public final class ByteCodec {

	/**
	 * Upper-case digits for encodeToChars; readChars takes either case through Character.digit.
	 */
	private static final String HEX = "0123456789ABCDEF";
	// connect and read time-out of a server exchange, ms
	private static final int TIMEOUT = 5000;
	// error code of check(): there is no licensing service
	private static final int LICENSE_NO_SERVICE = 1;

	private static Random random = new Random();
	private static boolean prepared = false;
	private static int initCount = 0;

	private ByteCodec() {
	}

	// Byte, int and char encoding (big-endian)

	public static int writeInt(int value, byte[] buf, int pos) {
		// Big-endian: 0x12345678 is stored as 12 34 56 78. Returns the 4 bytes written.
		buf[pos] = (byte) (value >>> 24);
		buf[pos + 1] = (byte) (value >>> 16);
		buf[pos + 2] = (byte) (value >>> 8);
		buf[pos + 3] = (byte) value;
		return 4;
	}

	/**
	 * The & 0xFF masks stop sign extension; without them a byte such as 0x80 would set every
	 * higher bit of the result.
	 */
	public static int readInt(byte[] buf, int pos) {
		return ((buf[pos] & 0xFF) << 24) | ((buf[pos + 1] & 0xFF) << 16) | ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
	}

	public static int writeChar(char c, byte[] buf, int pos) {
		buf[pos] = (byte) (c >>> 8);
		buf[pos + 1] = (byte) c;
		return 2;
	}

	public static char readCharAt(byte[] buf, int pos) {
		return (char) (((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF));
	}

	/**
	 * Only the low 16 bits are kept, so a length of 70000 is stored as 4464.
	 */
	public static int writeLength(int len, byte[] buf, int pos) {
		buf[pos] = (byte) (len >>> 8);
		buf[pos + 1] = (byte) len;
		return 2;
	}

	public static byte charToByte(char c) {
		return (byte) c;
	}

	public static byte charToRawByte(char c) {
		return (byte) c;
	}

	// Packet codec: checksum, cipher, char encoding

	public static int checksum(byte[] data, int len) {
		return checksum(data, 0, len);
	}

	public static int checksum(byte[] data, int off, int len) {
		// getValue() lies in 0..2^32-1; the cast keeps its 32 bits, so 0xFFFFFFFF comes back as
		// -1.
		CRC32 crc = new CRC32();
		crc.update(data, off, len);
		return (int) crc.getValue();
	}

	/**
	 * XOR with the key repeated over len bytes, so a second call restores the data; decrypt relies
	 * on this. An empty key makes i % 0 throw ArithmeticException.
	 */
	public static void encrypt(byte[] data, byte[] key, int len) {
		for (int i = 0; i < len; i++) {
			data[i] ^= key[i % key.length];
		}
	}

	public static void decrypt(byte[] data, byte[] key, int len) {
		encrypt(data, key, len);
	}

	public static void applyKey(byte[] data, byte[] key) {
		encrypt(data, key, data.length);
	}

	/**
	 * The key is the four big-endian bytes of s.hashCode(), so equal strings always give equal
	 * keys.
	 */
	public static byte[] toKey(String s) {
		byte[] key = new byte[4];
		writeInt(s.hashCode(), key, 0);
		return key;
	}

	public static void randomBytes(byte[] out) {
		random.nextBytes(out);
	}

	// 2 hex chars per byte, high nibble first
	public static void encodeToChars(byte[] data, char[] out, int len) {
		// out must hold 2 * len chars: byte 0x3F becomes "3F". The & 0x0F after >> 4 removes sign
		// extension, so 0xA5 still gives 'A'.
		for (int i = 0; i < len; i++) {
			out[i * 2] = HEX.charAt((data[i] >> 4) & 0x0F);
			out[i * 2 + 1] = HEX.charAt(data[i] & 0x0F);
		}
	}

	public static void readChars(char[] in, int charPos, byte[] out, int count) {
		for (int i = 0; i < count; i++) {
			int hi = Character.digit(in[charPos + i * 2], 16);
			int lo = Character.digit(in[charPos + i * 2 + 1], 16);
			out[i] = (byte) ((hi << 4) | (lo & 0x0F));
		}
	}

	public static void readChars(char[] in, byte[] out, int count) {
		readChars(in, 0, out, count);
	}

	public static byte[] copyBytes(byte[] src, int off, int len) {
		byte[] b = new byte[len];
		System.arraycopy(src, off, b, 0, len);
		return b;
	}

	// Files in the Activity's private storage

	// Reads up to buf.length bytes; 0 = read ok, 1 = missing or unreadable
	public static int readBytes(String name, byte[] buf) {
		try {
			// Returns 0 even when the file is shorter than buf; the rest of buf is left as it was.
			FileInputStream in = app.game.GameState.mainActivity.openFileInput(name);
			try {
				int pos = 0;
				int n;
				// read may deliver fewer bytes than asked for, so it repeats until buf is full or
				// the stream ends.
				while (pos < buf.length && (n = in.read(buf, pos, buf.length - pos)) > 0) {
					pos += n;
				}
			} finally {
				in.close();
			}
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	// The whole file, or null if it is absent
	public static byte[] toBytes(String name) {
		// Also null when the read fails partway through.
		try {
			FileInputStream in = app.game.GameState.mainActivity.openFileInput(name);
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The caller owns the stream and must close it.
	 */
	public static FileInputStream openFile(String name) {
		try {
			return app.game.GameState.mainActivity.openFileInput(name);
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveInt(int value, String name) {
		byte[] b = new byte[4];
		writeInt(value, b, 0);
		app.game.GameState.saveData.writeFile(name, b, 4);
	}

	// The int saveInt wrote, or 0 if the file is absent
	public static int fileCode(String name) {
		// A file shorter than 4 bytes also reads as 0, so a saved 0 and a missing file can't be
		// told apart.
		byte[] b = toBytes(name);
		if (b == null || b.length < 4) {
			return 0;
		}
		return readInt(b, 0);
	}

	// Suffix of the flag files: the version code, so the flags reset on update
	public static String keySuffix() {
		// A version code of 0 is used when the package info can't be read.
		return "" + getVersion();
	}

	// XML and asset parsing

	public static Document parseXml(String assetPath) throws XmlPullParserException {
		// Any failure, I/O or parse, is rethrown as XmlPullParserException with the asset path and
		// the cause.
		try {
			InputStream in = app.game.GameState.mainActivity.getAssets().open(assetPath);
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new XmlPullParserException(assetPath + ": " + e, null, e);
		}
	}

	// The ints of a list such as "12,0,64,32"; at least 4 entries
	public static int[] parseIntArray(String s) {
		// Each number needs at least one digit plus one separator, so s.length() / 2 + 1 slots
		// always fit. "12,-3" gives [12, -3, 0, 0].
		int[] values = new int[Math.max(4, s.length() / 2 + 1)];
		int count = 0;
		int i = 0;
		while (i < s.length()) {
			int start = i;
			if (s.charAt(i) == '-') {
				i++;
			}
			int digits = i;
			while (i < s.length() && Character.isDigit(s.charAt(i))) {
				i++;
			}
			if (i > digits) {
				// A digit run beyond int range throws NumberFormatException.
				values[count++] = Integer.parseInt(s.substring(start, i));
			} else {
				// A lone '-' or any other non-digit is skipped as a separator; "1-2" reads as 1
				// and -2.
				i = start + 1;
			}
		}
		int[] result = new int[Math.max(4, count)];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}

	// Formatting and small helpers

	// Decimal digits of value at out[0..], most significant first; returns the count
	public static int formatInt(int value, char[] out) {
		// Held in a long so that negating Integer.MIN_VALUE can't overflow; out needs room for up
		// to 11 chars.
		long v = value;
		int pos = 0;
		if (v < 0) {
			out[pos++] = '-';
			v = -v;
		}
		int start = pos;
		do {
			out[pos++] = (char) ('0' + (v % 10));
			v /= 10;
		} while (v > 0);
		// The digits are produced least significant first; the swap reverses them, so 120 goes
		// from "021" to "120". A leading '-' stays in place.
		for (int a = start, b = pos - 1; a < b; a++, b--) {
			char c = out[a];
			out[a] = out[b];
			out[b] = c;
		}
		return pos;
	}

	/**
	 * Both edges are inclusive, so a rect w wide covers w + 1 pixel columns.
	 */
	public static boolean inRect(int px, int py, int x, int y, int w, int h) {
		return px >= x && px <= x + w && py >= y && py <= y + h;
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static void delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Returns 0..n-1; n = 0 always gives 0.
	 */
	public static int random(int n) {
		return (int) (Math.random() * n);
	}

	// The persisted start mode (3 = Safe Mode)
	public static int getMode() {
		return GameSurfaceView2.getStartRep();
	}

	public static void init(int n) {
		initCount = n;
	}

	// Device and app info

	public static String getDeviceId() {
		return Build.MODEL;
	}

	public static String getPackageName() {
		return app.game.GameState.mainActivity.getPackageName();
	}

	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	public static int getVersion() {
		try {
			return app.game.GameState.mainActivity.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int getSdkLevel() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) app.game.GameState.mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// UI messages, posted to the view's handler (it runs them on the UI thread)

	// Sends arg1 (and a dialog request) to the view; false if there is no view yet
	private static boolean post(int arg1, GameSurfaceView2.DialogRequest request) {
		// arg1 selects the action: 1000 dialog, 2000 save and exit, 3000 close the progress
		// dialog. Returns false before a view exists, and the exit paths then finish the Activity
		// directly.
		GameSurfaceView2 view = app.game.GameState.gameEngine;
		if (view == null) {
			return false;
		}
		Message m = view.messageHandler.obtainMessage();
		m.arg1 = arg1;
		m.obj = request;
		view.messageHandler.sendMessage(m);
		return true;
	}

	private static GameSurfaceView2.DialogRequest request(int type, String message, int titleCode, int extraCode) {
		GameSurfaceView2.DialogRequest r = new GameSurfaceView2.DialogRequest();
		r.type = type;
		r.message = message;
		r.titleCode = titleCode;
		r.extraCode = extraCode;
		return r;
	}

	// An exit with no view to show it: fail closed
	private static void finishActivity(String message) {
		app.game.GameState.logInfo(message);
		if (app.game.GameState.mainActivity != null) {
			app.game.GameState.mainActivity.finish();
		}
	}

	// Message and OK (posts code)
	public static void showDialog(String message, int code) {
		post(1000, request(1, message, code, 0));
	}

	// Yes (posts yesCode) / No (posts noCode)
	public static void showDialog(String message, int yesCode, int noCode) {
		post(1000, request(0, message, yesCode, noCode));
	}

	// Text entry: OK posts (okCode, text), Cancel posts cancelCode
	public static void showDialog(String message, String defaultText, int okCode, int cancelCode) {
		GameSurfaceView2.DialogRequest r = request(2, message, okCode, cancelCode);
		r.defaultText = defaultText;
		r.buttonCount = 2;
		post(1000, r);
	}

	// Serial entry: OK submits the serial to the licence thread
	public static void showDialog(String message, String defaultText) {
		GameSurfaceView2.DialogRequest r = request(3, message, 0, 0);
		r.defaultText = defaultText;
		post(1000, r);
	}

	// Message, then the game saves, stops and finishes
	public static void showErrorExit(String message) {
		if (!post(1000, request(4, message, 0, 0))) {
			finishActivity(message);
		}
	}

	// retry: Exit or Retry; otherwise as showErrorExit
	public static void showMessage(String message, boolean retry) {
		if (!post(1000, request(4, message, retry ? 1 : 0, 0))) {
			finishActivity(message);
		}
	}

	// Save and exit
	public static void saveAndExit() {
		if (!post(2000, null)) {
			finishActivity("exit");
		}
	}

	// Closes the start-up progress dialog
	public static void onSplashShown() {
		post(3000, null);
	}

	// Closes the progress dialog; grants nothing
	public static void finishTransfer() {
		post(3000, null);
	}

	// Network: the licence and news servers, whose addresses are settings pointing at this machine

	// System property egggz.<name>.url, else <name>.url of the asset config/servers.properties
	private static String serverUrl(String name, String fallback) {
		// The system property overrides the asset, and a missing or unreadable asset falls back to
		// the default.
		String url = System.getProperty("egggz." + name + ".url");
		if (url != null) {
			return url;
		}
		Properties p = new Properties();
		try {
			InputStream in = app.game.GameState.mainActivity.getAssets().open("config/servers.properties");
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
		}
		return p.getProperty(name + ".url", fallback);
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int n;
		while ((n = in.read(b)) > 0) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	// HTTP POST of body; the reply body, or null on any failure
	private static byte[] exchange(String url, byte[] body, int off, int len, String type) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", type);
			// Fixed-length mode: exactly len bytes must be written, or the request fails.
			c.setFixedLengthStreamingMode(len);
			OutputStream out = c.getOutputStream();
			out.write(body, off, len);
			out.close();
			// Any status other than 200 counts as failure, and its body is not read.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = c.getInputStream();
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			// Disconnected on every path, success or failure.
			if (c != null) {
				c.disconnect();
			}
		}
	}

	/**
	 * Only the low byte of each char is sent.
	 */
	private static byte[] charBytes(char[] chars, int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			b[i] = (byte) chars[i];
		}
		return b;
	}

	// Request/reply with the licence server: sends chars[0..len), puts the reply into chars;
	// returns the reply length in chars, 0 on any failure
	public static int byteCount(char[] chars, int len) {
		byte[] reply = exchange(serverUrl("licence", "http://127.0.0.1:18090/licence"), charBytes(chars, len), 0, len, "text/plain");
		// A reply longer than chars is refused whole. An empty reply also returns 0, the same as a
		// failure.
		if (reply == null || reply.length > chars.length) {
			return 0;
		}
		for (int i = 0; i < reply.length; i++) {
			// & 0xFF maps bytes 0x80 and above to chars 128..255 rather than to sign-extended
			// values.
			chars[i] = (char) (reply[i] & 0xFF);
		}
		return reply.length;
	}

	// One-way send of chars[0..len) to the licence server, on its own thread
	public static void postChars(char[] chars, int len) {
		// The body is copied before the thread starts, so the caller may reuse chars at once.
		final byte[] body = charBytes(chars, len);
		new Thread() {
			@Override
			public void run() {
				exchange(serverUrl("licence", "http://127.0.0.1:18090/licence"), body, 0, body.length, "text/plain");
			}
		}.start();
	}

	// Raw exchange with the news server: null on failure, byte[0] for an empty body
	public static byte[] fetchBytes(byte[] data, int off, int len) {
		return exchange(serverUrl("news", "http://127.0.0.1:18091/news"), data, off, len, "application/octet-stream");
	}

	// Device licensing: the service can't be had, so these always refuse. No key is made or kept.

	public static void prepare(byte[] key) {
		// The key is ignored; only the flag is set.
		prepared = true;
	}

	public static boolean isPrepared() {
		return prepared;
	}

	/**
	 * Always LICENSE_NO_SERVICE.
	 */
	public static int check() {
		return LICENSE_NO_SERVICE;
	}

	public static boolean verify(byte[] key) {
		return false;
	}

	public static boolean isLicensed(Context context) {
		return false;
	}
}
