package game.engine;

public interface Updatable {
	void update();

	void reset2();

	boolean isDone();

	void dispose();

	void playSound(int resId);

	void setActive(boolean muted);
}
