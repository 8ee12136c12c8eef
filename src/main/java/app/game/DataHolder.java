/*
 * Keeps the game's global settings and the active player profile in memory and persists both to
 * app-private storage, with a second copy under a shared external-storage folder. A profile is
 * written as a length-prefixed byte block plus a checksum keyed by its timestamp. On load it is
 * parsed back and reset if the checksum or value ranges fail. Settings and any other object are
 * written with plain Java serialization, and reads only resolve an allow-list of save classes.
 * Loads try the internal file, then the external copy, then the ".bk0" backup that each save
 * refreshes beforehand.
 */
package app.game;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;

import game.engine.ByteCodec;
import game.engine.LevelManager;

/**
 * Owns one live SaveData and one live SaveDataProfile; saveMain, saveSlot and loadSlot read and
 * write these instances in place rather than replacing them.
 */
public class DataHolder {

	/**
	 * Global settings stored in "main.dat" through ordinary serialization, so field changes alter
	 * the stream format for older files.
	 */
	public static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;

		public int currentSlot;
		public int gameMode;
		public boolean userExit;
		public float AudioVolume;
		public boolean AudioOn;
		public boolean HDOn;
		public int Lang;
		
		/**
		 * currentSlot of -1 means no slot is selected; saveGame only saves a slot when it lies in
		 * 0..4.
		 */
		public SaveData() {
			currentSlot = -1;
			gameMode = 0;
			userExit = true;
			AudioVolume = 0;
			AudioOn = true;
			HDOn = true;
			Lang = 0;
		}
	}
	
	/**
	 * Per-slot player profile; its binary layout is defined by writeProfile/readProfile, so adding
	 * a field needs matching changes there and in profileSize.
	 */
	public static class SaveDataProfile implements Serializable {
		private static final long serialVersionUID = 1L;

		public String view;
		public String name;
		public int timestamp;
		public int level;
		public int total_score;
		public int total_eggs;
		public int total_goldeggs;
		public int total_coon;
		public int total_rooster;
		public int gold_eggs;
		public int farm_progress;
		public int missions;
		public int missionsSpecial;
		public int extraRatesSpecial;
		public int trophy;
		public int agility_max;
		public int reserved1;
		/**
		 * Always 18 bytes, because writeProfile and readProfile copy exactly 18 bytes whatever the
		 * array holds.
		 */
		public byte[] imei;
		
		public SaveDataProfile() {
			view = "";
			name = "";
			timestamp = 0;
			level = 0;
			total_score = 0;
			total_eggs = 0;
			total_goldeggs = 0;
			total_coon = 0;
			total_rooster = 0;
			gold_eggs = 0;	
			farm_progress = 0;
			missions = 0;
			missionsSpecial = 0;
			extraRatesSpecial = 0;
			trophy = 0;
			agility_max = 0;
			reserved1 = 0;
			imei = new byte[18];
		}	
	}

	private SaveData saveData;
	public SaveDataProfile profile;
	private boolean dirty;

	 // Hash
	
	public int hashWithKey(byte[] data, int value) {
		// The 4-byte value becomes the key and the data checksum the block to scramble;
		// profileChecksum repeats these steps with the profile timestamp, so the two must stay
		// identical or every saved profile fails verification.
		byte[] key = new byte[4];
		byte[] hash = new byte[4];
		ByteCodec.writeInt(value, key, 0);
		ByteCodec.writeInt(ByteCodec.checksum(data, 0, data.length), hash, 0);	
		// XOR swap of bytes 0 and 3 without a temporary, done before the key is applied.
		hash[0] ^= hash[3];
		hash[3] ^= hash[0];
		hash[0] ^= hash[3];
		ByteCodec.applyKey(hash, key);
		return ByteCodec.readInt(hash, 0);
	}

	
	// SaveDataProfile 
	
	public void clearProfile(SaveDataProfile p) {
		// Zeroes every field including name, timestamp and the 18-byte array, unlike resetProfile.
		p.view = "";
		p.name = "";
		p.timestamp = 0;
		p.level = 0;
		p.total_score = 0;
		p.total_eggs = 0;
		p.total_goldeggs = 0;
		p.total_coon = 0;
		p.total_rooster = 0;
		p.gold_eggs = 0;		
		p.farm_progress = 0;
		p.missions = 0;
		p.missionsSpecial = 0;
		p.extraRatesSpecial = 0;
		p.trophy = 0;
		p.agility_max = 0;
		p.reserved1 = 0;
		for (int i = 0; i < p.imei.length; i++) {
			p.imei[i] = 0;
		}
	}
	
	public void resetProfile(SaveDataProfile p) {
		// Wipes progress but keeps name, timestamp and the byte array, so a reset profile still
		// loads (non-empty name) and keeps its checksum key.
		p.view = "";
		p.level = 0;
		p.total_score = 0;
		p.total_eggs = 0;
		p.total_goldeggs = 0;
		p.total_coon = 0;
		p.total_rooster = 0;
		p.gold_eggs = 0;
		p.farm_progress = 0;
		p.missions = 0;
		p.missionsSpecial = 0;
		p.extraRatesSpecial = 0;
		p.trophy = 0;
		p.agility_max = 0;
		p.reserved1 = 0;
	}
	
	public int profileSize(SaveDataProfile p){
		// Null yields 0. Otherwise the length is two length bytes plus 2 bytes per character plus
		// a fixed 78 (15 ints and 18 bytes); e.g. view "menu" and name "Ann" give 1+8+1+6+78 = 94.
		if (p == null) {
			return 0;
		}
		//  1 byte - view length, 2 bytes per view char
		//  1 byte - name length, 2 bytes per name char
		// 60 bytes - integer fields (15)
		// 18 bytes - IMEI
		return 1 + 2 * p.view.length() + 1 + 2 * p.name.length() + 15*4+3 + 15;
	}
	
	public int profileChecksum(SaveDataProfile p) {
		// Serialises the profile and hashes it keyed by timestamp; readObject compares this with
		// the checksum stored after the profile bytes.
		byte [] data = toBytes(p);
		byte [] key = new byte[4];
		byte [] hash = new byte[4];
		ByteCodec.writeInt(p.timestamp, key, 0);
		ByteCodec.writeInt(ByteCodec.checksum(data, 0, data.length), hash, 0);
		hash[0] ^= hash[3];
		hash[3] ^= hash[0];
		hash[0] ^= hash[3];
		ByteCodec.applyKey(hash, key);
		return ByteCodec.readInt(hash, 0);		
	}
	
	public boolean isValidProfile(SaveDataProfile p) {
		// Accepts total_score in 0..250000 and gold_eggs in 0..200000; readObject only applies it
		// to profiles that arrived as serialized objects.
		return !(p.total_score > 250000 || p.total_score < 0 || 
			p.gold_eggs > 200000 || p.gold_eggs < 0);
	}
	
	// binary IO
	
	public byte [] toBytes(SaveDataProfile p) {
		// Buffer is sized exactly by profileSize, so writeProfile's bounds check always passes
		// here.
		byte [] bytes = new byte[profileSize(p)];
		writeProfile(p, bytes, 0);
		return bytes;
	}
	
	public boolean writeProfile(SaveDataProfile p, byte [] buffer, int offset) {
		// Returns false without writing anything when the buffer is null or shorter than offset
		// plus profileSize.
		if (buffer == null) {
			return false;
		}
		
		int requiredSize = profileSize(p);		
		if (buffer.length < offset + requiredSize) {
			return false;
		}
		
		int position = offset;
		
		// Each string's length is stored in a single byte ahead of its 2-byte characters.
		byte view_size = (byte) p.view.length();
		buffer[position] = view_size;
		position += 1;
		for (int i = 0; i < view_size; i++) {
			position += ByteCodec.writeChar(p.view.charAt(i), buffer, position);
		}
		
		byte name_size = (byte) p.name.length();
		buffer[position] = name_size;
		position += 1;
		for (int i = 0; i < name_size; i++) {
			position += ByteCodec.writeChar(p.name.charAt(i), buffer, position);
		}
		
		// The fifteen ints go in this exact order; readProfile reads them back in the same
		// sequence.
		position += ByteCodec.writeInt(p.timestamp, buffer, position);
		position += ByteCodec.writeInt(p.level, buffer, position);
		position += ByteCodec.writeInt(p.total_score, buffer, position);
		position += ByteCodec.writeInt(p.total_eggs, buffer, position);
		position += ByteCodec.writeInt(p.total_goldeggs, buffer, position);
		position += ByteCodec.writeInt(p.total_coon, buffer, position);
		position += ByteCodec.writeInt(p.total_rooster, buffer, position);
		position += ByteCodec.writeInt(p.gold_eggs, buffer, position);
		position += ByteCodec.writeInt(p.farm_progress, buffer, position);
		position += ByteCodec.writeInt(p.missions, buffer, position);
		position += ByteCodec.writeInt(p.missionsSpecial, buffer, position);
		position += ByteCodec.writeInt(p.extraRatesSpecial, buffer, position);
		position += ByteCodec.writeInt(p.trophy, buffer, position);
		position += ByteCodec.writeInt(p.agility_max, buffer, position);
		position += ByteCodec.writeInt(p.reserved1, buffer, position);
		// The fixed 18 bytes finish the record, matching the 18 in profileSize and readProfile.
		for (int i = 0; i < 18; i++) {
			buffer[position] = p.imei[i];
			position += 1;
		}
		
		return true;
	}
	
	public boolean readProfile(SaveDataProfile p, byte [] buffer, int offset) {
		if (buffer == null || p == null) {
			return false;
		}
		
		if (buffer.length == 0) {
			return false;
		}
		
		// check Buffer size
		int requiredSize = 1 + buffer[offset] * 2 + 1 + buffer[offset + 1 + buffer[offset] * 2] * 2;
		// The string part comes from the two stored length bytes; e.g. view length 4 and name
		// length 3 give 1+8+1+6 = 16, and the fixed 78 brings it to 94.
		requiredSize += 15 * 4 + 3 + 15;
		if (buffer.length < offset + requiredSize) {
			// if buffer is too small return false
			return false;
		}

		int position = offset;
		
		// The length byte sizes the char array, and each character takes 2 bytes through
		// readCharAt.
		char [] view = new char[buffer[position]];
		position += 1;
		for (int i = 0; i < view.length; i++) {
			view[i] = ByteCodec.readCharAt(buffer, position);
			position += 2;
		}
		p.view = new String(view);
		
		char [] name = new char[buffer[position]];
		position += 1;
		for (int i = 0; i < name.length; i++) {
			name[i] = ByteCodec.readCharAt(buffer, position);
			position += 2;
		}
		p.name = new String(name);
		
		// Ints are read in writeProfile's order, advancing 4 bytes each.
		p.timestamp = ByteCodec.readInt(buffer, position);
		position += 4;
		p.level = ByteCodec.readInt(buffer, position);
		position += 4;
		p.total_score = ByteCodec.readInt(buffer, position);		
		position += 4;
		p.total_eggs = ByteCodec.readInt(buffer, position);
		position += 4;
		p.total_goldeggs = ByteCodec.readInt(buffer, position);
		position += 4;
		p.total_coon = ByteCodec.readInt(buffer, position);
		position += 4;
		p.total_rooster = ByteCodec.readInt(buffer, position);
		position += 4;
		p.gold_eggs = ByteCodec.readInt(buffer, position);
		position += 4;
		p.farm_progress = ByteCodec.readInt(buffer, position);
		position += 4;
		p.missions = ByteCodec.readInt(buffer, position);
		position += 4;
		p.missionsSpecial = ByteCodec.readInt(buffer, position);
		position += 4;
		p.extraRatesSpecial = ByteCodec.readInt(buffer, position);
		position += 4;
		p.trophy = ByteCodec.readInt(buffer, position);
		position += 4;
		p.agility_max = ByteCodec.readInt(buffer, position);
		position += 4;
		p.reserved1 = ByteCodec.readInt(buffer, position);
		position += 4;
		for (int i = 0; i < 18; i++) {
			// Fills the existing 18-byte array in place instead of allocating a new one.
			p.imei[i] = buffer[position++];
		}
		
		return true;
	}
	
	public void copyProfile(SaveDataProfile dst, SaveDataProfile src) { 
		// Strings are shared as references, while the byte array is copied element by element into
		// dst's own array; a null or shorter source array leaves the remaining dst bytes
		// unchanged.
		dst.view = src.view;
		dst.name = src.name;
		dst.timestamp = src.timestamp;
		dst.level = src.level;
		dst.total_score = src.total_score;
		dst.total_eggs = src.total_eggs;
		dst.total_goldeggs = src.total_goldeggs;
		dst.total_coon  = src.total_coon;
		dst.total_rooster = src.total_rooster;
		dst.gold_eggs = src.gold_eggs;
		dst.farm_progress = src.farm_progress;
		dst.missions = src.missions;
		dst.missionsSpecial = src.missionsSpecial;
		dst.extraRatesSpecial = src.extraRatesSpecial;
		dst.trophy = src.trophy;
		dst.agility_max = src.agility_max;
		dst.reserved1 = src.reserved1;
		for (int i = 0; i < dst.imei.length; i++) {
			if (src.imei != null && src.imei.length > i) {
				dst.imei[i] = src.imei[i];
			}
		}
	}

	public void copySaveData(SaveData dst, SaveData src) {
		// Field-by-field copy so the live saveData instance survives a load.
		dst.currentSlot = src.currentSlot;
		dst.gameMode = src.gameMode;
		dst.userExit = src.userExit;
		dst.AudioVolume = src.AudioVolume;
		dst.AudioOn = src.AudioOn;
		dst.HDOn = src.HDOn;
		dst.Lang = src.Lang;
	}
	
	public DataHolder() {
		// Starts with default settings and an empty profile until loadMain or loadSlot fill them.
		saveData = new SaveData();
		profile = new SaveDataProfile();
		dirty = false;
	}
	
	// Slot management
	
	private boolean backupFile(String base_fn) {

		// Copies "<base>.dat" in internal storage to "<base>.bk0"; returns true only when both the
		// read and the write succeed.
		boolean res = false;
		String [] fn = new String[3];
		for (int i = 0; i < fn.length; i++) {
			fn[i] = "";
		}

		fn[0] = base_fn + ".dat";

		int i = 1;
		// The loop body runs once, naming only ".bk0".
		do {
			fn[i] = base_fn + ".bk" + (i - 1);
		} while (++i <= 1);
		FileInputStream saved_f = null;
		boolean opened = false;
	
		int stream_size = 0;
		try {
			// The whole file is read into a buffer sized by available().
			saved_f = GameState.mainActivity.openFileInput("" + fn[0]);
			stream_size = saved_f.available();
			opened = true;
		} catch (Exception e) {
			stream_size = 0;
		}	
		
		boolean readed = false;
		
		byte [] data = null;

		if (opened) {
			data = new byte[stream_size];
			try {
				saved_f.read( data );
				saved_f.close();
				readed = true;
			} catch (Exception e) {
			}
		}
		
		boolean wrote = false;
		
		if (readed) {
			wrote = writeFile(fn[1], data);
		}
		
		if (wrote == true) {
			res = true;
		}
		
		return res;
	}
	
	private void rotateBackups(String base_fn, int good_backup_index) {
		// Index 1 means the backup itself loaded, so nothing is copied.
		if (good_backup_index == 1) {
			return;
		}
		
		// load bad backups and overwrite them with good one
		FileInputStream saved_f = null;
		
		String [] fn = new String[3]; 
		for (int i = 0; i < fn.length; i++) {
			fn[i] = "";
		}

		fn[0] = base_fn + ".dat";

		int i = 1;
		do {
			fn[i] = base_fn + ".bk" + (i - 1);
		} while (++i <= 1);
		
		// Copies the file at good_backup_index onto the following names, one step at a time, while
		// the source index stays at most 1.
		int from_i = good_backup_index;
		int to_i = 1;
		do {
			boolean opened = false;
			int stream_size = 0;
			try {
				saved_f = GameState.mainActivity.openFileInput("" + fn[from_i]);
				stream_size = saved_f.available();
				opened = true;
			} catch (Exception e) {
				stream_size = 0;
			}
			boolean readed = false;
			if (opened) {
				byte [] data = new byte[stream_size];
				try {
					saved_f.read( data );
					saved_f.close();
					readed = true;
				} catch (Exception e) {
				}
				if (readed) {
					writeFile(fn[to_i], data);
				}
			}
			++ from_i;
			++ to_i;
		} while (from_i <= 1);
	}
	
	public boolean slotExists(int slot) {
		boolean res = false;

		// The external-path check goes through fileExists, which also matches an internal file
		// named "<slot>.dat".
		if (fileExists("/ExampleStudio/saves/EgggzFree/" + slot + ".dat")) {
			return true;
		}
		
		String [] files;
		String [] fn = new String[3]; 
		for (int i = 0; i < fn.length; i++) {
			fn[i] = "";
		}
		fn[0] = slot + ".dat";
		for (int i = 1; i <= 1; i++) {
			fn[i] = slot + ".bk" + (i - 1);
		}
		try {
			files = GameState.mainActivity.fileList();
		} catch (Exception e) {
			return res;
		}
		// Scans the internal file list for "<slot>.dat" or "<slot>.bk0"; an error listing files
		// reports no slot.
		for (int i = 0; i < files.length; i++) {
			for (int j = 0; j < 2; j++) {
				if (files[i].equals(fn[j])) {
					res = true;
					break;
				}
			}
			if (res) {
				break;
			}
		}
		
		return res;
	}

	public int saveSlot(int slot) {
		int errorCode = 0; // no error
	
		// Returns 0 on success, 1 for a slot outside 0..4 or an empty profile name, 2 when neither
		// the internal nor the external write works.
		if (slot < 0 || slot >= 5) {
			errorCode = 1; // bad slot index
		} else if (this.profile.name.length() == 0) {
			errorCode = 1; // empty profile name
		} else {
			// The current level name is recorded only when the player did not exit deliberately;
			// otherwise the view is cleared.
			if (saveData.userExit == false) {
				profile.view = GameState.renderer.getCurrentLevelName();
			} else {
				profile.view = "";
			}			
		
			// The previous file is copied to ".bk0" before being overwritten; a backup failure
			// does not stop the save.
			backupFile("" + slot);
			
			// level is stored with a 1000 offset while the profile is written
			profile.level = 1 * 1000 + profile.level % 1000;
			if (!writeObject(slot + ".dat", profile)) {
				errorCode = 2; // file write error
			} else {
				if (saveData.userExit == false) {
					// Level data goes to one shared "game.dat", not per slot, and only when the
					// profile write succeeded.
					Object sprdat = GameState.renderer.getLevelData(this.profile.view);
					if (sprdat != null) {
						writeObject("game.dat", sprdat);
					}
				}
			}
			// Removes the offset again, so level 7 is written as 1007 and reads back as 7 in
			// memory.
			profile.level = profile.level % 1000;
		}
	
		return errorCode;
	}

	public int createSlot(int slot, String defaultPlayerName) {
		// Returns 1 for a bad slot or empty name, 2 if the write fails, 0 on success.
		if (slot < 0 || slot >= 5 || defaultPlayerName.length() == 0) {
			return 1;
		}
		
		SaveDataProfile prf = new SaveDataProfile();
		clearProfile(prf);

		prf.view = "menu";
		prf.name = defaultPlayerName;
		// Seconds since the epoch; this timestamp also keys the profile checksum.
		prf.timestamp = (int) (System.currentTimeMillis() / 1000L);

		// Each character of GameState.cacheDir is converted with charToByte into the byte array,
		// starting at index 0.
		for (int i = 0; i < GameState.cacheDir.length(); i++) {
			prf.imei[i] = ByteCodec.charToByte(GameState.cacheDir.charAt(i));
		}
		if (writeObject(slot + ".dat", prf)) {
			return 0;
		}
		return 2;
	}

	public boolean loadSlotProfile(int slot, SaveDataProfile prf) {
		// Unlike loadSlot, leaves the stored 1000 offset in level and never replays game.dat.
		return loadSlotInt(slot, false, prf);
	}
	
	public boolean loadSlot(int slot, boolean loadLast) {
		// Loads into the live profile and strips the offset that saveSlot adds to level.
		boolean res = loadSlotInt(slot, loadLast, profile);
		profile.level = profile.level % 1000;
		return res;
	}
	
	private boolean loadSlotInt(int slot, boolean loadLast, SaveDataProfile prf) {
		// Returns true once a file yields a profile with a non-empty name, copied into prf.
		boolean result = false;
		
		String [] fn = new String[3]; 
		for (int i = 0; i < fn.length; i++) {
			fn[i] = "";
		}
		
		fn[0] = slot + ".dat";
		
		int i = 1;
		do {
			fn[i] = slot +".bk" + (i - 1);
		} while (++i <= 1);
		
		int file_index = 0;
		Object res;
		boolean external_load = false;
		boolean fixMistakes = true;
		boolean has_read_error = false;
		
		// Order of attempts: internal "<slot>.dat", then its external copy, then internal
		// "<slot>.bk0"; only index 0 gets an external try.
		do {
			has_read_error = false;
			
			if (file_index > 0) {
				GameState.logInfo("Trying to load " + fn[file_index] + " after read error");
			}
			
			// external_load flips on after the first internal miss so the same index is retried
			// externally before file_index advances.
			if (external_load) {
				res = readObject(fn[file_index], true);
				external_load = false;
			} else {
				res = readObject(fn[file_index], false);
				if (file_index == 0) {
					external_load = true;
				}
			}			
			
			if (res != null) {
				if (res instanceof SaveDataProfile) {
					SaveDataProfile verifiedProfile = (SaveDataProfile) res;
						
					// A profile with an empty name counts as a failed read and the search moves to
					// the next file.
					if (verifiedProfile.name.length() > 0) {
						copyProfile(prf, verifiedProfile);
						Object sprdat = null;
						
						// game.dat is tried internally, then externally, and handed to the
						// renderer only when the player did not exit deliberately and the saved
						// view is a real level rather than "menu".
						if (loadLast) {							
							sprdat = readObject("game.dat", false);
							if (sprdat == null) {
								sprdat = readObject("game.dat", true);
							}
							try {
								if (sprdat != null && !getSaveData().userExit) {
									if ((prf.view.length() > 0 && prf.view.equals( "menu" ) == false)) { 
										GameState.renderer.sendMessage(prf.view, sprdat);
									}
								}
							} catch (Exception e) {}
						}
						result = true;
					} else {
						GameState.logInfo("ERROR load: Slot " + slot + " has profile with empty name");
					}
				}
			}
			if (result == true && file_index > 0) {
				GameState.logInfo("Load from " + fn[file_index] + " succeed!");
			}
			// While the external retry is pending, the index stays put.
			if (result == false && !external_load) { 
				
				has_read_error = true;
				++ file_index;
			}
		} while (result == false && (file_index <= 2 || (has_read_error == true && fixMistakes == false)));

		if (file_index > 2 && file_index <= 2) {
			rotateBackups("" + slot, file_index - 1);
		}
		
		return result;
	}
	
	public void verifySlot() {
		if (GameState.gameThread.isPending() == 1) {
			return;			
		}
		SaveData data = getSaveData();
		int slot = data.currentSlot;
	}
	
	public void onPause() {
	}

	public void onSlotChange(int slot) {
	}
	
	public boolean fileExists(final String path) {
		// Only the last path segment is matched against the internal file list; the folder part is
		// used solely for the external lookup.
		final int index = path.lastIndexOf('/');
		if (index == -1) {
			return false;
		}
		final String folder = path.substring(0, index);
		final String name = path.substring(index + 1);
		boolean res = false;
		String [] files = {};
		try {
			// If listing internal files throws, the list stays empty and only external storage is
			// checked.
			files = GameState.mainActivity.fileList();
		} catch (Exception e) {
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].equals(name)) {
				res = true;
				break;
			}
		}
		if (res == true) {
			return res;
		}
		// here come if internal file was not found
		final String state = Environment.getExternalStorageState();
		// Without mounted external storage the result stays false.
		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			// external storage not available
			return res;
		}
		
		final String extPath = Environment.getExternalStorageDirectory().getPath();
		// The folder is appended to the external-storage root, then the file name is resolved
		// inside it.
		File targetFile = new File(extPath + folder);
		targetFile = new File(targetFile, name);
		res = targetFile.exists();
		
		return res;
	}
	
	public FileInputStream openExternalInput(String name) {
		// Returns null when storage is not mounted, the path has no '/', or the file cannot be
		// opened.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
			// external storage not available
			return null;
		}
		int lastSlash = name.lastIndexOf('/');
		if (lastSlash == -1) {
			return null;
		}
		final String folder = name.substring(0, lastSlash);
		final String filename = name.substring(lastSlash + 1);
		final String extPath = Environment.getExternalStorageDirectory().getPath();
		File path = new File(extPath + folder);
		File file = new File(path, filename);
		FileInputStream res = null;
		try {
			res = new FileInputStream(file);
		} catch (Exception e) {
		}
		return res;
	}
	
	public FileOutputStream openExternalOutput(String name) {
		// Creates the folder chain first; returns null on the same conditions as
		// openExternalInput.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
			// external storage not available
			return null;
		}
		int lastSlash = name.lastIndexOf('/');
		if (lastSlash == -1) {
			return null;
		}
		final String folder = name.substring(0, lastSlash);
		final String filename = name.substring(lastSlash + 1);
		final String extPath = Environment.getExternalStorageDirectory().getPath();
		File path = new File(extPath + folder);
		File file = new File(path, filename);
		FileOutputStream res = null;
		try {
			path.mkdirs();
			res = new FileOutputStream(file);
		} catch (Exception e) {
		}
		return res;
	}

	public SaveDataProfile getProfile()
	{
		return profile;
	}
	
	public boolean isDirty()
	{
		return dirty;
	}
	
	public DataHolder.SaveData getSaveData()
	{
		return saveData;
	}
	
	public Object readObject(final String name, final boolean foreign) {
		// foreign selects the external save folder instead of app-private storage; returns null
		// when nothing usable can be read.
		Object res = null;
		
		FileInputStream saved_f = null;
		if (foreign) {
			saved_f = openExternalInput("/ExampleStudio/saves/EgggzFree/" + name);
		} else {
			try {
				saved_f = GameState.mainActivity.openFileInput(name);
			} catch (Exception e) {
				saved_f = null;
			}
		}
		if (saved_f != null) {
			ObjectInputStream oin = null;
			try {
				oin = new ObjectInputStream(saved_f) {
					// a save file may come from shared storage: only the game's own save classes are read
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// "[B" is the JVM name for byte[], allowed so the byte array inside a
						// serialized profile can be resolved.
						String[] saved = {SaveData.class.getName(), SaveDataProfile.class.getName(), "app.game.CardinalGame$SaveData", "[B"};
						if (!Arrays.asList(saved).contains(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "not a save class");
						}
						return super.resolveClass(desc);
					}
				};
			} catch (Exception e) {
				oin = null;
			}
			if (oin != null) {
				try {
					res = oin.readObject();
				} catch (Exception e) {					
				}
				boolean good_read = false;
				// profiles are stored as raw bytes instead of a serialized object
				if (res == null) {
					// Raw profiles start with an int length; only 1..999 bytes are accepted, so a
					// garbage length cannot drive a huge allocation.
					int len = 0;
					try {
						len = oin.readInt();
					} catch (Exception e) {
						len = 0;
					}
					if (len > 0 && len < 1000) {
						byte [] profile = new byte[len];
						try {
							oin.read(profile, 0, len);
						} catch (Exception e) {
							profile = null;
						}
						if (profile != null) {
							res = new SaveDataProfile();
							// A buffer readProfile rejects yields null instead of a half-filled
							// profile.
							if (readProfile((SaveDataProfile) res, profile, 0)) {
								good_read = true;
							} else {
								res = null;
							}
						}
					}
				}
				// The trailing int is the checksum writeObject stores after the profile bytes.
				if (res != null && res instanceof SaveDataProfile) {
					SaveDataProfile pr = (SaveDataProfile) res;
					
					boolean read_cksum = false;
					
					int cksum = 0;
					try { 
						cksum = oin.readInt();
						read_cksum = true;
					} catch (Exception e) {						
					}
					if (good_read == true && read_cksum == false) {
						// no check sum exists
						resetProfile(pr);
					}
					// A checksum that is present but differs from the recomputed one also wipes
					// progress, keeping name and timestamp.
					if (read_cksum == true && profileChecksum(pr) != cksum) {
						resetProfile(pr);
					}
					// Serialized profiles carry no checksum, so only the value ranges are checked.
					if (good_read == false && !isValidProfile(pr)) {
						resetProfile(pr);
					}
				}
				try {
					oin.close();
				} catch (Exception e) {
				}
			}
			try {
				saved_f.close();
			} catch (Exception e) {
			}
		}
		
		return res;
	}

	private boolean writeObject(final String name, Object obj) {
		// Writes the same content twice, to app-private storage and to the external save folder.
		boolean result = false;		
		
		if (obj == null) {
			return false;
		}
		
		FileOutputStream saved_f = null;
		try {
			saved_f = GameState.mainActivity.openFileOutput(name, Context.MODE_PRIVATE);
		} catch (Exception e) {
		}
		
		ObjectOutputStream oout = null;
		int cksum = 0;
		byte [] profile = null;
		// The byte form and checksum are computed once and reused for both copies.
		if (obj instanceof SaveDataProfile) {
			final SaveDataProfile prf = (SaveDataProfile) obj;			
			int seed = prf.timestamp;
			profile = toBytes(prf);
			cksum = hashWithKey(profile, seed);
		}
		if (saved_f != null) {
			try {
				oout = new ObjectOutputStream(saved_f);
			} catch (Exception e) {
			}
			if (oout != null) {
				try {
					if (obj instanceof SaveDataProfile) {
						// Profile layout: int length, raw bytes, int checksum, which is what
						// readObject's fallback path expects.
						oout.writeInt(profile.length);
						oout.write(profile);
						oout.writeInt(cksum);
					} else {
						oout.writeObject(obj);
					}
					result = true;
				} catch (Exception e) {
				}
				try {
					oout.flush();
					oout.close();
					oout = null;
				} catch (Exception e) {
				}
			}
			try {
				saved_f.flush();
				saved_f.close();
				saved_f = null;
			} catch (Exception e) {
			}
		}
		
		oout = null;
		// The external copy is attempted even when the internal write failed.
		saved_f = openExternalOutput("/ExampleStudio/saves/EgggzFree/" + name);
		
		if (saved_f != null) {
			try {
				oout = new ObjectOutputStream(saved_f);
			} catch (Exception e) {
			}
			if (oout != null) {
				try {
					if (obj instanceof SaveDataProfile) {
						oout.writeInt(profile.length);
						oout.write(profile);
						oout.writeInt(cksum);
					} else {
						oout.writeObject(obj);
					}
					result = true;
				} catch (Exception e) {
				}
				try {
					oout.flush();
					oout.close();
					oout = null;
				} catch (Exception e) {
				}
			}
			try {
				saved_f.flush();
				saved_f.close();
				saved_f = null;
			} catch (Exception e) {
			}
		}
		
		// True when at least one of the two copies was written completely.
		return result;
	}
	
	public boolean writeFile(String name, byte [] data) {
		// Writes the whole array to app-private storage.
		return writeFile(name, data, -1);
	}
	
	// a length of -1 writes the whole buffer
	public boolean writeFile(String name, byte [] data, int length) {
		// Opens the file in private mode, replacing any existing content; returns true only if the
		// write finishes.
		boolean result = false;
		if (data != null) {
			if (length == -1) {
				length = data.length;
			}
		} else {
			length = 0;
		}
		FileOutputStream fout = null;
		try {
			fout = GameState.mainActivity.openFileOutput(name, Context.MODE_PRIVATE);
		} catch (Exception e) {
		}
		if (fout != null) {
			try {
				fout.write(data, 0, length);
				result = true;
			} catch (Exception e) {
			}
			try {
				fout.flush();
				fout.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	public boolean loadMain() {
		// Uses the same internal, external, then ".bk0" sequence as loadSlotInt, but accepts only
		// a SaveData object.
		boolean bSucceed = false;
		Object res = null;

		String [] fn = new String[3]; 
		for (int i = 0; i < fn.length; i++) {
			fn[i] = "";
		}

		fn[0] = "main" + ".dat";
		int i = 1;
		do {
			fn[i] = "main.bk" + (i - 1);
		} while (++i <= 1);

		int file_index = 0;
		boolean external_load = false;
		boolean fixMistakes = true;
		boolean has_read_error = false;
		
		do {
			has_read_error = false;

			if (file_index > 0) {
				GameState.logInfo("Trying to load " + fn[file_index] + " after read error");
			}
			
			res = null;
			
			if (external_load) {
				res = readObject(fn[file_index], true);
				external_load = false;
			} else {
				res = readObject(fn[file_index], false);
				if (file_index == 0) {
					external_load = true;
				}
			}
			
			if (res != null && res instanceof SaveData) {
				SaveData par = (SaveData) res;

				copySaveData(saveData, par);

				// Volume is clamped to 0.05..1.0; saveMain stores 0 whenever audio exists, so that
				// value loads as 0.05.
				if (saveData.AudioVolume < 0.05f ) {
					saveData.AudioVolume = 0.05f;
				}
				if (saveData.AudioVolume > 1.0f ) {
					saveData.AudioVolume = 1.0f;
				}

				// Mute state is pushed to the audio system right away when it exists.
				if (GameState.audio != null ) {
					GameState.audio.setMuted(!saveData.AudioOn);
				}
				bSucceed = true;
			}
			if (bSucceed == true && file_index > 0) {
				GameState.logInfo("Load from " + fn[file_index] + " succeed!");
			}
			if (bSucceed == false && external_load == false) {
				has_read_error = true;
				++ file_index;				
			}
		} while (bSucceed == false && (file_index <= 2 || (has_read_error == true && fixMistakes == false)));
		if (file_index > 2 && file_index <= 2) {
			rotateBackups("main", file_index - 1);
		}

		// When no copy loads, the default settings are written so the next start finds a valid
		// "main.dat".
		if (bSucceed == false) {
			saveMain();
		}

		GameState.resetTimer();

		return bSucceed;	
	}
	
	public boolean saveMain() {
		// Backs up "main.dat" first, then records the current mute state before writing.
		backupFile("main");

		if (GameState.audio != null) {
			saveData.AudioVolume = 0.0f;
			saveData.AudioOn = !GameState.audio.isMuted();
		}
		return writeObject("main.dat", saveData);
	}

	public void saveGame() {
		// Nothing is saved while the current level is "loading", so a partly built level is never
		// recorded.
		LevelManager cors = GameState.renderer;
		if (cors != null && cors.getCurrentLevelName().equals("loading") == false) {
			saveMain();
			if (saveData.currentSlot >= 0 && saveData.currentSlot < 5) {
				saveSlot(saveData.currentSlot);
			}
			GameState.resetTimer();
		}
	}
	
	public void deleteSlot(int slot) {
		// Clears the current selection if it points here, then deletes the internal ".dat" and
		// ".bk0" and the external ".dat".
		File file = null;

		if (getSaveData().currentSlot == slot) {
			getSaveData().currentSlot = -1;
		}

		try {
			GameState.mainActivity.deleteFile(slot + ".dat");
		} catch (Exception ex) {
		}
		for (int i = 0; i < 1; i++) {
			try {
				GameState.mainActivity.deleteFile(slot + ".bk" + i);
			} catch (Exception ex) {
			}
		}

		// and delete on sd card
		{
			final String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				String filespath = "/ExampleStudio/saves/EgggzFree/";
				final String extPath = Environment.getExternalStorageDirectory().getPath();
				// substring(0, 30) keeps the folder path without its trailing slash before the
				// file name is added.
				file = new File(extPath + filespath.substring(0, 30));
				file = new File(file, slot + ".dat");
				try {
					file.delete();
				} catch (Exception ex) {
				}
			}
		}
		// Settings are saved afterwards so a cleared currentSlot persists.
		saveMain();
	}

	public boolean claimSlot(int slot, String prof_name) {
		// Fails if the slot already has a file, the name is empty, any slot 0..4 already holds the
		// same name, or creation fails; on success the slot becomes current and settings are
		// saved.
		if (slotExists(slot)) {
			return false;
		}
		
		if (prof_name.length() > 0) {
			SaveDataProfile prf = new SaveDataProfile();
			boolean can_create = true;

			for (int i = 0; i < 5; i++) {
				if (GameState.saveData.loadSlotProfile(i, prf)) {
					if (prf.name.equals(prof_name)) {
						can_create = false;
					}
				}
			}

			if (can_create) {
				if (createSlot(slot, prof_name) != 0) {
					return false;
				}

				saveData.currentSlot = slot;
				saveMain();
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
}
