/*
 * Runs a background polling thread that builds encrypted, checksummed request packets, sends them
 * through ByteCodec and parses the replies into shared result buffers. Callers on other threads
 * fill `request`, or `serial` and `step`, under requestDataSync, then set requestState or
 * licenseState to 3. Within about 200 ms run() picks up the 3, moves it to 1, and the handler
 * leaves a final code there for callers to poll. Every outgoing packet ends the same way: the body
 * is encrypted with 4 random key bytes, those bytes are appended, and a checksum over everything
 * follows. Replies are checked and decrypted by the two processResponse overloads, and decoded
 * results are read out under keysSync.
 */
package app.game;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import game.engine.ByteCodec;

public class LicenseChecker extends Thread
{
	public float scale;
	
	/**
	 * These static buffers serve only the static sendPacket/buildPacket path and are guarded by
	 * data_send_lock. data_chars holds the char form, two chars per byte, which is why buildPacket
	 * returns pos*2.
	 */
	private static byte data_send[] = new byte[2732];
	private static byte tmp_bytes[] = new byte[4];
	private static char data_chars[] = new char[5364];
	private static Lock data_send_lock = new ReentrantLock();
	
	/**
	 * Request slot state: 0 is idle and accepts queueLoadRequest/queueNewsRequest, 3 is queued,
	 * and 1 is being handled by run(). Handlers leave 2 on failure or 10, 12, 13, 20 or 21 on the
	 * other outcomes, and nothing in this class sets it back to 0.
	 */
	private AtomicInteger requestState = new AtomicInteger(0);
	private int asyncRequestPending = 0;
	private Lock requestDataSync = new ReentrantLock();
	private Lock keysSync = new ReentrantLock();
	private DataHolder.SaveDataProfile profiles[] = null;
	/**
	 * Slot 0 holds the int read after the key bytes, and slots 1 to 16 hold the 16 key bytes of a
	 * type-2 success reply.
	 */
	private int keys[] = new int[1+100];
	private Request request = new Request();
	/**
	 * Byte 0 holds the code from a 91 reply, and bytes 1 to 546 hold the payload of a 90 reply.
	 * Readers are getResultCode and copyResult, both under keysSync.
	 */
	private byte resultData[] = new byte[547];
	
	/**
	 * 0 is idle, 3 is queued by submitSerial, and 1 is in progress in run(). The final values are
	 * 2 (no valid reply) or 90/91, taken from the reply's first byte.
	 */
	private AtomicInteger licenseState = new AtomicInteger(0);
	public boolean ready;
	public String serial = "";
	public int step = 0;

	
	/**
	 * Working buffers shared by license and profile requests: the request is built into them, and
	 * processResponse then reuses data for the decoded reply.
	 */
	private byte data[] = new byte[2700];
	private byte tmp[] = new byte[4];
	private char[] chars = new char[5300];
	
	private boolean failed = false;
	private byte tag[] = new byte[4];
	/**
	 * Sized for a news packet: 4-byte type, 4-byte version, 2 id bytes, 4 key bytes and 4 checksum
	 * bytes, 4+4+1+1+4+4 = 18 = 2+2*8.
	 */
	private byte news_net_data[] = new byte[2+2*8];
	

	/**
	 * Accepted only when the state is 0. serial and step are written under the lock before the
	 * state becomes 3, so run() never sees 3 with a half-written serial.
	 */
	public void submitSerial(String serial_) {
		if(licenseState.get() != 0) return;

		requestDataSync.lock();
		try {
			this.serial = serial_;
			step = 5;
		}finally {
			requestDataSync.unlock();
		}
		
		licenseState.set(3);
	}
	
	/**
	 * Queues the serial, then runs the exchange at once on the calling thread instead of waiting
	 * for run().
	 */
	public void checkSerial(String serial_)  {
		submitSerial(serial_);
		processLicenseResponse();
	}

	
	/**
	 * Reads the code left by a 91 reply. After any other outcome this is 0, because
	 * processLicenseResponse clears the whole buffer first.
	 */
	public int getResultCode() {
		keysSync.lock();
		try {
			return resultData[0];
		}finally {
			keysSync.unlock();
		}
	}
	
	
	
	public int getLicenseState() {
		return licenseState.get();
	}

	
	/**
	 * The request's char length goes through ByteCodec.byteCount, whose result is used as the
	 * reply length in `chars`. A reply under 16 chars cannot hold the 4-byte key plus 4-byte
	 * checksum (8 bytes, 16 chars), so it counts as an error.
	 */
	public void processLicenseResponse() {
		
		int len;
		
		requestDataSync.lock();
		try {
			len =  processLicenseRequest(serial, step);
		}finally {
			requestDataSync.unlock();
		}
		
		if(len == 0) return;
		
		
		len = ByteCodec.byteCount(chars, len);
		
		boolean error = true;
		boolean ok = false;
		
		// Clearing first means a 91 reply leaves bytes 1 to 546 at zero, and a failed reply leaves
		// code 0.
		for(int i=0; i<547; ++i)
			resultData[i] = 0x00;
		
		if(len >= 16)
			if(processResponse(chars, len, data, tmp) != -1) {
				// A first byte of 90 marks success with a payload and 91 carries a code in bytes 1
				// to 4. Any other byte, a bad checksum or a short reply leaves error set and ends
				// in state 2.
				if(data[0] == 90 || data[0] == 91) {
					ok = data[0] == 90;
					error = false;

					keysSync.lock();
					try {
						if(data[0] == 90) {
							int pos = 1;
							// Copies 546 bytes from data[1] onward into resultData[1..546]; 1 +
							// 546 fills all 547 slots.
							for(int i=0; i<546; ++i) {
								resultData[1+i] = data[pos]; pos++;
							}
							ByteCodec.finishTransfer();
						} else {
							// The int read at offset 1 is cut to a byte, so only codes from -128
							// to 127 survive unchanged.
							resultData[0] = (byte) ByteCodec.readInt(data, 1);
						}
					}finally {
						keysSync.unlock();
					}
					
				}
			}
		
		// The state is set only after resultData is filled, so a poller that sees 90 or 91 can
		// read the result straight away.
		if(error) licenseState.set(2);
		else if(!ok) licenseState.set(91);
		else licenseState.set(90);
	}	
	
	/**
	 * Acts on GameState.gameThread's state, not on this instance's. State 2 starts the app when a
	 * network is available and otherwise shows a message. State 91 dispatches on codes 0 to 6,
	 * where code 1 asks for the serial again. State 90 starts the app only for code 0 with a
	 * network. States 0, 1 and 3 do nothing here.
	 */
	public void showLicenseResult() {
		int res;
		res = GameState.gameThread.getLicenseState();
		
		switch(res) {
		case 2:
			if(ByteCodec.isNetworkAvailable()) {
				GameState.mainActivity.startApp();
			} else {
				ByteCodec.showMessage(LocaleStrings.getString("check.your.network.settings.connection.required.for.initial.authentication.application.will.now.exit"), true);
					
			}
			break;
		// Each test reads the code again. A code outside 0 to 6 shows nothing but still reaches
		// the reset below.
		case 91:
			if(GameState.gameThread.getResultCode() == 1) {
				ByteCodec.showDialog(LocaleStrings.getString("please.enter.your.serial.without.spaces"), "AAAAAAAAAAAAAAAA");
			}
			if(GameState.gameThread.getResultCode() == 2) {
				ByteCodec.showErrorExit(LocaleStrings.getString("serial.is.not.valid.application.will.now.exit")); 
			}			
			if(GameState.gameThread.getResultCode() == 3) {
				ByteCodec.showErrorExit(LocaleStrings.getString("serial.is.already.in.use.application.will.now.exit")); 
			}			
			if(GameState.gameThread.getResultCode() == 4) {
				ByteCodec.showErrorExit(LocaleStrings.getString("serial.is.intended.for.another.app.application.will.now.exit")); 
			}	
			if(GameState.gameThread.getResultCode() == 5) {
				ByteCodec.showErrorExit(LocaleStrings.getString("unknown.serial.application.will.now.exit")); 
			}	
			if(GameState.gameThread.getResultCode() == 6) {
				ByteCodec.showErrorExit(LocaleStrings.getString("serial.is.not.valid.anymore.application.will.now.exit")); 
			}						
			if(GameState.gameThread.getResultCode() == 0) {
				ByteCodec.showErrorExit(LocaleStrings.getString("unknown.error.application.will.now.exit")); 
			}
			break;
		case 90:
			if(GameState.gameThread.getResultCode() == 0) {
				if(ByteCodec.isNetworkAvailable()) {
					GameState.mainActivity.startApp();
				} else {
					ByteCodec.showErrorExit(LocaleStrings.getString("wrong.data.error.application.will.now.exit")); 
				}
			} else {
				ByteCodec.showErrorExit(LocaleStrings.getString("unknown.error.application.will.now.exit"));
			}
				
			break;
		}
		
		
		GameState.gameThread.resetLicenseState();
		
	}
	
	/**
	 * States 1 and 3 are left alone so a reset cannot drop a queued or running exchange. Any final
	 * code returns to 0, which lets submitSerial work again.
	 */
	public void resetLicenseState() {
		int s = licenseState.get();
		if(s != 1 && s != 3) {
			licenseState.set(0);
		}
	}
	
	/**
	 * Setting 1 before each handler runs keeps the next 200 ms poll from starting the same work
	 * again. asyncRequestPending is cleared even when handleRequest returns early. An interrupt
	 * ends the loop.
	 */
	@Override
	public void run() {
		
		while(GameState.threadAlive){
			
			try {
				Thread.sleep(200);
			} catch(InterruptedException ex) {
					break;
			}
			
			if(requestState.get() == 3) {
				requestState.set(1);
				if(request.type == 24)
					handleNewsRequest(request);
				else
					handleRequest(request);
				asyncRequestPending = 0;
			}
			
			if(licenseState.get() == 3) {
				licenseState.set(1);
				processLicenseResponse();
 			}
			

		}
	}
	

	
	/**
	 * Fire-and-forget: the packet is built under the static lock and posted, and no reply is read.
	 */
	public static void sendPacket(int type, String nickname, String point_name, int level, String data_) {

		int len;
		data_send_lock.lock();
		try {

			len = buildPacket(type, nickname,  point_name, level, data_);
			
		}finally {
			data_send_lock.unlock();
		}
		
		if(len == 0)
			return;

		ByteCodec.postChars(data_chars, len);
		
	}	
	
	
	/**
	 * Layout is tag 90, an 18-byte zero-padded GameState.cacheDir, a 16-byte serial (spaces when
	 * null or empty), step, then the key/checksum tail. Example: 4+18+16+4 = 42 bytes, +4 key +4
	 * checksum = 50 bytes, returned as 100 chars.
	 */
	public int processLicenseRequest(String serial, int step) {

		int pos=0;
		pos += ByteCodec.writeInt(90, data, pos);
		for(int i=0; i<18; ++i) data[pos+i] = 0;
		for(int i=0; i<GameState.cacheDir.length(); ++i) data[pos+i] = ByteCodec.charToByte(GameState.cacheDir.charAt(i));
		pos += 18;
		if(serial == null || serial.equals("")) {
			for(int i=0; i<16; ++i)
				data[pos + i] = ' ';
			pos+=16;
		} else {
			for(int i=0; i<serial.length(); ++i)
				data[pos + i] = ByteCodec.charToRawByte(serial.charAt(i));
			pos+=16;
		}
		
		pos += ByteCodec.writeInt(step, data, pos);
		
		// Encrypts the first pos bytes with fresh random key bytes and appends those bytes
		// unencrypted so the reply side can decrypt. The checksum then covers body plus key.
		ByteCodec.randomBytes(tmp);
		ByteCodec.encrypt(data, tmp, pos);
		for(int i = 0; i  < 4; ++i) {
			data[pos] = tmp[i];
			pos++;
		}
		
		pos += ByteCodec.writeInt(ByteCodec.checksum(data, pos), data, pos);	
		
		ByteCodec.encodeToChars(data, chars, pos);
		return pos*2;
	}	
	
	
	
	/**
	 * Type 2 sends a profile. Reply 2 fills keys and ends in state 10, and reply 5 carries a
	 * length-prefixed string and ends in 13. Type 3 loads profiles and ends in 12. Any invalid
	 * reply ends in 2.
	 */
	public void handleRequest(Request request) {

		int len = 0;
		failed = false;

		if(request.type == 2) {
			requestDataSync.lock();
			try {
				len = processRequest(2, request.profile, request.serial);
			}finally {
				requestDataSync.unlock();
			}
			
			if(len == 0)
				return;
			
			len = ByteCodec.byteCount(chars, len);
			
			boolean error = false;
			boolean ok = false;
			
			if(len < 16) {
				error = true;
			} else {
				if(processResponse(chars, len, data, tmp) == -1) {
					error = true;
				} else {
					if(data[0] != 2 && data[0] != 5) {
						error = true;
					} else {
						
						ok = data[0] == 2;
						
						keysSync.lock();
						try {
							if(data[0] == 2) {
								int pos = 1;
								for(int i=0; i<16; ++i) {
									keys[1+i] = data[pos]; pos++;
								}
	
								keys[0] = ByteCodec.readInt(data, pos);
								
							} else {
								// data[1] is the char count, and each char is read from two bytes
								// starting at offset 2.
								int len2 = data[1];
								int pos = 2;
								for(int i=0; i<len2; ++i) {
									chars[i] = ByteCodec.readCharAt(data, pos); pos+=2;
								}
	
								new String(chars, 0, len2);
							}
						}finally {
							keysSync.unlock();
						}
					}
				}
			}
			if(error) {
				failed = true;
			}
			if(failed) {
				// Only keys 0 to 2 are zeroed on failure.
				for(int i=0; i<3; ++i) keys[i] = 0;
				requestState.set(2);
			} else if(ok) {
				requestState.set(10);
			} else {
				requestState.set(13);
			}
			
		}
		
		if(request.type == 3) {

			requestDataSync.lock();
			try {
				len = processRequest(3, null, request.serial);
			}finally {
				requestDataSync.unlock();
			}
			
			if(len == 0)
				return;
			
			len = ByteCodec.byteCount(chars, len);
			
			if(len < 16) {
				failed = true;
			} else {
				// Cleared before parsing, so a failed reply never leaves an older profile list in
				// place.
				profiles = null;
				failed = false;
				if(processResponse(chars, len, data, tmp) == -1) {
					failed = true;
				} else {
					
					if(data[0] != 3) {
						failed = true;
					} else {
						
						// The count sits at bytes 1 to 4, and profiles follow back to back from
						// offset 5, each advancing by profileSize. If readProfile fails, the loop
						// stops, the rest stay null, and the state is still 12.
						int num = ByteCodec.readInt(data, 1);

						keysSync.lock();
						try {
							profiles = new DataHolder.SaveDataProfile[num];
							for(int i=0; i<profiles.length; ++i)
								profiles[i] = null;
	
							int pos = 1+4;
							
							for(int i=0; i<num; ++i) {
								DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
								if(!GameState.saveData.readProfile(profile, data, pos))	break;
								profiles[i] = profile;
								pos += GameState.saveData.profileSize(profile);
							}

						}finally {
							keysSync.unlock();
						}
						
						
					}
				}
			}
			if(failed) {
				profiles = null;
				requestState.set(2);
			} else {
				requestState.set(12);
			} 
			
		}
		
	}

	
	/**
	 * Accepted only from idle. The request is filled under the lock before state 3, and cacheDir
	 * goes as the serial field of a type-3 request.
	 */
	public boolean queueLoadRequest() {
		if(requestState.get() != 0) return false;
		
		requestDataSync.lock();
		try {
			request.serial = GameState.cacheDir;
			request.type = 3;
			request.profile = null;
		}finally {
			requestDataSync.unlock();
		}
		
		requestState.set(3);
		asyncRequestPending = 1;
		return true;
	}
	
	// Serializes an encrypted packet into data_chars and returns its length in chars
	public static int buildPacket(int type, String nickname, String point_name, int level, String data_) {
		
		
		// Layout is tag 80, 18-byte cacheDir, nickname (1-byte length, up to 64), point_name
		// (1-byte length), level, data_ (writeLength prefix, up to 1500), type, seconds since
		// boot, device id (up to 31), marker byte 105, then the tail.
		int pos=0;
		pos += ByteCodec.writeInt(80, data_send, pos);
		for(int i=0; i<18; ++i) data_send[pos+i] = 0;
		for(int i=0; i<GameState.cacheDir.length(); ++i) data_send[pos+i] = ByteCodec.charToByte(GameState.cacheDir.charAt(i));
		pos += 18;
		
		// getBytes uses the platform default charset, and the caps count encoded bytes, not
		// characters.
		byte b[] = nickname.getBytes();
		int len = b.length;
		if(len > 64) len = 64;
		
		data_send[pos] = (byte) len;pos++;
		for(int i=0; i<len; ++i) {
			data_send[pos] = b[i];
			pos++;
		}
		
		b = point_name.getBytes();
		len = b.length;
		if(len > 256) len = 256;
		
		data_send[pos] = (byte) len;pos++;
		for(int i=0; i<len; ++i) {
			data_send[pos] = b[i];
			pos++;
		}		
		
		pos += ByteCodec.writeInt(level, data_send, pos);
		
		b = data_.getBytes();
		len = b.length;
		if(len > 1500) len = 1500;
		
		pos += ByteCodec.writeLength(len, data_send, pos);
		for(int i=0; i<len; ++i) {
			data_send[pos] = b[i];
			pos++;
		}		
		
		pos += ByteCodec.writeInt(type, data_send, pos);

		// Milliseconds since boot divided by 1000, then cut to an int.
		pos += ByteCodec.writeInt((int)(SystemClock.elapsedRealtime()/1000L), data_send, pos);
		
		b = ByteCodec.getDeviceId().getBytes();
		len = b.length;
		if(len > 31) len = 31;
		data_send[pos] = (byte) len;pos++;
		for(int i=0; i<len; ++i) {
			data_send[pos] = b[i];
			pos++;
		}
		
		data_send[pos] = 105;
		pos++;
		
		ByteCodec.randomBytes(tmp_bytes);
		ByteCodec.encrypt(data_send, tmp_bytes, pos);
		for(int i = 0; i  < 4; ++i) {
			data_send[pos] = tmp_bytes[i];
			pos++;
		}
		
		pos += ByteCodec.writeInt(ByteCodec.checksum(data_send, pos), data_send, pos);	
		
		ByteCodec.encodeToChars(data_send, data_chars, pos);
		return pos*2;
	}
	
	
	/**
	 * Returns 1 from queueing until run() finishes the handler, and 0 otherwise.
	 */
	public int isPending() {
		return asyncRequestPending;
	}
	
	
	// Verifies the trailing checksum and decrypts the payload in place; returns payload length or -1
	private int processResponse(char[] chars, int len, byte[] buf, byte[] tmp) {
		// The last 8 chars encode the 4-byte checksum and the 8 before them the 4-byte key.
		// Example: len 100 reads the checksum from chars 92 to 99, decodes and checksums 46 bytes
		// (including the key), reads the key from chars 84 to 91, and decrypts 42 payload bytes.
		int pos1 = len - 8;
		ByteCodec.readChars(chars, pos1, buf, 4);
		int checksum = ByteCodec.readInt(buf, 0);
		
		pos1 /= 2;
		ByteCodec.readChars(chars, buf, pos1);	
		int real_checksum = ByteCodec.checksum(buf, pos1);
		
		if(checksum != real_checksum) {
			return -1;
		}

		int cs = len - 16;
		ByteCodec.readChars(chars, cs, tmp, 4);
		len = cs / 2;
		ByteCodec.decrypt(buf, tmp, len);	
		
		return len;
	}		
	
	
	/**
	 * Request 2 writes tag, profile, package name (up to 64), locale, version, SDK level and tail.
	 * Request 3 writes tag and an 18-byte serial field. Any other value returns 0, which callers
	 * treat as nothing to send.
	 */
	public int processRequest(int request, DataHolder.SaveDataProfile profile, String serial) {

		
		int pos=0;
		
		
		if(request == 2) {
			pos += ByteCodec.writeInt(request, data, pos);
			// The level is written as level%1000 + 1000 and then restored as level%1000. Example:
			// 57 goes out as 1057 and is left at 57.
			profile.level = (profile.level % 1000) + 1000;
			
			GameState.saveData.writeProfile(profile, data, pos);
			profile.level = (profile.level %1000);
			pos += GameState.saveData.profileSize(profile);
			

			byte b[] = ByteCodec.getPackageName().getBytes();
			int len = b.length;
			if(len > 64) len = 64;
			
			data[pos] = (byte) len;pos++;
			for(int i=0; i<len; ++i) {
				data[pos] = b[i];
				pos++;
			}
			
			b = ByteCodec.getLocale().getBytes();
			len = b.length;
			if(len > 256) len = 256;
			
			data[pos] = (byte) len;pos++;
			for(int i=0; i<len; ++i) {
				data[pos] = b[i];
				pos++;
			}
			
			pos += ByteCodec.writeInt(ByteCodec.getVersion(), data, pos);
			pos += ByteCodec.writeInt(ByteCodec.getSdkLevel(), data, pos);
			
			ByteCodec.randomBytes(tmp);
			ByteCodec.encrypt(data, tmp, pos);
			for(int i = 0; i  < 4; ++i) {
				data[pos] = tmp[i];
				pos++;
			}
			
			pos += ByteCodec.writeInt(ByteCodec.checksum(data, pos), data, pos);	
			
			ByteCodec.encodeToChars(data, chars, pos);
			return pos*2;
			
		}
		
		if(request == 3) {
			pos += ByteCodec.writeInt(request, data, pos);
			for(int i=0; i<18; ++i) data[pos+i] = 0;
			for(int i=0; i<serial.length(); ++i) data[pos+i] = ByteCodec.charToByte(serial.charAt(i));
			pos += 18;
			
			ByteCodec.randomBytes(tmp);
			ByteCodec.encrypt(data, tmp, pos);
			for(int i = 0; i  < 4; ++i) {
				data[pos] = tmp[i];
				pos++;
			}
			
			pos += ByteCodec.writeInt(ByteCodec.checksum(data, pos), data, pos);	
			
			ByteCodec.encodeToChars(data, chars, pos);
			return pos*2;
			
		}
		
		return 0;
		
	}
	
	/**
	 * Same idle-only rule as queueLoadRequest. Platform and locale ids go into major and minor,
	 * and handleNewsRequest writes minor first.
	 */
	public boolean queueNewsRequest(int current_news_code, byte platform_id, byte locale_id) {
		if(requestState.get() != 0) return false;
		
		requestDataSync.lock();
		try {
			request.type = 24;
			request.version = current_news_code;
			request.major = platform_id;
			request.minor = locale_id;
		}finally {
			requestDataSync.unlock();
		}
		
		requestState.set(3);
		asyncRequestPending = 1;
		return true;
	}
	
	/**
	 * A null result from ByteCodec.fetchBytes ends in state 2, and an empty one ends in 21 with
	 * nothing saved. A reply that passes processResponse is stored and ends in 20, and any other
	 * ends in 2.
	 */
	private void handleNewsRequest(Request request) {

		int pos=0;
		pos += ByteCodec.writeInt(24, news_net_data, pos);
		pos += ByteCodec.writeInt(request.version, news_net_data, pos);
		news_net_data[pos] = request.minor;pos++;
		news_net_data[pos] = request.major;pos++;
		
		ByteCodec.randomBytes(tag);
		ByteCodec.encrypt(news_net_data, tag, pos);
		
		for(int i = 0; i  < 4; ++i) {
			news_net_data[pos] = tag[i];
			pos++;
		}
		
		pos += ByteCodec.writeInt(ByteCodec.checksum(news_net_data, pos), news_net_data, pos);	
		
		byte[] result = ByteCodec.fetchBytes(news_net_data, 0, pos);

		if(result == null) {
			requestState.set(2);
			GameState.logInfo("News system: some error");
		} else if(result.length == 0) {
			requestState.set(21);
			GameState.logInfo("News system: Nothing new");
		} else if(processResponse(result) > -1) {
			ByteCodec.encrypt(ByteCodec.copyBytes(result, 0, result.length - 8), result, result.length - 8);
			
			// Writes everything except the 4 checksum bytes, that is, the payload plus the 4 key
			// bytes.
			GameState.saveData.writeFile("news.dat", result, result.length - 4);
			// The news code is the int at bytes 1 to 4 of the decrypted payload.
			ByteCodec.saveInt(ByteCodec.readInt(result, 1), "news_code.dat");

			requestState.set(20);
			
		} else {
			requestState.set(2);
		}
		
	}
	
	/**
	 * Copies at most 546 payload bytes, skipping the code byte, and returns the count. A 100-byte
	 * destination gets the first 100.
	 */
	public int copyResult(byte dst_data[]) {
		keysSync.lock();
		int count;
		try {
			count = dst_data.length >= 546 ? 546 : dst_data.length;
			for(int i=0; i<count; ++i) {
				 dst_data[i] = resultData[1+i];
			}
		}finally {
			keysSync.unlock();
		}
		return count;
	}
	
	
	// Verifies the trailing checksum and decrypts the news payload in place; returns payload length or -1
	private int processResponse(byte buf[]) {
		
		// Uses the same tail as the char form but on raw bytes, and overwrites the shared tag
		// buffer. Example: a 30-byte reply checksums bytes 0 to 25, takes the key from 22 to 25,
		// and decrypts 22 payload bytes.
		int len = buf.length;

		int cs = len - 4;
		int checksum = ByteCodec.readInt(buf, cs);
		
		int real_checksum = ByteCodec.checksum(buf, len - 4);
		
		if(checksum != real_checksum) {
			return -1;
		}
		
		for(int i = 0; i < 4; ++i) {
			tag[i] = buf[len - 4 - 4 + i];
		}

		len -= 8;
		
		ByteCodec.decrypt(buf, tag, len);	

		return len;
		
	}
	
	/**
	 * A single shared request slot that every queue call reuses. profile and serial serve types 2
	 * and 3, and version, major and minor serve type 24.
	 */
	public static class Request {
		public DataHolder.SaveDataProfile profile = null;
		public String serial = "";
		public int type = 2;
		public int version = 0;
		public byte major = 0;
		public byte minor = 0;
	}	
	
	
}
