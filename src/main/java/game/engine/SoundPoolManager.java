/*
 * Loads every raw sound resource into one SoundPool and plays them by resource id. Looping streams
 * are recorded so they can be paused, resumed or stopped together. The static create factory
 * returns MediaPlayerSoundManager for ByteCodec modes 1 and 2 and this class otherwise; the same
 * modes cut the pool from 8 simultaneous streams to 4. The constructor uses the same two-pass
 * reflection and ignore-list scan as the MediaPlayer variant, keeping the pool's sample ids in
 * loadedIds, indexed in parallel with soundIds. streamIds holds looping streams in start order,
 * with activeStreams counting the used prefix, capped at its 100 slots.
 */
package game.engine;

import java.lang.reflect.Field;

import app.game.GameState;

/**
 * Plays raw sound resources through a SoundPool
 **/
public class SoundPoolManager implements Updatable {
    private android.media.SoundPool soundPool = null;
    private int[] soundIds = null; // stored as resource constants
    /**
     * Same index as soundIds; playWithPan looks up a resource in soundIds and plays the sample
     * stored here.
     */
    private int[] loadedIds = null; //id returned bu sound pool
    /**
     * Only the first activeStreams entries are in use; -1 marks an empty or stopped entry.
     */
    private int[] streamIds = null; // list of 100 recently started looped streams
    private float volume = 1f;
    private boolean muted = false;
    /**
     * Number of used entries at the front of streamIds; never exceeds streamIds.length.
     */
    private int activeStreams = 0;
    private android.media.MediaPlayer[] musicPlayers = {null, null};
    private int musicIndex = 1;
    private int[] ignoredIds = new int[0];

    public static Updatable create() {
        int mode = ByteCodec.getMode();
        if ((mode == 1) || (mode == 2)) {
            return new MediaPlayerSoundManager();
        }
        return new SoundPoolManager();
    }

    public SoundPoolManager() {
        super();
        volume = 1f;
        muted = false;
        int soundPoolSize = 8;
        int mode = ByteCodec.getMode();
        if ((mode == 1) || (mode == 2)) {
            soundPoolSize = 4;
        }
        soundPool = new android.media.SoundPool(soundPoolSize, android.media.AudioManager.STREAM_MUSIC, 0);
        // Every entry starts as -1, so loops run over unused entries and skip them.
        streamIds = new int[100];
        /**
         * Fill stream id's with initial values
         **/
        for (int i = 0; i < streamIds.length; i++) {
            streamIds[i] = -1;
        }
        Class<?> resources = smpxg.egggzlite.R.raw.class;
        Field[] fields = resources.getDeclaredFields();
        int attachableFields = 0;
        /**
         * Count fields that are not ignored
         **/
        for (int i = 0; i < fields.length; i++) {
            int frame = -1;
            try {
                frame = fields[i].getInt(null);
            } catch (Throwable ex) {
            }
            boolean ignored = false;
            /**
             * Compare with ignore list
             **/
            for (int j = 0; j < ignoredIds.length; j++) {
                if (frame == ignoredIds[j]) {
                    ignored = true;
                }
            }

            if (ignored) {
                continue;
            }
            attachableFields++;
        }
        soundIds = new int[attachableFields];
        loadedIds = new int[attachableFields];
        int attached = 0;

        for (int i = 0; i < fields.length; i++) {
            int frame = -1;
            try {
                frame = fields[i].getInt(null);
            } catch (Throwable ex) {
            }
            boolean ignored = false;
            /**
             * Compare with ignore list
             **/
            for (int j = 0; j < ignoredIds.length; j++) {
                if (frame == ignoredIds[j]) {
                    ignored = true;
                }
            }
            if (frame != -1 && !ignored) {
                soundIds[attached] = frame;
                // SoundPool loads asynchronously, so a play issued before a sample is ready can
                // fail and yield -1 from playWithPan.
                loadedIds[attached] = soundPool.load(GameState.mainActivity, frame, 1);
                if (loadedIds[attached] == -1) {
                    // The resource id is logged in hexadecimal.
                    GameState.logInfo("Load snd: " + String.format("%x", frame) + " failed");
                }
                attached++;
            }
        }
    }

    /**
     * Stops all tracked looping streams
     **/
    @Override
    public void stopLoops() {
        // Stops every tracked loop, marks its entry empty and resets the count, so later pause or
        // resume calls touch no loops.
        for (int i = 0; i < activeStreams; i++) {
            if (streamIds[i] != -1) {
                soundPool.stop(streamIds[i]);
                streamIds[i] = -1;
            }
        }
        activeStreams = 0;
    }

    @Override
    public void pause() {
        // Pausing keeps the entries, so resume can restart the same streams.
        for (int i = 0; i < activeStreams; i++) {
            if (streamIds[i] != -1) {
                soundPool.pause(streamIds[i]);
            }
        }
        stopMusic();
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public void resume() {
        for (int i = 0; i < activeStreams; i++) {
            if (streamIds[i] != -1) {
                soundPool.resume(streamIds[i]);
            }
        }
        resumeMusic();
    }

    public void stopMusic() {
        boolean playing = false;
        if (musicPlayers[musicIndex] != null) {
            try {
                playing = musicPlayers[musicIndex].isPlaying();
            } catch (Throwable ex) {
            }
        }
        if ((musicPlayers[musicIndex] != null) && playing) {
            try {
                musicPlayers[musicIndex].pause();
            } catch (Throwable ex) {
            }
        }
        int index = 0;
        if (musicIndex == 0) {
            index = 1;
        }
        if (musicPlayers[index] != null) {
            try {
                musicPlayers[index].stop();
                musicPlayers[index].release();
            } catch (Throwable ex) {
            }
            musicPlayers[index] = null;
        }
    }

    public void resumeMusic() {
        boolean playing = false;
        if (musicPlayers[musicIndex] != null) {
            try {
                playing = musicPlayers[musicIndex].isPlaying();
            } catch (Throwable ex) {
            }
        }
        if ((musicPlayers[musicIndex] != null) && !playing) {
            try {
                // Unlike the MediaPlayer variant, music resumes at the manager volume.
                musicPlayers[musicIndex].setVolume(1f * this.volume, 1f * this.volume); // restore volume
                musicPlayers[musicIndex].start();
            } catch (Throwable ex) {
            }
        }
    }

    /***
     * Stops sound stream
     *
     * @param stream
     */
    public void stopStream(int stream) {
        // Skipped if the pool was never created; playWithPan uses this to evict the oldest loop.
        if (soundPool != null) {
            soundPool.stop(stream);
        }
    }

    @Override
    public void playSound(int r) {
        playWithPan(r, 1f, 0f, 0);
    }

    /**
     * @param r    - raw resource identifier
     * @param vol  - sound volume
     * @param pan  - -1.0 to  1, 0 is center.
     * @param loop - loop count; looping streams are tracked
     **/
    public int playWithPan(int r, float vol, float pan, int loop) {
        if (vol > 1f) {
            vol = 1f;
        }
        if (vol < 0f) {
            vol = 0f;
        }
        if (pan > 1f) {
            pan = 1f;
        }
        if (pan < -1f) {
            pan = -1f;
        }
        int streamPlaying = -1;
        if (soundPool != null && !muted && this.volume > 0f) {
            int snInstance = -1;
            for (int i = 0; i < soundIds.length; i++) {
                if (soundIds[i] == r) {
                    snInstance = i;
                    break;
                }
            }
            if (snInstance != -1) {
                // SoundPool priority: one-shots get 1 and loops get 2.
                int channel = 1;

                if (loop != 0) {
                    channel = 2;
                }

                // Pan lowers only the far side: volume 1, vol 1, pan 0.5 plays left at 0.5 and
                // right at 1.
                if (pan == 0f) {
                    streamPlaying = (int) soundPool.play(loadedIds[snInstance], this.volume * vol, this.volume * vol, channel, loop, 1f);

                } else if (pan < 0f) {
                    streamPlaying = (int) soundPool.play(loadedIds[snInstance], this.volume * vol, this.volume * vol * (1f + pan), channel, loop, 1f);
                } else {
                    streamPlaying = (int) soundPool.play(loadedIds[snInstance], this.volume * vol * (1f - pan), this.volume * vol, channel, loop, 1f);
                }
            }
        }
        // SoundPool reports failure as stream id 0, and a failed or skipped play is returned as
        // -1.
        if (streamPlaying <= 0) {
            return -1;
        }
        // Only loops are recorded; when the 101st is added, the oldest at index 0 is stopped, the
        // rest shift left, the count stays 100 and the new id goes into index 99.
        if (loop != 0) {
            activeStreams++;
            if (activeStreams > streamIds.length) {
                stopStream(streamIds[0]);
                System.arraycopy(streamIds, 1, streamIds, 0, streamIds.length - 1);
                activeStreams = streamIds.length;
            }
            streamIds[activeStreams - 1] = streamPlaying;
        }
        return streamPlaying;
    }

    @Override
    public void setMuted(boolean value) {
        // Muting stops and forgets all tracked loops; unmuting resumes any still tracked, plus the
        // music.
        muted = value;
        if (muted) {
            stopLoops();
        } else {
            resume();
        }
    }
}
