/*
 * Keeps a registry of named SpriteScene objects and forwards drawing, updating, input and queue
 * processing to the current one, but only once that scene reports it is loaded. pushScene starts a
 * fade animation in a shared pool slot and schedules the actual swap after a 0.5 delay; the
 * scheduled task releases the old scene, loads the new one from its XML file, then starts the fade
 * back out. replaceScene performs the same swap at once, with no fade. The news panel and the
 * global loader task are drawn over the scene and receive input before it does. The single
 * instance is created lazily by getInstance.
 */
package game.engine;

import java.util.Map;
import java.util.TreeMap;

import app.game.GameState;
import app.game.NewsPanel;

/**
 * Background scene manager.
 * Switches between cached scenes and controls level preloading/unloading.
 */
public class LevelManager {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static LevelManager instance = null;

	/**
	 * Scene being drawn and updated; null until the first pushScene or replaceScene finds a
	 * registered level.
	 */
	private SpriteScene currentLevel = null;
	private NewsPanel newsPanel = new NewsPanel();
	/**
	 * Set in update while the fade slot's animation is active, so draw keeps drawing the fade even
	 * when its current value is zero.
	 */
	private boolean fading = false;
	// pool slot of the fade animation used for level transitions
	private int fadeSlot = -1;
	/**
	 * True only while the most recently loaded level is the one registered as "cardinal"; both
	 * swap paths reset it on every load.
	 */
	private boolean showCardinal = false;

	public boolean isCardinal() {
		return showCardinal;
	}

	/**
	 * Scenes keyed by name; addScene keeps the first registration for each name.
	 */
	private Map<String, SpriteScene> levels = new TreeMap<String, SpriteScene>();

	private LevelManager() {
		ByteCodec.init(40);
	}

	public static LevelManager getInstance() {
		if (instance == null) {
			instance = new LevelManager();
		}
		return instance;
	}

	public void onResize(float scale) {
	}

	public void draw() {
		if (currentLevel != null && currentLevel.isLoaded()) {
			currentLevel.flushQueue();
		} else {
			// With no loaded scene the frame is cleared, so the fade and overlays below still draw
			// on a blank screen.
			game.engine.GameState.renderer.clearScreen(0);
		}
		newsPanel.draw();
		// draw fade
		if (fadeSlot != -1) {
			// The slot's first pool value (index fadeSlot * 4) is the fade level; it is drawn
			// while the animation runs, or afterwards if it stopped above zero.
			if (fading || (game.engine.GameState.pool.values[fadeSlot * 4] > 0.f)) {
				GameState.gameEngine.getGameLoop().drawFade(game.engine.GameState.pool.values[fadeSlot * 4]);
			}
		}
		if (GameState.loaderTask != null) {
			GameState.loaderTask.draw();
		}

	}

	/**
	 * Gets key of the current level, or an empty string if there is none.
	 */
	public String getCurrentLevelName() {
		// Matches by reference, so only a scene that is exactly the current object is found; with
		// no current scene this returns "".
		for (Map.Entry<String, SpriteScene> current : levels.entrySet()) {
			if (current.getValue() == currentLevel) {
				return current.getKey();
			}
		}
		return "";
	}

	public void pushScene(final String levelName) {
		final SpriteScene level = levels.get(levelName);
		if (level == null) {
			return;
		}
		// A fresh pool slot is allocated on every push and overwrites fadeSlot before the fade-in
		// is started.
		fadeSlot = game.engine.GameState.pool.allocate();
		game.engine.GameState.pool.start(fadeSlot, 0, 0, 0, 0, 0);
		game.engine.GameState.pool.start(fadeSlot, 0.5f, 1, 0, 0, 0);
		// levelFlag stays true from here until the scheduled swap finishes.
		GameState.levelFlag = true;
		GameState.scheduler.schedule(this,
				new Runnable() {
					@Override
					public void run() {
						// hide the screen while the level is loading
						GameState.gameEngine.getGameLoop().drawFade(1f);
						long l1 = System.currentTimeMillis();
						// Drops other pending scheduled work before the old scene is released.
						GameState.scheduler.clear();
						// dispose previous level
						if (currentLevel != null) {
							currentLevel.release();
						}
						// Collects after the release and before the new level loads.
						GameState.collectGarbage();
						currentLevel = level;
						loadLevelData(levelName);
						// Blocks until loading completes, so the logged time below covers release,
						// collection and load.
						level.waitForLoad();
						if (levelName.equals("menu")) {
							newsPanel.showNews();
						}
						if (levelName.equals("cardinal")) {
							showCardinal = true;
						} else {
							showCardinal = false;
						}
						// show loading time
						long l2 = System.currentTimeMillis();
						GameState.logInfo(levelName
								+ " is loaded in " + (l2 - l1) + "ms");
						// start hiding fade animation
						game.engine.GameState.pool.start(fadeSlot, 0, 1, 0, 0, 0);
						game.engine.GameState.pool.start(fadeSlot, 0.5f, 0, 0, 0, 0);
						GameState.resourceManager
								.saveSlot(levelName);
						GameState.resetTimer(); // after level swapping
						// Drops input queued during the load so it is not delivered to the new
						// scene.
						GameState.gameEngine.getGameLoop().discardInput();
						GameState.levelFlag = false;
					}
				}, 0.5f);
	}

	public void update(float ft) {
		// While the loader is visible only it advances; the scene, the news panel and the fade
		// slot all wait that frame.
		if (GameState.loaderTask.isVisible()) {
			GameState.loaderTask.fadeOut(ft);
			return;
		}
		if (currentLevel != null && currentLevel.isLoaded()) {
			currentLevel.update(ft);
		}
		newsPanel.update(ft);
		// The fade advances by ft only while its slot is allocated and active; fading mirrors that
		// check for draw.
		if (fadeSlot != -1 && game.engine.GameState.pool.isActive(fadeSlot)) {
			game.engine.GameState.pool.update(fadeSlot,
					ft);
			fading = true;
		} else {
			fading = false;
		}
	}

	/**
	 * synchronous wrapper
	 */
	public void replaceScene(final String levelName) {
		// Unlike pushScene, the current scene is released before the new name is looked up, and no
		// fade is started.
		GameState.scheduler.clear();
		if (currentLevel != null) {
			currentLevel.release();
			GameState.collectGarbage();
		}
		final SpriteScene level = levels.get(levelName);
		if (level == null) {
			return;
		}
		loadLevelData(levelName);
		level.waitForLoad();
		if (levelName.equals("menu")) {
			newsPanel.showNews();
		}
		if (levelName.equals("cardinal")) {
			showCardinal = true;
		} else {
			showCardinal = false;
		}
		GameState.resetTimer();
		GameState.gameEngine.getGameLoop().discardInput();
		// Assigned last, after the new scene has fully loaded.
		currentLevel = level;

	}

	public void loadLevelData(String levelName) {

		final SpriteScene level = levels.get(levelName);
		if (level == null) {
			return;
		}
		// Already-loaded scenes are not reloaded; for "menu" the path becomes
		// "xml/levels/menu.xml".
		if (!level.isLoaded()) {
			String filename = "xml/levels/" + levelName + ".xml";
			try {
				level.loadXml(filename);
			} catch (Exception ex) {
				System.out.println("Problem while loading level: " + filename);
				System.out.println(ex.getMessage());
			}
		}
	}

	/**
	 * Returns the data tag of a level.
	 * 
	 * @param levelName
	 *            - Name of level to get data from
	 * 
	 * @return the level's tag, or null if no such level is registered
	 */
	public Object getLevelData(String levelName) {

		final SpriteScene level = levels.get(levelName);
		if (level == null) {
			return null;
		}
		return level.getTag();
	}

	public void handleInput(GameLoop.InputEvent event) {
		// Input priority: visible loader first, then the visible news panel, then a loaded and
		// enabled current scene.
		if (GameState.loaderTask != null
				&& GameState.loaderTask.isVisible()) {
			GameState.loaderTask.onTouch(event);
		} else {
			if (newsPanel.isVisible()) {
				newsPanel.onTouch(event);
			} else {
				if (currentLevel != null && currentLevel.isLoaded()
						&& currentLevel.enabled) {
					currentLevel.dispatchEvent(event);
				}
			}
		}
	}

	public void processQueue() {
		if (currentLevel != null && currentLevel.isLoaded()) {
			currentLevel.processQueue();
		}
	}

	public void addScene(String name, SpriteScene level) {
		// ---- Binding level to level name ----
		if (name.length() == 0) {
			return;
		}
		if (level == null) {
			return;
		}
		if (levels.get(name) != null) {
			return;
		}
		levels.put(name, level);
	}

	public SpriteScene getLevel(String name) {
		return levels.get(name);
	}

	public void sendMessage(String levelname, Object message) {
		// A null or unregistered name is ignored; otherwise the message is stored on the scene
		// through setExtra.
		if (levelname != null) {
			SpriteScene level = getLevel(levelname);
			if (level != null) {
				level.setExtra(message);
			}
		}
	}

	public void setPaused(boolean state) {
		// Passes the flag unchanged to the current scene's onVisibility, only if that scene is
		// loaded.
		if (currentLevel != null && currentLevel.isLoaded()) {
			currentLevel.onVisibility(state);
		}
	}
}
