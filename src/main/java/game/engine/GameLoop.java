/*
 * Runs one frame of the game per call to run. Each call waits until the view is active and started
 * and the renderer is ready, loads the engine's own sprites and fonts on the first frame, then
 * smooths the frame time, drains queued input and updates the scheduler, the renderer and an
 * optional HUD. Touch, key and text input arrive through onTouch, onKeyDown, onKeyUp and postText,
 * which fill a fixed pending queue under inputLock. run copies that queue into a second array and
 * dispatches it outside the lock. pause and resume switch between state 4 (running) and 5
 * (paused); while paused, run only redraws the scene under a dimmed pause overlay.
 */
package game.engine;

import android.content.Context;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.game.GameState;
import smpxg.egggzlite.R;

import static game.engine.GameState.sprites;

/**
 * Unqualified GameState here is the imported app.game.GameState, because a single-type import
 * shadows the class of the same name in this package. Engine fields such as textures, offsetX and
 * the screen sizes are reached through the fully qualified game.engine.GameState, which also
 * supplies the statically imported sprites.
 */
public class GameLoop implements Runnable
{
	/**
	 * One queued input. Keys put the key code in value and modifier bits (1 alt, 2 shift, 4 sym)
	 * in extra. Touches put the mapped x and y in value and extra. Text posts put the id in value
	 * and set flag to 1 only when text was supplied. Type 0 marks a slot that is skipped.
	 */
	public static class InputEvent
	{
		public int type;
		public int flag;
		public int value;
		public int extra;

		public InputEvent()
		{
			this.type = 0;
			this.flag = 0;
			this.value = 0;
			this.extra = 0;
		}
	}

	/**
	 * Guards the pending queue, pendingCount, text and the cooldown countdown; stateLock only
	 * serialises pause and resume.
	 */
	private Lock inputLock;
	private Lock stateLock;
	/**
	 * 0 until startGame, then 4 while running and 5 while paused; it is volatile because run and
	 * isPaused read it without taking stateLock.
	 */
	private volatile int state;
	public boolean active;
	public boolean started;
	/**
	 * Both arrays hold 100 reused InputEvent objects. Events are copied field by field, so a
	 * pending slot can be refilled as soon as compactEvents has run.
	 */
	private InputEvent[] pendingEvents;
	private InputEvent[] activeEvents;
	private int pendingCount;
	private int activeCount;
	/**
	 * Slots 0 to 6 hold the quads from quadOffsets, 7 and 8 the curtain images, and 9 and 10 the
	 * plain side fills; slot 7 is -1 when no side bars are needed.
	 */
	private int[] spriteIds;
	private BitmapLayer overlay;
	TextPainter restoreLabel;
	/**
	 * Seconds during which input handlers reject new events; it is set by discardInput and counted
	 * down in run, and it is volatile because the handlers read it before locking.
	 */
	private volatile float inputCooldown;
	private String text;

	/**
	 * Time of the last HUD refresh; updateHud recomputes the text once lastTime is at least 1000
	 * ms past it.
	 */
	private long lastTimeMillis;

	/**
	 * Frames drawn since the last HUD refresh; renderFrame increments it and updateHud resets it.
	 */
	private int frameCount;
	private float elapsedTime;
	private char[] fpsChars;
	private char[] statusChars;
	private char[] memFreeChars;
	private char[] memTotalChars;
	private char[] numberBuffer;
	private char[] levelBuffer;
	private char[] hudText;
	private int hudLength;
	private BitmapFont fontSystem;
	private boolean hudShown;
	private boolean hudReady;

	private float toneTimer;
	private boolean initialized;
	private boolean[] keyDown;
	/**
	 * Four ints per row, read at index i*4 as x, y, width and height inside common.png.
	 */
	private static final int[] quadOffsets = {
		128, 0, 88, 48,		// 0: top notice panel
		128, 48, 24, 24,	// 1: left icon on the panel
		152, 48, 24, 24,	// 2: right icon on the panel
		176, 48, 16, 16,	// 3: dimming quad, stretched over the screen
		48, 64, 64, 64,		// 4: loader background (not drawn)
		0, 64, 48, 48,		// 5: pause icon
		0, 0, 128, 64		// 6: logo of the level fade
	};

	public GameLoop(SurfaceHolder holder, Context context)
	{
		// created but never registered
		new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}

			@Override
			public void onSensorChanged(SensorEvent event) {}
		};
		lastTimeMillis = 0L;
		this.frameCount = 0;
		this.elapsedTime = 0.0F;
		// HUD labels: updateHud writes the figures after them
		this.fpsChars = Arrays.copyOf("FPS: ".toCharArray(), 32);
		this.statusChars = Arrays.copyOf(" L".toCharArray(), 32);
		this.memFreeChars = Arrays.copyOf(" mem: ".toCharArray(), 32);
		this.memTotalChars = Arrays.copyOf(" max: ".toCharArray(), 32);
		this.numberBuffer = new char[20];
		this.levelBuffer = new char[20];
		this.hudText = new char[200];
		this.hudLength = 0;
		this.fontSystem = null;
		this.hudShown = false;
		this.hudReady = false;
		this.toneTimer = 0.0F;
		this.initialized = false;
		this.restoreLabel = new TextPainter("...restoring...");
		this.inputCooldown = 0.0F;
		this.overlay = null;
		this.spriteIds = new int[11];
		this.state = 0;
		this.stateLock = new ReentrantLock();
		this.inputLock = new ReentrantLock();
		this.text = "";
		this.active = false;
		this.started = false;

		// All event objects are allocated up front so that queuing input never allocates.
		this.activeEvents = new InputEvent[100];
		this.pendingEvents = new InputEvent[100];

		for (int i = 0; i < 100; ++i) {
			this.activeEvents[i] = new InputEvent();
			this.pendingEvents[i] = new InputEvent();
		}

		// One flag per key code from 0 to 128, the same range the key handlers accept.
		this.keyDown = new boolean[129];

		for (int i = 0; i < this.keyDown.length; ++i) {
			this.keyDown[i] = false;
		}

		GameState.buyDialogShown = false;
	}

	/**
	 * Appends to the pending queue and silently drops the event once all 100 slots are used;
	 * callers must hold inputLock.
	 */
	private void addEvent(int type, int first, int second, int flag) {
		if (this.pendingCount > this.pendingEvents.length - 1) {
			return;
		}

		this.pendingEvents[this.pendingCount].type = type;
		this.pendingEvents[this.pendingCount].value = first;
		this.pendingEvents[this.pendingCount].extra = second;
		this.pendingEvents[this.pendingCount].flag = flag;
		++this.pendingCount;
	}

	private void clearPending() {
		this.pendingCount = 0;
	}

	private void clearActive() {
		this.activeCount = 0;
	}

	private void updateButton() {
		if (this.spriteIds[0] == -1) {
			return;
		}

		if (!sprites.visible[this.spriteIds[0]]) {
			return;
		}

		this.fadeButtons(GameState.frameTime);
		sprites.render(this.spriteIds[0]);
		sprites.render(this.spriteIds[2]);
		sprites.render(this.spriteIds[1]);
	}

	private void updateSubsystems()
	{
		GameState.scheduler.update(GameState.frameTime);
		GameState.renderer.update(GameState.frameTime);

		if (GameState.toastsEnabled) {
			this.updateHud();
		}
	}

	/**
	 * Copies only events whose type is not 0 into the active array, so events blanked by
	 * discardInput or unmapped touches never reach the renderer.
	 */
	private void compactEvents() {
		this.activeCount = 0;

		for (int i = 0; i < this.pendingCount; ++i) {
			if (this.pendingEvents[i].type != 0) {
				this.activeEvents[this.activeCount].type = this.pendingEvents[i].type;
				this.activeEvents[this.activeCount].value = this.pendingEvents[i].value;
				this.activeEvents[this.activeCount].extra = this.pendingEvents[i].extra;
				this.activeEvents[this.activeCount].flag = this.pendingEvents[i].flag;
				++this.activeCount;
			}
		}
	}

	/**
	 * Sets the timestamps before loading, so the first frame's delta includes the load time; run
	 * then caps that delta at 0.1 s.
	 */
	private void startGame() {
		GameState.frameTime = 0.0F;
		GameState.lastTime = GameState.startTime = System.currentTimeMillis();
		this.loadResources();
		GameState.gameEngine.getGameLoop().layoutSprites();

		if (!GameState.resourceManager.isStarted()) {
			GameState.resourceManager.startGame();
		}

		this.state = 4;
		this.initialized = true;
	}

	/**
	 * Rebuilds the text at most once a second as "FPS: ", a status block, then free and total
	 * memory. The result is padded to 50 characters and handed to the font once loadResources has
	 * made it ready.
	 */
	private void updateHud()
	{
		if (GameState.lastTime - this.lastTimeMillis >= 1000L) {
			float fps = 0.0F;

			if (GameState.frameTime > 0.0F) {
				// Frames per millisecond times 100000 gives frames per second scaled by 100. For
				// example, 60 frames in 1000 ms gives 6000.
				fps = (float)this.frameCount / (float)(GameState.lastTime - this.lastTimeMillis) * 100000.0F;
			}

			int fpsDigits = ByteCodec.formatInt((int)fps, this.numberBuffer);
			int fpsLength;

			// With 6000 the four digits become "60", then '.', then "00", giving "FPS: 60.00" with
			// fpsLength 4 + 6 = 10. With fewer than three digits the text is just "FPS: 0".
			if (fpsDigits >= 3) {
				// the last two digits are written as the fraction
				for (int i = 5; i < fpsDigits + 5 + -2; ++i) {
					this.fpsChars[i] = this.numberBuffer[i - 5];
				}

				this.fpsChars[fpsDigits + 5 + -2] = 46;
				this.fpsChars[fpsDigits + 5 + -2 + 1] = this.numberBuffer[fpsDigits - 2];
				this.fpsChars[fpsDigits + 5 + -2 + 2] = this.numberBuffer[fpsDigits - 1];
				fpsLength = fpsDigits + 5 + 1;
			} else {
				this.fpsChars[5] = 48;
				fpsLength = 6;
			}

			int levelDigits = ByteCodec.formatInt(GameState.saveData.getProfile().level, this.numberBuffer);
			// Only the first character of this formatted zero is used, as the part after '/'.
			ByteCodec.formatInt(0, this.levelBuffer);

			for (int i = 2; i < levelDigits + 2; ++i) {
				this.statusChars[i] = this.numberBuffer[i - 2];
			}

			// ASCII 47 is '/' and 124 is '|'; the status reads " L", the level, '/', that digit,
			// '|', a flag letter, '|' and the level again.
			this.statusChars[levelDigits + 2] = 47;
			this.statusChars[levelDigits + 2 + 1] = this.levelBuffer[0];
			this.statusChars[levelDigits + 2 + 1 + 1] = 124;

			// ASCII 82 'R' when the save data's userExit is set, otherwise 72 'H'.
			if (GameState.saveData.getSaveData().userExit) {
				this.statusChars[levelDigits + 2 + 1 + 1 + 1] = 82;
			} else {
				this.statusChars[levelDigits + 2 + 1 + 1 + 1] = 72;
			}

			this.statusChars[levelDigits + 2 + 1 + 1 + 1 + 1] = 124;
			int secondLevelDigits = ByteCodec.formatInt(GameState.saveData.getProfile().level, this.numberBuffer);

			for (int i = 0; i < secondLevelDigits; ++i) {
				this.statusChars[levelDigits + 2 + 1 + 1 + 1 + 1 + 1 + i] = this.numberBuffer[i];
			}

			int statusLength = levelDigits + 2 + 1 + 1 + 1 + 1 + 1 + secondLevelDigits;
			// Free and total memory are cast to int before formatting.
			int memDigits = ByteCodec.formatInt((int)Runtime.getRuntime().freeMemory(), this.numberBuffer);

			for (int i = 6; i < memDigits + 6; ++i) {
				this.memFreeChars[i] = this.numberBuffer[i - 6];
			}

			int memFreeLength = memDigits + 6;
			memDigits = ByteCodec.formatInt((int)Runtime.getRuntime().totalMemory(), this.numberBuffer);

			for (int i = 6; i < memDigits + 6; ++i) {
				this.memTotalChars[i] = this.numberBuffer[i - 6];
			}

			int memTotalLength = memDigits + 6;

			for (int i = 0; i < fpsLength; ++i) {
				this.hudText[i] = this.fpsChars[i];
			}

			for (int i = 0; i < statusLength; ++i) {
				this.hudText[fpsLength + i] = this.statusChars[i];
			}

			for (int i = 0; i < memFreeLength; ++i) {
				this.hudText[fpsLength + statusLength + i] = this.memFreeChars[i];
			}

			for (int i = 0; i < memTotalLength; ++i) {
				this.hudText[fpsLength + statusLength + memFreeLength + i] = this.memTotalChars[i];
			}

			this.hudLength = fpsLength + statusLength + memFreeLength + memTotalLength;
			this.lastTimeMillis = GameState.lastTime;

			// Pads with spaces up to the 50 characters passed to layoutText; the first layout is
			// told it is new because hudShown is still false.
			for (int i = this.hudLength; i < 50; ++i) {
				this.hudText[i] = 32;
			}

			this.frameCount = 0;

			if (this.hudReady && this.fontSystem != null) {
				this.fontSystem.layoutText(this.hudText, 50, !this.hudShown);
				this.hudShown = true;
				this.fontSystem.rebuild(false, false, true);
			}
		}

		this.elapsedTime += GameState.frameTime;
	}

	/**
	 * Clears the key flag and queues a type 1 event; it returns false while the cooldown runs or
	 * for codes outside 0 to 128.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (this.inputCooldown > 0.0F) {
			return false;
		}

		if (keyCode >= 0 && keyCode <= 128) {
			this.inputLock.lock();
			try {
				this.keyDown[keyCode] = false;

				// Bit 1 is alt, 2 is shift and 4 is sym, combined with OR.
				int modifiers = event.isAltPressed() ? 1 : 0;

				if (event.isShiftPressed()) {
					modifiers |= 2;
				}

				if (event.isSymPressed()) {
					modifiers |= 4;
				}

				this.addEvent(1, keyCode, modifiers, 0);
			} finally {
				this.inputLock.unlock();
			}

			return true;
		}

		return false;
	}

	/**
	 * Does nothing before loadResources has built the overlay. Otherwise it reloads the overlay
	 * texture, uploads the label bitmap again, clears the screen and draws only the label.
	 */
	public void showRestore() {
		if (this.overlay == null) {
			return;
		}

		game.engine.GameState.textures.reload(this.overlay.getTextureId());
		this.overlay.upload();
		game.engine.GameState.renderer.clearScreen(0);
		sprites.render(this.overlay.getSpriteId());
	}

	/**
	 * Draws the screen-sized dimming quad at half alpha, then the pause icon on top of it.
	 */
	public void drawPauseOverlay() {
		sprites.alpha[this.spriteIds[3]] = 0.5F;
		sprites.render(this.spriteIds[3]);
		sprites.render(this.spriteIds[5]);
	}

	public String getText() {
		this.inputLock.lock();
		try {
			return this.text;
		} finally {
			this.inputLock.unlock();
		}
	}

	/**
	 * Loads the system font, the seven quads from common.png, the side bars when offsetX is not 0,
	 * and the 128 by 32 bitmap layer that shows the restore label.
	 */
	protected void loadResources()
	{
		this.fontSystem = new BitmapFont();
		this.fontSystem.loadFontXml("xml/fonts/fontsys.xml");
		this.fontSystem.applyMatrix();
		this.fontSystem.setDrawMode(0);
		int commonTexture = game.engine.GameState.textures.load("img/common/common.png", false);

		for (int i = 0; i <= 6; ++i) {
			this.spriteIds[i] = sprites.allocate();
			sprites.setImage(this.spriteIds[i], commonTexture, quadOffsets[i * 4], quadOffsets[i * 4 + 1], quadOffsets[i * 4 + 2], quadOffsets[i * 4 + 3], 1, 1);
			sprites.blendMode[this.spriteIds[i]] = 3;

			// Quad 2 keeps its default render mode; every other quad is set to mode 0.
			if (i != 2) {
				sprites.renderMode[this.spriteIds[i]] = 0;
			}
		}

		if (game.engine.GameState.offsetX != 0) {
			int curtainsTexture = game.engine.GameState.textures.load("img/common/curtains.jpg", false);
			int fillTexture = game.engine.GameState.textures.load("img/common/common.png", false);

			// curtain images on both sides of the play area
			for (int i = 0; i < 2; ++i) {
				this.spriteIds[7 + i] = sprites.allocate();
				sprites.renderMode[this.spriteIds[7 + i]] = 0;
				// The curtain image is split into 45-pixel columns: the left bar takes x 0 and the
				// right bar takes x 45, both at full screen height.
				sprites.setImage(this.spriteIds[7 + i], curtainsTexture, i * 45, 0, 45, game.engine.GameState.screenHeight, 1, 1);
				sprites.posY[this.spriteIds[7 + i]] = 0.0F;

				if (i == 0) {
					// The left bar sits just off the play area at minus its width, and the right
					// bar starts at x 480.
					sprites.posX[this.spriteIds[7 + i]] = -sprites.width[this.spriteIds[7 + i]];
				} else {
					sprites.posX[this.spriteIds[7 + i]] = 480.0F;
				}

				sprites.updateMatrix(this.spriteIds[7 + i]);
			}

			// plain side fills used instead of the curtains
			for (int i = 0; i < 2; ++i) {
				this.spriteIds[9 + i] = sprites.allocate();
				sprites.renderMode[this.spriteIds[9 + i]] = 0;
				// A 4 by 4 patch is stretched to 45 by screenHeight, giving a solid side bar.
				sprites.setImage(this.spriteIds[9 + i], fillTexture, 227, 55, 4, 4, 1, 1);
				sprites.width[this.spriteIds[9 + i]] = 45.0F;
				sprites.height[this.spriteIds[9 + i]] = game.engine.GameState.screenHeight;
				sprites.posY[this.spriteIds[9 + i]] = 0.0F;

				if (i == 0) {
					sprites.posX[this.spriteIds[9 + i]] = -sprites.width[this.spriteIds[9 + i]];
				} else {
					sprites.posX[this.spriteIds[9 + i]] = 480.0F;
				}

				sprites.updateMatrix(this.spriteIds[9 + i]);
			}
		} else {
			// Only slot 7 is marked with -1; renderFrame checks that slot before it draws any side
			// bars.
			this.spriteIds[7] = -1;
		}

		sprites.blendMode[this.spriteIds[3]] = 0;
		sprites.filter[this.spriteIds[3]] = 2;
		sprites.filter[this.spriteIds[6]] = 1;
		// The logo and the pause icon get centred origins, which layoutSprites relies on when it
		// places them at 240, 160.
		sprites.originX[this.spriteIds[6]] = sprites.width[this.spriteIds[6]] / 2.0F;
		sprites.originY[this.spriteIds[6]] = sprites.height[this.spriteIds[6]] / 2.0F;
		sprites.originX[this.spriteIds[5]] = sprites.width[this.spriteIds[5]] / 2.0F;
		sprites.originY[this.spriteIds[5]] = sprites.height[this.spriteIds[5]] / 2.0F;
		this.hudReady = true;

		// Adds one animation key to the panel and both icons and applies it at time 0, so they
		// start in that keyed state; fadeButtons later advances the keys each frame.
		for (int i = 0; i <= 2; ++i) {
			sprites.addKey(this.spriteIds[i], 3, 0.0F, 2, 1.0F, 1.0F, 1.0F, 0.0F, false);
			sprites.applyKeys(this.spriteIds[i], 0.0F, true);
		}

		sprites.updateMatrix(this.spriteIds[3]);
		sprites.updateMatrix(this.spriteIds[6]);
		sprites.updateMatrix(this.spriteIds[5]);
		this.overlay = new BitmapLayer();
		this.overlay.create(128, 32, true);
		// Centres the label layer within the design size. For example, a design width of 480 and a
		// width of 128 give x = 176.
		sprites.posX[this.overlay.getSpriteId()] = (game.engine.GameState.designWidth - sprites.width[this.overlay.getSpriteId()]) / 2.0F;
		sprites.posY[this.overlay.getSpriteId()] = (game.engine.GameState.designHeight - sprites.height[this.overlay.getSpriteId()]) / 2.0F;
		sprites.updateMatrix(this.overlay.getSpriteId());
		this.restoreLabel.loadFont("", null);
		this.restoreLabel.setDefaultColor(-3080384);
		this.restoreLabel.setTextScale(12.0F);
		this.restoreLabel.getPaint().setTextAlign(Paint.Align.CENTER);
		this.restoreLabel.setSurface(this.overlay);
		// With centred alignment, x 64 is the middle of the 128-pixel-wide layer and y 31 puts the
		// baseline on its last row.
		this.restoreLabel.offsetX = 64;
		this.restoreLabel.offsetY = 31;
		this.restoreLabel.draw();
		this.overlay.upload();
	}

	public boolean isPaused() {
		return this.state == 5;
	}

	/**
	 * Must run after loadResources, because it positions sprites whose ids are allocated there.
	 */
	public void layoutSprites()
	{
		sprites.posX[this.spriteIds[0]] = (game.engine.GameState.designWidth - sprites.width[this.spriteIds[0]]) / 2.0F;
		sprites.posY[this.spriteIds[0]] = 10.0F;
		// The icons sit 11 pixels below the panel top, 13 and 46 pixels in from its left edge.
		sprites.posX[this.spriteIds[2]] = sprites.posX[this.spriteIds[0]] + 46.0F;
		sprites.posY[this.spriteIds[2]] = sprites.posY[this.spriteIds[0]] + 11.0F;
		sprites.posX[this.spriteIds[1]] = sprites.posX[this.spriteIds[0]] + 13.0F;
		sprites.posY[this.spriteIds[1]] = sprites.posY[this.spriteIds[0]] + 11.0F;
		// Stretches the 16 by 16 dimming quad to cover the whole screen.
		sprites.width[this.spriteIds[3]] = game.engine.GameState.screenWidth;
		sprites.height[this.spriteIds[3]] = game.engine.GameState.screenHeight;
		sprites.posX[this.spriteIds[6]] = 240.0F;
		sprites.posY[this.spriteIds[6]] = 160.0F;
		sprites.posX[this.spriteIds[5]] = 240.0F;
		sprites.posY[this.spriteIds[5]] = 160.0F;
		sprites.updateMatrix(this.spriteIds[0]);
		sprites.updateMatrix(this.spriteIds[2]);
		sprites.updateMatrix(this.spriteIds[1]);
		sprites.updateMatrix(this.spriteIds[3]);
		sprites.updateMatrix(this.spriteIds[6]);
		sprites.updateMatrix(this.spriteIds[5]);
	}

	/**
	 * Only a running game becomes paused, but the frame time is zeroed and the renderer is told to
	 * pause in any state.
	 */
	public void pause()
	{
		this.stateLock.lock();
		try {
			if (this.state == 4) {
				this.state = 5;
			}

			GameState.frameTime = 0.0F;
			GameState.renderer.setPaused(true);
		} finally {
			this.stateLock.unlock();
		}
	}

	/**
	 * Resets the timestamps so the paused interval does not show up as one large frame step.
	 */
	public void resume() {
		this.stateLock.lock();
		try {
			if (this.state == 5) {
				this.state = 4;
				GameState.startTime = System.currentTimeMillis();
				GameState.lastTime = GameState.startTime;
				GameState.frameTime = 0.0F;
			}
		} finally {
			this.stateLock.unlock();
		}
	}

	/**
	 * Performs at most one frame per call. If the loop is inactive, not started or the renderer is
	 * not ready, it sleeps 50 ms and returns; after startGame it returns early until the app state
	 * reports initialized.
	 */
	@Override
	public void run() {
		if (!this.active || !this.started || !game.engine.GameState.renderer.isReady()) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException ignored) {
			}

			return;
		}

		if (!this.initialized) {
			startGame();
		}

		if (!GameState.initialized) {
			return;
		}

		// smoothed frame time, clamped to 0..0.1 s
		GameState.lastTime = System.currentTimeMillis();
		// Blends the previous frame time with the new delta. For example, with fadeSpeed 0.5, a
		// previous 0.016 s and a measured 0.020 s give 0.018 s.
		GameState.frameTime = GameState.frameTime * GameState.fadeSpeed + (float)(GameState.lastTime - GameState.startTime) / 1000.0F * (1.0F - GameState.fadeSpeed);

		if (GameState.frameTime < 0.0F) {
			GameState.frameTime = 0.0F;
		}

		if (GameState.frameTime > 0.1F) {
			GameState.frameTime = 0.1F;
		}

		// Makes this frame's end the start of the next delta.
		GameState.startTime = GameState.lastTime;

		// The sound plays once, on the frame the timer crosses zero; after that the timer is no
		// longer positive, so it is skipped.
		if (this.toneTimer > 0.0F) {
			this.toneTimer -= GameState.frameTime;
			if (this.toneTimer <= 0.0F) {
				GameState.audio.playSound(R.raw.cg_tone2);
			}
		}

		this.inputLock.lock();
		try {
			if (this.inputCooldown > 0.0F) {
				this.inputCooldown -= GameState.frameTime;
				if (this.inputCooldown < 0.0F) {
					this.inputCooldown = 0.0F;
				}
			}
		} finally {
			this.inputLock.unlock();
		}

		// While paused, queued input stays pending and is not consumed; new events past 100 are
		// dropped.
		if (this.state == 5) {
			this.renderFrame();
			this.drawPauseOverlay();

			try {
				Thread.sleep(100L);
			} catch (Exception ignored) {
			}
		} else {
			// Only the copy happens under the lock, so input callbacks are blocked for the copy
			// alone and not while the renderer handles the events.
			this.inputLock.lock();
			try {
				if (this.pendingCount > 0) {
					this.compactEvents();
					this.clearPending();
				}
			} finally {
				this.inputLock.unlock();
			}

			// processQueue runs only on frames that had events.
			if (this.activeCount != 0) {
				for (int i = 0; i < this.activeCount; ++i) {
					if (this.activeEvents[i].type != 0) {
						GameState.renderer.handleInput(this.activeEvents[i]);
					}
				}

				this.clearActive();
				GameState.renderer.processQueue();
			}

			this.updateSubsystems();
		}
	}

	/**
	 * Blanks every queued event except text posts (type 7), so posted text still arrives, and
	 * blocks new input for one second.
	 */
	public void discardInput() {
		this.inputLock.lock();
		try {
			for (int i = 0; i < this.pendingCount; ++i) {
				if (this.pendingEvents[i].type != 7) {
					this.pendingEvents[i].type = 0;
				}
			}

			for (int i = 0; i < this.activeCount; ++i) {
				if (this.activeEvents[i].type != 7) {
					this.activeEvents[i].type = 0;
				}
			}

			this.inputCooldown = 1.0F;
		} finally {
			this.inputLock.unlock();
		}
	}

	/**
	 * Advances the animation keys of the panel and both icons by delta.
	 */
	private void fadeButtons(float delta) {
		sprites.applyKeys(this.spriteIds[0], delta, true);
		sprites.applyKeys(this.spriteIds[2], delta, true);
		sprites.applyKeys(this.spriteIds[1], delta, true);
	}

	/**
	 * Clears first only when offsetY is not 0, then draws the scene, the side bars, the HUD and
	 * the notice panel. Each call counts as one frame for the FPS figure.
	 */
	public void renderFrame() {
		if (game.engine.GameState.offsetY != 0) {
			game.engine.GameState.renderer.clearScreen(0);
		}

		GameState.renderer.draw();

		// Curtains are drawn when the renderer reports isCardinal; otherwise the plain fills are
		// drawn.
		if (game.engine.GameState.offsetX != 0 && game.engine.GameState.enabled && this.spriteIds[7] != -1) {
			LevelManager levelManager = GameState.renderer;
			if (levelManager != null && levelManager.isCardinal()) {
				sprites.render(this.spriteIds[7]);
				sprites.render(this.spriteIds[8]);
			} else {
				sprites.render(this.spriteIds[9]);
				sprites.render(this.spriteIds[10]);
			}
		}

		++this.frameCount;

		if (GameState.toastsEnabled && this.fontSystem != null) {
			this.fontSystem.draw();
		}

		// The panel and icons are drawn only after loadResources and while the panel sprite is
		// visible.
		this.updateButton();
	}

	/**
	 * Queues one touch event and returns true, or returns false during the cooldown.
	 */
	public boolean onTouch(MotionEvent event) {
		if (this.inputCooldown > 0.0F) {
			return false;
		}

		this.inputLock.lock();
		try {
			int type = 0;

			// maps down, up, move and cancel to input event types
			switch (event.getAction()) {
				case 0:
					type = 4;
					break;

				case 1:
					type = 3;
					break;

				case 2:
					type = 5;
					break;

				case 3:
					type = 6;
			}

			float scaleX = 1.0F;
			float scaleY = 1.0F;

			if (game.engine.GameState.renderer != null) {
				scaleX = game.engine.GameState.renderer.scaleX;
				scaleY = game.engine.GameState.renderer.scaleY;
			}

			// Maps screen coordinates to game space by scaling, then subtracting the offset. For
			// example, x 100 with scaleX 0.5 and offsetX 40 gives 10. Actions other than the four
			// mapped ones queue type 0, which compactEvents drops.
			this.addEvent(type, (int)(event.getX() * scaleX - (float) game.engine.GameState.offsetX), (int)(event.getY() * scaleY - (float) game.engine.GameState.offsetY), 0);
		} finally {
			this.inputLock.unlock();
		}

		return true;
	}

	/**
	 * Same as onKeyUp, but it sets the key flag and queues type 2.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (this.inputCooldown > 0.0F) {
			return false;
		}

		if (keyCode >= 0 && keyCode <= 128) {
			this.inputLock.lock();
			try {
				this.keyDown[keyCode] = true;
				int modifiers = event.isAltPressed() ? 1 : 0;

				if (event.isShiftPressed()) {
					modifiers |= 2;
				}

				if (event.isSymPressed()) {
					modifiers |= 4;
				}

				this.addEvent(2, keyCode, modifiers, 0);
			} finally {
				this.inputLock.unlock();
			}

			return true;
		}

		return false;
	}

	/**
	 * With text, it stores the text for getText and queues type 7 with flag 1. With null, the
	 * stored text is kept and flag 0 is queued.
	 */
	public void postText(int id, String content) {
		this.inputLock.lock();
		try {
			if (content != null) {
				this.text = content;
				this.addEvent(7, id, 0, 1);
			} else {
				this.addEvent(7, id, 0, 0);
			}
		} finally {
			this.inputLock.unlock();
		}
	}

	/**
	 * Draws nothing while progress is 0 or below.
	 */
	public void drawFade(float progress) {
		if (progress <= 0.0F) {
			return;
		}

		sprites.alpha[this.spriteIds[6]] = progress;
		if (game.engine.GameState.renderMode == 1) {
			// In render mode 1 the logo shrinks as progress grows: progress 0.25 gives scale 4 and
			// progress 1 gives scale 1.
			sprites.scaleX[this.spriteIds[6]] = 5.0F - 4.0F * progress;
		} else {
			sprites.scaleX[this.spriteIds[6]] = 1.0F;
		}

		sprites.scaleY[this.spriteIds[6]] = sprites.scaleX[this.spriteIds[6]];
		sprites.updateMatrix(this.spriteIds[6]);
		// The dimming quad darkens up to 0.9 alpha at full progress and is drawn under the logo.
		sprites.alpha[this.spriteIds[3]] = progress * 0.9F;
		sprites.render(this.spriteIds[3]);
		sprites.render(this.spriteIds[6]);
	}
}
