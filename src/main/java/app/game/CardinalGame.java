/*
 * Runs one level of an egg-catching scene: chickens in up to six nests lay eggs that roll down
 * ramps, and the player selects a nest so that eggs reaching the end of its ramp are caught
 * instead of falling and breaking. onUpdate advances each frame in a fixed order: countdown, then
 * egg generation through Ggen, egg motion, chickens, bonuses, the enot raider and the rooster.
 * flushQueue draws the layers back to front, and handleEvent turns touches and dialog results into
 * nest selection, pausing, or leaving the level. Progress that must survive a save lives in the
 * serializable SaveData, handed out by getTag and restored by setExtra. waitForLoad allocates the
 * sprites and emitters that the update and draw methods index, and ends by calling resetLevel.
 */
package app.game;

import android.graphics.Canvas;
import android.view.KeyEvent;

import java.io.Serializable;

import smpxg.egggzlite.R;
import game.engine.AdCache;
import game.engine.BitmapLayer;
import game.engine.ByteCodec;
import game.engine.GameState;
import game.engine.GameLoop.InputEvent;
import game.engine.MathUtil;
import game.engine.ParticleEmitter;
import game.engine.SpriteScene;

/**
 * Relies on SpriteScene for spriteIds (the scene's preloaded sprites, addressed by fixed index),
 * texts (counter labels), and the setFlag and isFlagged bits that gate the result buttons.
 */
public class CardinalGame extends SpriteScene
{
	/**
	 * Holds x,y pairs that createChickens reads at i*2, so chicken 0 uses (6,14), chicken 1 uses
	 * (474,14) and chicken 5 uses (474,160). Even chickens sit on the left and odd ones on the
	 * right.
	 */
	private static final float []nestBounds =
	{
		6, 14, 474, 14,
		6, 87, 474, 87,
		6, 160, 474, 160
	};

	/**
	 * Holds touch segments as x1,y1,x2,y2. Segment 0 is a vertical line at x 240 that toggles
	 * pause, and segment i+1 belongs to nest i. handleTouch tests segments 0 through chickenCount,
	 * so only nests in play can be hit.
	 */
	private static final float []hitBoxes =
	{
		240, 80, 240, 280, 
		
		48, 52, 126, 75, 
		432, 52, 354, 75,
		
		48, 142, 126, 164,
		432, 142, 354, 164,
		
		48, 215, 126, 233,
		432, 215, 354, 233
	};

	/**
	 * Scratch storage for the two closest nests found by handleTouch, converted to 0-based nest
	 * numbers, where -1 means no nest. It is static, so every instance shares it.
	 */
	private static int []hitIndices =
	{
		-1, -1
	};

	/**
	 * Holds x,y pairs indexed by 2*nest, where selectNest places the catch highlight sprites 40
	 * and 41. Even nests use x 130 and odd nests use x 292.
	 */
	private static final float []nestPositions =
	{
		130, 104,		292, 104,
		130, 175,		292, 175,
		130, 235,		292, 235
	};

	/**
	 * Holds the x coordinates that updateEnot interpolates between: segment 0 runs from the first
	 * value (480) to the second (206) while the raider walks in, and segment 1 runs from the
	 * second to -100 while it walks out.
	 */
	private static final float []enotPath =
	{
		190 + 290,	460 - 254,								-100
	};

	/**
	 * Multiplies every frame's delta in onUpdate and is changed only by the debug keys. Values
	 * above 10 are not applied as a multiplier; instead onUpdate runs that many ordinary steps.
	 */
	private static float timeScale = 1.0f;

	/**
	 * Lists every field a save must carry to resume a level. The scene reads and writes it through
	 * the save field, which setExtra can replace wholesale.
	 */
	private static class SaveData implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public float gameTime = 0;
		
		public int lifes = 0;
		public int gameMode = 0; //0 game, 1 results table
		public int skyIndex = -1; //selected sky texture index
		public int eggsCatched = 0;
		public int goldCatched = 0;
		public int eggsContinuous = 0;
		public int selNest = 0;
		/**
		 * Grows by the frame delta on every updateEnot call, including when no raider is active.
		 */
		public float enotTimer = 0;
		public float enotPos = -1; //<0 not active, >=0 - active
		public int enotBlockType = 0;
		public float enotBlockPos = .0f;
		public int bonusId = 1; //1 - none, 3 - anvil, 4 - spring, 5 - magnet, 6 - slow time
		public float bonusEffTime = 0; //effect progress time
		public float bonusDuration = 0; //in seconds
		public int bonusAnvilChicken = -1;
		/**
		 * Uses bit 0 for a spring under the left nests and bit 1 for one under the right nests,
		 * matching side = nest % 2.
		 */
		public int bonusSpringPlaces = 0;
		/**
		 * Holds 0 when no rooster is out, or 1 or 2 for its side; spawnRooster sets it and
		 * updateRooster clears it once the exit phase ends.
		 */
		public int roosterSide = 0;
		/**
		 * Counts seconds into the rooster appearance, and its whole-number part selects the phase
		 * in updateRooster.
		 */
		public float roosterTimer = 0;
	}

	/**
	 * setExtra can replace this object, so other code must read it through the field and never
	 * keep a copy of the reference.
	 */
	private SaveData save = new SaveData();

	CardinalGame()
	{
	}
	
	/**
	 * Always sized for six chickens. Drawing and the emitter updates stop at chickenCount, but
	 * updateChickens and release walk all six.
	 */
	int []chickenIds = new int [6];
	/**
	 * Holds 0 for idle, 1 while the star emitter runs, and 2 while the heart emitter runs, as set
	 * by setChickenState.
	 */
	int []chickenStates = new int [6];
	float []chickenTimers = new float [6];

	/**
	 * Holds the five life icons. The icon at index lifes-1 is the last one shown, so addLife and
	 * loseLife both work on that slot.
	 */
	int []lifeIds = new int [5];

	/**
	 * Read from the profile by updateFarmFlags. Bit 1 enables sprite 30 and its companion 29, bits
	 * 8 and 16 show sprites 4 and 5 and add raider blocker weights, and bits 32 and 64 show
	 * sprites 35 and 36.
	 */
	private int farmProgress = 0; //bit flags that show the farm sprites

	ParticleEmitter []heartEmitters = new ParticleEmitter [6];
	ParticleEmitter []stars = new ParticleEmitter [6];
	ParticleEmitter sparkEmitter = new ParticleEmitter();

	/**
	 * Makes the phase-1 rooster effects (chicken reactions and the sound) fire once per
	 * appearance. updateRooster clears it when the rooster leaves.
	 */
	private boolean roosterSoundPlayed = false;
	
	/**
	 * Starts at four and is replaced from Ggen in waitForLoad before any chickens are drawn.
	 */
	private int chickenCount = 4;
	
	/**
	 * Holds 0 when no tutorial page is up, and 1 or 2 after the first or second page; advanceIntro
	 * moves it forward and wraps it back to 0.
	 */
	private int introStep = 0;
	private boolean introShown = false;
	private boolean paused = false;
	/**
	 * Becomes true after renderOffscreen caches the background layers; flushQueue then draws that
	 * one bitmap sprite instead of calling drawScene.
	 */
	private boolean offscreenReady = false;
	private BitmapLayer offscreen = null;

	/**
	 * Frees every sprite and emitter that waitForLoad allocated, then closes any open info panel
	 * before the base class releases the rest. The emitter loop runs over all six chickens because
	 * createStars and createHearts build all six.
	 */
	@Override
	public void release()
	{
		for(int i = 0; i < slotIds.length; i++)
			GameState.sprites.releaseSprite(slotIds[i]);
		
		for(int i = 0; i < eggSprites.length; i++)
			GameState.sprites.releaseSprite(eggSprites[i]);

		for(int i = 0; i < lifeIds.length; i++)
			GameState.sprites.releaseSprite(lifeIds[i]);

		for(int i = 0; i < chickenIds.length; i++)
			GameState.sprites.releaseSprite(chickenIds[i]);

		// the next start makes new star and heart emitters
		for(int i = 0; i < chickenIds.length; i++)
		{
			stars[i].release();
			heartEmitters[i].release();
		}
		
		InfoScene.instance.tryDismiss(true);
		super.release();
	}

	private boolean tutorialShown = false;

	private float animTime = 0;
	private int selectorSprite = -1;
	/**
	 * Stores the last animation step that updateSelector handled, so its visibility changes happen
	 * once per step rather than once per frame.
	 */
	private int lastFrame = -1;
	/**
	 * Set by setExtra when a save is restored; initSlots then keeps the saved sky, waitForLoad
	 * passes it to resetLevel as not a new game, and then clears it.
	 */
	private boolean loadedFromSave = false;
	
	/**
	 * Toggled with the P key. While it is set, onUpdate calls autoSelectNest every frame.
	 */
	private boolean autoPlay = false;

	/**
	 * Clears the per-run fields for a fresh start but keeps skyIndex and gameTime, so the
	 * background chosen in initSlots survives. resetLevel calls this only for a new game.
	 */
	private void resetSave()
	{
		save.gameMode = 0;
		save.eggsCatched = 0;
		save.goldCatched = 0;
		save.selNest = 0;
		save.enotTimer = 0;
		save.enotPos = -1;
		save.enotBlockType = 0;
		save.enotBlockPos = .0f;
		save.bonusId = 1;
		save.bonusEffTime = 0;
		save.bonusDuration = 0;
		save.bonusAnvilChicken = -1;
		save.bonusSpringPlaces = 0;
		save.roosterSide = 0;
		save.roosterTimer = 0;
		save.lifes = 0;
		save.eggsContinuous = 0;

		roosterSoundPlayed = false;
	}
	
	/**
	 * Returns the live SaveData object itself, so later changes to the scene's state show up in
	 * whatever holds it.
	 */
	@Override
	public Object getTag()
	{
		return save;
	}
	
	/**
	 * A null argument leaves the current state in place. An object of the wrong type throws at the
	 * cast, which is caught and printed; loadedFromSave is set only when the cast succeeds,
	 * because it comes after the assignment.
	 */
	@Override
	public void setExtra(Object extra)
	{
		if(extra == null)
			return;
		
		try
		{
			save = (SaveData)extra;
			loadedFromSave = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Left empty: all setup happens in waitForLoad.
	 */
	@Override
	public void initialize()
	{
		
	}

	/**
	 * Shows the next tutorial page and returns true while a page was shown. Step 0 shows the first
	 * page with the pointer markers, and step 1 removes the markers and shows the second page. Any
	 * later step resets to 0 and returns false, so handleEvent goes on to dismiss the panel.
	 * resetLevel starts the sequence on level 0.
	 */
	private boolean advanceIntro()
	{
		switch(introStep)
		{
		case 0:
			InfoScene.instance.reloadLabels(app.game.GameState.strings.getString(55), app.game.GameState.strings.getString(56));
			InfoScene.instance.setTouchPoint(43, 40 + 20);
			InfoScene.instance.layout(119, 16, 244, 264);
			showTutorial();
			introStep = 1;
			return true;

		case 1:
			hideTutorial();
			InfoScene.instance.reloadLabels(app.game.GameState.strings.getString(57), app.game.GameState.strings.getString(58));
			InfoScene.instance.setTouchPoint(320 - 80, 100 + 80);
			InfoScene.instance.layout(10, 10, 320 - 160, 180 - 40);
			introStep = 2;
			return true;

		default:
			introStep = 0;
			break;
		}

		return false;
	}

	private void spawnRooster()
	{
		// (int)(random*4096) falls in 0..4095; %2 gives 0 or 1, and +1 makes the side 1 or 2.
		save.roosterSide = (int)(Math.random() * 4096) % 2 + 1;
		save.roosterTimer = 0;
		GameState.sprites.visible[spriteIds[43]] = true;

		app.game.GameState.saveData.getProfile().total_rooster++;
		
		// checkTrophies is compared with one specific id, so this popup appears only when that
		// trophy is the one just earned; setting flashLevel to 1 briefly stalls the eggs while it
		// shows.
		if(Ggen.instance.checkTrophies(false) == 32)
		{
			InfoScene.instance.showTrophy(32);
			flashLevel = 1;
		}
	}
	
	/**
	 * Sets 3.0, which updateCountdown lowers by 2 per second. The digits 3, 2 and 1 therefore show
	 * for half a second each, and onUpdate runs nothing else until it reaches 0.
	 */
	private void startCountdown()
	{
		countdown = 4.0f - 1;
	}
	
	/**
	 * Copies the nest sprite 26 at 0.24 scale as a pointer in the middle of the screen, and shows
	 * marker 47 while hiding markers 48 and 49, which updateSelector then blinks in turn.
	 */
	private void showTutorial()
	{
		tutorialShown = true;
		
		selectorSprite = GameState.sprites.copy(spriteIds[26]);
		GameState.sprites.scaleX[selectorSprite] = GameState.sprites.scaleY[selectorSprite] = .24f;
		
		GameState.sprites.posX[selectorSprite] = 480 / 2;
		GameState.sprites.posY[selectorSprite] = 480 / 2;
		GameState.sprites.setFrame(selectorSprite, 1);
		
		GameState.sprites.visible[spriteIds[48]] = false;
		GameState.sprites.visible[spriteIds[49]] = false;
		GameState.sprites.visible[spriteIds[47]] = true;
		
		GameState.sprites.updateMatrix(selectorSprite);
	}

	/**
	 * Frees the pointer copy made by showTutorial; markers 47 to 49 keep their visibility, but
	 * flushQueue draws them only while tutorialShown is true.
	 */
	private void hideTutorial()
	{
		GameState.sprites.releaseSprite(selectorSprite);
		
		tutorialShown = false;
	}

	/**
	 * Holds three copies of a background strip that updateSlots scrolls from right to left; -1
	 * means not yet copied.
	 */
	private int []slotIds = {-1, -1, -1};
	private float birdTime = 0;

	/**
	 * Reads the profile's farm flags once and sets the matching background sprites visible;
	 * breakEgg, catchEgg and updateBirds test the cached bits later.
	 */
	private void updateFarmFlags()
	{
		farmProgress = app.game.GameState.saveData.getProfile().farm_progress;

		GameState.sprites.visible[spriteIds[4]] = (farmProgress & 8) != 0;
		GameState.sprites.visible[spriteIds[5]] = (farmProgress & 16) != 0;
		
		GameState.sprites.visible[spriteIds[30]] = (farmProgress & 1) != 0;
		GameState.sprites.visible[spriteIds[29]] = (farmProgress & 1) != 0;

		GameState.sprites.visible[spriteIds[35]] = (farmProgress & 32) != 0;
		GameState.sprites.visible[spriteIds[36]] = (farmProgress & 64) != 0;
	}

	/**
	 * In profile mode 0, shows how many eggs are still needed (getStartBonus minus the catches);
	 * in any other mode, shows the running total.
	 */
	private void updateEggCounter()
	{
		if(app.game.GameState.saveData.getSaveData().gameMode == 0)
			texts[1].setIntText(Ggen.instance.getStartBonus() - save.eggsCatched);
		else
			texts[1].setIntText(save.eggsCatched);
	}
	
	/**
	 * When a strip's position track has finished, queues a new one from x designWidth+30 at time 0
	 * to fully off the left edge. Strip i sits at y (2-i)*42+20 and takes 140+30*(2-i) seconds:
	 * strip 0 at y 104 takes 200 s, and strip 2 at y 20 takes 140 s.
	 */
	private void updateSlots(float timeDelta)
	{
		for(int i = 0; i < slotIds.length; i++)
		{
			if(!GameState.sprites.isKeyRunning(slotIds[i], 0))
			{
				float posY = (float)(slotIds.length - i - 1) * 42 + 20;

				GameState.sprites.addKey(slotIds[i], 0, 0, 0, GameState.designWidth + 30, posY, 0, 0, false);
				GameState.sprites.addKey(slotIds[i], 0,  140 + 30 * (slotIds.length - i - 1), 0, -GameState.sprites.width[slotIds[i]], posY, 0, 0, false);
			}

			GameState.sprites.setKeyTime(slotIds[i], timeDelta);
		}
	}
	
	/**
	 * Without a restored save, picks a sky at random: (int)(r*4096)%5 is 0 to 4, halved gives
	 * 0,0,1,1,2, and 2 minus that gives 2,2,1,1,0. In profile mode 0, the level table entry 11 (14
	 * values per level) overrides that choice.
	 */
	private void initSlots()
	{
		if(!loadedFromSave)
		{
			int skyIndex = 2 - (int)(Math.random() * 4096) % 5 / 2;

			if(app.game.GameState.saveData.getSaveData().gameMode == 0)
			{
				int level = app.game.GameState.saveData.getProfile().level;

				if(level >= 0 && level < Ggen.levelTable.length)
					skyIndex = (int)Ggen.levelTable[level * 14 + 11];
			}

			save.skyIndex = skyIndex;
		}

		GameState.sprites.setFrame(spriteIds[0], save.skyIndex);

		// Sky 0 uses strip sprites 18 to 20 and other skies use 15 to 17. The index expression
		// (4-i)%3 gives strip 0 base+1, strip 1 base+0 and strip 2 base+2.
		int slotBase = save.skyIndex != 0 ? 15 : 18;

		for(int i = 0; i < slotIds.length; i++)
			slotIds[i] = GameState.sprites.copy(spriteIds[(slotIds.length - i + 1) % 3 + slotBase]);

		// Advances each strip by 100 seconds in 10-second steps, restarting any track that
		// finishes, so play opens with the strips already spread across the sky.
		for(int j = 0; j < 10; j++)
			updateSlots(10);
	}

	/**
	 * Picks the chicken whose most advanced egg is still below 1.22, the upper edge of the catch
	 * window in updateEggMotion. On a tie the lower chicken wins, and with no eggs nest 0 is
	 * chosen. Selection happens only when the nest changes, so the highlight and sound do not
	 * repeat every frame.
	 */
	private void autoSelectNest()
	{
		int maxIndex = 0;
		float maxProgress = -100;

		for(int i = 0; i < chickenCount; i++)
		{
			for(int j = 0; j < 4; j++)
			{
				int idx = i * 4 + j;

				if(eggStates[idx] >= 1000)
					continue;

				if(eggProgress[idx] < 1.22f && eggProgress[idx] > maxProgress)
				{
					maxProgress = eggProgress[idx];
					maxIndex = i;
				}
			}
		}

		if(save.selNest != maxIndex)
			selectNest(maxIndex, true);
	}
	
	/**
	 * Writes a one-byte zero file whose name is the fixed prefix plus ByteCodec.keySuffix();
	 * catchEgg calls it when mode 1 reaches 300 eggs.
	 */
	private void writeDemo()
	{
		byte b[] = new byte [1];
		b[0] = 0;

		app.game.GameState.saveData.writeFile("demowc" + ByteCodec.keySuffix(), b, 1);
	}
	
	/**
	 * Steps at 6 per second (animTime*1.2*5) through a 10-step cycle of about 1.67 s. Step 1 shows
	 * marker 48 with the pointer facing right, step 6 shows marker 49 with the pointer mirrored,
	 * and every other step hides both.
	 */
	private void updateSelector(float timeDelta)
	{
		animTime += timeDelta * 1.2f;
		
		int frame = (int)(animTime * 5) % 10;
		
		if(frame == lastFrame)
			return;

		lastFrame = frame;
		
		switch(frame)
		{
		case 1:
			GameState.sprites.visible[spriteIds[48]] = true;
			GameState.sprites.scaleX[selectorSprite] = +.24f;
			break;

		case 6:
			GameState.sprites.visible[spriteIds[49]] = true;
			GameState.sprites.scaleX[selectorSprite] = -.24f;
			GameState.sprites.updateMatrix(selectorSprite);
			break;
		
		default:
			GameState.sprites.visible[spriteIds[48]] = false;
			GameState.sprites.visible[spriteIds[49]] = false;
			GameState.sprites.updateMatrix(selectorSprite);
			break;
		}
	}

	/**
	 * Draws the icon of the active bonus. The spring is drawn only while bonusEffTime is at most
	 * 0.8, during its flight, and bonusId 1 draws nothing.
	 */
	private void drawBonus()
	{
		int bonusSprite = -1;
		
		switch(save.bonusId)
		{
		case 3:
			bonusSprite = spriteIds[32];
			break;
			
		case 4:
			if(save.bonusEffTime <= 0.8f)
				bonusSprite = spriteIds[springIndex + 38];
			break;
			
		case 5:
			bonusSprite = spriteIds[34];
			break;

		case 6:
			bonusSprite = spriteIds[33];
			break;
		}

		if(bonusSprite == -1)
			return;
		
		GameState.sprites.render(bonusSprite);
	}

	/**
	 * For chickens beyond the first four, draws extra nest sprites starting at index 21 (with six
	 * chickens that is 21 and 22), then draws the chickens on top of them.
	 */
	private void showChickens()
	{
		for(int i = 0; i < chickenCount - 4; i++)
			GameState.sprites.render(spriteIds[21 + i]);

		for(int i = 0; i < chickenCount; i++)
			GameState.sprites.render(chickenIds[i]);
	}

	/**
	 * Plays a three-phase appearance keyed by the whole seconds of roosterTimer: phase 0 rises
	 * from y 450 to 320 while wobbling, phase 1 stands and crows, phase 2 sinks back, and any
	 * later value ends it. The local timeScale hides the static field and runs phases 0 and 2 at
	 * 1.8x, so each takes about 0.56 s, while phase 1 runs at 1x.
	 */
	private void updateRooster(float timeDelta)
	{
		float anim;
		int sprite = spriteIds[43];
				
		if(save.roosterSide == 0)
		{
			GameState.sprites.visible[sprite] = false;
			return;
		}
		
		GameState.sprites.visible[sprite] = true;
		
		float time = save.roosterTimer;

		float timeScale = 1.8f;
		int side = save.roosterSide;
		
		// Side 1 puts the rooster at x 60 facing right (scaleX 1); side 2 puts it at x 420
		// mirrored (scaleX -1).
		GameState.sprites.posX[sprite] = 60 + (side - 1) * 360;
		GameState.sprites.scaleX[sprite] = 3 - 2 * side;
		
		switch((int)time)
		{
		case 0:
			GameState.sprites.setFrame(sprite, 0);

			anim = time;
			GameState.sprites.posY[sprite] = 320 + (1.0f - anim) * 130;
			// The factor 4π gives two sine cycles per phase, so the rotation wobbles by up to 3
			// degrees and is back at zero when the phase ends.
			GameState.sprites.rotation[sprite] = 3 * MathUtil.fastSin(anim * 12.566371f);
			
			break;
					
		case 1:
			GameState.sprites.setFrame(sprite, 1 + ((int)(time * 10) % 2));
			
			GameState.sprites.posY[sprite] = 320;
			GameState.sprites.rotation[sprite] = 0;

			if(roosterSoundPlayed == false)
			{
				// Switches the chickens on the rooster's side (i%2 equal to side-1) to the heart
				// state, skipping any in state 1.
				for(int i = 0; i < chickenCount; i++)
				{
					if(i % 2 == save.roosterSide - 1 && chickenStates[i] != 1)
						setChickenState(i, 2, 0);
				}
				
				roosterSoundPlayed = true;
				app.game.GameState.audio.playSound(R.raw.cg_rooster);
			}

			timeScale = 1;
			
			break;
					
		case 2:
			time -= 2;
			GameState.sprites.setFrame(sprite, 0);

			anim = time;
			GameState.sprites.posY[sprite] = 320 + anim * 130;
			GameState.sprites.rotation[sprite] = 3 * MathUtil.fastSin(anim * 12.566371f);
			break;
				
		default:
			save.roosterSide = 0;
			timeScale = 1;
			roosterSoundPlayed = false;
			break;
		 }

		GameState.sprites.updateMatrix(sprite);
		save.roosterTimer += timeScale * timeDelta;
	}

	private void showMarkers()
	{
		GameState.sprites.render(spriteIds[47]);
		GameState.sprites.render(spriteIds[48]);
		GameState.sprites.render(spriteIds[49]);
		GameState.sprites.render(selectorSprite);
	}

	/**
	 * Scene clock used for pulsing effects; resetLevel sets it back to zero.
	 */
	private float time = 0;
	/**
	 * Counts up while playing and triggers a save after 300 seconds. For the first second after a
	 * save, flushQueue fades an icon in by 1 minus this value; waitForLoad starts it at 10 so the
	 * icon does not show on entry.
	 */
	private float autosaveTimer = .0f;

	/**
	 * Holds the last whole countdown value announced, so each digit's sound and text fire once.
	 */
	private int pauseStep = 0;
	private float countdown = 0;
	
	/**
	 * Per-side fade timers started at 1 by breakEgg after a spring is used; updateBonuses uses
	 * them as the spring's alpha until they reach zero.
	 */
	private float []springTimers = {0, 0};
	
	/**
	 * Side (0 left, 1 right) of the spring bonus currently flying in; it chooses both the sprite
	 * and the target x.
	 */
	private int springIndex = 0;
	
	private void drawEmitters()
	{
		for(int i = 0; i < chickenCount; i++)
		{
			if(stars[i].enabled)
				stars[i].draw();

			if(heartEmitters[i].enabled)
				heartEmitters[i].draw();
		}
		
		if(!sparkEmitter.isFinished())
			sparkEmitter.draw();
	}
	
	/**
	 * Stays 0 while the raider moves; set to 1 when a blocker hits it, then lowered by 0.75 per
	 * second (about 1.33 s) while the raider is knocked down and the walk is paused.
	 */
	private float enotHold = .0f;

	/**
	 * Starts the steal animation and sound, then after 0.1 s calls collectEggs with -1 gold eggs,
	 * which lowers both the level's gold count and the profile total by one.
	 */
	private void playCoonSteal()
	{
		GameState.sprites.startAnim(spriteIds[31], 1, 1, 10.0f, 4, 5);
		app.game.GameState.audio.playSound(R.raw.cg_coon_stole);
		
		app.game.GameState.scheduler.schedule(this, new Runnable()
		{
			public void run()
			{
				// the raccoon takes one gold egg
				collectEggs(0, -1);
			}
		}, 0.1f);
	}
	
	/**
	 * Puts a new raider at the start of its path with no blocker; catchEgg may set a blocker right
	 * after this call.
	 */
	private void resetEnot()
	{
		save.enotPos = .0f;
		save.enotBlockType = 0;
		
		GameState.sprites.startAnim(spriteIds[31], 3, 0, 12.0f, 0, 2);
	}

	/**
	 * enotPos below 0 means no raider. From 0 to 1 it walks in at 0.4 per second (2.5 s), steals
	 * when it crosses 1, walks out at 0.8 per second from 1 to 2, and is removed at 2. A blocker
	 * placed at enotBlockPos, which is below 1, stops it before the steal point.
	 */
	private void updateEnot(float timeDelta)
	{
		save.enotTimer += timeDelta;
		
		if(save.enotPos < 0 && save.enotTimer < 15)
			return;

		float prevPos = save.enotPos;

		// An inactive raider has nothing to move or draw.
		if(prevPos < 0)
			return;
		
		if(prevPos >= 2)
		{
			save.enotPos = -1;

			return;
		}
		
		float speed = .4f * ((prevPos > 1) ? 2 : 1);
		
		if(enotHold <= 0)
			save.enotPos += timeDelta * speed;
		
		// The blocker triggers once the raider passes its position. Its first frame, with enotHold
		// still 0, records the block, starts the knock-down and plays the block-specific effect;
		// later frames count enotHold down and then remove the raider without a steal.
		if(save.enotBlockType != 0 && save.enotBlockPos < save.enotPos)
		{
			if(enotHold == .0f)
			{
				app.game.GameState.saveData.getProfile().total_coon++;
				
				if(Ggen.instance.checkTrophies(false) == 16)
				{
					InfoScene.instance.showTrophy(16);
					flashLevel = 1;
				}

				GameState.sprites.startAnim(spriteIds[31], 1, 0, 12.0f, 3, 3);
				enotHold = 1.0f;
					
				switch(save.enotBlockType)
				{
				// Block type 1 restarts sprite 30 with a queue of animations and plays the dog
				// sound.
				case 1:
					GameState.sprites.clearAnims(spriteIds[30]);
					
					GameState.sprites.startAnim(spriteIds[30], 1, 1, 18.0f, 13, 27);
					GameState.sprites.addAnim(spriteIds[30], 3, 3, 12.0f, 25, 27);

					GameState.sprites.addAnim(spriteIds[30], 2, 1, 18.0f, 13, 17);
					GameState.sprites.addAnim(spriteIds[30], 1, 7, 12.0f, 0, 5);

					app.game.GameState.audio.playSound(R.raw.cg_dog);
					
					break;
						
				// Block type 2 shows sprite 44 and keys it from scale 3 down to 1 and from
				// transparent to opaque over 0.2 s.
				case 2:
					int sprite = spriteIds[44];
					GameState.sprites.visible[sprite] = true;

					GameState.sprites.addKey(sprite, 1, 0, 0, 3, 3, 1, 1, false);
					GameState.sprites.addKey(sprite, 1, .2f, 0, 1, 1, 1, 1, false);

					GameState.sprites.addKey(sprite, 3, 0, 0, 0, 0, 0, 0, false);
					GameState.sprites.addKey(sprite, 3, .2f, 0, 1, 1, 1, 1, false);
					
					app.game.GameState.audio.playSound(R.raw.cg_hedge);
					break;
				}
			}
			else
			{
				enotHold -= timeDelta * 0.75f;
				
				if(enotHold <= 0)
				{
					enotHold = 0;
					save.enotPos = -1;
					save.enotBlockType = 0;

					return;
				}
			}
		}
		else
			enotHold = 0;

		// Fires only on the frame the raider crosses 1, so the steal happens once. Clamping to
		// exactly 1 makes the walk out start from the steal point.
		if(save.enotPos >= 1 && prevPos < 1)
		{
			save.enotPos = 1;
			playCoonSteal();
		}

		// The drawn position holds at 1 for the first 0.05 past the steal and then trails the real
		// one by 0.05; for example, enotPos 1.5 is drawn at 1.45.
		float pos = save.enotPos;

		if(pos >= 1)
		{
			if(pos < 1.05f)
				pos = 1;
			else
				pos -= 0.05f;
		}
	
		if(pos >= 2)
		{
			save.enotPos = -1;
			return;
		}
		
		// The whole part picks the path segment (0 walking in, 1 walking out); after the
		// subtraction below, the fractional part interpolates within that segment.
		int index = (int)pos;

		float px = enotPath[index];
		float px2 = enotPath[index + 1];
		
		// The vertical bob has 8 sine cycles per unit of path, up to 5 pixels; the tilt constant
		// is 24π, giving 12 cycles of up to 4 degrees.
		float py = (float)Math.sin(pos * Math.PI * 16) * 5 + 233 + GameState.sprites.originY[spriteIds[31]];
		float tilt = (float)Math.sin(pos * 75.39822368615503) * 4;
		
		if(pos >= 1)
			pos -= 1;
		
		// For example, at pos 0.5 on segment 0, x is 0.5*480 + 0.5*206 = 343 plus the sprite's
		// origin.
		float x = (1.0f - pos) * px + pos * px2 + GameState.sprites.originX[spriteIds[31]];
		
		if(enotHold <= 0)
		{
			GameState.sprites.rotation[spriteIds[31]] = tilt;
			GameState.sprites.visible[spriteIds[44]] = false;
		}
		else
		{
			// While knocked down, the raider drops by k³*120 pixels as k goes from 0 to 1, and the
			// blocker sprite 44 follows 22 pixels above it.
			float k = (1 - enotHold);

			py += k * k * k * 120;

			GameState.sprites.posX[spriteIds[44]] = x;
			GameState.sprites.posY[spriteIds[44]] = py - 22;
			
			GameState.sprites.applyKeys(spriteIds[44], timeDelta, true);
		}

		GameState.sprites.posX[spriteIds[31]] = x;
		GameState.sprites.posY[spriteIds[31]] = py;
		
		GameState.sprites.setKeyTime(spriteIds[31], timeDelta);
		GameState.sprites.updateMatrix(spriteIds[31]);
	}
	
	/**
	 * Frees every egg sprite and marks every slot empty (1000). breakEgg calls it, so one broken
	 * egg clears all the eggs on screen.
	 */
	private void clearEggs()
	{
		for(int i = 0; i < eggSprites.length; i++)
		{
			if(eggSprites[i] != -1)
				GameState.sprites.releaseSprite(eggSprites[i]);

			eggSprites[i] = -1;
			eggStates[i] = 1000;
		}
	}
	
	/**
	 * Builds all six chickens even when fewer are in play. Idle timers are staggered at i*1.2 s
	 * plus up to 1.5 s of random time so the chickens do not move in step.
	 */
	private void createChickens()
	{
		for(int i = 0; i < chickenIds.length; i++)
		{
			chickenIds[i] = GameState.sprites.allocate();
			
			int id = chickenIds[i];
			
			int textureId = GameState.textures.load("img/cardinal/anim1.png", false);

			GameState.sprites.setImage(chickenIds[i], textureId, 0, 0, 8 * 63, 588, 47, 7);
			chickenStates[i] = 0;
			
			chickenTimers[i] = i * 1.2f + (float)Math.random() * 1.5f;

			GameState.sprites.blendMode[id] = 3;
			
			GameState.sprites.filter[id] = 1;
			GameState.sprites.renderMode[id] = 0;

			// Odd chickens are mirrored and pulled 38 pixels inward: the left ones sit at x 6+38 =
			// 44 and the right ones at 474-38 = 436, each 70 pixels below its bound.
			float scale = i % 2 != 0 ? -1 : 1;
			
			GameState.sprites.scaleX[id] = scale;
			GameState.sprites.originX[id] = 76 / 2;
			GameState.sprites.originY[id] = 140 / 2;

			GameState.sprites.posX[id] = nestBounds[i * 2 + 0] + scale * 38;
			GameState.sprites.posY[id] = nestBounds[i * 2 + 1] + 70;

			GameState.sprites.updateMatrix(id);

			GameState.sprites.setFrame(id, 0);
		}

		// The life icons are copies of sprite 25 spaced 26 pixels apart and stay hidden until
		// addLife shows them.
		for(int i = 0; i < lifeIds.length; i++)
		{
			lifeIds[i] = GameState.sprites.copy(spriteIds[25]);
			
			GameState.sprites.posX[lifeIds[i]] += 26 * i;
			GameState.sprites.visible[lifeIds[i]] = false;
			
			GameState.sprites.updateMatrix(lifeIds[i]);
		}
	}

	/**
	 * Animates the last visible icon away with keys at 0.6 s on channels 1 and 2 and decrements
	 * lifes. Reaching 0 ends the level with lifes at 0, which endLevel treats as a loss.
	 */
	private void loseLife()
	{
		if(save.lifes <= 0)
			return;
		
		int sprite = lifeIds[save.lifes - 1];
		
		GameState.sprites.addKey(sprite, 1, 0.6f, 1, 0, 0, 0, 0, true);
		GameState.sprites.addKey(sprite, 2, 0.6f, 1, 180, 0, 0, 0, true);
		
		save.lifes--;

		if(save.lifes <= 0)
		{
			endLevel(true);
			return;
		}
	}
	
	/**
	 * In render mode 2, draws the static background layers once into a 480x320 bitmap. It swaps
	 * the global canvas and offsets for the offscreen ones during drawScene and must restore both
	 * afterwards, or later drawing would land in the bitmap. From then on flushQueue shows the
	 * strips only as they looked at this moment.
	 */
	private void renderOffscreen()
	{
		if(offscreen == null)
		{
			offscreen = new BitmapLayer();
			offscreen.create(480, 320, false);

			GameState.sprites.posX[offscreen.getSpriteId()] = 
				GameState.sprites.posY[offscreen.getSpriteId()] = 0;

			GameState.sprites.renderMode[offscreen.getSpriteId()] = 0;
			GameState.sprites.updateMatrix(offscreen.getSpriteId());
			
			GameState.sprites.filter[offscreen.getSpriteId()] = 1;
		}
		
		Canvas saveCanvas = GameState.canvas;
		
		GameState.canvas = offscreen.getCanvas();
		
		int saveX = GameState.offsetX;
		int saveY = GameState.offsetY;
		
		GameState.offsetX = GameState.offsetY = 0;
		
		drawScene();
		
		GameState.offsetX = saveX;
		GameState.offsetY = saveY;
		
		GameState.canvas = saveCanvas;

		offscreen.upload();
		
		offscreenReady = true;
		
		setFlag(10, false);
		setFlag(11, false);
		setFlag(12, false);
	}
	
	/**
	 * Does nothing until resultFade reaches 0.5; then k grows from 0 to 1 as the fade finishes,
	 * scaling the two result buttons in. The buttons pulse in opposite phase by ±0.01 with the
	 * 3.5π rate, a period of about 0.57 s.
	 */
	private void pulseResultButtons()
	{
		if(resultFade > 0.5f)
			return;
		
		float k = 1 - resultFade * 2;

		float s0 = MathUtil.fastCos(time * 10.995575f) * 0.01f;
		
		float scale1 = (0.991f + s0) * k;
		float scale2 = k * (0.991f - s0);
		
		scaleSprite(50, scale1, scale1);
		scaleSprite(51, scale2, scale2);
	}
	
	/**
	 * Creates one looping heart emitter per chicken, placed 25 pixels above it and disabled;
	 * setChickenState enables it for state 2. It must run after createChickens because it reads
	 * the chicken positions.
	 */
	private void createHearts()
	{
		for(int i = 0; i < chickenIds.length; i++)
		{
			heartEmitters[i] = new ParticleEmitter();

			int textureId = GameState.textures.load("img/cardinal/ps_hearts.png", true);
			heartEmitters[i].setCount(8);
			heartEmitters[i].setTexture(textureId, 2, 2, 32, 14);
			
			heartEmitters[i].setBlendMode(3);
			heartEmitters[i].setBlendDest(0);

			heartEmitters[i].setParticleSize(8, 7);
			
			heartEmitters[i].emitterType = 0;
			
			heartEmitters[i].emitterX = GameState.sprites.posX[chickenIds[i]];
			heartEmitters[i].emitterY = GameState.sprites.posY[chickenIds[i]] - 25;
			
			heartEmitters[i].speed = 30;
			heartEmitters[i].speedSpread = 20;
			
			heartEmitters[i].gravityY = -0.2f;
			heartEmitters[i].angleSpread = 180;
			
			heartEmitters[i].windX = 0;
			heartEmitters[i].windY = 0;
			heartEmitters[i].wobble = 0;
			heartEmitters[i].direction = -30;
		
			heartEmitters[i].lifeScale = 1;
			
			heartEmitters[i].looping = true;
			heartEmitters[i].additive = true;

			heartEmitters[i].enabled = false;
			heartEmitters[i].resume();
		}
	}

	/**
	 * Configures the one spark emitter that the whole scene shares. updateEggs and updateEggMotion
	 * move it to whichever chicken or bonus egg needs it, so only one spark effect is visible at a
	 * time.
	 */
	private void createSparks()
	{
		int textureId = GameState.textures.load("img/cardinal/ps_sparks1.png", false);
		sparkEmitter.setCount(14);
		sparkEmitter.setTexture(textureId, 4, 4, 0, 0);
		
		sparkEmitter.setBlendMode(1);
		sparkEmitter.setBlendDest(0);
		
		sparkEmitter.setParticleSize(4, 4);
		
		sparkEmitter.emitterType = 0;
		
		sparkEmitter.emitterX = 0;
		sparkEmitter.emitterY = 0;
		
		sparkEmitter.speed = 10;
		sparkEmitter.speedSpread = 16;
		
		sparkEmitter.gravityY = .2f;
		sparkEmitter.angleSpread = 180;
		
		sparkEmitter.windX = 0;
		sparkEmitter.windY = 0;
		sparkEmitter.wobble = 0;
		sparkEmitter.direction = 0;
		
		sparkEmitter.lifeScale = 0.8f;
		
		sparkEmitter.looping = true;
		sparkEmitter.additive = true;

		sparkEmitter.enabled = false;
		sparkEmitter.resume();
	}
	
	/**
	 * Creates one looping star emitter per chicken, 40 pixels above it and disabled;
	 * setChickenState enables it for state 1.
	 */
	private void createStars()
	{
		for(int i = 0; i < chickenIds.length; i++)
		{
			stars[i] = new ParticleEmitter();
			
			int textureId = GameState.textures.load("img/cardinal/ps_stars.png", false);

			stars[i].setCount(9);
			stars[i].setTexture(textureId, 4, 4, 0, 0);
			
			stars[i].setBlendMode(1);
			stars[i].setBlendDest(0);
			
			stars[i].setParticleSize(8, 8);
			
			stars[i].emitterType = 0;
			
			stars[i].emitterX = GameState.sprites.posX[chickenIds[i]];
			stars[i].emitterY = GameState.sprites.posY[chickenIds[i]] - 40;
			
			stars[i].speed = 30;
			stars[i].speedSpread = 20;
			
			stars[i].gravityY = .2f;
			stars[i].angleSpread = 180;
			
			stars[i].windX = 0;
			stars[i].windY = 0;
			stars[i].wobble = 0;
			stars[i].direction = 0;
			
			stars[i].lifeScale = 0.6f;
			
			stars[i].looping = true;
			stars[i].additive = true;

			stars[i].enabled = false;
			stars[i].resume();
		}
	}

	/**
	 * Set to 2 seconds by a breaking egg. While it is positive, updateEggs generates nothing,
	 * selectNest ignores input and the broken-egg sprites show; updateNestSprites counts it down.
	 */
	private float pauseTimer = 0;
	/**
	 * Two sets of five coefficients, one per side, that breakEgg fills for a spring bounce: x =
	 * a*s + b and y = c*s² + d*s + e, with s running from 0 to 1.
	 */
	private float []bounceCurves =
	{
		1, 2, 3, 4, 5,	1, 2, 3, 4, 5
	};

	/**
	 * Ranges from 0 to 1 and decays by 0.5 per second in updateEggMotion. Egg speed and egg
	 * generation are both scaled by (1 - flashLevel), so a value of 1 freezes the eggs and they
	 * recover over 2 seconds.
	 */
	private float flashLevel = .0f;
	
	/**
	 * Seconds to wait before results input is accepted; it runs down only in results mode.
	 */
	private float resultFade = .0f;

	/**
	 * The order matters: initSlots needs loadedFromSave, the emitters read the chicken positions,
	 * and resetLevel needs everything allocated. On a level above 7 whose stored ad byte is 0, a
	 * restored save is discarded and the level is unlocked, so play starts fresh.
	 */
	@Override
	public void waitForLoad()
	{
		Ggen.instance.applyTrophyBonuses();

		initSlots();
		
		if(app.game.GameState.saveData.getProfile().level > 7 && AdCache.getInstance().readByte(app.game.GameState.saveData.getProfile().level) == 0)
		{
			loadedFromSave = false;
			AdCache.getInstance().unlock(app.game.GameState.saveData.getProfile().level);
		}

		chickenCount = Ggen.instance.chickenCount;

		createChickens();
		
		for(int i = 0; i < eggSprites.length; i++)
			eggSprites[i] = -1;

		createStars();
		createHearts();
		createSparks();

		updateFarmFlags();

		if(GameState.renderMode == 2)
			renderOffscreen();

		resetLevel(!loadedFromSave);
		loadedFromSave = false;
		
		autosaveTimer = 1e1f;
	}
	
	/**
	 * Becoming visible pauses the scene; a later touch resumes it through handleEvent with a
	 * countdown.
	 */
	@Override
	public void onVisibility(boolean visible)
	{
		if(visible)
			paused = true;
	}

	/**
	 * State 0 stops both emitters and forces a 2-second idle timer, ignoring idleTime. State 1
	 * keeps idleTime (7 s from the anvil, 1e5 s for a permanent change), and state 2 lasts 8
	 * seconds.
	 */
	private void setChickenState(int index, int state, float idleTime)
	{
		chickenStates[index] = state;
		chickenTimers[index] = idleTime;
		
		switch(chickenStates[index])
		{
		case 0:
			heartEmitters[index].enabled = false;
			stars[index].enabled = false;
			GameState.sprites.startAnim(chickenIds[index], 2, 1, 16, 0, 6);
			
			chickenTimers[index] = 2;
			break;

		case 1:
			GameState.sprites.startAnim(chickenIds[index], 1, 0, 16, 22, 37);
			chickenTimers[index] = idleTime;
			stars[index].start();
			stars[index].enabled = true;
			break;

		case 2:
			GameState.sprites.startAnim(chickenIds[index], 1, 0, 16, 38, 46);
			chickenTimers[index] = 8;
			heartEmitters[index].start();
			heartEmitters[index].enabled = true;
			break;
		}

		// four bits of chicken state per chicken
		int mask = 0xFFFFFF - (0x0f << (index * 4));
		
		// The mask clears this chicken's 4-bit field and every bit above 23, then the new state is
		// or-ed in; for index 2 the mask is 0xFFFFFF - 0xF00 = 0xFFF0FF.
		Ggen.instance.save.chStates &= mask;
		Ggen.instance.save.chStates |= state << (index * 4);
	}

	/**
	 * Egg slots are indexed chicken*4 + k, so each chicken can have at most four eggs in flight.
	 * Progress runs from 0 to 1 along the ramp, and values above 1 mean the egg has left it.
	 */
	private float []eggProgress = new float [24];
	private int []eggSprites = new int [24];
	/**
	 * Holds 0 for a regular egg, 1 to 6 for the egg kind from Ggen, 1000 for an empty slot, 1001
	 * for broken and 1002 for bouncing off a spring.
	 */
	private int []eggStates = new int [24];
	
	/**
	 * Holds the ramp start and end x,y for each nest, four values per nest; nest 0 rolls from
	 * (67,82) to (146,111).
	 */
	private float []nestPaths =
	{
		67,  82,	146, 111,
		413, 82,	334, 111,
		67, 158,	146, 179,
		413, 158,	334, 179,
		67, 227,	146, 240,
		413, 227,	334, 240
	};

	/**
	 * Moves every live egg along its ramp, then through a fall, a spring bounce or a catch. It
	 * also decays flashLevel, which scales both this motion and generation.
	 */
	private void updateEggMotion(float timeDelta)
	{
		flashLevel -= timeDelta * 0.5f;
		if(flashLevel < 0)
			flashLevel = 0;

		// Base speed is (1/eggDelay)^0.8*0.19 + 0.20 progress per second; with eggDelay 1 that is
		// 0.39, so an egg takes about 2.6 s to roll down a ramp.
		float correction = (float)Math.pow(1.0f / Ggen.instance.eggDelay, 0.8) * 0.19f + 0.20f;

		correction = correction * (1 - flashLevel);
		
		for(int i = 0; i < eggProgress.length; i++)
		{
			if(eggStates[i] == 1000 || eggSprites[i] == -1)
				continue;

			int currentSpriteId = eggSprites[i];

			int nestIndex = (i / 4), side = nestIndex % 2;

			eggProgress[i] += timeDelta * correction;
			
			// The magnet pulls eggs in the selected nest forward by an extra 6.5 per second,
			// capped at 1 so that they stop inside the catch window instead of shooting past it.
			if(save.bonusId == 5 && save.selNest == i / 4 && eggProgress[i] <= 1)
				eggProgress[i] = Math.min(eggProgress[i] + timeDelta * 6.5f, 1);
			
			int dir = nestIndex % 2 == 1 ? -1 : 1;

			if(eggProgress[i] <= 1)
			{
				GameState.sprites.posX[currentSpriteId] = 
					nestPaths[nestIndex * 4 + 0] * (1 - eggProgress[i]) + nestPaths[nestIndex * 4 + 2] * eggProgress[i];

				GameState.sprites.posY[currentSpriteId] = 
					nestPaths[nestIndex * 4 + 1] * (1 - eggProgress[i]) + nestPaths[nestIndex * 4 + 3] * eggProgress[i];

				// Rolls the egg 2.2 turns (792 degrees) over the ramp, with the spin direction
				// mirrored on the right side.
				GameState.sprites.rotation[currentSpriteId] = eggProgress[i] * dir * 360 * 2.2f;

				// Adds a small bob tied to the rotation, between -2 and -1 pixels.
				GameState.sprites.posY[currentSpriteId] += 
					(float)(Math.cos((GameState.sprites.rotation[currentSpriteId] - dir * 10.0) * 0.017453292519943295 * 2) - 1) * 0.5f - 1;

				// Scales the egg up from nothing over the first 1/12 of the ramp.
				float minScale = eggProgress[i] * 12;
				if(minScale > 1)
					minScale = 1;

				GameState.sprites.scaleX[currentSpriteId] = GameState.sprites.scaleY[currentSpriteId] = minScale;
			}
			else
			{
				float shift = eggProgress[i] - 1;
				
				// A bouncing egg starts at progress 2 (set by breakEgg), so s begins at 0. It
				// follows the stored curve, is removed once s passes 1, and gains an extra 0.7x on
				// top of the normal speed, 1.7x in total.
				if(eggStates[i] == 1002)
				{
					shift -= 1;
					int bp = side * 5;

					if(shift > 1)
						removeEgg(i);

					GameState.sprites.posX[currentSpriteId] = bounceCurves[bp + 0] * shift + bounceCurves[bp + 1];
					GameState.sprites.posY[currentSpriteId] = bounceCurves[bp + 2] * shift * shift + bounceCurves[bp + 3] * shift + bounceCurves[bp + 4];
					GameState.sprites.rotation[currentSpriteId] += 700 * timeDelta * dir;

					GameState.sprites.scaleX[currentSpriteId] =
						GameState.sprites.scaleY[currentSpriteId] = Math.min(1, (1 - shift) * 10);

					eggProgress[i] += timeDelta * correction * 0.7f;
				}
				else if(eggStates[i] != 1001)
				{
					// A falling egg drops faster as it goes (400*shift pixels per second) while
					// its sideways drift slows, and it breaks when it reaches the ground at y 276.
					GameState.sprites.posY[currentSpriteId] += 400 * timeDelta * shift;
					GameState.sprites.posX[currentSpriteId] = (float)(GameState.sprites.posX[currentSpriteId] + 48 * dir * timeDelta / (shift * 4.0 + 1));
					GameState.sprites.rotation[currentSpriteId] += 360 * dir * timeDelta;
					
					if(GameState.sprites.posY[currentSpriteId] >= 270 + 6)
					{
						GameState.sprites.posY[currentSpriteId] = 270 + 6;
						breakEgg(i);
					}
					
					// A waiting spring squashes as the egg approaches: scaleY = 1 + 0.02*(262 -
					// y), clamped to 0.5..1, so at the ground, y 276, it is 0.72. scaleX is the
					// inverse, so the spring widens as it flattens.
					if((save.bonusSpringPlaces & (1 << side)) != 0)
					{
						int ySprite = spriteIds[side + 38];

						GameState.sprites.scaleY[ySprite] = 1 + 0.02f * (262 - GameState.sprites.posY[currentSpriteId]) ;
						
						if(GameState.sprites.scaleY[ySprite] > 1)
							GameState.sprites.scaleY[ySprite] = 1;

						if(GameState.sprites.scaleY[ySprite] < 0.5f)
							GameState.sprites.scaleY[ySprite] = 0.5f;

						GameState.sprites.scaleX[ySprite] = 1 / GameState.sprites.scaleY[ySprite];

						// The spring follows the egg horizontally but is kept between x 160 and
						// 320.
						GameState.sprites.posX[ySprite] = GameState.sprites.posX[currentSpriteId];

						if(GameState.sprites.posX[ySprite] < 160)
							GameState.sprites.posX[ySprite] = 160;

						if(GameState.sprites.posX[ySprite] > 320)
							GameState.sprites.posX[ySprite] = 320;
					}
				}
			}
			
			// Bonus eggs (kinds 2 to 6) drag the shared spark emitter along with them.
			if(eggStates[i] > 1 && eggStates[i] <= 6)
			{
				sparkEmitter.emitterX = GameState.sprites.posX[currentSpriteId];
				sparkEmitter.emitterY = GameState.sprites.posY[currentSpriteId];

				sparkEmitter.enabled = true;
				sparkEmitter.resume();
			}
			
			// An egg is caught when its progress is between 0.95 and 1.22 and its chicken's nest
			// is the one selected.
			if(eggProgress[i] > 0.95f && eggProgress[i] < 1.22f && save.selNest == (i / 4))
			{
				catchEgg(i);
			}
			
			if(eggSprites[i] != -1)
				GameState.sprites.updateMatrix(eggSprites[i]);
		}
	}
	
	/**
	 * Counts one regular egg for every catch, and any nonzero kind also counts as one gold egg. A
	 * gold catch may launch a raider, and each bonus kind applies its effect before the slot is
	 * freed.
	 */
	private void catchEgg(int i)
	{
		int bonus = eggStates[i] < 1000 && eggStates[i] != 0 ? 1 : 0;
		collectEggs(1, bonus);

		Ggen.instance.onPlayerAction(save.eggsCatched);

		GameState.sprites.addKey(spriteIds[40], 3, 0, 0, 1, 1, 1, 1, false);
		GameState.sprites.addKey(spriteIds[40], 3, 0.3f, 0, 0, 0, 0, 0, false);

		if(eggStates[i] > 1 && eggStates[i] <= 6)
			sparkEmitter.stop();

		// Launches a raider with chance 1/baseMultiplier when none is active; baseMultiplier 4
		// gives 25%, and 0 or less disables raiders.
		if(bonus == 1)
		{
			int coonRate = Ggen.instance.baseMultiplier;

			if(coonRate > 0 && (float)Math.random() <= (1.0f / coonRate) &&
			   save.enotPos < 0)
			{
				resetEnot();

				// With chance farmBonus percent, adds a blocker. farmValue is drawn from 0 to
				// maxTotal-1, where maxTotal sums the weights of the unlocked farm items; values
				// below weight 0 choose block type 1, and the rest choose type 2.
				if((float)Math.random() <= Ggen.instance.farmBonus * 0.01f)
				{
					float farmValue = (int)(Math.random() * 4096);
					int maxTotal = Ggen.farmBonuses[0];

					if((farmProgress & 8) != 0)
						maxTotal += Ggen.farmBonuses[3];
							
					if((farmProgress & 0x10) != 0)
						maxTotal += Ggen.farmBonuses[4];

					farmValue = farmValue % maxTotal;
					
					// If sprite 30 is on frame 8 or higher, type 1 is forced and placed early at
					// 0.2; resetting farmValue to 0 keeps the type 2 branch from overriding it.
					boolean dogVisible = GameState.sprites.getFrameIndex(spriteIds[30]) < 8; 
					
					if((farmValue >= 0 && farmValue < Ggen.farmBonuses[0]) || !dogVisible)
					{
						save.enotBlockType = 1;

						if(!dogVisible)
							save.enotBlockPos = 0.2f;
						else
							save.enotBlockPos = .3f + (float)Math.random() * 0.4f;
						
						farmValue = 0;
					}

					if(farmValue >= Ggen.farmBonuses[0])
					{
						save.enotBlockType = 2;
						save.enotBlockPos = .3f + (float)Math.random() * 0.4f;
					}
				}
			}
		}
		
		// Kind 2 adds a life, kind 3 drops an anvil on a random chicken, kind 4 sends a spring to
		// this nest's side (or only pulses it if one is already there), kind 5 starts a 6-second
		// magnet and kind 6 starts a 3.5-second slow-time effect.
		switch(eggStates[i])
		{
		case 2:
			addLife(true);
			break;
	
		case 3:
			save.bonusId = 3;
			save.bonusEffTime = .0f;

			GameState.sprites.addKey(spriteIds[32], 2, 0, 0, 0, 0, 0, 0, false);
			save.bonusAnvilChicken = (int)(Math.random() * 4096) % chickenCount;
			break;
			
		case 4:
			int side = (i / 4) % 2;
			int visualId = spriteIds[side + 38];

			app.game.GameState.audio.playSound(R.raw.cg_spring_appear);
			
			if((save.bonusSpringPlaces & (1 << side)) != 0)
			{
				GameState.sprites.addKey(visualId, 1, .0f, 2, 1.2f, 1.2f, 1.f, 1.f, true);
				GameState.sprites.addKey(visualId, 1, .5f, 0, 1.0f, 1.0f, 1.f, 1.f, true);
			}
			else
			{
				save.bonusId = 4;
				save.bonusEffTime = .0f;
				save.bonusSpringPlaces |= (1 << side);

				springIndex = side;

				GameState.sprites.alpha[visualId] = 1.0f;
				GameState.sprites.visible[visualId] = true;
			}

			break;

		case 5:
			save.bonusId = 5;
			save.bonusEffTime = .0f;
			save.bonusDuration = 6;

			app.game.GameState.audio.playSound(R.raw.cg_magnet);
			break;

		case 6:
			save.bonusId = 6;
			save.bonusEffTime = .0f;
			save.bonusDuration = 3.5f;

			app.game.GameState.audio.playSound(R.raw.cg_clock);
			break;
		}
		
		// gold or regular catch sound, by nest
		if(bonus == 1)
			app.game.GameState.audio.playSound(save.selNest % 2 + 2131361811);
		else
			app.game.GameState.audio.playSound(save.selNest + 2131361804);
		
		// The catch sound comes from an offset on a fixed base id: gold catches have two variants
		// by nest side, and regular catches have one per nest. The slot is freed only after the
		// effects above have read eggStates[i].
		removeEgg(i);

		// In Ggen mode 3 during profile mode 0, chickens switch to state 1 for good one by one
		// from the top as eggs pile up. With startBonus 100 the divider is 20, so at 40 eggs
		// chickenIndex is 4, and chicken 4 changes if it is in play and not already in state 1.
		if(app.game.GameState.saveData.getSaveData().gameMode == 0 && Ggen.instance.getMode() == 3)
		{
			int divider = Ggen.instance.getStartBonus() / 5;
			int chickenIndex = 6 - save.eggsCatched / divider;

			if(chickenIndex > 0 && chickenIndex < chickenCount && chickenStates[chickenIndex] != 1)
			{
				setChickenState(chickenIndex, 1, 1e5f);
				Ggen.instance.chickenCount = chickenIndex;
				
				app.game.GameState.audio.playSound(R.raw.cg_crazy);
			}
		}
		
		// Catching the target number of eggs wins the level in profile mode 0; mode 1 ends at 300
		// eggs and writes the file in writeDemo.
		if(app.game.GameState.saveData.getSaveData().gameMode == 0 && save.eggsCatched >= Ggen.instance.getStartBonus())
			endLevel(true);

		if(app.game.GameState.saveData.getSaveData().gameMode == 1 && save.eggsCatched >= 300)
		{
			endLevel(true);
			writeDemo();
		}
	}

	/**
	 * Marks the slot empty and frees its sprite; -1 tells drawEggs and updateEggMotion to skip it.
	 */
	private void removeEgg(int i)
	{
		eggStates[i] = 1000;
		GameState.sprites.releaseSprite(eggSprites[i]);
		eggSprites[i] = -1;
	}

	/**
	 * Does nothing at 5 lives. Otherwise the new icon pops from 0.5 to full scale over 0.5 s, and
	 * with fxVisible it also flies in from (204,282) to its slot over 0.4 s with a sound;
	 * resetLevel passes false for the starting lives.
	 */
	private void addLife(boolean fxVisible)
	{
		if(save.lifes >= 5)
			return;

		save.lifes++;
		int sprite = lifeIds[save.lifes - 1];
		
		GameState.sprites.addKey(sprite, 1, 0, 0, 0.5f, 0.5f, 0, 0, true);
		GameState.sprites.addKey(sprite, 1, 0.5f, 0, 1, 1, 0, 0, true);
		GameState.sprites.addKey(sprite, 2, 0, 1, 0, 0, 0, 0, true);
		
		GameState.sprites.visible[sprite] = true;

		if(fxVisible)
		{
			float x = GameState.sprites.posX[sprite];
			float y = GameState.sprites.posY[sprite];
			
			GameState.sprites.addKey(sprite, 0, 0, 3, 102 * 2, 141 * 2, 0, 0, false);
			GameState.sprites.addKey(sprite, 0, 0.4f, 1, x, y, 0, 0, false);

			app.game.GameState.audio.playSound(R.raw.cg_life);
		}
	}
	
	private void breakEgg(int i)
	{
		int nestIndex = i / 4;
		int side = nestIndex % 2;

		// A spring on this side uses itself up and sends the egg back toward its chicken instead
		// of breaking it.
		if((save.bonusSpringPlaces & (1 << side)) != 0)
		{
			int visualId = spriteIds[side + 38];

			GameState.sprites.addKey(visualId, 1, 0.15f, 0, 1, 1, 1, 1, true);
			
			springTimers[side] = 1;
			save.bonusSpringPlaces -= (1 << side);

			eggStates[i] = 1002;
			eggProgress[i] = 2;

			int bp = side * 5;

			float x1 = GameState.sprites.posX[visualId];
			float y1 = GameState.sprites.posY[visualId] - 26;
			float x2 = GameState.sprites.posX[chickenIds[nestIndex]];
			float y2 = GameState.sprites.posY[chickenIds[nestIndex]];

			// The curve runs from the spring top (x1,y1) at s=0 to the chicken (x2,y2) at s=1.
			// Working through c and d, the height at s=0.5 is y2-30, so the egg peaks 30 pixels
			// above the chicken.
			bounceCurves[bp + 0] = x2 - x1;
			bounceCurves[bp + 1] = x1;
			
			bounceCurves[bp + 2] = (y2 + y1 - (y2 - 30) * 2) * 2;
			bounceCurves[bp + 3] = y2 - y1 - bounceCurves[bp + 2];
			
			bounceCurves[bp + 4] = y1;

			app.game.GameState.audio.playSound(R.raw.cg_spring);
			
			flashLevel = .9f;
			return;
		}
		
		// A real break stops the sparks, freezes generation for 2 seconds, shows the broken-egg
		// markers at the selector's position, clears every egg and costs a life.
		sparkEmitter.stop();

		boolean gold = eggStates[i] < 1000 && eggStates[i] != 0;
		
		eggStates[i] = 1001;
		int sprite = spriteIds[37];
		// The pause must be set before the chicken loop, which copies it into the idle chickens'
		// timers.
		pauseTimer = 2.0f;

		float coonDir = save.selNest % 2 == 1 ? -1 : 1;

		GameState.sprites.posX[spriteIds[28]] = 
			GameState.sprites.posX[spriteIds[27]] = 
			GameState.sprites.posX[spriteIds[26]];

		GameState.sprites.posY[spriteIds[28]] = 
			GameState.sprites.posY[spriteIds[27]] = 
			GameState.sprites.posY[spriteIds[26]];

		GameState.sprites.scaleX[spriteIds[28]] = 
				GameState.sprites.scaleX[spriteIds[27]] = coonDir;
		
		GameState.sprites.updateMatrix(spriteIds[28]);
		GameState.sprites.updateMatrix(spriteIds[27]);
		
		for(int j = 0; j < chickenIds.length; j++)
		{
			if(chickenStates[j] == 0)
			{
				// Gives each idle chicken a slightly different speed: (j*5)%6 is 0,5,4,3,2,1, so
				// the speeds are 15,20,19,18,17,16.
				GameState.sprites.startAnim(chickenIds[j], 1, 1, 15 + j * 5 % 6, 0, 7);
				chickenTimers[j] = pauseTimer;
			}
		}
		
		// Sprite 30 reacts only when its farm bit is set and it is in its idle frames (5 or
		// below).
		if((farmProgress & 1) != 0 && GameState.sprites.getFrameIndex(spriteIds[30]) <= 5)
		{
			GameState.sprites.startAnim(spriteIds[30], 1, 1, 24, 6, 9);
			GameState.sprites.addAnim(spriteIds[30], 3, 4 + (int)(Math.random() * 3), 10, 10, 12);

			GameState.sprites.addAnim(spriteIds[30], 2, 1, 24, 6, 9);
			GameState.sprites.addAnim(spriteIds[30], 1, 6 + (int)(Math.random() * 6), 12, 0, 5);
		}
		
		// The broken-egg sprite takes its x from the egg before clearEggs frees that sprite, so
		// this order is required; its frame shows whether the egg was gold.
		GameState.sprites.posX[sprite] = GameState.sprites.posX[eggSprites[i]];
		GameState.sprites.posY[sprite] = 270 + 6;

		GameState.sprites.visible[sprite] = true;
		
		GameState.sprites.setFrame(sprite, gold ? 1 : 0);
		GameState.sprites.updateMatrix(sprite);
		
		clearEggs();
		
		save.eggsContinuous = 0;
		flashLevel = 1.0f;
		
		loseLife();
		
		app.game.GameState.audio.playSound(R.raw.cg_eggbroken);
	}

	/**
	 * Runs for all six chickens. Idle chickens alternate animation modes 1 and 2 over frames 0 to
	 * 7: mode 1 holds for 2.5 s and mode 2 for 3 to 7 s, chosen by whether the last animation
	 * stopped on frame 7. States 1 and 2 return to idle when their timer expires.
	 */
	private void updateChickens(float timeDelta)
	{
		for(int i = 0; i < chickenIds.length; i++)
		{
			chickenTimers[i] -= timeDelta;
			
			if(chickenTimers[i] < 0)
				chickenTimers[i] = 0;
			
			switch(chickenStates[i])
			{
			case 0:
				if(chickenTimers[i] == 0)
				{
					if(GameState.sprites.isAnimStopped(chickenIds[i]))
					{
						if(GameState.sprites.getFrameIndex(chickenIds[i]) != 7)
						{
							GameState.sprites.startAnim(chickenIds[i], 1, 1, 16, 0, 7);
							chickenTimers[i] = 2.5f;
						}
						else
						{
							GameState.sprites.startAnim(chickenIds[i], 2, 1, 16, 0, 7);
							chickenTimers[i] = 3 + (float)Math.random() * 4.f;
						}
					}
				}
				break;
				
			case 1:
				if(chickenTimers[i] <= 0)
					setChickenState(i, 0, 0);

				break;
				
			case 2:
				if(chickenTimers[i] <= 0)
					setChickenState(i, 0, 0);

				break;
			}

			GameState.sprites.setKeyTime(chickenIds[i], timeDelta);
		}
	}
	
	/**
	 * Asks Ggen for at most one new egg per frame, after scaling time by (1 - flashLevel). A
	 * broken-egg pause stops generation entirely, including rooster events.
	 */
	private void updateEggs(float timeDelta)
	{
		if(pauseTimer > 0)
			return;

		timeDelta *= 1 - flashLevel;

		Ggen.instance.update(timeDelta);
		
		if(Ggen.instance.tryFarmEvent())
			spawnRooster();

		int entry = Ggen.instance.takeGenEgg();
		
		if(entry == -1)
			return;

		// The entry packs kind*100 + chicken; for example, 305 means kind 3 from chicken 5, and -1
		// means no egg this frame.
		int kind = entry / 100;
		int chickenId = entry % 100;

		// A life egg is downgraded to a regular one when all five lives are already shown.
		if(kind == 2 && save.lifes == 5)
			kind = 0;
		
		if(kind != 0)
		{
			if(kind > 1)
			{
				sparkEmitter.emitterX = GameState.sprites.posX[chickenIds[chickenId]];
				sparkEmitter.emitterY = GameState.sprites.posY[chickenIds[chickenId]];
				
				sparkEmitter.start();
			}
			
			// The per-chicken sound plays for every bonus egg when goldenThreshold is above 1.5;
			// otherwise it plays only when Ggen's egg count is a multiple of 3.
			if(Ggen.instance.goldenThreshold > 1.5f ||
					(Ggen.instance.goldenThreshold <= 1.5f &&
					 Ggen.instance.save.eggs % 3 == 0))
			{
				// per-chicken sound
				app.game.GameState.audio.playSound(2131361794 + chickenId);
			}
		}

		GameState.sprites.startAnim(chickenIds[chickenId], 1, 1, 24, 8, 21);
		
		// Fills the chicken's first free slot out of four; if all four are busy, the laying
		// animation still plays but no egg is added.
		for(int i = chickenId * 4; i < (chickenId + 1) * 4; i++)
		{
			if(eggSprites[i] == -1)
			{
				eggSprites[i] = GameState.sprites.copy(spriteIds[kind != 0 ? 24 : 23]);
				eggProgress[i] = 0;
				eggStates[i] = kind;

				break;
			}
		}
	}
	
	/**
	 * Drives the nest selector (sprite 26) and the broken-egg overlay, and counts pauseTimer down.
	 * updateEggs and selectNest rely on this countdown to end the pause.
	 */
	private void updateNestSprites(float timeDelta)
	{
		float scY, scX = 1;
		
		scX = save.selNest % 2 == 1 ? -1 : 1;

		// In render mode 1, the selector breathes: scY = 1 ± 0.008 at 12 radians per second, and
		// scX is divided by the average of 1 and scY to offset it.
		if(GameState.renderMode == 1)
		{
			if(pauseTimer <= 0)
				scY = (float)Math.cos(time * 12.0) * 0.008f + 1.0f;
			else
				scY = 1;

			scX /= (1 + scY) / 2;

			GameState.sprites.scaleY[spriteIds[26]] = scY;
		}

		GameState.sprites.scaleX[spriteIds[26]] = scX;

		GameState.sprites.updateMatrix(spriteIds[26]);

		// During a pause, sprite 27 replaces the selector, and sprite 28 is hidden one third of
		// each 0.5-second cycle ((int)(t*6)%3 equal to 1).
		GameState.sprites.visible[spriteIds[27]] = pauseTimer > 0;
		GameState.sprites.visible[spriteIds[26]] = !GameState.sprites.visible[spriteIds[27]];
		
		if(pauseTimer > 0)
		{
			GameState.sprites.visible[spriteIds[28]] = ((int)(pauseTimer * 6) % 3) != 1;
			GameState.sprites.visible[spriteIds[37]] = true;

			pauseTimer -= timeDelta;
		}
		else
			GameState.sprites.visible[spriteIds[37]] = GameState.sprites.visible[spriteIds[28]] = false;
	}

	private void updateSparkEmitter(float timeDelta)
	{
		if(sparkEmitter.enabled == false)
			return;
		
		sparkEmitter.updateParticles(timeDelta, false);
		
		int count = sparkEmitter.getCount();

		for(int j = 0; j < count; j++)
		{
			if(sparkEmitter.visible[j] == false)
				continue;
			
			// Brightness is min(5f,1)*min(3(1-f),1), which is 0 at f=0 and at f=1 and full for f
			// between 0.2 and 2/3; at f=0.1 it is 0.5.
			float f = sparkEmitter.life[j] / sparkEmitter.maxLife[j];
			float alpha = Math.min((1 - f) * 3, 1);

			sparkEmitter.colors[j * 4 + 0] = Math.min(f * 5, 1) * alpha;
			sparkEmitter.colors[j * 4 + 1] = sparkEmitter.colors[j * 4 + 0];
			sparkEmitter.colors[j * 4 + 2] = sparkEmitter.colors[j * 4 + 0];
		}
		
		sparkEmitter.rebuild(true, true, true);
	}

	/**
	 * Animates the springs, the magnet glow and the active bonus. bonusEffTime from 0 to 1 is the
	 * fly-in; after 1, each bonus runs its own effect.
	 */
	private void updateBonuses(float timeDelta)
	{
		for(int i = 0; i < 2; i++)
		{
			int sprite = spriteIds[i + 38];

			GameState.sprites.applyKeys(sprite, timeDelta, true);
			
			// A spring that is showing but no longer armed fades with springTimers as its alpha
			// and hides at zero.
			if(GameState.sprites.visible[sprite] && 
			  (save.bonusSpringPlaces & (1 << i)) == 0)
			{
				springTimers[i] -= timeDelta;

				if(springTimers[i] <= 0)
					GameState.sprites.visible[sprite] = false;
				else
					GameState.sprites.alpha[sprite] = springTimers[i];
			}
		}

		// The magnet glow shows only while the magnet bonus has time left and no break pause is
		// running, and it flickers with a sine at 24 radians per second.
		GameState.sprites.visible[spriteIds[41]] = save.bonusId == 5 && save.bonusDuration > 0 && pauseTimer <= 0;
		
		if(GameState.sprites.visible[spriteIds[41]])
		{
			GameState.sprites.red[spriteIds[41]] =  
				GameState.sprites.green[spriteIds[41]] = GameState.sprites.blue[spriteIds[41]] = (float)Math.sin(time * 24.0) * 0.5f + 0.5f;
		}

		float alpha;
		float timeScaler = 1;

		int sprite = -1;

		switch(save.bonusId)
		{
		case 3:
			sprite = spriteIds[32];
			alpha = 1;
			break;
			
		case 4:
			sprite = spriteIds[springIndex + 38];
			alpha = 0;
			break;
			
		case 5:
			sprite = spriteIds[34];
			alpha = 0;
			break;

		case 6:
			sprite = spriteIds[33];
			alpha = 0;
			break;

		default:
			return;
		}
		
		float anim = save.bonusEffTime;

		// During the fly-in, the spring arcs from (218,290) to x 160 or 320 at y 288, lifted by
		// 120*a*(1-a), which is 30 pixels at a=0.5, and runs at 3x (about 0.33 s). Other icons fly
		// to (240,42) at 2x (0.5 s).
		if(anim <= 1.0f)
		{
			if(save.bonusId == 4)
			{
				float baseX = (springIndex == 1) ? 480 * 2 / 3 : 480 / 3;

				GameState.sprites.posX[sprite] = baseX * anim + 218 * (1 - anim);
				GameState.sprites.posY[sprite] = 288 * anim + 290 * (1 - anim) - 120 * anim * (1 - anim);
				
				timeScaler = 3;
			}
			else
			{
				GameState.sprites.posX[sprite] = 240 * anim + 218 * (1 - anim);
				GameState.sprites.posY[sprite] = 42 * anim + (1 - anim) * 290;

				timeScaler = 2;
			}

			GameState.sprites.scaleX[sprite] = 0.2f * anim + 0.8f + (float)Math.sin(anim * 2 * Math.PI) * 0.1f;
			GameState.sprites.scaleY[sprite] = GameState.sprites.scaleX[sprite];

			// With alpha 1 the anvil fades out during the fly-in; the other icons use 0 and stay
			// opaque. The anvil returns to full alpha in its drop phase.
			GameState.sprites.alpha[sprite] = 1 - alpha * anim;
			
			GameState.sprites.updateMatrix(sprite);
		}
		else
		{
			anim -= 1;

			switch(save.bonusId)
			{
			// The spring bonus ends as soon as it lands and parks at y 288; from then on
			// bonusSpringPlaces keeps it armed.
			case 4:
				save.bonusId = 1;
				GameState.sprites.scaleX[sprite] = 
					GameState.sprites.scaleY[sprite] = 1;
				GameState.sprites.posY[sprite] = 170 + 118;
				
				GameState.sprites.updateMatrix(sprite);
				
				break;
			
			case 3:
				GameState.sprites.alpha[sprite] = 1;
				
				if(save.bonusAnvilChicken != -1)
				{
					int idx = chickenIds[save.bonusAnvilChicken];

					float x = GameState.sprites.posX[idx];
					float y;
					
					// The anvil drops from y -100 to 70 pixels above its chicken at 2.2x (about
					// 0.45 s). On the frame it would pass the end, it knocks the chicken into
					// state 1 for 7 s, flings itself sideways and plays the impact sound.
					if(anim <= 1)
					{
						y = (1 - anim) * -100 + (GameState.sprites.posY[idx] - 70) * anim;

						if(anim + timeDelta * 2.2f > 1)
						{
							int hs = save.bonusAnvilChicken % 2 != 0 ? -1 : 1;
									
							GameState.sprites.addKey(spriteIds[32], 2, 2, 0, hs * 700, 0, 0, 0, true);
							
							GameState.sprites.addKey(idx, 1, 0, 0, hs * 1.2f, 0.7f, 0, 0, false);
							GameState.sprites.addKey(idx, 1, 0.25f, 0, hs * 1.0f, 1.0f, 0, 0, false);
							
							setChickenState(save.bonusAnvilChicken, 1, 7);
							
							app.game.GameState.audio.playSound(R.raw.cg_anvil);
						}

						timeScaler = 2.2f;
					}
					else
					{
						// After impact, the anvil drifts toward x 240 and falls faster and faster;
						// the bonus ends at anim 3, about 1.43 s later at 1.4x.
						x += (anim - 1) * (240 - x) * .7f;
						y = GameState.sprites.posY[spriteIds[32]] + timeDelta * 240 * (anim - 1.1f);
						
						if(anim > 3)
							save.bonusId = 1;

						timeScaler = 1.4f;
					}
					
					GameState.sprites.posX[spriteIds[32]] = x;
					GameState.sprites.posY[spriteIds[32]] = y;
					
					GameState.sprites.applyKeys(spriteIds[32], timeDelta * timeScaler, true);
				}
				
				break;

			// Magnet and slow-time tick their duration in seconds after the fly-in, fade over the
			// last second and wobble at (240,42).
			case 5:
			case 6:
				GameState.sprites.alpha[sprite] = 1;
				save.bonusDuration -= timeDelta;

				if(save.bonusDuration <= 0)
				{
					save.bonusId = 1;
					return;
				}

				float das = Math.min(save.bonusDuration, 1);

				GameState.sprites.posX[sprite] = 480 / 2;
				GameState.sprites.posY[sprite] = 42;

				GameState.sprites.rotation[sprite] = 
					(float)Math.sin(anim * Math.PI * 3.2f) * 3;

				GameState.sprites.scaleX[sprite] = (float)Math.sin(anim * Math.PI * 6.0f) * 0.05f + 0.95f;
				GameState.sprites.scaleY[sprite] = GameState.sprites.scaleX[sprite];
				
				GameState.sprites.alpha[sprite] = das;
				
				GameState.sprites.applyKeys(sprite, timeDelta, true);
				
				break;
			}
		}

		save.bonusEffTime += timeDelta * timeScaler;
	}

	/**
	 * Switches the scene to results mode. In profile mode 0, running out of lives is a loss that
	 * shows sprite 46 and the flagged continue and exit buttons; otherwise it is a win, reported
	 * to Ggen only when eggCaught is true. Other profile modes show a score panel instead.
	 */
	private void endLevel(boolean eggCaught)
	{
		save.gameMode = 1;
		
		flashLevel = .0f;

		if(app.game.GameState.saveData.getSaveData().gameMode == 0)
		{
			int stencil = spriteIds[45];
			
			if(save.lifes <= 0)
			{
				stencil = spriteIds[46];
				app.game.GameState.audio.playSound(R.raw.cg_loss);

				setFlag(50, true);
				setFlag(51, true);

				resultFade = 1.5f;
			}
			else
			{
				app.game.GameState.audio.playSound(R.raw.cg_win);

				if(eggCaught)
				{
					Ggen.instance.onEggCollected(app.game.GameState.saveData.getProfile().level,
												 save.eggsCatched,
												 save.goldCatched);
					
					app.game.GameState.resourceManager.resetData();
				}

				resultFade = 1.2f;
			}

			// Sprites 45 and 46 are exclusive; the one chosen fades in and shrinks from 4x to 1x
			// over 0.62 s.
			GameState.sprites.visible[spriteIds[45]] = save.lifes > 0;
			GameState.sprites.visible[spriteIds[46]] = !GameState.sprites.visible[spriteIds[45]];

			GameState.sprites.addKey(stencil, 3, 0, 0, 1, 1, 1, 0.1f, false);
			GameState.sprites.addKey(stencil, 3, 0.62f, 0, 1, 1, 1, 1, false);

			GameState.sprites.addKey(stencil, 1, 0, 0, 4, 4, 0, 0, false);
			GameState.sprites.addKey(stencil, 1, 0.62f, 0, 1, 1, 0, 0, false);
		}
		else
		{
			// Each gold egg is worth 5 in the total; 120 eggs and 10 gold give 170. Beating the
			// profile's total_score adds a line and makes the panel 20 pixels taller.
			int total = save.eggsCatched + save.goldCatched * 5;

			String text = String.format(app.game.GameState.strings.getString(29),
					save.eggsCatched, save.goldCatched * 5, total);

			int height = 200;
			
			if(total > app.game.GameState.saveData.getProfile().total_score)
			{
				text += app.game.GameState.strings.getString(30);
				height = 200 + 20;
			}

			InfoScene.instance.reloadLabels(app.game.GameState.strings.getString(28), text);
			InfoScene.instance.layout(120, 40, 240, height);
			app.game.GameState.audio.playSound(R.raw.cg_win);
			
			if(eggCaught)
			{
				Ggen.instance.onEggCollected(app.game.GameState.saveData.getProfile().level,
											 save.eggsCatched,
											 save.goldCatched);
			}

			resultFade = 1;
		}
		
		GameState.sprites.visible[spriteIds[43]] = false;
	}

	/**
	 * Each digit's fractional part f falls from 1 to 0, so the digit fades out while growing from
	 * 1x to 2x. Steps 2 and 1 play one tone and step 0 plays the other.
	 */
	private void updateCountdown(float timeDelta)
	{
		countdown -= timeDelta * 2;
		
		float f = countdown - (float)Math.floor(countdown);
		texts[2].setColor(1, 1, 1, f);
		
		if(pauseStep != (int)countdown)
		{
			pauseStep = (int)countdown;
			
			switch(pauseStep)
			{
			case 0:
				app.game.GameState.audio.playSound(R.raw.cg_tone2);
				break;
				
			case 1:
			case 2:
				app.game.GameState.audio.playSound(R.raw.cg_tone1);
				break;
			}

			texts[2].setIntText(pauseStep + 1);
		}
		
		texts[2].scaleX = texts[2].scaleY = (2.0f - f);
		
		texts[2].applyMatrix();
	}
	
	/**
	 * Draws the static background layers: sky, strips, sprites 1 to 8, and the farm sprites 29, 35
	 * and 36. This is exactly what renderOffscreen caches.
	 */
	private void drawScene()
	{
		GameState.sprites.render(spriteIds[0]);

		for(int i = 0; i < slotIds.length; i++)
			GameState.sprites.render(slotIds[i]);

		for(int i = 1; i < 9; i++)
			GameState.sprites.render(spriteIds[i]);
		
		GameState.sprites.render(spriteIds[29]);

		GameState.sprites.render(spriteIds[35]);
		GameState.sprites.render(spriteIds[36]);
	}

	/**
	 * Draws in fixed back-to-front order: background, sprite 30, chickens, springs, eggs, selector
	 * and highlight (only outside results mode), HUD, lives, rooster, raider, bonus icon,
	 * particles, results, info panel, countdown, tutorial markers, buttons, autosave icon and
	 * pause overlay.
	 */
	@Override
	public void flushQueue()
	{
		if(offscreenReady)
			GameState.sprites.render(offscreen.getSpriteId());
		else
			drawScene();
		
		GameState.sprites.render(spriteIds[30]);

		showChickens();
		
		// A spring still in flight (bonusEffTime at most 0.95) is skipped here because drawBonus
		// draws it on top.
		for(int i = 0; i < 2; i++)
			if(!(save.bonusId == 4 && springIndex == i && save.bonusEffTime <= 0.95f))
				GameState.sprites.render(spriteIds[i + 38]);
		
		drawEggs();
		
		if(save.gameMode != 1)
		{
			GameState.sprites.render(spriteIds[26]);
			GameState.sprites.render(spriteIds[27]);
			GameState.sprites.render(spriteIds[28]);

			GameState.sprites.render(spriteIds[40]);
			GameState.sprites.render(spriteIds[41]);
			
			if(GameState.sprites.alpha[spriteIds[42]] > 0)
				GameState.sprites.render(spriteIds[42]);
		}

		for(int i = 9; i <= 14; i++)
			GameState.sprites.render(spriteIds[i]);
		
		texts[0].draw();
		texts[1].draw();
		
		for(int i = 0; i < 5; i++)
			GameState.sprites.render(lifeIds[i]);

		GameState.sprites.render(spriteIds[43]);
		
		if(save.enotPos >= 0)
		{
			GameState.sprites.render(spriteIds[31]);
			GameState.sprites.render(spriteIds[44]);
		}
		
		drawBonus();
		drawEmitters();
		
		if(GameState.sprites.alpha[spriteIds[42]] > 0)
			GameState.sprites.render(spriteIds[42]);
		
		// The win and loss stencils show only in results mode when the profile is not in mode 1,
		// which uses the info panel instead.
		if(save.gameMode == 1 && app.game.GameState.saveData.getSaveData().gameMode != 1)
		{
			GameState.sprites.render(spriteIds[45]);
			GameState.sprites.render(spriteIds[46]);
		}
		
		if(InfoScene.instance.isVisible())
		{
			InfoScene.instance.flushQueue();
		}
		
		if(countdown > 0)
			texts[2].draw();
			
		if(tutorialShown)
			showMarkers();

		// The result buttons appear only once resultFade reaches 0.5, the same point where
		// pulseResultButtons starts scaling them in.
		if(isFlagged(50) && resultFade <= .5f)
		{
			GameState.sprites.render(spriteIds[50]);
			GameState.sprites.render(spriteIds[51]);
		}
		
		if(autosaveTimer < 1)
		{
			GameState.sprites.alpha[spriteIds[52]] = 1 - autosaveTimer;
			GameState.sprites.render(spriteIds[52]);
		}
		
		if(paused)
			app.game.GameState.gameEngine.getGameLoop().drawPauseOverlay();
	}

	/**
	 * Each frame is one of four branches: paused, countdown, frozen behind results or an info
	 * panel, or full gameplay.
	 */
	@Override
	public void onUpdate(float timeDelta)
	{
		// Sleeps 80 ms while paused to cut down on busy updates; nothing advances.
		if(paused)
		{
			try
			{
				Thread.sleep(80);
			}
			catch (InterruptedException e)
			{
			}

			return;
		}
		
		// A large timeScale runs (int)scale ordinary steps of the same delta; setting it to 1
		// first keeps the recursive calls out of this branch. With 20, each frame runs 20 steps.
		if(timeScale > 10)
		{
			float scale = timeScale;

			timeScale = 1;
			
			for(int i = 0; i < (int)scale; i++)
				onUpdate(timeDelta);

			timeScale = scale;
			return;
		}

		timeDelta *= timeScale;

		if(countdown > 0)
		{
			updateCountdown(timeDelta);
			return;
		}
		
		// Slow-time halves only egg generation and egg motion; chickens, bonuses and the raider
		// keep normal speed.
		float bonusScaler = save.bonusId == 6 ? 0.5f : 1;
		
		if(autoPlay)
			autoSelectNest();
		
		time += timeDelta;

		for(int i = 0; i < 5; i++)
			GameState.sprites.setKeyTime(lifeIds[i], timeDelta);
		
		// In results mode only ambient effects and the result fade advance.
		if(save.gameMode == 1)
		{
			GameState.sprites.setKeyTime(spriteIds[45], timeDelta);
			GameState.sprites.setKeyTime(spriteIds[46], timeDelta);
			
			updateChickens(timeDelta);
			updateBirds(timeDelta);

			updateStarEmitters(timeDelta);
			updateHearts(timeDelta);
			
			updateSparkEmitter(timeDelta);
			
			resultFade -= timeDelta;
			if(resultFade < 0)
				resultFade = 0;

			if(isFlagged(50))
				pulseResultButtons();
			
			InfoScene.instance.onUpdate(timeDelta);
			return;
		}

		// While an info panel is up, gameplay is frozen but the chickens, HUD keys and tutorial
		// markers keep animating.
		if(InfoScene.instance.isVisible())
		{
			InfoScene.instance.onUpdate(timeDelta);
			
			updateChickens(timeDelta);

			GameState.sprites.applyKeys(spriteIds[42], timeDelta, true);
						
			GameState.sprites.setKeyTime(spriteIds[13], timeDelta);
			GameState.sprites.setKeyTime(spriteIds[14], timeDelta);
			
			if(tutorialShown)
				updateSelector(timeDelta);
			
			return;
		}
		
		// updateEggs runs before updateEggMotion so a new egg gets placed on the frame it appears.
		// updateNestSprites runs after both and counts the break pause down.
		updateEggs(timeDelta * bonusScaler);
		updateChickens(timeDelta);
		updateEggMotion(timeDelta * bonusScaler);
		
		updateSlots(timeDelta);
		updateBirds(timeDelta);
		updateBonuses(timeDelta);
		updateNestSprites(timeDelta);

		updateEnot(timeDelta);
		updateRooster(timeDelta);

		GameState.sprites.setKeyTime(spriteIds[13], timeDelta);
		GameState.sprites.setKeyTime(spriteIds[14], timeDelta);

		updateStarEmitters(timeDelta);
		updateHearts(timeDelta);
		
		updateSparkEmitter(timeDelta);

		GameState.sprites.applyKeys(spriteIds[40], timeDelta, true);
		GameState.sprites.visible[spriteIds[40]] = GameState.sprites.alpha[spriteIds[40]] > 0 && pauseTimer <= 0;
		
		GameState.sprites.applyKeys(spriteIds[42], timeDelta, true);

		texts[0].rotation = -GameState.sprites.rotation[spriteIds[13]];
		texts[0].applyMatrix();
		
		// Saves every 300 seconds of play time, with a 0.1 flash that briefly slows the eggs.
		autosaveTimer += timeDelta;
		
		if(autosaveTimer > 300)
		{
			autosaveTimer = .0f;
			flashLevel = 0.1f;
			
			app.game.GameState.saveData.saveGame();
		}
	}

	/**
	 * Finds the nearest and second-nearest segments to the touch. Segment 0 toggles pause. When
	 * two nests are within 10 pixels of each other, the one holding the most advanced catchable
	 * egg wins; for example, with nest 2 at progress 0.8 and nest 0 at 0.5, nest 2 is chosen.
	 */
	private void handleTouch(float px, float py)
	{
		int bestIndex = -1;
		float bestDistance = 100000;

		int nextIndex = -1;
		float nextDistance = 100000;

		for(int i = 0; i <= chickenCount; i++)
		{
			float dist = MathUtil.segmentDistance(px, py, hitBoxes[i * 4 + 0], hitBoxes[i * 4 + 1], hitBoxes[i * 4 + 2], hitBoxes[i * 4 + 3]);
			
			if(dist < bestDistance)
			{
				nextDistance = bestDistance;
				nextIndex = bestIndex;
				
				bestIndex = i;
				bestDistance = dist;
			}
			else if(dist < nextDistance)
			{
				nextIndex = i;
				nextDistance = dist;
			}
		}

		if(bestIndex == 0)
		{
			paused = !paused;
			app.game.GameState.audio.playSound(R.raw.btn_press);

			return;
		}

		// Moves from segment numbers to nest numbers by subtracting 1, which turns the pause
		// segment and the no-segment case into negative values; bestIndex++ below converts back.
		hitIndices[0] = bestIndex - 1;
		hitIndices[1] = nextIndex - 1;
		
		if(hitIndices[0] >= 0 && hitIndices[1] >= 0 && Math.abs(bestDistance - nextDistance) < 10)
		{
			float maxProgress = -1;
			
			bestIndex = hitIndices[0];

			for(int i = 0; i < 2; i++)
			{
				for(int j = 0; j < 4; j++)
				{
					int idx = hitIndices[i] * 4 + j;

					if(eggStates[idx] >= 1000)
						continue;

					if(eggProgress[idx] < 1.22f && eggProgress[idx] > maxProgress)
					{
						maxProgress = eggProgress[idx];
						bestIndex = hitIndices[i];
					}
				}
			}

			bestIndex++;
		}
		
		if(bestIndex > 0)
			selectNest(bestIndex - 1, true);
	}

	/**
	 * Sways sprites 10 to 12 by ±5 degrees with phases 2.3 radians apart. It also restarts sprite
	 * 30's idle loop, with random repeat counts, once it stops while no raider is out.
	 */
	private void updateBirds(float timeDelta)
	{
		birdTime += timeDelta;

		for(int i = 0; i < 3; i++)
		{
			GameState.sprites.rotation[spriteIds[10 + i]] = (float)Math.sin(birdTime * 1.2 + i * 2.3) * 5;
			GameState.sprites.updateMatrix(spriteIds[10 + i]);
		}
		
		if((farmProgress & 1) != 0)
		{
			if(GameState.sprites.isAnimStopped(spriteIds[30]) && save.enotPos < 0)
			{
				GameState.sprites.startAnim(spriteIds[30], 1, 1, 24, 6, 9);
				GameState.sprites.addAnim(spriteIds[30], 3, 3 + (int)(Math.random() * 4.f), 10, 10, 12);

				GameState.sprites.addAnim(spriteIds[30], 2, 1, 24, 6, 9);
				GameState.sprites.addAnim(spriteIds[30], 1, 11 + (int)(Math.random() * 7.f), 12, 0, 5);
			}

			GameState.sprites.setKeyTime(spriteIds[30], timeDelta);
		}
	}

	/**
	 * rowIndex 0 scans the left nests (0,2,4) and 1 scans the right (1,3,5), picking the one with
	 * the most advanced egg that has progress above 0 and below 1.22. If no egg qualifies, nest 0
	 * is selected.
	 */
	private void selectNestRow(int rowIndex)
	{
		float maxProgress = .0f;
		int maxRow = 0;

		for(int i = 0; i < 3; i++)
		{
			for(int j = 0; j < 4; j++)
			{
				int row = i * 2 + rowIndex;
				int idx = row * 4 + j;

				if(eggStates[idx] >= 1000)
					continue;

				if(eggProgress[idx] < 1.22f && eggProgress[idx] > maxProgress)
				{
					maxProgress = eggProgress[idx];
					maxRow = row;
				}
			}
		}
		
		selectNest(maxRow, true);
	}
	
	/**
	 * Regular eggs raise both the level total and the current streak, and a streak beyond
	 * agility_max updates the record. Gold can be negative: the raider's steal passes -1, which
	 * lowers both the counter and the profile total. Each count is followed by a trophy check for
	 * one specific id.
	 */
	private void collectEggs(int regEggs, int goldEggs)
	{
		if(regEggs != 0)
		{
			save.eggsCatched += regEggs;
			save.eggsContinuous += regEggs;
			
			if(app.game.GameState.saveData.getProfile().agility_max < save.eggsContinuous)
			{
				app.game.GameState.saveData.getProfile().agility_max = save.eggsContinuous;
			
				if(Ggen.instance.checkTrophies(false) == 8)
				{
					InfoScene.instance.showTrophy(8);
					flashLevel = 1;
				}
			}
			
			GameState.sprites.addKey(spriteIds[14], 1, 0, 3, 1.2f, 1.2f, .0f, 0, false);
			GameState.sprites.addKey(spriteIds[14], 1, 0.25f, 3, 1.0f, 1.0f, .0f, 0, false);
			
			updateEggCounter();
			
			app.game.GameState.saveData.getProfile().total_eggs += regEggs;
			
			if(Ggen.instance.checkTrophies(false) == 2)
			{
				InfoScene.instance.showTrophy(2);
				flashLevel = 1;
			}
		}
		
		if(goldEggs != 0)
		{
			save.goldCatched += goldEggs;
			
			// Picks a random direction (±7) for the gold counter's wobble.
			float scale = (float)Math.random() * 2 - 1 < 0 ? -7 : 7;
			
			GameState.sprites.addKey(spriteIds[13], 2, 0, 3, scale, 0, 0, 0, false);
			GameState.sprites.addKey(spriteIds[13], 2, 0.25f, 3, 0, 0, 0, 0, false);
			
			texts[0].setIntText(save.goldCatched);
			
			app.game.GameState.saveData.getProfile().total_goldeggs += goldEggs;
			
			if(Ggen.instance.checkTrophies(false) == 4)
			{
				InfoScene.instance.showTrophy(4);
				flashLevel = 1;
			}
		}
	}
	
	private void drawEggs()
	{
		for(int i = 0; i < eggSprites.length; i++)
		{
			if(eggStates[i] == 1000 || eggSprites[i] == -1)
				continue;
			
			GameState.sprites.render(eggSprites[i]);
		}
		
		// The broken-egg sprite is drawn here too; updateNestSprites controls whether it is
		// visible.
		GameState.sprites.render(spriteIds[37]);
	}
	
	/**
	 * Handles development keys; only events of type 2 are acted on, and only while the game is
	 * running.
	 */
	private void handleKeyEvent(InputEvent ie)
	{
		if(!app.game.GameState.running)
			return;
		
		if(ie.type != 2)
			return;
		
		switch(ie.value)
		{
		case KeyEvent.KEYCODE_R:
			spawnRooster();
			break;
			
		case KeyEvent.KEYCODE_S:
			autosaveTimer = 295;
			break;

		case KeyEvent.KEYCODE_P:
			autoPlay = !autoPlay;
			break;
			
		case KeyEvent.KEYCODE_T:
			InfoScene.instance.showTrophy(2);
			flashLevel = 1;
			break;
			
		case KeyEvent.KEYCODE_O:
			if(timeScale < 1.0f)
				timeScale = 1.0f;
			else
				timeScale = 0.1f;
			break;

		// A 20x time scale takes the multi-step path in onUpdate rather than scaling the delta.
		case KeyEvent.KEYCODE_Q:
			timeScale = 20.0f;
			break;

		case KeyEvent.KEYCODE_9:
			timeScale = 5f;
			break;

		case KeyEvent.KEYCODE_8:
			timeScale = 0.5f;
			break;

		case KeyEvent.KEYCODE_1:
			timeScale = 1.0f;
			break;

		case KeyEvent.KEYCODE_A:
			setChickenState(3, 1, 0);
			break;

		case KeyEvent.KEYCODE_L:
			setChickenState(2, 2, 0);
			break;
			
		case KeyEvent.KEYCODE_Z:
			selectNestRow(0);
			break;
			
		case KeyEvent.KEYCODE_SLASH:
			selectNestRow(1);
			break;
			
		// Stops the whole process immediately, without saving.
		case KeyEvent.KEYCODE_H:
			Runtime.getRuntime().halt(0);
			break;
			
		// Grants almost a full level: 98% of the level table's egg count (100 becomes 98) plus a
		// gold estimate scaled by bonusRate and the life factor. Other profile modes get 50 eggs
		// and 8 gold, and Ggen's egg count is raised to match.
		case KeyEvent.KEYCODE_M:
			if(app.game.GameState.saveData.getSaveData().gameMode == 0)
			{
				int level = app.game.GameState.saveData.getProfile().level;
				
				float lifeFactor = 1;
				
				int lifeStart = level * 14 + 8;
				
				if(Ggen.levelTable[lifeStart] != 0)
				{
					lifeFactor = (1 / Ggen.levelTable[lifeStart]);
					lifeFactor = 1 - (lifeFactor * (1 - Ggen.instance.farmBonus * 0.01f));
				}
				
				int base = level * 14;
				int goldCount = Ggen.levelTable[base + 4] != 0 ? 
							    (int)((Ggen.levelTable[base + 1] / Ggen.levelTable[base + 4]) *
									  (1.0f + Ggen.instance.bonusRate / 100.0f) * lifeFactor) : 0;

				int fullCount = (int)Ggen.levelTable[base + 1];

				int eggCount = fullCount * 98 / 100;
				collectEggs(eggCount, goldCount);
			}
			else
			{
				collectEggs(50, 8);
				Ggen.instance.save.eggs += 50;
			}
			
			break;
		}
	}
	
	/**
	 * Ignored during a break pause. Moves highlights 40 and 41 to the nest, picks the selector
	 * frame for its row (index/2), and mirrors the selector through updateNestSprites. With
	 * remember set, sprite 42 pops near the chicken, scaling from 1 to 1.3 and fading over 0.3 s
	 * (at half scale in render mode 2); the sound plays only when the nest actually changes.
	 */
	private void selectNest(int index, boolean remember)
	{
		if(pauseTimer > 0)
			return;

		int selNest = save.selNest;
		
		save.selNest = index;

		GameState.sprites.posX[spriteIds[41]] = 
				GameState.sprites.posX[spriteIds[40]] = nestPositions[2 * index + 0];
		
		GameState.sprites.posY[spriteIds[41]] = 
				GameState.sprites.posY[spriteIds[40]] = nestPositions[2 * index + 1];
		
		if(remember)
		{
			GameState.sprites.visible[spriteIds[42]] = true;

			GameState.sprites.posX[spriteIds[42]] = 
				GameState.sprites.posX[chickenIds[index]] - 88 / 2 + 45; 
			
			GameState.sprites.posY[spriteIds[42]] = 
				GameState.sprites.posY[chickenIds[index]] - 76 + 45;
	
			GameState.sprites.addKey(spriteIds[42], 3, 0, 0, 1, 1, 1, 1, false);
			GameState.sprites.addKey(spriteIds[42], 3, 0.3f, 0, 0, 0, 0, 0, false);

			float scale = 1;

			if(GameState.renderMode == 2)
				scale = 0.5f;

			GameState.sprites.addKey(spriteIds[42], 1, 0, 0, 1 * scale, 1 * scale, 0, 0, false);
			GameState.sprites.addKey(spriteIds[42], 1, 0.3f, 0, 1.3f * scale, 1.3f * scale, 0, 0, false);

			GameState.sprites.updateMatrix(spriteIds[42]);
		}
		else
			GameState.sprites.visible[spriteIds[42]] = false;
		
		GameState.sprites.setFrame(spriteIds[26], save.selNest / 2);
		updateNestSprites(0);

		if(remember && save.selNest != selNest)
			app.game.GameState.audio.playSound(R.raw.cg_sel);
	}

	/**
	 * Type 7 carries dialog results, and any slot change goes to saveData first. While saveData is
	 * dirty, every event is consumed here.
	 */
	@Override
	public boolean handleEvent(InputEvent inputEvent)
	{
		if(inputEvent.type == 7)
		{
			app.game.GameState.saveData.onSlotChange(inputEvent.value);
		}
		
		if(app.game.GameState.saveData.isDirty())
			return true;

		if(inputEvent.type == 7)
		{
			// Result 202 leaves to the menu. Result 201 requests video unit 2; if none is loaded,
			// it starts loading and shows a dialog offering the same 201 and 202 choices.
			if(inputEvent.value == 202)
			{
				app.game.GameState.saveData.getSaveData().userExit = true;
				app.game.GameState.renderer.pushScene("menu");
			}
			
			if(inputEvent.value == 201)
			{
				AdCache.getInstance().setCurrent(app.game.GameState.saveData.getProfile().level);
				
				if(AdCache.getInstance().findUnit(2) == -1)
				{
					AdCache.getInstance().load();
					ByteCodec.showDialog(LocaleStrings.getString("video.is.not.loaded.please.try.later"), 201, 202);
				}
				else
					AdCache.getInstance().showUnit(2);
			}
		}
		
		if(inputEvent.type == 14)
		{
			app.game.GameState.saveData.getSaveData().userExit = true;
			app.game.GameState.renderer.pushScene("menu");
		}

		// Type 13 records the current unit as watched by storing byte 1 for it.
		if(inputEvent.type == 13)
		{
			int unit = AdCache.getInstance().getCurrent();
			
			if(unit != -1)
			{
				AdCache.getInstance().writeByte(unit, (byte)1);
				AdCache.getInstance().reset();
			}
		}
		
		// A touch first goes to an open info panel: it unpauses, is consumed when the panel stays
		// open, advances the tutorial, or starts a countdown. Next it resumes a paused game with a
		// countdown, is ignored during a countdown, and otherwise selects a nest or works the
		// result buttons.
		if(inputEvent.type == 4)
		{
			if(InfoScene.instance.isVisible())
			{
				if(paused)
					paused = false;
				
				if(InfoScene.instance.tryDismiss(false) == false)
					return true;
	
				if(introStep >= 1)
				{
					if(advanceIntro())
						return true;
				}
				else
				{
					if(save.gameMode != 1)
					{
						startCountdown();
						return true;
					}
				}
			}
			
			if(paused)
			{
				paused = false;
				if(save.gameMode != 1)
					startCountdown();

				return true;
			}
			
			if(countdown > 0)
				return true;
			
			float tx = inputEvent.value, ty = inputEvent.extra;

			switch(save.gameMode)
			{
			case 0:
				handleTouch(tx, ty);
				
				break;
			
			case 1:
				if(resultFade > 0)
					break;
				
				// Without the loss buttons, any touch after the fade leaves the level; with them,
				// sprite 50 continues and sprite 51 exits.
				if(!isFlagged(50))
				{
					finishLevel(false);
				}
				else
				{
					if(GameState.sprites.containsPoint(spriteIds[50], tx, ty))
					{
						app.game.GameState.audio.playSound(R.raw.btn_press);
						app.game.GameState.audio.playSound(R.raw.cg_ge1);
						finishLevel(true);
					}

					if(GameState.sprites.containsPoint(spriteIds[51], tx, ty))
					{
						app.game.GameState.audio.playSound(R.raw.menu_btn);
						finishLevel(false);
					}
				}

				break;
			}
		}
		
		// Every event that reaches this point also goes to handleKeyEvent, which ignores types
		// other than 2.
		handleKeyEvent(inputEvent);
		
		return false;
	}

	/**
	 * In profile mode 1, returns to the menu and shows the purchase alert. Otherwise it opens the
	 * map after a win or when the player declines; continuing after a loss plays video unit 3 and
	 * restarts the level from scratch.
	 */
	public void finishLevel(boolean isContinue)
	{
		if(app.game.GameState.saveData.getSaveData().gameMode == 1)
		{
			InfoScene.instance.tryDismiss(true);
			app.game.GameState.resourceManager.resetToMenu();
			InfoScene.instance.showBuyAlert(2);

			return;
		}
		
		if(save.lifes > 0 || !isContinue)
		{
			app.game.GameState.resourceManager.showMap();
			return;
		}
		
		AdCache.getInstance().playUnit(3);
		
		resetLevel(true);
	}

	/**
	 * Configures Ggen for the profile level, then clears eggs, pause, highlights and result flags.
	 * With newGame false it rebuilds the view from the restored save; with true it resets the
	 * save, grants hatchLimit lives (capped at 5 by addLife) and opens the intro panels.
	 */
	public void resetLevel(boolean newGame)
	{
		Ggen.instance.setLevel(app.game.GameState.saveData.getProfile().level, app.game.GameState.saveData.getSaveData().gameMode == 0);

		pauseTimer = 0;
		enotHold = 0;
		time = 0;

		clearEggs();

		GameState.sprites.visible[spriteIds[38]] = false;
		GameState.sprites.visible[spriteIds[39]] = false;
		GameState.sprites.visible[spriteIds[40]] = false;
		GameState.sprites.alpha[spriteIds[40]] = 0;
		GameState.sprites.visible[spriteIds[41]] = false;
		GameState.sprites.visible[spriteIds[27]] = false;

		setFlag(50, false);
		setFlag(51, false);
		setFlag(28, false);

		updateNestSprites(0);

		if(!newGame)
		{
			// Syncs Ggen's egg count with the restored catches so generation continues where the
			// save left off.
			Ggen.instance.save.eggs = save.eggsCatched;

			for(int i = 0; i < save.lifes; i++)
				GameState.sprites.visible[lifeIds[i]] = true;

			if(save.gameMode == 1)
				endLevel(false);
			else
				startCountdown();

			// A zero-length update places a restored raider at its saved position without moving
			// it.
			updateEnot(0);
		}
		else
		{
			resetSave();

			for(int i = 0; i < Ggen.instance.hatchLimit; i++)
				addLife(false);

			if(app.game.GameState.saveData.getSaveData().gameMode == 0 && app.game.GameState.saveData.getProfile().level == 0)
				advanceIntro();

			if(app.game.GameState.saveData.getSaveData().gameMode == 1 && !introShown)
			{
				InfoScene.instance.reloadLabels(app.game.GameState.strings.getString(45), app.game.GameState.strings.getString(46));
				InfoScene.instance.layout(110, 20, 250, 240);
			}
		}

		selectNest(save.selNest, false);

		// Idle-resets every chicken, which also rewrites each one's field in Ggen's packed
		// chStates.
		for(int i = 0; i < chickenStates.length; i++)
			setChickenState(i, 0, 0);

		texts[0].setIntText(save.goldCatched);
		updateEggCounter();

		GameState.sprites.startAnim(spriteIds[30], 1, 9, 12.0f, 0, 5);
	}
	
	/**
	 * Brightness is min(5f,1)*min(2f,1), so it is 0 at f=0 and full from f=0.5; size grows from
	 * 0.5 at f=0 to 1 at f=1.
	 */
	private void updateStarEmitters(float timeDelta)
	{
		for(int i = 0; i < chickenCount; i++)
		{
			if(stars[i].enabled == false)
				continue;
			
			stars[i].updateParticles(timeDelta, false);
			
			int count = stars[i].getCount();

			for(int j = 0; j < count; j++)
			{
				if(stars[i].visible[j] == false)
					continue;
				
				float f = stars[i].life[j] / stars[i].maxLife[j];
				float alpha = Math.min(f * 5, 1);

				stars[i].widths[j] = 
				stars[i].heights[j] = 0.5f + 0.5f * f;

				stars[i].colors[j * 4 + 0] = alpha * Math.min(f * 2, 1);
				stars[i].colors[j * 4 + 1] = stars[i].colors[j * 4 + 0];
				stars[i].colors[j * 4 + 2] = stars[i].colors[j * 4 + 0];
			}
			
			stars[i].rebuild(true, true, true);
		}
	}
	
	private void updateHearts(float timeDelta)
	{
		for(int i = 0; i < chickenCount; i++)
		{
			if(heartEmitters[i].enabled == false)
				continue;
			
			int count = heartEmitters[i].getCount();
			heartEmitters[i].updateParticles(timeDelta, false);
			
			for(int j = 0; j < count; j++)
			{
				if(heartEmitters[i].visible[j] == false)
					continue;
				
				// Skips particles with no lifetime so f is never computed with a zero divisor.
				if(heartEmitters[i].maxLife[j] <= 0)
					continue;
				
				float f = heartEmitters[i].life[j] / heartEmitters[i].maxLife[j];
				
				// Alpha 4f(1-f) is 0 at both ends of the life and peaks at 1 when f is 0.5; the
				// size grows with f and wobbles by up to 10% through cos(10f).
				heartEmitters[i].colors[j * 4 + 3] = 4 * f * (1 - f);
				
				heartEmitters[i].widths[j] = (0.5f + 0.6f * f) * (0.9f + 0.1f * MathUtil.fastCos(f * 10));
				heartEmitters[i].heights[j] = heartEmitters[i].widths[j];
			}
			
			heartEmitters[i].rebuild(true, true, true);
		}
	}

}
