/*
 * Plays the app's raw sound resources through two MediaPlayers per sound, so each sound can
 * overlap one other copy of itself. The constructor reads every declared field of the raw resource
 * class by reflection, skips ids on the ignore list and creates a player pair for each remaining
 * id. The sound at position i of soundIds owns playerPairs[2i] and playerPairs[2i+1]. playWithPan
 * clamps its inputs, turns pan into left and right volumes and starts the first idle player of the
 * pair. Looping is not tracked here, so stopLoops does nothing and pause and resume only affect
 * the music players.
 */
package game.engine;

import java.lang.reflect.Field;

import app.game.GameState;

/**
 * Plays raw sound resources through pairs of MediaPlayers
 **/
public class MediaPlayerSoundManager implements Updatable {
    /**
     * Resource ids, in the order their fields were attached; a sound's index here selects its
     * player pair.
     */
    private int[] soundIds = null; // stored as resource constants
    private float volume = 1f;
    private boolean muted = false;
    /**
     * musicIndex picks the active music player; stopMusic releases the other one.
     */
    private android.media.MediaPlayer[] musicPlayers = {null, null};
    private int musicIndex = 1;
    private android.media.MediaPlayer[] playerPairs;
    /**
     * Resource ids to skip when reading fields; empty here, so every readable field is attached.
     */
    private int[] ignoredIds = new int[0];

    @Override
    public void stopLoops() {

    }

    @Override
    public void pause() {
        // Only the music is paused; sound-effect players keep playing.
        stopMusic();
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public void resume() {
        resumeMusic();
    }

    /**
     * Pauses the active music player if it is playing, then stops, releases and clears the other
     * slot; with musicIndex 1 that is slot 0.
     */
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
        // Restarts a paused active music player at full volume; the manager volume is not applied
        // here.
        if ((musicPlayers[musicIndex] != null) && !playing) {
            try {
                musicPlayers[musicIndex].setVolume(1f, 1f); // restore volume
                musicPlayers[musicIndex].start();
            } catch (Throwable ex) {
            }
        }
    }


    public MediaPlayerSoundManager() {
        super();
        volume = 1f;
        muted = false;
        // First pass only counts fields, so both arrays can be sized before any player is created.
        int attachableFields = 0;
        Class<?> resources = smpxg.egggzlite.R.raw.class;
        Field fields[] = resources.getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            int frame = -1;
            try {
                // Fields that cannot be read as static ints keep frame -1 and are not attached in
                // the second pass.
                frame = fields[i].getInt(null);
            } catch (Throwable ex) {
            }
            boolean ignored = false;
            // Compare with ignore list
            for (int j = 0; j < ignoredIds.length; j++) {
                if (frame == ignoredIds[j]) {
                    ignored = true;
                }
            }

            if (ignored) {
                continue;
            }
            // An unreadable field is still counted here, so the arrays can end with trailing
            // entries that stay 0 or null.
            attachableFields++;
        }
        soundIds = new int[attachableFields];
        playerPairs = new android.media.MediaPlayer[attachableFields * 2];
        int attached = 0;

        for (int i = 0; i < fields.length; i++) {
            int frame = -1;
            try {
                frame = fields[i].getInt(null);
            } catch (Throwable ex) {
            }
            boolean ignored = false;
            // Compare with ignore list
            for (int j = 0; j < ignoredIds.length; j++) {
                if (frame == ignoredIds[j]) {
                    ignored = true;
                }
            }

            if (frame != -1 && !ignored) {
                soundIds[attached] = frame;
                // Both players of a pair load the same resource and use the music stream.
                playerPairs[attached * 2 + 0] = android.media.MediaPlayer.create(GameState.mainActivity, soundIds[attached]);
                playerPairs[attached * 2 + 0].setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
                playerPairs[attached * 2 + 1] = android.media.MediaPlayer.create(GameState.mainActivity, soundIds[attached]);
                playerPairs[attached * 2 + 1].setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
                attached++;
            }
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
     * @param loop
     * @return index of the started player, or -1
     **/
    public int playWithPan(int r, float vol, float pan, int loop) {
        // Clamps vol to 0..1 and pan to -1..1 before computing channel volumes.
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
        float volLeft = 1.f;
        float volRight = 1.f;

        // Pan lowers only the far side: with volume 1, vol 0.8 and pan -0.5, left is 0.8 and right
        // is 0.8 * 0.5 = 0.4; pan 0.25 gives left 0.8 * 0.75 = 0.6 and right 0.8.
        if (pan == 0f) {
            volLeft = this.volume * vol;
            volRight = this.volume * vol;
        } else if (pan < 0f) {
            volRight = this.volume * vol * (1f + pan);
            volLeft = this.volume * vol;
        } else {
            volRight = this.volume * vol;
            volLeft = this.volume * vol * (1f - pan);
        }

        int streamPlaying = -1;
        // Muted or zero master volume plays nothing and returns -1.
        if (!muted && this.volume > 0f) {
            int snInstance = -1;
            for (int i = 0; i < soundIds.length; i++) {
                if (soundIds[i] == r) {
                    snInstance = i;
                    break;
                }
            }
            if (snInstance != -1) {

                // recreate the pair if one of its players is missing
                if ((playerPairs[snInstance * 2 + 0] == null) || (playerPairs[snInstance * 2 + 1] == null)) {
                    try {
                        playerPairs[snInstance * 2 + 0].reset();
                        playerPairs[snInstance * 2 + 0].release();
                        playerPairs[snInstance * 2 + 1].reset();
                        playerPairs[snInstance * 2 + 1].release();
                    } catch (Throwable ex) {
                    }
                    GameState.logInfo(((snInstance) + " inst failed, reloading"));
                    playerPairs[snInstance * 2 + 0] = android.media.MediaPlayer.create(GameState.mainActivity, soundIds[snInstance]);
                    playerPairs[snInstance * 2 + 0].setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
                    playerPairs[snInstance * 2 + 1] = android.media.MediaPlayer.create(GameState.mainActivity, soundIds[snInstance]);
                    playerPairs[snInstance * 2 + 1].setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
                }
                try {
                    int channel = -1;
                    // Picks the first idle player of the pair; if both are playing, nothing starts
                    // and -1 is returned.
                    if ((playerPairs[snInstance * 2 + 0] != null) && !playerPairs[snInstance * 2 + 0].isPlaying()) {
                        channel = 0;
                    } else {
                        if ((playerPairs[snInstance * 2 + 1] != null) && !playerPairs[snInstance * 2 + 1].isPlaying()) {
                            channel = 1;
                        }
                    }
                    if (channel != -1) {
                        playerPairs[snInstance * 2 + channel].setVolume(volLeft, volRight);
                        playerPairs[snInstance * 2 + channel].start();
                        // Returns the index into playerPairs, e.g. the second player of sound 3
                        // gives 3 * 2 + 1 = 7; the loop argument is not used.
                        streamPlaying = snInstance * 2 + channel;
                    }
                } catch (Throwable ex) {
                }
            }
        }
        return streamPlaying;
    }

    @Override
    public void setMuted(boolean value) {
        // Muting calls stopLoops, which does nothing here; unmuting resumes the music.
        muted = value;
        if (muted) {
            stopLoops();
        } else {
            resume();
        }
    }
}
