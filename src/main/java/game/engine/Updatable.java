/*
 * Declares sound playback by resource id, muting, pausing, resuming and stopping loops.
 */
package game.engine;

public interface Updatable {
	void stopLoops();

	void pause();

	boolean isMuted();

	void resume();

	void playSound(int resId);

	void setMuted(boolean muted);
}
