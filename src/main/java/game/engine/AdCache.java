/*
 * Decides whether ad units may be shown, paces how often they appear, and keeps a 50-byte record
 * that is keyed with ByteCodec before it is written through the save data. init must run first. It
 * sets the static instance and the initialized flag that tick and load check, and it backdates
 * lastShownTime. Showing takes one of two paths: selectUnit applies the 90-second gap and a
 * level-based frequency before it picks a unit, while findUnit only checks isEnabled or forced.
 * Both paths stamp lastShownTime. Activity lifecycle calls are passed on to every unit.
 */
package game.engine;

import android.app.Activity;

import app.game.GameState;
import app.game.StringTable;

public class AdCache {

    public static boolean initialized = false;
    /**
     * forced overrides isEnabled in every check and also skips the time gap in selectUnit.
     */
    public static boolean forced = false;
    /**
     * forceLoad skips only the time gap; isEnabled or forced must still hold.
     */
    public static boolean forceLoad = false;

    // The flag is not used; ads are enabled once the profile level is above 5.
    public static boolean isEnabled(boolean adjustable) {
        // With no profile loaded yet, ads count as disabled.
        if (GameState.saveData.getProfile() == null) return false;
        return GameState.saveData.getProfile().level > 5;
    }

    /**
     * Per-key call counters used by selectUnit; they only grow, and a new instance created by init
     * starts them again at zero.
     */
    private int interstitialCount = 0;
    private int rewardedCount = 0;
    private long lastShownTime = 0;
    private AdUnit[] units = null;
    /**
     * Only stored and returned here; -1 after reset.
     */
    private int current = -1;

    private static AdCache instance = null;

    public static void init(Activity activity) {
        initialized = false;
        forced = false;
        forceLoad = false;
        initialized = true;
        instance = new AdCache();
        instance.units = new AdUnit[0];
        // Backdating by 45 s means the 90 s gap in selectUnit first passes 45 s after init.
        getInstance().lastShownTime = ByteCodec.now() - 45000L;
        for (AdUnit u : getInstance().units) {
            u.onPause(activity);
            u.onResume(activity);
        }
    }

    public static AdCache getInstance() {
        return instance;
    }

    public boolean requestVideo(boolean show) {
        if (show) {
            GameState.showToast("Video cache Map");
            load();
            return true;
        }
        return false;
    }

    /**
     * Returns the index of the first unit that holds key, or -1 when ads are disabled and not
     * forced, or when no unit holds it.
     */
    public int findUnit(int key) {
        if (isEnabled(false) || forced) {
            for (int i = 0; i < units.length; i++) {
                if (units[i].hasKey(key)) return i;
            }
        }
        return -1;
    }

    /**
     * Unlike showUnit, goes through selectUnit, so the time gap and the level-based frequency
     * apply; a success restarts the 90 s gap.
     */
    public boolean playUnit(int key) {
        int i = selectUnit(key);
        if (i != -1) {
            units[i].onKeyDown(key);
            lastShownTime = ByteCodec.now();
            return true;
        }
        return false;
    }

    public boolean showUnit(int key) {
        int i = findUnit(key);
        if (i != -1) {
            units[i].onKeyDown(key);
            lastShownTime = ByteCodec.now();
            return true;
        }
        return false;
    }

    /**
     * The level argument is not read; the same dialog is shown every time.
     */
    public void unlock(int level) {
        ByteCodec.showDialog(GameState.strings.getString(43), 201, 202);
    }

    public boolean stopUnit(int key) {
        int i = findUnit(key);
        if (i != -1) {
            units[i].removeKey(key);
            return true;
        }
        return false;
    }

    public void refresh() {
        tick();
    }

    public void reset() {
        current = -1;
    }

    public int getCurrent() {
        return current;
    }

    /**
     * Does nothing before init, or when ads are neither enabled nor forced.
     */
    public void tick() {
        if (!initialized) return;
        if (!isEnabled(true) && !forced) return;
        for (AdUnit u : units) u.clearAll();
    }

    public int selectUnit(int key) {
        if (isEnabled(true) || forced) {
            // If the clock has moved behind the last stamp, the stamp is pushed 90 s into the past
            // so the gap check below passes at once.
            if (lastShownTime > ByteCodec.now()) lastShownTime = ByteCodec.now() - 90000L;
            // at most one ad every 90 seconds unless forced
            if (!forceLoad && (ByteCodec.now() - lastShownTime < 90000) && !forced) return -1;
            int level = GameState.saveData.getProfile().level;
            boolean show = false;
            // Worked example: at level 3, key-1 calls number 1, 2, 3 make the count 3, and 3 % 3
            // == 0 allows the third call. At level 7 every second call is allowed, and at level 10
            // or above every call is.
            if (key == 1) {
                interstitialCount++;
                if (level < 5 && interstitialCount % 3 == 0) show = true;
                if (level >= 5 && level < 10 && interstitialCount % 2 == 0) show = true;
                if (level >= 10) show = true;
            }
            if (key == 3) {
                rewardedCount++;
                if (level < 5 && rewardedCount % 3 == 0) show = true;
                if (level >= 5 && level < 10 && rewardedCount % 2 == 0) show = true;
                if (level >= 10) show = true;
            }
            if (show) {
                // Units checked before the first one reporting the key get clearAll.
                for (int i = 0; i < units.length; i++) {
                    if (units[i].isKeyPressed(key)) return i;
                    units[i].clearAll();
                }
            }
        }
        return -1;
    }

    public void onPause(Activity activity) {
        for (AdUnit u : units) u.onStop(activity);
    }

    public void onResume(Activity activity) {
        for (AdUnit u : units) u.onRestart(activity);
    }

    public boolean isAnyReady() {
        for (AdUnit u : units) if (u.isLoaded()) return true;
        return false;
    }

    /**
     * Reloads the whole record on every call; an index past its end gives 0.
     */
    public byte readByte(int i) {
        byte[] data = loadData();
        if (i < data.length) {
            return data[i];
        }
        return 0;
    }

    /**
     * Builds the buffer from the same name that saveData writes to. A null buffer is replaced by
     * 50 zero bytes, which are saved. A shorter buffer is unkeyed, zero-padded to 50 bytes and
     * re-saved. A longer buffer is returned unkeyed at its full length.
     */
    public byte[] loadData() {
        byte[] buffer = ByteCodec.toBytes(StringTable.decodeString(14));
        if (buffer == null) {
            byte[] tmp = new byte[50];
            saveData(tmp);
            return tmp;
        }
        byte[] decrypted = buffer;
        ByteCodec.applyKey(decrypted, ByteCodec.toKey(GameState.packageTag));
        if (decrypted.length < 50) {
            byte[] aa = new byte[50];
            for (int i = 0; i < decrypted.length; i++)
                aa[i] = decrypted[i];
            saveData(aa);
            return aa;
        }
        return decrypted;
    }

    public void onDestroy(Activity activity) {
        for (AdUnit u : units) u.onDestroy(activity);
        refresh();
    }

    public void onStop(Activity activity) {
        for (AdUnit u : units) u.onStop(activity);
    }

    public void load() {
        if (!initialized) return;
        if (!isEnabled(false) && !forced) return;
        for (AdUnit u : units) u.onLowMemory();
    }

    public void setCurrent(int idx) {
        current = idx;
    }

    public void onStart(Activity activity) {
        for (AdUnit u : units) u.onStart(activity);
    }

    private void saveData(byte[] data) {
        // Always writes exactly 50 bytes: longer input is cut and shorter input is zero-padded.
        // Keying happens on the fresh copy b, so the caller's array keeps its plain bytes.
        byte[] t = data == null ? new byte[50] : data;
        byte[] key = ByteCodec.toKey(GameState.packageTag);
        byte[] b = new byte[50];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (i < t.length ? t[i] : 0);
        ByteCodec.applyKey(b, key);
        GameState.saveData.writeFile(StringTable.decodeString(14), b);
    }

    /**
     * Indexes outside 0..49 are ignored. Each call does a full load, change and save of the
     * record.
     */
    public void writeByte(int i, byte b) {
        if (i < 0 || i >= 50) return;
        byte[] data = loadData();
        data[i] = b;
        saveData(data);
    }
}
