/*
 * Generates eggs for a farm level and keeps the player's mission and trophy progress. Call
 * setLevel first: it loads per-level parameters from levelTable, or fixed defaults, and resets the
 * run's counters. Each update call adds time, recomputes the egg delay from the eggs laid so far,
 * and, once that delay is reached, rolls a chicken and egg type into save.genEgg, which takeGenEgg
 * hands out once. applyTrophyBonuses rebuilds chickenCount, bonusRate and farmBonus from profile
 * bits; bonusRate only lowers the golden threshold on the next setLevel. Mission flags live in one
 * 64-bit mask split across the profile's missions and reserved1 ints.
 */
package app.game;

import java.io.Serializable;

public class Ggen
{
	public static Ggen instance=null;

	/**
	 * Only indices 0 and 3 to 6 are read, by applyTrophyBonuses, as the amounts for the matching
	 * farm_progress bits.
	 */
	public static final int[] farmBonuses = {
		30,0,0,20,15,20,15,0
	};

	public static final int[] bitMasks = {
		0x01,0x02,0x04,0x08,
		0x10,0x20,0x40,0x80
	};

	// 14 values per level
	public static final float[] levelTable = {
		 0 ,   50 ,    0.88f , 0.4f ,  0 , 0 ,  0 , 3 , 0 , 0 ,  0 , 1 ,  2 ,  0 ,
		 0 ,  100 ,    0.95f , 0.4f ,  4 , 0 ,  0 , 3 , 0 , 0 ,  1 , 0 ,  3 ,  0 ,
		 0 ,  120 ,    1.05f , 0.4f ,  6 , 2 ,  6 , 3 , 0 , 0 ,  0 , 1 ,  4 ,  0 ,
		 0 ,  100 ,    1.15f , 0.5f ,  5 , 2 ,  6 , 3 , 3 , 0 , 10 , 2 ,  5 ,  6 ,
		 2 ,   80 ,    1.4f ,  0.4f ,  6 , 2 ,  7 , 3 , 4 , 0 ,  7 , 1 ,  7 ,  0 ,
		 0 ,   50 ,    1.8f ,  0.7f ,  5 , 0 ,  0 , 3 , 3 , 0 ,  3 , 1 ,  7 ,  0 ,
		 0 ,  160 ,    1.22f , 0.3f ,  8 , 1 ,  8 , 5 , 3 , 0 ,  2 , 2 ,  8 ,  9 ,
		 0 ,  200 ,    1.15f , 0.3f ,  8 , 2 , 15 , 5 , 3 , 0 ,  0 , 0 ,  0 ,  0 ,
		 0 ,  300 ,    1.2f ,  0.4f ,  5 , 3 , 15 , 3 , 3 , 0 ,  0 , 1 , 10 , 11 ,
		 0 ,  200 ,    1.3f ,  0.4f ,  5 , 2 ,  4 , 5 , 3 , 2 ,  6 , 2 , 12 ,  0 ,
		 0 ,   50 ,    2.1f ,  0.45f,  1 , 1 ,  0 , 3 , 5 , 2 ,  1 , 1 , 12 ,  0 ,
		 0 ,  120 ,    1.5f ,  0.3f ,  6 , 2 , 16 , 5 , 3 , 0 ,  0 , 0 , 13 ,  0 ,
		 0 ,  100 ,    1.3f ,  1.3f ,  5 , 3 , 15 , 3 , 2 , 0 ,  3 , 2 , 14 ,  0 ,
		 0 ,  400 ,    1.25f , 0.25f,  5 , 3 , 31 , 3 , 3 , 4 ,  0 , 1 , 15 , 16 ,
		 0 ,  200 ,    1.3f ,  0.6f ,  8 , 1 ,  2 , 4 , 3 , 0 ,  5 , 1 , 17 ,  0 ,
		 2 ,  150 ,    1.5f ,  0.5f ,  6 , 2 ,  7 , 3 , 3 , 0 ,  7 , 2 , 17 ,  0 ,
		 3 ,  200 ,    1.45f , 0.75f,  4 , 3 , 29 , 3 , 3 , 0 ,  4 , 1 , 18 , 19 ,
		 0 ,  200 ,    1.3f ,  0.4f ,  7 , 3 , 31 , 3 , 3 , 0 ,  0 , 0 ,  0 ,  0 ,
		 0 ,  250 ,    1.4f ,  0.4f ,  7 , 1 ,  8 , 5 , 4 , 0 ,  2 , 0 , 20 ,  0 ,
		 0 ,  450 ,    1.5f ,  0.22f,  4 , 3 , 31 , 3 , 2 , 0 ,  0 , 1 , 21 , 22 ,
		 2 ,  120 ,    1.55f , 0.75f,  5 , 3 ,  7 , 3 , 4 , 0 ,  7 , 2 , 23 ,  0 ,
		 0 ,   50 ,    2.1f ,  0.5f ,  1 , 1 ,  0 , 3 , 5 , 0 ,  1 , 1 , 23 ,  0 ,
		 0 ,  350 ,    1.55f , 0.25f,  5 , 3 , 31 , 3 , 1 , 0 , 10 , 0 , 24 ,  0 ,
		 0 ,  120 ,    1.1f ,  2.25f,  4 , 3 , 15 , 3 , 2 , 0 ,  3 , 1 , 25 ,  0 ,
		 0 ,  500 ,    1.4f ,  0.26f,  6 , 3 , 31 , 3 , 4 , 0 ,  0 , 2 , 26 ,  0 ,
		 0 ,  100 ,    1.5f ,  0.3f ,  5 , 3 , 26 , 1 , 4 , 0 ,  0 , 1 , 27 ,  0 ,
		 0 ,  210 ,    1.55f , 0.3f ,  7 , 1 ,  4 , 5 , 3 , 0 ,  6 , 1 , 28 , 29 ,
		 3 ,  240 ,    1.5f ,  0.7f ,  5 , 3 , 29 , 3 , 3 , 0 ,  4 , 2 , 31 ,  0 ,
		 0 ,  250 ,    1.55f , 0.45f,  6 , 1 ,  2 , 5 , 3 , 0 ,  5 , 2 , 30 ,  0 ,
		 2 ,  250 ,    1.65f , 0.3f ,  8 , 2 , 31 , 3 , 3 , 0 ,  7 , 1 , 32 ,  0 ,
		 0 ,  300 ,    1.6f ,  0.24f,  5 , 3 , 31 , 3 , 1 , 0 , 10 , 0 , 32 ,  0 ,
		 0 ,  130 ,    1.05f , 2.5f ,  5 , 3 , 15 , 3 , 3 , 0 ,  3 , 2 , 33 ,  0 ,
		 0 ,  300 ,    1.65f , 0.3f ,  8 , 1 ,  8 , 5 , 3 , 0 ,  2 , 1 , 34 , 35 ,
		 0 ,  100 ,    1.6f ,  0.24f,  5 , 3 , 26 , 1 , 4 , 0 ,  0 , 1 , 36 ,  0 ,
		 0 ,   50 ,    2.15f , 0.55f,  1 , 1 ,  0 , 3 , 5 , 0 ,  1 , 2 , 36 ,  0 ,
		 0 ,  600 ,    1.5f ,  0.22f,  7 , 3 , 31 , 3 , 4 , 0 ,  0 , 1 , 37 , 38 ,
		 3 ,  300 ,    1.4f ,  0.65f,  7 , 3 , 29 , 3 , 3 , 0 ,  4 , 0 , 39 ,  0 ,
		 0 ,  150 ,    2.1f ,  0.22f,  6 , 3 ,  7 , 3 , 4 , 0 ,  3 , 2 , 39 ,  0 ,
		 0 ,  300 ,    1.6f ,  0.25f,  5 , 3 , 31 , 3 , 1 , 0 , 10 , 1 , 40 , 41 ,
		 0 ,  250 ,    1.6f ,  0.3f ,  6 , 1 ,  2 , 5 , 3 , 0 ,  5 , 1 , 42 ,  0 ,
		 0 ,  250 ,    1.55f , 0.3f ,  6 , 1 ,  4 , 5 , 3 , 0 ,  6 , 2 , 42 ,  0 ,
		 0 ,  150 ,    1.2f ,  1.9f ,  6 , 3 , 31 , 3 , 3 , 0 ,  3 , 1 , 43 , 44 ,
		 0 ,  900 ,    1.45f , 0.13f,  6 , 3 , 31 , 3 , 4 , 0 ,  8 , 1 , 45 ,  0 ,
		 0 ,  900 ,    1.45f , 0.13f,  6 , 3 , 31 , 3 , 4 , 0 ,  9 , 2 , 45 ,  0 ,
		 0 ,  100 ,    1.6f ,  0.26f,  5 , 3 ,  0 , 1 , 4 , 0 ,  0 , 0 , 46 ,  0 ,
		 0 ,  200 ,    1.65f , 0.23f,  6 , 3 ,  0 , 2 , 4 , 0 ,  0 , 1 , 47 ,  0 ,
		 0 ,  300 ,    1.65f , 0.22f,  6 , 3 ,  0 , 3 , 4 , 0 ,  0 , 2 , 48 ,  0 ,
		 0 ,  400 ,    1.65f , 0.2f ,  6 , 3 ,  0 , 4 , 4 , 0 ,  0 , 1 , 49 ,  0 ,
		 0 ,  500 ,    1.7f ,  0.14f,  6 , 3 , 30 , 5 , 4 , 0 ,  0 , 2 , 50 ,  0 ,
		 0 , 1000 ,    1.65f , 0.12f,  4 , 4 , 31 , 3 , 3 , 0 ,  1 , 1 ,  0 ,  0 ,
		 0 ,  300 ,    1.5f ,  0.5f , 10 , 3 , 31 , 3 , 4 , 0 ,  0 , 1 ,  0 ,  0 ,
		 0 ,  300 ,    1.5f ,  0.5f ,  7 , 3 , 31 , 3 , 2 , 0 ,  0 , 2 ,  0 ,  0
	};

	/**
	 * Farm-event chance per eligible check; bonusFreqHnt is used in mode 1 and, being 2.0, always
	 * passes Math.random().
	 */
	private static final double bonusFreqNrm = 0.07;
	private static final float bonusFreqHnt = 2.0f;
	private static final float bonusMinTime = 5f;

	/**
	 * Per-run generator state, serializable so a level can be resumed. chStates packs 4 bits per
	 * chicken, and any nonzero nibble blocks that chicken from laying. fegg counts eggs toward the
	 * next golden one and keeps the fractional remainder.
	 */
	public static class SaveData implements Serializable
	{
		private static final long serialVersionUID = 1l;

		public float  curTime       =  0;
		public float  lgt           =  0;
		public int lastChkn       =  0;
		public int genEgg         = -1;
		public int chStates       =  0;
		public int eggs           =  0;
		public float  fegg          =  0;
		public int geggsPassed    =  0;
	}

	public SaveData save = new SaveData();

	public float   eggDelay      = 0.0f;

	private int  currentLevel  = 0;

	public int  chickenCount  = 4;
	public float bonusRate     = 0.0f;
	public int  farmBonus     = 0;

	public int  specialUnlocked=0;


	public int  hatchLimit    = 0;

	public float goldenThreshold = 10;
	public int baseMultiplier  = 1;

	/**
	 * Mode 2 cycles chickens in order; other modes pick them at random.
	 */
	private int  mode            = 0;
	private int  goldenInterval  = 2;
	private int  specialCount    = 1;
	private int[]specialChoices = new int[5];

	private float tickTimer = 0;


	public static void createInstance()
	{
		instance = new Ggen();
	}

	/**
	 * Returns the chicken index plus 100 times the egg kind: 0 normal, 1 golden, 2 to 6 special.
	 * Chicken 2 laying golden gives 102; with special choice 4 it gives 402. A blocked chicken
	 * yields -1, becomes lastChkn and is not counted as an egg.
	 */
	private int rollChicken()
	{
		int chicken;

		if (mode == 2)
		{
			chicken = (save.lastChkn + 1) % chickenCount;
		}
		else
		{
			int rnd = (int)(Math.random()*4096);
			chicken = rnd % chickenCount;
			// A random pick equal to the last chicken moves to the next one, so with two or more
			// chickens the same one never lays twice in a row.
			if (save.lastChkn == chicken)
			{
				chicken++;
				chicken %= chickenCount;
			}
		}

		if (((save.chStates >> (4*chicken))&0xF)!=0)
		{
			save.lastChkn = chicken;
			return -1;
		}

		int specialRoll = 0;
		save.eggs++;
		save.fegg++;
		// A threshold of 0, as in row 0, disables golden eggs. Subtracting the threshold keeps the
		// remainder: with 5.714, the sixth egg is golden and fegg drops to about 0.29.
		if(goldenThreshold!=0)
		{
			if(save.fegg >= goldenThreshold)
			{
				save.geggsPassed++;
				specialRoll = 1;
				// Every goldenInterval-th golden egg is swapped for a special kind drawn from
				// specialChoices.
				if(goldenInterval != 0 && specialCount>0)
				{
					if(save.geggsPassed % goldenInterval == 0)
					{
						int specialRnd = (int)(Math.random()*4096);
						specialRoll = specialChoices[(specialRnd)%specialCount];
					}
				}
				save.fegg -= goldenThreshold;
		}	}

		save.lastChkn = chicken;

		return chicken + specialRoll*100;
	}

	/**
	 * eggDelay = 1.01 / (curdiv + sqrt(1 + curmul*eggs) - 1). For row 0 (0.88, 0.004), 0 eggs
	 * gives about 1.15 s and 250 eggs gives 1.01/1.294, about 0.78 s. Level -1 uses a fixed curve:
	 * 1.45 and 0.00072.
	 */
	private void updateEggDelay()
	{
		float curdiv, curmul, amount;
		if(currentLevel == -1)
		{
			curdiv  = 1.45f;
			curmul  = 0.72f *0.001f;
			amount = save.eggs ;
		}
		else
		{
			curdiv = levelTable[currentLevel*14 +  2 ];
			curmul = levelTable[currentLevel*14 +  3 ] *0.01f;
			amount = save.eggs       ;
		}
		eggDelay = 1.01f / (curdiv + (float)Math.pow(1.0+curmul*amount , 0.5f) -1.0f);
	}

	/**
	 * Must run before update, since updateEggDelay indexes levelTable with currentLevel.
	 * geggsPassed and chStates are not reset here.
	 */
	public void setLevel(int level, boolean trophyboosts)
	{
		save.curTime  = 0;
		save.lgt      = 0;

		save.lastChkn  =  0;
		save.genEgg    = -1;
		save.eggs      =  0;
		save.fegg     =  0;

		specialCount = 0;
		currentLevel = level;

		int specmask = 31;

		// Without trophy boosts, currentLevel becomes -1, which selects the fixed delay curve and
		// makes getStartBonus return 0.
		if (trophyboosts == false)
		{
			mode             =  0;
			goldenThreshold  =  6;
			baseMultiplier   =  4;
			goldenInterval   =  3;

			hatchLimit       =  3;

			currentLevel     = -1;
		}
		else
		{
			mode             = (int)levelTable[currentLevel*14 + 0 ];
			goldenThreshold  = (int)levelTable[currentLevel*14 + 4 ];
			baseMultiplier   = (int)levelTable[currentLevel*14 + 8 ];
			goldenInterval   = (int)levelTable[currentLevel*14 + 5 ];

			hatchLimit       = (int)levelTable[currentLevel*14 + 7 ];
			specmask         = (int)levelTable[currentLevel*14 + 6 ];
		}

		// Bits 0 to 4 of the mask map to special kinds 2 to 6. Mask 6 gives choices 3 and 4, and
		// mask 31 gives all five, which fits specialChoices.
		for (int i=0; i<5; i++)
		{
			if ((specmask >> i)%2==1)
			{
				specialChoices[specialCount] = i + 2;
				specialCount++;
			}
		}

		// The bonus rate lowers the threshold: 6*100/(100+20) = 5 eggs per golden egg.
		if(goldenThreshold > 0)
		{
			goldenThreshold *= 100;
			goldenThreshold /= 100.0f+bonusRate;
		}
	}

	public int getMode()
	{
		return mode;
	}

	public int getStartBonus()
	{
		if(GameState.saveData.getSaveData().gameMode == 0 && currentLevel != -1)
		{
			return (int)levelTable[currentLevel*14+1];
		}
		return 0;
	}

	/**
	 * Returns -1 when no egg is pending. The next roll in update overwrites an egg that was not
	 * taken.
	 */
	public int takeGenEgg()
	{
		int genegg = save.genEgg;
		save.genEgg = -1;
		return genegg;
	}

	/**
	 * Rebuilds every value from zero, so repeated calls do not stack. checkTrophies(true) first
	 * recomputes all trophy bits from the stats.
	 */
	public void applyTrophyBonuses()
	{
		chickenCount = 4;
		bonusRate    = 0;
		farmBonus    = 0;

		int tropParam;
		DataHolder.SaveDataProfile sap = GameState.saveData.getProfile();
		int farm_progress = GameState.saveData.getProfile().farm_progress;
		checkTrophies(true);
		sap.trophy = (sap.trophy&0x3f);
		tropParam = sap.trophy;

		if ((tropParam  & 0x01)!=0)
		{
			bonusRate += 5;
		}

		if ((tropParam & 0x04)!=0)
		{
			bonusRate += 10;
		}

		if ((tropParam & 0x20)!=0)
		{
			bonusRate += 5;
		}

		if ((tropParam & 0x02)!=0)
		{
			farmBonus += 5;
		}
		if ((tropParam & 0x10)!=0)
		{
			farmBonus += 10;
		}


		if ((farm_progress & 0x02)!=0)
		{
			chickenCount = 5;
		}
		// Checked after the 0x02 bit, so 6 chickens wins when both bits are set.
		if ((farm_progress & 0x04)!=0)
		{
			chickenCount = 6;
		}

		if ((farm_progress & 0x20)!=0)
		{
			bonusRate += farmBonuses[5];
		}

		if ((farm_progress & 0x40)!=0)
		{
			bonusRate += farmBonuses[6];
		}

		if ((farm_progress & 0x01)!=0)
		{
			farmBonus += farmBonuses[0];
		}

		if ((farm_progress & 0x08)!=0)
		{
			farmBonus += farmBonuses[3];

		}

		if ((farm_progress & 0x10)!=0)
		{
			farmBonus += farmBonuses[4];
		}
		if ((farm_progress & 0x80)!=0)
		{
			specialUnlocked = 1;
		}


		// The last two decimal digits go to farmBonus and the rest to bonusRate: 1207 adds 7 and
		// 12. Only farmBonus is capped at 100.
		farmBonus += sap.extraRatesSpecial %100;
		bonusRate += sap.extraRatesSpecial /100;
		if(farmBonus > 100) farmBonus = 100;

		// start bonus of the last two levels grows with special missions
		levelTable[50*14+1] = 300 + 120.0f*(sap.missionsSpecial /100);
		// Integer division splits missionsSpecial: 203 gives row 50 a start bonus of 540 and row
		// 51 a start bonus of 660.
		levelTable[51*14+1] = 300 + 120.0f*(sap.missionsSpecial %100);

	}

	/**
	 * Joins missions (low 32 bits) and reserved1 (high 32 bits), sets the bit, then splits them
	 * back. Position 35 sets bit 3 of reserved1. Masking each int with 0xFFFFFFFFL stops sign
	 * extension from filling the high half.
	 */
	public void setMissionBit(int position)
	{
		long value = 1;
		long tmp = 0;
		DataHolder.SaveDataProfile sap =  GameState.saveData.getProfile();
		tmp = sap.missions;
		tmp &= 0xFFFFFFFFl;
		long tmp2 = sap.reserved1;
		tmp2 &= 0xFFFFFFFFl;
		tmp2 <<= 32;
		tmp |= tmp2;
		tmp |= (value << position);
		sap.missions = (int)(tmp & 0xFFFFFFFF);
		sap.reserved1 = (int)((tmp >> 32) & 0xFFFFFFFF);
	}

	public void clearMissionBit(int position)
	{
		long value = 1;
		long tmp = 0;
		DataHolder.SaveDataProfile sap =  GameState.saveData.getProfile();
		tmp = sap.missions;
		tmp &= 0xFFFFFFFFl;
		long tmp2 = sap.reserved1;
		tmp2 &= 0xFFFFFFFFl;
		tmp2 <<= 32;
		tmp |= tmp2;
		tmp = tmp & (~(value << position) );
		sap.missions = (int)(tmp & 0xFFFFFFFF);
		sap.reserved1 = (int)((tmp >> 32) & 0xFFFFFFFF);
	}


	public void update(float delta)
	{
		save.curTime  += delta;
		save.lgt      += delta;

		updateEggDelay();

		// Produces at most one egg per call even if delta spans several delays. The leftover time
		// carries into the next call.
		if(save.lgt >= eggDelay)
		{
			save.lgt -= eggDelay;
			save.genEgg = rollChicken();
		}
		tickTimer+=delta;
	}

	/**
	 * Needs specialUnlocked and at least 5 s since the last check. A success sets the timer to -8,
	 * so the next try comes 13 s later. A miss resets it to 0.
	 */
	public boolean tryFarmEvent()
	{
		if(specialUnlocked == 0)
		{
			return false;
		}
		if(tickTimer < bonusMinTime)
		{
			return false;
		}
		else
		{
			double chance;
			if(this.mode == 1)
				chance = bonusFreqHnt;
			else
				chance = bonusFreqNrm;
			if(Math.random() < chance)
			{
				tickTimer = -8;
				return true;
			}
			else
				tickTimer = 0;
		}
		return false;
	}

	// With onlyUpdateBits all trophy bits are rebuilt; otherwise the first newly earned trophy bit is returned.
	public int checkTrophies(boolean onlyUpdateBits)
	{
		DataHolder.SaveDataProfile sap =  GameState.saveData.getProfile();
		if(onlyUpdateBits)
			sap.trophy = 0;


		if((sap.trophy &(0x1)) ==0x0 && (sap.farm_progress &0xff) ==0xff)
		{
			sap.trophy |= 0x01;
			if(!onlyUpdateBits) return 1;
		}

		if((sap.trophy &(0x2)) ==0x0 && sap.total_eggs >= 30000)
		{
			sap.trophy |= 0x02;
			if(!onlyUpdateBits) return 2;
		}

		if((sap.trophy &(0x4)) ==0x0 && sap.total_goldeggs >= 10000)
		{
			sap.trophy |= 0x04;
			if(!onlyUpdateBits) return 4;
		}

		if((sap.trophy &(0x10)) ==0x0 && sap.total_coon >= 1000)
		{
			sap.trophy |= 0x10;
			if(!onlyUpdateBits) return 16;
		}

		if((sap.trophy &(0x20)) ==0x0 && sap.total_rooster >= 500)
		{
			sap.trophy |= 0x20;
			if(!onlyUpdateBits) return 32;
		}

		if((sap.trophy &(0x8)) ==0x0 && sap.agility_max >= 777)
		{
			sap.trophy |= 0x08;
			if(!onlyUpdateBits) return 8;
		}
		return 0;
	}

	/**
	 * The baseMultiplier parameter hides the field. In gameMode 1 only the best of
	 * score+5*baseMultiplier is kept. Otherwise types below 50 set a mission bit, and 50 and 51
	 * add to the hundreds and units of missionsSpecial. applyTrophyBonuses then refreshes the
	 * bonuses and the start bonus of the last two rows.
	 */
	public void onEggCollected(int typeId, int score, int baseMultiplier)
	{
		if(GameState.saveData.getSaveData().gameMode == 1){
			int avgPoints = score + (5*baseMultiplier);
			if(avgPoints > GameState.saveData.getProfile().total_score){
				GameState.saveData.getProfile().total_score = avgPoints;
			}
			return;
		}

		DataHolder.SaveDataProfile sap =  GameState.saveData.getProfile();

		sap.gold_eggs += baseMultiplier;
		if(typeId < 50){
			setMissionBit(typeId);
		}
		else if(typeId == 50){
			sap.missionsSpecial += 100;
		}
		else if(typeId == 51){
			sap.missionsSpecial += 1;
		}
		applyTrophyBonuses();
	}

	public void onPlayerAction(int typeId)
	{
	}

	/**
	 * Reads the same 64-bit mask as setMissionBit and tests the lowest bit after shifting.
	 */
	public boolean isMissionDone(int position)
	{
		DataHolder.SaveDataProfile sap =  GameState.saveData.getProfile();
		long tmp=sap.missions;
		tmp&=0xFFFFFFFFL;
		long tmp2=sap.reserved1;
		tmp2&=0xFFFFFFFFL;
		tmp2<<=32;
		tmp|=tmp2;
		tmp>>=position;
		if(tmp%2==0)return false;
		return true;
	}
}
