/*
 * Runs a game screen with two views that share one scene: a vertically scrolling map of fifty
 * mission nodes plus two special targets (missions 50 and 51), and a farm view with eight
 * buildable slots. waitForLoad rebuilds everything in a fixed order: farm decorations, labels,
 * node states from computeUnlocks, node and connector sprites from layoutNodes, then the map view
 * and any tutorial hint. handleEvent routes input by event type to slot taps, node selection,
 * dragging, building and mission start. onUpdate applies scroll momentum and pulses, and
 * flushQueue draws according to save.mode. refreshPanel's three modes read the shared state in
 * nodeStates, the sprite id arrays, selectedIndex and save.mission.
 */
package app.game;

import android.graphics.Paint;

import java.io.Serializable;

import smpxg.egggzlite.R;
import game.engine.AdCache;
import game.engine.BitmapLayer;
import game.engine.ByteCodec;
import game.engine.SpriteScene;
import game.engine.TextPainter;
import game.engine.GameLoop.InputEvent;

/**
 * Scene that owns the map and farm sprites; the inherited spriteIds, texts and sprites arrays are
 * indexed by fixed numbers throughout this class.
 */
public class MapLevel extends SpriteScene
{
	/**
	 * Holds the current view (save.mode, 0 for farm and 1 for map) and the selected mission
	 * (save.mission), where -1 means no mission is selected.
	 */
	private SaveData save = new SaveData();
	
	/**
	 * Top-left (x, y) pairs, one per farm slot, each the corner of an 86-pixel square hit box in
	 * localTap; the highlight sprite is placed 8 pixels up and left of it. Slots 3/4 and 5/6 share
	 * a position, so a tap always matches the lower index first and localTap remaps it.
	 */
	public static final int[] buttonBounds = {
		392,  13,
		392, 197,
		392, 104,
		296, 104,
		296, 104,
		296,  12,
		296,  12,
		296, 196
	};
	
	/**
	 * Gold-egg price per farm slot, indexed like buttonBounds; refreshPanel compares it with
	 * gold_eggs and buildSelected subtracts it.
	 */
	public static final int[] buildCosts = {
		50, 60, 120, 200, 300, 300, 450, 500
	};
	
	/**
	 * 256x128 drawing surface that receives both labels; initLabels places it at (10, 203).
	 */
	BitmapLayer spriteSet = new BitmapLayer();
	TextPainter titleLabel = new TextPainter();
	TextPainter subtitleLabel = new TextPainter();
	
	private float elapsedTime = 0;
	boolean firstFrame = true;
	/**
	 * Holds the string id of the hint to show next, 0 for none, or 10000/10001 once a hint is on
	 * screen, so the next updatePopup call dismisses it instead.
	 */
	private int popupState = 0;

	/**
	 * Per-node state built by computeUnlocks: 0 unreached, 1 reachable, 2 for missions that
	 * isMissionDone reports.
	 */
	private int[] nodeStates = new int[50];
	/**
	 * Two slots per node: [i*2] is the node sprite copy and [i*2+1] its egg icon, or -1 if none.
	 * Slot 98 is node 49's sprite, which scrollBy uses as the top limit and as the anchor for the
	 * special targets.
	 */
	private int[] pathSpriteIds = new int[100];
	/**
	 * Slot [i*2+j] is the connector from node i to its j-th successor, or -1 when that successor
	 * does not exist.
	 */
	private int[] markerSpriteIds = new int[100];
	/**
	 * Farm slot chosen in the farm view, 0..7, or -1 for none; it indexes buildCosts,
	 * unlockedFlags and the label strings.
	 */
	private int selectedIndex = -1;
	/**
	 * Whether each farm slot may be built, derived from farm_progress bits in updateOverlays and
	 * checked before enabling the build button.
	 */
	private boolean[] unlockedFlags = new boolean[8];
	
	MapLevel()
	{
	}
	
	@Override
	public void initialize() { }
	
	@Override
	public void waitForLoad()
	{
		// Bonuses are applied first so that refreshPanel(2), reached through setMode, shows
		// current rates.
		Ggen.instance.applyTrophyBonuses();
		refreshFarmState();
		
		initLabels();
		
		// Gives one second of full-rate redraw before throttleIdle may start sleeping.
		idleTimer = 1f;
		
		// Every id is reset to -1 because layoutNodes begins by releasing all 100 slots of both
		// arrays, and -1 marks a slot as empty.
		for (int i = 0; i < 100; i++)
		{
			pathSpriteIds[i] = -1;
			markerSpriteIds[i] = -1;
		}
		
		// computeUnlocks must run before layoutNodes, which tints nodes and picks connector
		// templates from nodeStates.
		computeUnlocks();
		layoutNodes();
		
		// Hides the build flash that buildSelected shows, so it does not carry over into a new
		// load.
		game.engine.GameState.sprites.visible[this.spriteIds[51]] = false;
		
		this.setMode(1);
		
		choosePopupState();

		AdCache.getInstance().requestVideo(AdCache.getInstance().readByte(GameState.saveData.getProfile().level) == 0);
		
		// Skipped on the first load; on later returns to this scene the ad unit plays 1.2 seconds
		// afterwards through the scheduler.
		if (!firstFrame)
		{
			GameState.scheduler.schedule(this, new Runnable() {
				@Override
				public void run() {
					AdCache.getInstance().playUnit(1);
				}
			}, 1.2f);
		}

		this.firstFrame = false;
	}
	
	/**
	 * Picks a hint with later checks overriding earlier ones, so the last matching condition wins.
	 * For example, with farm bit 4 clear and mission 12 done the state becomes 53, but if mission
	 * 0 is not yet done it ends as 39. The level checks come last: level 51 tests the last two
	 * decimal digits of missionsSpecial and extraRatesSpecial, and level 50 tests the part from
	 * the hundreds digit up.
	 */
	private void choosePopupState()
	{
		popupState = 0;
		
		DataHolder.SaveDataProfile profile = GameState.saveData.getProfile();

		if ((profile.farm_progress&4) == 0)
		{
			if (Ggen.instance.isMissionDone(12))
			{
				popupState = 53;
			}
		}
		if ((profile.farm_progress&2) == 0)
		{
			if (Ggen.instance.isMissionDone(8))
			{
				popupState = 53;
			}
		}
		if (!Ggen.instance.isMissionDone(4))
		{
			popupState = 35;
		}
		if (!Ggen.instance.isMissionDone(3))
		{
			popupState = 37;
		}

		if (!Ggen.instance.isMissionDone(2))
		{
			popupState = 33;
		}
		if (!Ggen.instance.isMissionDone(1))
		{
			popupState = 31;
		}
		if (!Ggen.instance.isMissionDone(0))
		{
			popupState = 39;
		}

		if (profile.level == 51)
		{
			if ((profile.missionsSpecial%100) == 1)
			{
				if ((profile.extraRatesSpecial%100) == 0)
				{
					popupState = 47;
				}
			}
		}

		if (profile.level == 50)
		{
			if ((profile.missionsSpecial / 100) == 1)
			{
				if ((profile.extraRatesSpecial / 100) == 0)
				{
					popupState = 49;
				}
			}
		}

		this.updatePopup();
	}
	
	/**
	 * Shows the hint for popupState: it sets the touch point and the box geometry, then marks
	 * popupState as 10000 or 10001 so that the next call dismisses the hint. It returns forceSet,
	 * and handleEvent swallows the tap when this is true. That happens for states 31, 33, 35 and
	 * 51, and for any unknown state, including 0, but not for 10000.
	 */
	private boolean updatePopup()
	{
		// the labels of a hint are looked up by the state it was shown for
		int state = popupState;
		// Default box of 280x320 at x 0, used by states that do not override it.
		float posX = 0;
		float posY;
		float width = 280;
		float height = 320;
		
		boolean forceSet = false;
		{
			if (state == 31)
			{
				InfoScene.instance.setTouchPoint(140, 88);
				popupState = 10000;
				posY = 0;
				height = 270;
				forceSet = true;
				width = 270;
				posX = 210;
			}
			else if (state == 33)
			{
				InfoScene.instance.setTouchPoint(40, 280);
				popupState = 10000;
				posY = 0;
				height = 200;
				forceSet = true;
			}
			else if (state == 35)
			{
				InfoScene.instance.setTouchPoint(172, 280);
				popupState = 10000;
				posY = 0;
				height = 200;
				forceSet = true;
			}
			else if (state == 37)
			{
				// This hint points at a farm control, so it switches to the farm view first.
				setMode(0);
				InfoScene.instance.setTouchPoint(334, 300);
				popupState = 10000;
				posY = 0;
			}
			else if (state == 39)
			{
				setMode(1);

				// Preselects mission 0 so the hint can point at the centre of the cursor sprite
				// that placeCursor has just moved.
				save.mission = 0;
				placeCursor();
				refreshPanel(1);
				int s = this.spriteIds[46];
				InfoScene.instance.setTouchPoint(game.engine.GameState.sprites.posX[s] + game.engine.GameState.sprites.width[s] / 2, game.engine.GameState.sprites.posY[s] + game.engine.GameState.sprites.height[s] / 2);
				popupState = 10000;
				posY = 0;
			}
			else if (state == 47)
			{
				popupState = 10000;
				InfoScene.instance.setTouchPoint(220, 280);
				posY = 0;
				height = 200;
			}
			else if (state == 49)
			{
				popupState = 10000;
				InfoScene.instance.setTouchPoint(72, 280);
				posY = 0;
				height = 200;
			}
			else if (state == 51)
			{
				// Uses 10001 rather than 10000 so the dismiss branch still returns true and the
				// next tap is swallowed.
				popupState = 10001;
				InfoScene.instance.setTouchPoint(
					game.engine.GameState.sprites.width[this.spriteIds[61]] / 2 + game.engine.GameState.sprites.posX[this.spriteIds[61]],
					game.engine.GameState.sprites.height[this.spriteIds[61]] / 2 + game.engine.GameState.sprites.posY[this.spriteIds[61]]);
				posX = 25;
				posY = 70;
				height = 150;
				forceSet = true;
				width = 230;
			}
			else if (state == 53)
			{
				InfoScene.instance.setTouchPoint(334, 300);
				popupState = 10000;
				height = 240;
				posY = 0;
			}
			else
			{
				// Both 10000 and 10001 dismiss the visible hint; only the 10000 case leaves
				// forceSet false, so the tap also reaches the view underneath.
				if (state == 10000)
				{
					InfoScene.instance.tryDismiss(false);
				}
				else
				{
					if (state == 10001)
					{
						InfoScene.instance.tryDismiss(false);
					}
					forceSet = true;
				}
				state = -1;
				posY = 0;
				height = 0;
				width = 0;
			}
			
			// The hint uses two consecutive strings, state and state + 1, which is why the hint
			// ids are odd numbers two apart.
			if (state >= 0)
			{
				InfoScene.instance.reloadLabels(
					GameState.strings.getString(state),
					GameState.strings.getString(state + 1));
				
				InfoScene.instance.layout(posX, posY, width, height);
			}
		}
		return forceSet;
	}
	
	/**
	 * Rebuilds all node, egg and connector sprite copies from scratch, then scrolls the map to a
	 * useful start position. Any previously created copies are released first.
	 */
	private void layoutNodes()
	{
		releasePaths();
		
		// The map background's x position serves as the horizontal origin added to every node x.
		float originY = game.engine.GameState.sprites.posX[this.spriteIds[0]];
		
		// Map coordinates of the 50 nodes as (x, y) pairs, running from the bottom at y 3323 to
		// the top at y 35. Subtracting 3200 puts node 0 at y 123 before any scrolling.
		final int[] pairs = {
			15, 3323,
			109, 3274,
			26, 3204,
			66, 3101,
			16, 3011,
			116, 3011,
			66, 2921,
			116, 2831,
			16, 2791,
			16, 2691,
			116, 2691,
			66, 2601,
			66, 2511,
			66, 2421,
			16, 2331,
			116, 2331,
			116, 2241,
			16, 2241,
			66, 2151,
			66, 2061,
			16, 1971,
			116, 1971,
			66, 1881,
			36, 1791,
			66, 1701,
			96, 1611,
			66, 1521,
			16, 1431,
			116, 1431,
			116, 1341,
			16, 1341,
			66, 1251,
			66, 1161,
			16, 1071,
			116, 1071,
			66, 981,
			16, 891,
			116, 891,
			66, 801,
			26, 711,
			106, 711,
			66, 631,
			16, 541,
			116, 541,
			66, 451,
			66, 365,
			66, 284,
			66, 206,
			66, 131,
			66, 35,
		};
		
		for (int i = 0; i < 50; i++)
		{
			// Nodes in state 0 are dimmed by multiplying their RGB by 0.3; the alpha channel is
			// left untouched.
			float alpha = 0.3f;
			if (nodeStates[i] != 0)
			{
				alpha = 1;
			}
			this.pathSpriteIds[i * 2 + 0] = game.engine.GameState.sprites.copy(this.spriteIds[43]);
			game.engine.GameState.sprites.posX[this.pathSpriteIds[i * 2 + 0]] = pairs[0 + i * 2] + originY;
			game.engine.GameState.sprites.posY[this.pathSpriteIds[i * 2 + 0]] = pairs[1 + i * 2] - 3200;

			// levelTable has 14 floats per level. Column 10 holds an egg icon frame plus one, so 0
			// means the node has no icon.
			int eggId = (int)Ggen.levelTable[i * 14 + 10] - 1;
			if (eggId >= 0)
			{
				this.pathSpriteIds[i * 2 + 1] = game.engine.GameState.sprites.copy(this.spriteIds[45]);
				game.engine.GameState.sprites.posX[this.pathSpriteIds[i * 2 + 1]] = game.engine.GameState.sprites.posX[this.pathSpriteIds[i * 2 + 0]] + 9;
				game.engine.GameState.sprites.posY[this.pathSpriteIds[i * 2 + 1]] = game.engine.GameState.sprites.posY[this.pathSpriteIds[i * 2 + 0]] + 10;
				game.engine.GameState.sprites.setFrame(this.pathSpriteIds[i * 2 + 1], eggId);

				game.engine.GameState.sprites.red[this.pathSpriteIds[i * 2 + 1]] = alpha;
				game.engine.GameState.sprites.green[this.pathSpriteIds[i * 2 + 1]] = alpha;
				game.engine.GameState.sprites.blue[this.pathSpriteIds[i * 2 + 1]] = alpha;
			}
			
			game.engine.GameState.sprites.red[this.pathSpriteIds[i * 2 + 0]] = alpha;
			game.engine.GameState.sprites.green[this.pathSpriteIds[i * 2 + 0]] = alpha;
			game.engine.GameState.sprites.blue[this.pathSpriteIds[i * 2 + 0]] = alpha;
		}
		
		for (int i = 0; i < 50; i++)
		{
			for (int j = 0; j < 2; j++)
			{
				// Columns 12 and 13 hold up to two successor node numbers plus one, where 0 means
				// no link.
				int dst = (int)Ggen.levelTable[i * 14 + 12 + j] - 1;
				if (dst >= 0)
				{
					float deltaX = pairs[dst * 2 + 0] - pairs[i * 2 + 0];
					float deltaY = pairs[dst * 2 + 1] - pairs[i * 2 + 1];
					
					float dist = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
					// The angle is measured from straight up and takes its sign from dx. For a
					// link from node 0 (15, 3323) to node 1 (109, 3274): dx is 94, dy is -49, dist
					// is about 106.0, and acos(49/106) is about 62.5 degrees, which stays positive
					// because dx > 0.
					float angle = (float)Math.acos(-deltaY / dist);
					if (deltaX < 0) {
						angle *= -1;
					}
					// path look depends on the state of the target node
					int spriteId = 40;
					switch (nodeStates[dst])
					{
					case 0: spriteId = 40; break;
					case 1: spriteId = 41; break;
					case 2: spriteId = 42; break;
					}
					
					this.markerSpriteIds[i * 2 + j] = game.engine.GameState.sprites.copy(this.spriteIds[spriteId]);
					int targetId = this.markerSpriteIds[i * 2 + j];
					
					game.engine.GameState.sprites.red[targetId] = 1;
					game.engine.GameState.sprites.green[targetId] = 1;
					game.engine.GameState.sprites.blue[targetId] = 1;
					game.engine.GameState.sprites.alpha[targetId] = 1;
					game.engine.GameState.sprites.blendMode[targetId] = 3;
					game.engine.GameState.sprites.renderMode[targetId] = 1;
					game.engine.GameState.sprites.filter[targetId] = 2;
					game.engine.GameState.sprites.posX[targetId] = game.engine.GameState.sprites.posX[this.pathSpriteIds[i * 2 + 0]] + game.engine.GameState.sprites.width[this.pathSpriteIds[i * 2 + 0]] / 2;
					game.engine.GameState.sprites.posY[targetId] = game.engine.GameState.sprites.posY[this.pathSpriteIds[i * 2 + 0]] + game.engine.GameState.sprites.width[this.pathSpriteIds[i * 2 + 0]] / 2;
					// Pivoting at half the width and stretching the height to dist makes the
					// rotated connector start at the node's centre and reach the target.
					game.engine.GameState.sprites.originX[targetId] = game.engine.GameState.sprites.width[targetId] / 2;
					game.engine.GameState.sprites.height[targetId] = dist;
					game.engine.GameState.sprites.rotation[targetId] = angle * 180f / (float)Math.PI;
					game.engine.GameState.sprites.visible[targetId] = true;
					game.engine.GameState.sprites.updateMatrix(targetId);
				}
			}
		}
		
		// Scans down from node 49 for the highest node in state 1 or 2, falling back to node 0.
		int lastOpenNode = 0;
		float terminalAlpha = 1;
		// Without trophy bit 1 the two special targets are tinted by lowering only green and blue.
		if ((GameState.saveData.getProfile().trophy&1) == 0)
		{
			terminalAlpha = 0.3f;
		}
		game.engine.GameState.sprites.blue[this.spriteIds[47]] = terminalAlpha;
		game.engine.GameState.sprites.green[this.spriteIds[47]] = terminalAlpha;
		game.engine.GameState.sprites.blue[this.spriteIds[48]] = terminalAlpha;
		game.engine.GameState.sprites.green[this.spriteIds[48]] = terminalAlpha;
		for (int i = 49; i >= 0; i--)
		{
			int nodeState = this.nodeStates[i];
			if (nodeState == 1 || nodeState == 2)
			{
				lastOpenNode = i;
				break;
			}
		}
		if ((GameState.saveData.getProfile().trophy&1) != 0)
		{
			// With the trophy, the map scrolls so that node 49 sits at y 150; otherwise the last
			// open node sits at y 50. scrollBy may clamp this: with only node 0 open (y 123), the
			// requested -73 would leave it at 50, so it is cut to -3 and node 0 stops at 120.
			float distance = -game.engine.GameState.sprites.posY[this.pathSpriteIds[98]] + 50 + 100;
			scrollBy(distance);
		}
		else
		{
			float distance = -game.engine.GameState.sprites.posY[this.pathSpriteIds[lastOpenNode * 2 + 0]] + 50;
			scrollBy(distance);
		}
	}
	
	/**
	 * Shows the farm decoration sprites 6..19 and the gold egg count from the farm_progress bits.
	 * Where two bits form stages, an earlier-stage sprite is shown only while the later bit is
	 * clear. For example, sprite 8 shows for (bits & 6) == 2, and sprites 9..11 replace it once
	 * bit 4 is set.
	 */
	private void refreshFarmState()
	{
		for (int i = 6; i <= 19; i++)
		{
			game.engine.GameState.sprites.visible[this.spriteIds[i]] = false;
		}
		
		int farmState = GameState.saveData.getProfile().farm_progress;

		game.engine.GameState.sprites.visible[this.spriteIds[8]] = (farmState&6) == 2;
		game.engine.GameState.sprites.visible[this.spriteIds[9]] = (farmState&4) != 0;
		game.engine.GameState.sprites.visible[this.spriteIds[10]] = (farmState&4) != 0;
		game.engine.GameState.sprites.visible[this.spriteIds[11]] = (farmState&4) != 0;
		game.engine.GameState.sprites.visible[this.spriteIds[12]] = (farmState&0x60) == 0x20;
		game.engine.GameState.sprites.visible[this.spriteIds[13]] = (farmState&0x40) != 0;
		game.engine.GameState.sprites.visible[this.spriteIds[14]] = (farmState&1) != 0;
		game.engine.GameState.sprites.visible[this.spriteIds[6]] = (farmState&0x18) == 8;
		game.engine.GameState.sprites.visible[this.spriteIds[15]] = (farmState&0x18) == 8;
		game.engine.GameState.sprites.visible[this.spriteIds[16]] = (farmState&0x18) == 8;
		game.engine.GameState.sprites.visible[this.spriteIds[7]] = (farmState&16) != 0;
		game.engine.GameState.sprites.visible[this.spriteIds[17]] = (farmState&16) != 0;
		game.engine.GameState.sprites.visible[this.spriteIds[18]] = (farmState&16) != 0;
		game.engine.GameState.sprites.visible[this.spriteIds[19]] = (farmState&0x80) != 0;

		// The position of sprite 19 depends on whether the 0x18 pair is at its first stage (bit 8
		// only).
		if ((farmState&0x18) == 8)
		{
			game.engine.GameState.sprites.posX[this.spriteIds[19]] = 33;
			game.engine.GameState.sprites.posY[this.spriteIds[19]] = 21;
		}
		else
		{
			game.engine.GameState.sprites.posX[this.spriteIds[19]] = 17;
			game.engine.GameState.sprites.posY[this.spriteIds[19]] = 4;
		}
		
		texts[5].setText("" + GameState.saveData.getProfile().gold_eggs);
		
		boolean cursorVisible_ = (farmState&4) != 0;
		
		// The pointer sprite 61 exists only once farm bit 4 is set; handleEvent and setMode check
		// this visibility before using it.
		game.engine.GameState.sprites.visible[this.spriteIds[61]] = cursorVisible_;
	}
	
	/**
	 * Moves the cursor onto the selected target. Missions below 50 use their node sprite, offset
	 * by 3 pixels. Mission 50 uses sprite 48 and mission 51 uses sprite 47, matching the mapping
	 * in selectNodeAt. With no selection, the cursor does not move.
	 */
	private void placeCursor()
	{
		int mission = save.mission;
		if (mission != -1)
		{
			if (mission < 50) {
				game.engine.GameState.sprites.posX[this.spriteIds[46]] = game.engine.GameState.sprites.posX[pathSpriteIds[mission * 2 + 0]] + 3;
				game.engine.GameState.sprites.posY[this.spriteIds[46]] = game.engine.GameState.sprites.posY[pathSpriteIds[mission * 2 + 0]] + 3;
				game.engine.GameState.sprites.updateMatrix(this.spriteIds[46]);
			} else {
				int cloudIndex = 50 != mission ? 47 : 48;
				game.engine.GameState.sprites.posX[this.spriteIds[46]] = game.engine.GameState.sprites.posX[this.spriteIds[cloudIndex]] + 5;
				game.engine.GameState.sprites.posY[this.spriteIds[46]] = game.engine.GameState.sprites.posY[this.spriteIds[cloudIndex]] + 4;
				game.engine.GameState.sprites.updateMatrix(this.spriteIds[46]);
			}
		}
	}
	
	/**
	 * Creates the label surface and sets up both text painters on it. The font file name goes
	 * through a language filter first. The two painters differ only in outline, scale and offset.
	 */
	private void initLabels()
	{
		spriteSet.create(256, 128, true);
		game.engine.GameState.sprites.posX[spriteSet.getSpriteId()] = 10;
		game.engine.GameState.sprites.posY[spriteSet.getSpriteId()] = 203;
		game.engine.GameState.sprites.updateMatrix(spriteSet.getSpriteId());
		String fontPath = GameState.strings.filterForLanguage("fonts/coopbla.ttf");
		titleLabel.loadFont(fontPath, GameState.mainActivity.getAssets());
		titleLabel.setOutline(-1610612736, 3, 1.0f);
		titleLabel.setDefaultColor(-1);
		titleLabel.setTextScale(20.0f);
		titleLabel.getPaint().setTextAlign(Paint.Align.CENTER);
		titleLabel.setSurface(this.spriteSet);
		titleLabel.offsetX = 131;
		titleLabel.offsetY = 25;
		subtitleLabel.loadFont(fontPath, GameState.mainActivity.getAssets());
		subtitleLabel.setOutline(-268435456, 2, 0.0f);
		subtitleLabel.setDefaultColor(-1);
		subtitleLabel.setTextScale(13.2f);
		subtitleLabel.getPaint().setTextAlign(Paint.Align.CENTER);
		subtitleLabel.setSurface(this.spriteSet);
		subtitleLabel.offsetX = 128;
		subtitleLabel.offsetY = 58;
	}
	
	/**
	 * Releases every node, icon and connector copy and marks its slot -1. This keeps repeated
	 * layoutNodes calls from piling up sprite copies.
	 */
	private void releasePaths()
	{
		for (int i = 0; i < 50; i++)
		{
			for (int j = 0; j < 2; j++)
			{
				game.engine.GameState.sprites.releaseSprite(pathSpriteIds[i * 2 + j]);
				game.engine.GameState.sprites.releaseSprite(markerSpriteIds[i * 2 + j]);
				pathSpriteIds[i * 2 + j] = -1;
				markerSpriteIds[i * 2 + j] = -1;
			}
		}
	}
	
	@Override
	public void release()
	{
		releasePaths();
		this.spriteSet.release();
		// Passing true here differs from the input paths, which call tryDismiss(false).
		InfoScene.instance.tryDismiss(true);
		super.release();
	}
	
	/**
	 * Draws connectors first so that node sprites cover their ends. Then, per node, it draws the
	 * node, its egg icon, a lock overlay (sprite 62, only in render mode 2 and only for state 0)
	 * and a done mark (sprite 44, for state 2). Sprites 62 and 44 are single sprites moved to each
	 * node before rendering.
	 */
	private void drawNodes()
	{
		for (int i = 0; i < 50; i++)
		{
			for (int j = 0; j < 2; j++)
			{
				if (markerSpriteIds[i * 2 + j] != -1)
				{
					game.engine.GameState.sprites.render(markerSpriteIds[i * 2 + j]);
				}
			}
		}
		
		for (int i= 0; i < 50; i++)
		{
			game.engine.GameState.sprites.render(pathSpriteIds[i * 2 + 0]);
			if (pathSpriteIds[i * 2 + 1] != -1)
			{
				game.engine.GameState.sprites.render(pathSpriteIds[i * 2 + 1]);
			}

			if (game.engine.GameState.renderMode == 2)
			{
				// Only nodes that scrollBy has marked visible get overlays, so nodes off screen
				// cost no extra draws.
				if (game.engine.GameState.sprites.visible[pathSpriteIds[i * 2 + 0]]) {
					if (nodeStates[i] == 0) {
						game.engine.GameState.sprites.posX[spriteIds[62]] = game.engine.GameState.sprites.posX[pathSpriteIds[i * 2 + 0]] + 11;
						game.engine.GameState.sprites.posY[spriteIds[62]] = game.engine.GameState.sprites.posY[pathSpriteIds[i * 2 + 0]] + 11;
						game.engine.GameState.sprites.updateMatrix(spriteIds[62]);
						game.engine.GameState.sprites.render(this.spriteIds[62]);
					}
				}
			}

			if (game.engine.GameState.sprites.visible[pathSpriteIds[i * 2 + 0]]) {
				if (nodeStates[i] == 2) {
					game.engine.GameState.sprites.posX[this.spriteIds[44]] = game.engine.GameState.sprites.posX[
						pathSpriteIds[i * 2 + 0]] + 33;
					game.engine.GameState.sprites.posY[this.spriteIds[44]] = game.engine.GameState.sprites.posY[
						pathSpriteIds[i * 2 + 0]] + 34;
					game.engine.GameState.sprites.updateMatrix(this.spriteIds[44]);
					game.engine.GameState.sprites.render(this.spriteIds[44]);
				}
			}
		}
		
		// The cursor is drawn last among map items so it sits above nodes; it is skipped when no
		// mission is selected.
		if (save.mission != -1)
		{
			game.engine.GameState.sprites.render(this.spriteIds[46]);
		}

		game.engine.GameState.sprites.render(spriteIds[47]);
		game.engine.GameState.sprites.render(spriteIds[48]);
		game.engine.GameState.sprites.render(spriteIds[49]);
		game.engine.GameState.sprites.render(spriteIds[50]);
		game.engine.GameState.sprites.render(spriteIds[2]);
	}
	
	/**
	 * Drag and momentum state: dragStartY is the last pointer y used for deltas, scrollOffset is
	 * the y recorded on press, and dragAnchorY is the time of the press.
	 */
	private float dragStartY = -1;
	private float dragVelocity = 0;
	private float dragAnchorY = 0;
	private float scrollOffset = 0;
	private boolean dragging = false;
	/**
	 * Counts down in throttleIdle; while above zero the scene never sleeps.
	 */
	private float idleTimer = 0;
	
	/**
	 * Dispatches input by event type. Type 7 always reaches saveData. While saveData is dirty,
	 * every other event is swallowed by returning true. The remaining types act on coordinates in
	 * value and extra, on release, and on panel buttons (type 8).
	 */
	@Override
	public boolean handleEvent(InputEvent e)
	{
		if (e.type == 7)
		{
			GameState.saveData.onSlotChange(e.value);
		}

		if (GameState.saveData.isDirty()) {
			return true;
		}
		if (e.type == 4)
		{
			// A tap first goes to a visible hint. If the hint stays up, or updatePopup reports
			// forceSet, the tap ends here.
			if (InfoScene.instance.isVisible())
			{
				InfoScene.instance.tryDismiss(false);
				
				if (InfoScene.instance.isVisible()) {
					return false;
				}
				if (updatePopup()) {
					return false;
				}
			}
			float x = e.value, y = e.extra;
			switch (save.mode)
			{
			case 0:
				if (game.engine.GameState.sprites.containsPoint(this.spriteIds[4], x, y))
				{
					setMode(1);
					GameState.audio.playSound(R.raw.btn_press);
				}
				else
				{
					localTap(x, y);
				}
				break;
			case 1:
				if (game.engine.GameState.sprites.containsPoint(this.spriteIds[5], x, y))
				{
					setMode(0);
					GameState.audio.playSound(R.raw.btn_press);
				}
				else if (game.engine.GameState.sprites.visible[this.spriteIds[61]] && game.engine.GameState.sprites.containsPoint(this.spriteIds[61], x, y))
				{
					// Tapping the pointer starts the current slot mode and slides the pointer
					// away; returning true skips the panel updates below.
					GameState.resourceManager.playCurrentSlotMode();
					movePointer(false);
					GameState.audio.playSound(R.raw.btn_press);
					return true;
				}
				else
				{
					selectNodeAt(x, y);
				}
				break;
			}
			
			// A tap inside the top-left 280x200 area resets the panel to its summary (mode 2).
			// That reset also clears save.mission and selectedIndex, because it runs after the
			// handlers above.
			if (x < 280 && y < 200)
			{
				this.refreshPanel(2);
			}
			
			// Extra-rate purchases are tried only when the tap left neither a mission nor a farm
			// slot selected.
			if (save.mission == -1 && this.selectedIndex == -1)
			{
				buyExtraRateAt((int)x, (int)y);
			}
			
			game.engine.GameState.sprites.visible[this.spriteIds[46]] = save.mission != -1;
		}
		if (e.type == 5)
		{
			float x = e.value, y = e.extra;
			if (save.mode == 1)
			{
				if (!InfoScene.instance.isVisible()) {
					dragMap(x, y);
				}
			}
		}
		
		if (e.type == 3)
		{
			float y = e.extra;
			if (save.mode == 1)
			{
				dragging = false;
				dragStartY = y;
				// A release within 10 pixels of the press point cancels momentum, so a tap does
				// not make the map coast.
				if (Math.abs(scrollOffset - y) < 10) {
					dragVelocity = 0;
				}
			}
		}
		
		// Panel button 0 builds the selected farm slot. Button 1 starts the selected mission,
		// except that the special targets 50 and 51 open a buy alert instead.
		if (e.type == 8)
		{
			if (e.value == 0)
			{
				GameState.audio.playSound(R.raw.btn_press);
				this.buildSelected();
			}
			else if (e.value == 1)
			{
				if (save.mission != -1)
				{
					GameState.audio.playSound(R.raw.btn_press);
					if (save.mission == 50 || save.mission == 51)
					{
						InfoScene.instance.showBuyAlert(1);
						return false;
					}
					// Storing the mission as the profile level makes it the level that
					// showCardinal goes on to.
					GameState.saveData.getProfile().level = save.mission;
					GameState.resourceManager.showCardinal();
				}
			}
		}
		
		if (GameState.running)
		{
			handleDebugKey(e);
		}
		return false;
	}
	
	// debug keys
	private void handleDebugKey(InputEvent e)
	{
		if (GameState.running && e.type == 2)
		{
			switch (e.value)
			{
			case 41:
			{
				// Simulates finishing the selected mission. For example, with column 1 at 1000,
				// column 4 at 2, column 8 at 0 and bonusRate 20: the factor is 1, the bonus is
				// 1000 / 2 * 1.2 = 600, and the score is 980. The map is then rebuilt in the same
				// order used after building.
				int mission = save.mission;
				if (mission != -1)
				{
					int base = mission * 14;
					float factor = Ggen.levelTable[base + 8] != 0 ? 1f - 1f / Ggen.levelTable[base + 8] * (1f - Ggen.instance.farmBonus * 0.01f) : 1f;
					float divisor = Ggen.levelTable[base + 4];
					int bonus = divisor != 0 ? (int)(Ggen.levelTable[base + 1] / divisor * (Ggen.instance.bonusRate / 100.0f + 1f) * factor) : 0;
					int score = (int)Ggen.levelTable[base + 1] * 98 / 100;
					Ggen.instance.onEggCollected(mission, score, bonus);
					computeUnlocks();
					refreshFarmState();
					layoutNodes();
					showMapView();
				}
				break;
			}
			case 45:
				GameState.saveData.getProfile().gold_eggs += 10;
				refreshFarmState();
				break;
			case 48:
				InfoScene.instance.showTrophy(1);
				break;
			case 49:
				Ggen.instance.clearMissionBit(save.mission);
				computeUnlocks();
				refreshFarmState();
				layoutNodes();
				showMapView();
				break;
			case 51:
				// Gold eggs are clamped at zero after removing 10.
				GameState.saveData.getProfile().gold_eggs -= 10;
				if (GameState.saveData.getProfile().gold_eggs < 0)
				{
					GameState.saveData.getProfile().gold_eggs = 0;
				}
				refreshFarmState();
				break;
			}
		}
	}
	
	/**
	 * Scrolls the map by the pointer's movement since the last event, but only while the pointer
	 * is over the map background sprite.
	 */
	private void dragMap(float x, float y)
	{
		if (!game.engine.GameState.sprites.containsPoint(spriteIds[0], x, y))
		{
			return;
		}
		dragging = true;
		float deltaY = y - dragStartY;
		if (deltaY != 0)
		{
			scrollBy(deltaY);
		}
		dragStartY = y;
		// When more than half a second has passed since the anchor, the anchor moves to half a
		// second before now. scrollOffset is advanced by the velocity over the excess, and the
		// window is capped at 0.5.
		float deltaTime = elapsedTime - dragAnchorY;
		if (deltaTime > 0.5f) {
			scrollOffset += dragVelocity * (deltaTime - 0.5f);
			dragAnchorY = elapsedTime - 0.5f;
			deltaTime = 0.5f;
		}
		if (deltaTime != 0)
		{
			dragVelocity = (y - scrollOffset) / deltaTime;
		}
		dragVelocity = 0;
	}

	/**
	 * Advances time, runs map momentum and the cursor pulse in map mode, runs the flash and
	 * pointer animations, pulses the extra-rate buttons, updates the hint, and finally throttles
	 * the frame rate.
	 */
	@Override
	public void onUpdate(float deltaTime)
	{
		this.elapsedTime += deltaTime;


		if (save.mode == 1)
		{
			if (save.mode == 1)
			{
				if (dragVelocity != 0 && !dragging)
				{
					float sign = dragVelocity < 0 ? -1 : 1;
					// Momentum loses 100 pixels per second each second. For example, at 300 with
					// deltaTime 0.02 it drops to 298 and the map scrolls 5.96 pixels.
					dragVelocity = dragVelocity - sign * deltaTime * 100;
					float ratio = dragVelocity * deltaTime;
					// Once the speed is under 10, momentum stops and node and connector y
					// positions are rounded to whole pixels so sprites rest on pixel boundaries.
					if (dragVelocity < 10 && dragVelocity > -10)
					{
						dragVelocity = 0;
						float[] posY = game.engine.GameState.sprites.posY;
						for (int i = 0; i < 100; i++)
						{
							if (pathSpriteIds[i] != -1) {
								posY[pathSpriteIds[i]] = Math.round(posY[pathSpriteIds[i]]);
							}
							if (markerSpriteIds[i] != -1) {
								posY[markerSpriteIds[i]] = Math.round(posY[markerSpriteIds[i]]);
							}
						}
					}
					else
					{
						scrollBy(ratio);
					}
				}
			}
			
			float[] alpha = game.engine.GameState.sprites.alpha;
			int index = this.spriteIds[46];
			// The cursor alpha swings between 0.6 and 1.0.
			alpha[index] = (float) Math.sin(elapsedTime * 15.0) * 0.2f + 0.8f;
		}

		int arrowSpr = this.spriteIds[51];
		if (game.engine.GameState.sprites.visible[arrowSpr])
		{
			game.engine.GameState.sprites.setKeyTime(arrowSpr, deltaTime);
			
			// The build flash stays visible only until its alpha key reaches zero.
			game.engine.GameState.sprites.visible[arrowSpr] = game.engine.GameState.sprites.alpha[arrowSpr] != 0;
		}
		
		if (game.engine.GameState.sprites.visible[this.spriteIds[23]] || game.engine.GameState.sprites.visible[this.spriteIds[24]])
		{
			// When at least 50 gold eggs make an extra rate affordable, its buttons pulse between
			// 0.8 and 1.0; otherwise they stay solid.
			if (GameState.saveData.getProfile().gold_eggs >= 50)
			{
				game.engine.GameState.sprites.alpha[this.spriteIds[24]] = game.engine.GameState.sprites.alpha[this.spriteIds[23]] = (float)Math.sin(elapsedTime * 16) * 0.1f + 0.9f;
			}
			else
			{
				game.engine.GameState.sprites.alpha[this.spriteIds[24]] = game.engine.GameState.sprites.alpha[this.spriteIds[23]] = 1;
			}
		}
		
		InfoScene.instance.onUpdate(deltaTime);

		arrowSpr = this.spriteIds[61];
		if (game.engine.GameState.sprites.visible[arrowSpr])
		{
			game.engine.GameState.sprites.setKeyTime(arrowSpr, deltaTime);
		}
		
		throttleIdle(deltaTime);
	}

	/**
	 * Draws back to front: the view background (plus nodes on the map), decorations 2..39, panel
	 * sprites 52..61, texts for the current mode, the two buttons, the shared texts, the label
	 * surface, the build flash, and the hint last so it covers everything.
	 */
	@Override
	public void flushQueue()
	{
		switch (save.mode)
		{
			case 0:
				game.engine.GameState.sprites.render(spriteIds[1]);
				break;
			case 1:
				game.engine.GameState.sprites.render(spriteIds[0]);
				drawNodes();
				break;
		}
		
		for (int i = 2; i <= 39; i++) {
			if (game.engine.GameState.sprites.visible[this.spriteIds[i]])
			{
				game.engine.GameState.sprites.render(this.spriteIds[i]);
			}
		}
		
		for (int i = 52; i <= 61; i++) {
			if (game.engine.GameState.sprites.visible[this.spriteIds[i]])
			{
				game.engine.GameState.sprites.render(this.spriteIds[i]);
			}
		}
		
		switch (save.mode)
		{
			case 0:
				texts[0].draw();
				texts[1].draw();
				break;
			case 1:
				texts[4].draw();
				break;
		}
		sprites[1].draw();
		sprites[0].draw();
		texts[2].draw();
		texts[3].draw();
		texts[5].draw();
		
		game.engine.GameState.sprites.render(spriteSet.getSpriteId());
		game.engine.GameState.sprites.render(spriteIds[51]);
		
		if (InfoScene.instance.isVisible())
		{
			InfoScene.instance.flushQueue();
		}
	}

	/**
	 * Recomputes which slots may be built and switches the sprites to the farm view. Slots 0 and 1
	 * are always allowed. Slot 2 needs bits 1 and 2, slots 3 and 5 need bit 4, slot 6 needs bit
	 * 32, and slots 4 and 7 need bit 8.
	 */
	private void updateOverlays()
	{
		int farm = GameState.saveData.getProfile().farm_progress;
		
		unlockedFlags[0] = unlockedFlags[1] = true;
		unlockedFlags[2] = (farm&1) != 0 && (farm&2) != 0;
		unlockedFlags[5] = (farm&4) != 0;
		unlockedFlags[6] = (farm&32) != 0;
		unlockedFlags[3] = (farm&4) != 0;
		unlockedFlags[4] = unlockedFlags[7] = (farm&8) != 0;
		
		clearHudFlags();
		
		boolean farmSelect = false;
		{
			game.engine.GameState.sprites.visible[spriteIds[0]] = farmSelect;
			game.engine.GameState.sprites.visible[spriteIds[4]] = farmSelect;
			game.engine.GameState.sprites.visible[spriteIds[1]] = !farmSelect;
			game.engine.GameState.sprites.visible[spriteIds[5]] = !farmSelect;
		}
		
		boolean gardenAward = Ggen.instance.isMissionDone(42);
		boolean rabbitAward = Ggen.instance.isMissionDone(43);
		game.engine.GameState.sprites.visible[spriteIds[32]] = (farm & 1) != 0;
		game.engine.GameState.sprites.visible[spriteIds[33]] = (farm&2) != 0;
		game.engine.GameState.sprites.visible[spriteIds[34]] = (farm&4) != 0;
		// Sprites 36 and 39 are alternatives for the first stage of the 0x18 pair, chosen by
		// whether mission 42 is done. For example, with farm 0x08 and mission 42 done, sprite 39
		// shows and 36 stays hidden; sprites 35 and 38 do the same with mission 43.
		game.engine.GameState.sprites.visible[spriteIds[36]] = ((farm&0x18) == 8  && gardenAward == false) || (farm&0x10) != 0;
		game.engine.GameState.sprites.visible[spriteIds[39]] = ((farm&0x18) == 8 && gardenAward == true);
		game.engine.GameState.sprites.visible[spriteIds[35]] = ((farm&0x60) == 0x20 && rabbitAward == false) || (farm&0x40) != 0;
		game.engine.GameState.sprites.visible[spriteIds[38]] = ((farm&0x60) == 0x20  && rabbitAward == true);
		game.engine.GameState.sprites.visible[spriteIds[37]] = (farm&0x80) != 0;
		game.engine.GameState.sprites.visible[spriteIds[25]] = unlockedFlags[2];
		game.engine.GameState.sprites.visible[spriteIds[26]] = unlockedFlags[3] && (farm&0x18) != 0x10;
		game.engine.GameState.sprites.visible[spriteIds[27]] = (farm&0x10) != 0;
		game.engine.GameState.sprites.visible[spriteIds[28]] = unlockedFlags[5] && (farm&0x60) != 0x40;
		game.engine.GameState.sprites.visible[spriteIds[29]] = (farm&0x40) != 0;
		game.engine.GameState.sprites.visible[spriteIds[30]] = unlockedFlags[7];
	}
	
	/**
	 * Decides between sleeping 80 ms and a normal throttled frame. It keeps full rate while the
	 * flash, a hint, a drag, the on-screen pulsing cursor or the pointer animation is active, or
	 * while idleTimer has not run out.
	 */
	private void throttleIdle(float deltaTime)
	{
		idleTimer -= deltaTime;
		boolean hasTransition = false;
		if (game.engine.GameState.sprites.visible[this.spriteIds[51]] || InfoScene.instance.isVisible())
		{
			hasTransition = true;
		}
		else if (dragging)
		{
			hasTransition = true;
		}
		else if (this.save.mode == 1 && this.save.mission != -1 && game.engine.GameState.sprites.posY[this.spriteIds[46]] > -70 && game.engine.GameState.sprites.posY[this.spriteIds[46]] < 320)
		{
			hasTransition = true;
		}
		else if (game.engine.GameState.sprites.isKeyRunning(this.spriteIds[61], 0))
		{
			hasTransition = true;
		}
		// nothing moves on screen: wait instead of asking for a redraw
		if (!hasTransition && idleTimer <= 0)
		{
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
			}
		}
		else
		{
			GameState.resourceManager.throttle(34);
		}
	}
	
	/**
	 * Switches views and moves the pointer to match: it slides into view on the map and off the
	 * top in the farm view. Every switch ends with refreshPanel(2), which drops any selection.
	 */
	private void setMode(int mode)
	{
		switch (mode)
		{
			case 0:
				updateOverlays();
				if (game.engine.GameState.sprites.visible[this.spriteIds[61]])
				{
					movePointer(false);
				}
				break;
			case 1:
				showMapView();
				if (game.engine.GameState.sprites.visible[this.spriteIds[61]])
				{
					movePointer(true);
				}
				break;
		}
		save.mode = mode;
		refreshPanel(2);
	}
	
	private void clearHudFlags()
	{
		for (int i = 25; i <= 39; i++)
		{
			game.engine.GameState.sprites.visible[spriteIds[i]] = false;
		}
	}
	
	/**
	 * Hides every panel sprite and text, then fills the panel for one mode: 0 for a farm slot, 1
	 * for a mission, 2 for the summary. The last lines set the visibility that depends only on the
	 * mode.
	 */
	private void refreshPanel(int mode)
	{
		for (int i = 55; i <= 59; i++)
		{
			game.engine.GameState.sprites.visible[this.spriteIds[i]] = false;
		}
		
		sprites[0].visible = sprites[1].visible = false;
		
		game.engine.GameState.sprites.visible[this.spriteIds[52]] = false;
		game.engine.GameState.sprites.visible[this.spriteIds[53]] = false;
		game.engine.GameState.sprites.visible[this.spriteIds[54]] = false;
		
		texts[0].enabled = texts[1].enabled = false;

		game.engine.GameState.sprites.visible[this.spriteIds[23]] = false;
		game.engine.GameState.sprites.visible[this.spriteIds[24]] = false;

		switch (mode)
		{
		case 0:
			if (selectedIndex == -1) {
				break;
			}
			// An unaffordable cost is shown tinted red. The build button is enabled only when the
			// slot is both affordable and unlocked.
			boolean buttonsVisible = buildCosts[selectedIndex] <= GameState.saveData.getProfile().gold_eggs;
			if (buttonsVisible)
			{
				texts[1].setColor(1, 1, 1, 1);
			}
			else
			{
				texts[1].setColor(1, 0.4f, 0.3f, 1);
			}
			texts[1].setText("" + buildCosts[selectedIndex]);
			game.engine.GameState.sprites.visible[this.spriteIds[55]] = true;
			// The built test uses the farm_progress bit at the slot's own index; a built slot
			// hides the button and the cost.
			boolean notBuilt = (GameState.saveData.getProfile().farm_progress>>this.selectedIndex&1) == 0;
			sprites[0].visible = notBuilt;
			texts[1].enabled = notBuilt;
			game.engine.GameState.sprites.visible[this.spriteIds[55]] = notBuilt;
			sprites[0].setEnabled(buttonsVisible && unlockedFlags[selectedIndex]);
			
			// Slot labels use strings 2i and 2i+1; for example, slot 3 (cost 200) uses strings 6
			// and 7.
			titleLabel.setText(GameState.strings.getString(selectedIndex * 2 + 0));
			subtitleLabel.setText(GameState.strings.getString(selectedIndex * 2 + 1));
			spriteSet.clear();
			titleLabel.draw();
			subtitleLabel.draw();
			spriteSet.upload();
			
			texts[0].enabled = Ggen.farmBonuses[selectedIndex] != 0;
			if (texts[0].enabled)
			{
				texts[0].setText("+" + Ggen.farmBonuses[selectedIndex] + "%");
			}
			
			switch (selectedIndex)
			{
			case 0:
			case 3:
			case 4:
				game.engine.GameState.sprites.visible[this.spriteIds[54]] = true;
				break;
			case 1:
				game.engine.GameState.sprites.visible[this.spriteIds[57]] = true;
				game.engine.GameState.sprites.visible[this.spriteIds[58]] = true;
				break;
			case 2:
				game.engine.GameState.sprites.visible[this.spriteIds[56]] = true;
				game.engine.GameState.sprites.visible[this.spriteIds[57]] = true;
				break;
			case 5:
			case 6:
				game.engine.GameState.sprites.visible[this.spriteIds[52]] = true;
				break;
			case 7:
				game.engine.GameState.sprites.visible[this.spriteIds[59]] = true;
				break;
			}
			break;
		case 1:
			if (save.mission == -1) {
				break;
			}

			// Column 4 equal to 1 picks icon 52; any other value picks icon 53.
			game.engine.GameState.sprites.visible[spriteIds[52]] = Ggen.levelTable[save.mission * 14 + 4] == 1;
			game.engine.GameState.sprites.visible[spriteIds[53]] = !game.engine.GameState.sprites.visible[spriteIds[52]];

			texts[4].setText("" + (int)Ggen.levelTable[save.mission * 14 + 1]);
			// Mission labels start at string 59; for example, mission 0 uses 59 and 60, and
			// mission 51 uses 161 and 162.
			titleLabel.setText(GameState.strings.getString(save.mission * 2 + 59));
			subtitleLabel.setText(GameState.strings.getString(save.mission * 2 + 60));
			spriteSet.clear();
			titleLabel.draw();
			subtitleLabel.draw();
			spriteSet.upload();
			sprites[1].visible = save.mission >= 50 || nodeStates[save.mission] != 2;
			
			boolean allStarsCollected = (GameState.saveData.getProfile().trophy&1) != 0;
			// Special targets can be started only with trophy bit 1; ordinary nodes only while
			// reachable and not yet done.
			sprites[1].setEnabled(save.mission >= 50 && allStarsCollected || save.mission < 50 && nodeStates[save.mission] == 1);
			break;
		case 2:
			// The bonus rate is shown on top of a 100 base; for example, a rate of 20 reads
			// "120%".
			texts[2].setText((int)(Ggen.instance.bonusRate + 100) + "%");
			texts[3].setText(Ggen.instance.farmBonus + "%");
			
			game.engine.GameState.sprites.visible[this.spriteIds[23]] = GameState.saveData.getProfile().missionsSpecial % 100 != 0;
			game.engine.GameState.sprites.visible[this.spriteIds[24]] = GameState.saveData.getProfile().missionsSpecial / 100 != 0;
			
			float shade = 1;
			if (GameState.saveData.getProfile().gold_eggs < 50)
			{
				shade = 0.4f;
			}

			game.engine.GameState.sprites.blue[spriteIds[23]] = shade;
			game.engine.GameState.sprites.green[spriteIds[23]] = shade;
			game.engine.GameState.sprites.blue[spriteIds[24]] = shade;
			game.engine.GameState.sprites.green[spriteIds[24]] = shade;
			
			clearSelection();
			save.mission = -1;
			break;
		}
		
		game.engine.GameState.sprites.visible[spriteSet.getSpriteId()] = mode != 2;
		texts[3].enabled = texts[2].enabled = mode == 2;
		game.engine.GameState.sprites.visible[this.spriteIds[21]] = game.engine.GameState.sprites.visible[this.spriteIds[22]] = game.engine.GameState.sprites.visible[this.spriteIds[20]] = mode == 2;
		
		texts[4].enabled = mode == 1;
	}
	
	/**
	 * Spends 50 gold eggs on an extra rate when the tap lands on an offered button. The button
	 * offered through the hundreds part of missionsSpecial adds 100 to extraRatesSpecial and
	 * returns. The one offered through the last two digits adds 1, but only while farmBonus is
	 * below 100. Either purchase reapplies bonuses and refreshes the farm and panel.
	 */
	private void buyExtraRateAt(int ax, int ay)
	{
		int eggs = GameState.saveData.getProfile().gold_eggs;
		if (eggs < 50)
		{
			return;
		}
		if (GameState.saveData.getProfile().missionsSpecial / 100 != 0)
		{
			if (ByteCodec.inRect(ax, ay, 16, 252, 110, 50)) {
				GameState.saveData.getProfile().extraRatesSpecial += 100;
				GameState.saveData.getProfile().gold_eggs -= 50;
				Ggen.instance.applyTrophyBonuses();
				refreshFarmState();
				refreshPanel(2);
				GameState.audio.playSound(R.raw.btn_press);
				return;
			}
		}
		if (GameState.saveData.getProfile().missionsSpecial % 100 != 0)
		{
			if (ByteCodec.inRect(ax, ay, 146, 252, 110, 50) && Ggen.instance.farmBonus < 100) {
				GameState.saveData.getProfile().extraRatesSpecial++;
				GameState.saveData.getProfile().gold_eggs -= 50;
				Ggen.instance.applyTrophyBonuses();
				refreshFarmState();
				refreshPanel(2);
				GameState.audio.playSound(R.raw.btn_press);
			}
		}
	}
	
	/**
	 * Because selectedIndex has just been set to -1, this always hides highlight sprite 31.
	 */
	private void clearSelection()
	{
		this.selectedIndex = -1;
		game.engine.GameState.sprites.visible[this.spriteIds[31]] = this.selectedIndex != -1;
	}
	
	/**
	 * Selects the first node whose sprite contains the point, or else a special target. A press on
	 * the map background also records where a drag starts. If both special targets contain the
	 * point, 50 wins because it is checked second.
	 */
	private void selectNodeAt(float x, float y)
	{
		int selectedNode = -1;
		for (int i = 0; i < 50; i++)
		{
			if (game.engine.GameState.sprites.containsPoint(this.pathSpriteIds[i * 2], x, y))
			{
				selectedNode = i;
				break;
			}
		}
		if (game.engine.GameState.sprites.containsPoint(spriteIds[0], x, y))
		{
			dragStartY = y;
			scrollOffset = dragStartY;
		}
		if (selectedNode == -1)
		{
			if (game.engine.GameState.sprites.containsPoint(this.spriteIds[47], x, y))
			{
				selectedNode = 51;
			}
			if (game.engine.GameState.sprites.containsPoint(this.spriteIds[48], x, y))
			{
				selectedNode = 50;
			}
			if (selectedNode == -1)
			{
				return;
			}
		}
		save.mission = selectedNode;
		placeCursor();
		refreshPanel(1);
		GameState.audio.playSound(R.raw.btn_press);

		// Anchors the drag timing at this press, so dragMap measures velocity from here.
		dragAnchorY = this.elapsedTime;
		scrollOffset = y;
	}
	
	/**
	 * Builds the selected slot by paying its cost and setting its farm bit. It then rebuilds
	 * bonuses, decorations, the panel, unlocks and the map, in that order, because new farm bits
	 * can open nodes whose column 9 requirement is now met. It also starts the 0.3-second flash.
	 * Building slot 2 also switches to the map and shows hint 51 after 0.6 seconds.
	 */
	private void buildSelected()
	{
		int built = this.selectedIndex;
		if (built == -1)
		{
			return;
		}
		GameState.saveData.getProfile().gold_eggs -= buildCosts[this.selectedIndex];
		GameState.saveData.getProfile().farm_progress |= Ggen.bitMasks[this.selectedIndex];
		this.clearSelection();
		
		int newTrophies = Ggen.instance.checkTrophies(false);
		Ggen.instance.applyTrophyBonuses();
		refreshFarmState();
		updateOverlays();
		refreshPanel(2);
		computeUnlocks();
		layoutNodes();
		if (newTrophies != 0) {
			InfoScene.instance.showTrophy(1);
		}
		game.engine.GameState.sprites.visible[this.spriteIds[51]] = true;
		game.engine.GameState.sprites.addKey(this.spriteIds[51], 3, 0, 0, 1, 1, 1, 1, false);
		game.engine.GameState.sprites.addKey(this.spriteIds[51], 3, 0.3f, 0, 0, 0, 0, 0, false);
		GameState.audio.playSound(R.raw.map_build);
		
		if (built == 2)
		{
			setMode(1);
			GameState.scheduler.schedule(this, new Runnable() {
				
				@Override
				public void run() {
					popupState = 51;
					updatePopup();
				}
			}, 0.6f);
		}
	}
	
	private void movePointer(boolean hideState)
	{
		int w = spriteIds[61];
		// The x position is sprite 3's right edge minus the pointer width, halved. For example,
		// with posX 0, width 480 and a 64-wide pointer, it is 208; py places the pointer just
		// above the top edge.
		float px = (game.engine.GameState.sprites.posX[this.spriteIds[3]] + game.engine.GameState.sprites.width[this.spriteIds[3]] - game.engine.GameState.sprites.width[w]) / 2F;
		float py = -game.engine.GameState.sprites.height[w] - 2;
		if (hideState)
		{
			// true slides the pointer down from above into y 0; false slides it from y 0 up out of
			// view, each over 0.4 seconds.
			moveSprite(61, px, py, 0);
			game.engine.GameState.sprites.addKey(this.spriteIds[61], 0, 0.4f, 3, px, 0, 0, 0, true);
		}
		else
		{
			moveSprite(61, px, 0, 0);
			game.engine.GameState.sprites.addKey(this.spriteIds[61], 0, 0.4f, 2, px, py, 0, 0, true);
		}
	}
	
	private void showMapView()
	{
		clearHudFlags();
		game.engine.GameState.sprites.visible[spriteIds[0]] = true;
		game.engine.GameState.sprites.visible[spriteIds[4]] = true;
		game.engine.GameState.sprites.visible[spriteIds[1]] = false;
		game.engine.GameState.sprites.visible[spriteIds[5]] = false;
	}
	
	/**
	 * Rebuilds nodeStates from mission progress. Node 0 is always reachable. Each done node
	 * becomes 2 and makes each successor reachable when that successor's column 9 requirement is 0
	 * or shares a bit with farm_progress. For example, if a done node links to node 4 whose
	 * requirement is 8, node 4 opens only once farm bit 8 is set.
	 */
	private void computeUnlocks()
	{
		int farmBits = GameState.saveData.getProfile().farm_progress;
		for (int i = 0; i < 50; i++)
		{
			nodeStates[i] = 0;
		}
		
		nodeStates[0] = 1;
		
		for (int i = 0; i < 50; i++)
		{
			if (Ggen.instance.isMissionDone(i)) {
				nodeStates[i] = 2;
				for (int k = 0; k < 2; k++)
				{
					int dst = (int) Ggen.levelTable[i * 14 + 12 + k] - 1;
					int req = dst >= 0 ? (int)Ggen.levelTable[dst * 14 + 9] : 0;
					if (dst >= 0 && (req == 0 || (req&farmBits) != 0)) {
						nodeStates[dst] = 1;
					}
				}
			}
		}
	}
	
	/**
	 * Maps a farm-view tap to a slot using the open 86-pixel squares and shows the highlight
	 * there. Because slots 4 and 6 share a square with 3 and 5, they are reached only by the
	 * remaps below, once the pair's first stage has its award mission done or the second bit is
	 * set.
	 */
	private void localTap(float x, float y)
	{
		int farmBits = GameState.saveData.getProfile().farm_progress;
		int slotIndex = -1;
		
		for (int i = 0; i <= 7; i++)
		{
			if (x > buttonBounds[i * 2 + 0] && x < buttonBounds[i * 2 + 0] + 86 && y > buttonBounds[i * 2 + 1] && y < buttonBounds[i * 2 + 1] + 86)
			{
				slotIndex = i;
				break;
			}
		}
		if (slotIndex == -1) {
			return;
		}

		game.engine.GameState.sprites.visible[this.spriteIds[31]] = true;

		boolean gardenAward = Ggen.instance.isMissionDone(42);
		boolean rabbitAward = Ggen.instance.isMissionDone(43);
		if (slotIndex == 5 && ((farmBits&0x60) == 0x20 && rabbitAward || (farmBits&0x40) != 0))
		{
			slotIndex = 6;
		}
		if (slotIndex == 3 && ((farmBits&0x18) == 0x08 && gardenAward || (farmBits&0x10) != 0))
		{
			slotIndex = 4;
		}

		if (slotIndex != -1)
		{
			game.engine.GameState.sprites.posX[spriteIds[31]] = buttonBounds[slotIndex * 2 + 0] - 8;
			game.engine.GameState.sprites.posY[spriteIds[31]] = buttonBounds[slotIndex * 2 + 1] - 8;
			game.engine.GameState.sprites.updateMatrix(this.spriteIds[31]);
			GameState.audio.playSound(R.raw.btn_press);
		}
		
		selectedIndex = slotIndex;
		if (selectedIndex != -1)
		{
			this.refreshPanel(0);
		}
	}

	/**
	 * Moves every node and connector by dy, but clamps so that node 49 (the top) never goes below
	 * y 120 and node 0 (the bottom) never goes above it. Sprites outside a visible band are
	 * hidden. Connectors get a wider band (-120 rather than -80) because they extend beyond their
	 * node. The special targets are then repositioned 50 pixels either side of node 49 and 100
	 * above it.
	 */
	private void scrollBy(float dy)
	{
		float minY = game.engine.GameState.sprites.posY[pathSpriteIds[0]];
		float maxY = game.engine.GameState.sprites.posY[pathSpriteIds[98]];
		if (dy > 0 && maxY + dy >= 120) {
			dy = 120 - maxY;
		}
		if (dy < 0 && minY + dy <= 120)
		{
			dy = 120 - minY;
		}
		float[] posY = game.engine.GameState.sprites.posY;
		for (int k = 0; k < 100; k++)
		{
			if (pathSpriteIds[k] != -1)
			{
				posY[pathSpriteIds[k]] += dy;
				if (posY[pathSpriteIds[k]] > -80 && posY[pathSpriteIds[k]] < 300)
				{
					game.engine.GameState.sprites.visible[pathSpriteIds[k]] = true;
					game.engine.GameState.sprites.updateMatrix(pathSpriteIds[k]);
				}
				else {
					game.engine.GameState.sprites.visible[pathSpriteIds[k]] = false;
				}
			}
			if (markerSpriteIds[k] != -1)
			{
				posY[markerSpriteIds[k]] += dy;
				if (posY[markerSpriteIds[k]] > -120 && posY[markerSpriteIds[k]] < 300)
				{
					game.engine.GameState.sprites.visible[markerSpriteIds[k]] = true;
					game.engine.GameState.sprites.updateMatrix(markerSpriteIds[k]);
				}
				else {
					game.engine.GameState.sprites.visible[markerSpriteIds[k]] = false;
				}
			}
		}
		
		int lastNode = pathSpriteIds[98];
		game.engine.GameState.sprites.posX[spriteIds[47]] = game.engine.GameState.sprites.posX[lastNode] - 50;
		game.engine.GameState.sprites.posY[spriteIds[47]] = game.engine.GameState.sprites.posY[lastNode] - 100;
		game.engine.GameState.sprites.posX[spriteIds[48]] = game.engine.GameState.sprites.posX[lastNode] + 50;
		game.engine.GameState.sprites.posY[spriteIds[48]] = game.engine.GameState.sprites.posY[lastNode] - 100;
		game.engine.GameState.sprites.updateMatrix(spriteIds[47]);
		game.engine.GameState.sprites.updateMatrix(spriteIds[48]);
		placeCursor();
	}
	
	/**
	 * Serializable holder for the current view and the selected mission, which waitForLoad does
	 * not reset between loads.
	 */
	private static class SaveData implements Serializable
	{
		private static final long serialVersionUID = 1;
		public int mode = 0;
		public int mission = -1;
	}
}
