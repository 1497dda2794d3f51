/*
 * Runs both the field map, where a party of up to three members walks between tiles, and the
 * turn-based battle against up to six enemies. On the field, handleMove and handleKeyPressed move
 * the party in pixels, start tile scripts through eventTrack when a cell is entered or faced, and
 * count down to random encounters, while paint draws the map with depth-sorted sprites and party
 * icons. spawnWave fills the enemies and hands off through game.nextScreen; loadStageMap then
 * loads the backdrop and enters mode 20. In battle, tick fills turn gauges, handleSoftKey reads
 * the menus, changeMode applies each action as its mode is entered, and render and drawMode draw
 * the result. saveState and loadState persist the party, slot tables and position through SaveData
 * keys.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle {

	/**
	 * drawUnit and drawUnitIcon draw through this so they can pass a flip manipulation; this class
	 * never assigns it, so it must be set before paint runs.
	 */
	public DirectGraphics directGraphics;

	/**
	 * reset starts it at 100; endBattle adds the wave's summed enemy maxMp on a win.
	 */
	public int energy;
	/**
	 * Party position on the field map in pixels; dividing by 16 gives the cell, so (72, 56) is
	 * cell (4, 3).
	 */
	public int pixelX;
	public int pixelY;

	/**
	 * Current stage id; it picks the stage's stream frame in loadStage and indexes the per-stage
	 * slotTypes and slotFlags entries.
	 */
	public byte activeSlot;
	/**
	 * Keypad digit of the walking direction (2 up, 4 left, 6 right, 8 down), set from key - 48 in
	 * handleMove.
	 */
	public byte facing;
	public byte selectedUnit;
	/**
	 * 1 after a win and 0 after a loss or escape; spawnWave uses 0 to give the next wave's enemies
	 * full gauges.
	 */
	public byte battleResult;
	/**
	 * Bits 0-2 choose which party icons paint draws; any value above 15 also blocks field input in
	 * handleKeyPressed and handleMove.
	 */
	public byte state;
	/**
	 * Bit i is set when party member i is in the group; reset sets 7 for all three.
	 */
	public byte unitMask;
	/**
	 * Steps left before encounters are rolled; handleMove decrements it while above 1 and refills
	 * it from maxTurns after an encounter.
	 */
	public byte levelIndex;
	public byte maxTurns;

	/**
	 * 64 item slots holding item ids; allocateSlot treats any value below 3 as a free slot.
	 */
	public byte[] slotState;
	/**
	 * Per-stage script id: loadStage starts tileTrack with slotTypes[activeSlot].
	 */
	public byte[] slotTypes;
	/**
	 * Per-stage bitmask of up to 32 object flags, written by setSlotState and read by setSlotInfo
	 * so objects keep their state across stage loads and saves.
	 */
	public int[] slotFlags;

	/**
	 * Last cell the party stood in; update compares the current cell with it so a tile event fires
	 * once per cell change.
	 */
	public byte cursorX;
	public byte cursorY;
	/**
	 * loadStage sets it to 1, and clampCamera does nothing while it is 0.
	 */
	public byte ready;
	/**
	 * Offset between object slot indexes and script ids: eventTrack starts script i + idBase, and
	 * setSlotInfo subtracts it again.
	 */
	public byte idBase;
	/**
	 * Map id handed to spawnWave for random encounters rolled in handleMove.
	 */
	public byte encounterMap;

	/**
	 * Unit spawn rules: [type, minLevel, maxLevel].
	 */
	public byte[] kindTable;
	/**
	 * minTable and maxTable are parallel to kindTable and filled by addSlot; a kind of 0 marks an
	 * empty rule.
	 */
	public byte[] minTable;
	public byte[] maxTable;

	/**
	 * Walking frame counter cycling 0-3 while moving; 5 marks standing, and paint uses animFrame
	 * >> 1 as a frame offset.
	 */
	public int animFrame;

	public SpriteBank mapSprites;
	public SpriteBank tileImages;
	public SpriteBank unitImages;
	/**
	 * Field map of the current stage, rebuilt by each loadStage call.
	 */
	public TileMap battleMap;
	public Image hudImage;
	public Image digitsImage;

	public Unit[] units;
	public Unit[] enemies;

	/**
	 * Current battle mode; changeMode, tick, drawMode and handleSoftKey all switch on it.
	 */
	private int mode;

	public GameScreen game;

	public ScriptRunner tileTrack;
	public ScriptRunner eventTrack;

	// Tile command script execution context.
	private int stageId;
	private int tileX;
	private int tileY;
	/**
	 * Passed to loadStage as its unitType, which replaces facing unless it is 0.
	 */
	private int branchId;

	/**
	 * Set by requestStage and refreshCell; handleMove swallows the next successful encounter roll
	 * while it is true and clears it after each key.
	 */
	private boolean pendingCard = false;

	/**
	 * Battle backdrop map, cached across battles and reloaded only when loadedLevelId changes.
	 */
	private TileMap dungeonMap;
	private int loadedLevelId = -1;
	/**
	 * Map id from spawnWave that loadStageMap loads as the backdrop.
	 */
	private int warpLevelDelta;

	/**
	 * Bit i is set while enemy i is alive in the battle; 0 makes tick end the battle as won.
	 */
	private int enemyMask;
	/**
	 * Who is acting: a party index in the player modes and an enemy index in modes 10, 17 and 19.
	 */
	private int actorIndex;
	/**
	 * Meaning depends on mode: an enemy index in 2 and 9, a party index in 3, 4 and 19, -1 for
	 * every target, and a bitmask of party members during modes 6 and 8 for skills aimed at the
	 * party.
	 */
	private int targetIndex;
	/**
	 * Ticks since the current mode began; tick increments it and drawing code uses it for bobbing,
	 * rising numbers and shakes.
	 */
	private int eventTick;
	/**
	 * Value passed to fillBackground during skill flashes, built by changeMode in mode 8.
	 */
	private int moneyValue;
	/**
	 * Set to 12 in mode 8 and counted down once per render; odd values draw the fillBackground
	 * flash instead of the backdrop, and tick waits for 0.
	 */
	private int shakeTimer;
	/**
	 * True only for randomly rolled waves; it allows escape in mode 1 and changes how drawMode
	 * clips the command image.
	 */
	private boolean canEscape;

	/**
	 * Object table of the stage: slotValid 1 fires when the party steps onto the cell and 2 when
	 * it faces the cell; bit 0 of slotFlag disables the object.
	 */
	public byte[] slotValid;
	public byte[] slotX;
	public byte[] slotY;
	public byte[] slotFlag;

	/**
	 * Paint frames left for the current message; see setMessage.
	 */
	private int messageTimer;
	private String message;

	public TextPages bodyText;

	/*
	 * UI widgets.
	 */

	private boolean dialogActive;
	/**
	 * Set by the cancel key; drawDialog draws one more frame and then closes the dialog.
	 */
	private boolean dialogClosing;
	private int textSegment;
	/**
	 * Index of the dialog page being shown; each page holds two wrapped lines.
	 */
	private int visibleLines;
	/**
	 * Number of dialog pages: (wrapped lines + 1) / 2.
	 */
	private int lineCount;
	private int nameId;
	private String detailText;
	/**
	 * Element 0 is the number of wrapped lines and each later element the character length of one
	 * line; drawDialog sums them to find each line's start.
	 */
	private byte[] pageOffsets;

	/*
	 * Constructor.
	 */

	public Battle(GameScreen game) {
		// Only scripts, units and fixed-size tables are built here; the sprite banks, images and
		// maps are not assigned in this class except battleMap and dungeonMap, which later loads
		// create.
		this.game = game;
		
		tileTrack = new ScriptRunner(this);
		eventTrack = new ScriptRunner(this);
		units = new Unit[3];
		for (int i = 0; i < 3; ++i)
			units[i] = new Unit(this);
		enemies = new Unit[6];
		for (int i = 0; i < 6; ++i)
			enemies[i] = new Unit(this);
		
		slotValid = new byte[32];
		slotX = new byte[32];
		slotY = new byte[32];
		slotFlag = new byte[32];
		
		slotState = new byte[64];
		slotTypes = new byte[64];
		slotFlags = new int[64];
		
		kindTable = new byte[4];
		minTable = new byte[4];
		maxTable = new byte[4];
	}
	
	/*
	 * Item methods.
	 */
	
	/**
	 * Allocates a free item slot.
	 * @param state new slot state
	 * @return slot index
	 */
	public final int allocateSlot(int state) {
		// Takes the lowest slot whose value is below 3, so values 0-2 count as free and can be
		// overwritten; it returns -1 when every slot holds 3 or more.
		for (int i = 0; i < 64; ++i)
			if (slotState[i] < 3) {
				slotState[i] = (byte)state;
				return i;
			}
		return -1;
	}
	
	/**
	 * Deallocates an item slot by state.
	 * @param state slot state to free
	 * @return slot index that was freed
	 */
	public final int releaseSlot(int state) {
		// Only the lowest-index match is cleared; other slots with the same value stay.
		for (int i = 0; i < 64; ++i) {
			if (slotState[i] == state) {
				slotState[i] = 0;
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Counts how many items are in a given state, including
	 * the ones equipped by party members.
	 * @param state state to count
	 * @return count
	 */
	public final int countSlot(int state) {
		// Counts slot entries and the three equip slots of each member in unitMask; members
		// outside the group are not counted.
		int n = 0;
		
		for (int i = 0; i < 64; ++i) {
			if (slotState[i] == state)
				++n;
		}
		
		for (int i = 0; i < 3; ++i)
			if ((unitMask & (1 << i)) != 0)
				for (int j = 0; j < 3; ++j)
					if (units[i].equipSlots[j] == state)
						++n; 
		
		return n;
	}
	
	public final void setSpeed(boolean flag) {
		// Only picks the next screen, 1 or 19; tick calls it with false when no group member is
		// alive.
		game.nextScreen = flag ? 1 : 19;
	}
	
	/*
	 * Method controlling which mode is to be executed.
	 */
	
	private void changeMode(int nextMode) {
		// mode is stored first so drawMode and tick see the new mode; each case only does the
		// setup for entering that mode.
		mode = nextMode;
		
		switch (mode) {
		case 1:
			units[actorIndex].battleState = 35;
			return;
			
		// Picks the lowest set bit of enemyMask: with mask 0b010100 two zero bits are shifted out
		// and targetIndex becomes 2. A zero mask leaves targetIndex unchanged.
		case 2: {
			// Select the first living enemy.
			int mask = enemyMask;
			int bit = 0;
			for (; mask > 0; mask >>= 1) {
				if ((mask & 0x1) == 1) {
					targetIndex = bit;
					return;
				}
				++bit;
			}
			return;
		}

		case 3:
			// Skill rows are 7 bytes: [0] kind, [3] MP cost, [4] power bonus, [5] side (negative
			// for enemies, positive for the party, absolute value 1 for a single target) and [6]
			// effect byte. Enemy-side skills start on the first living enemy.
			if (Unit.skillTable[game.listIndex * 7 + 5] < 0) {
				int mask = enemyMask;
				int bit = 0;
				for (; mask > 0; mask >>= 1) {
					if ((mask & 0x1) == 1) {
						targetIndex = bit;
						return;
					}
					++bit;
				}
				return;
			}
			break;

		case 4:
			return;

		// Resolves a skill: on enemies, kind 0 hits with attack plus bonus and other kinds apply
		// magic plus bonus, on one target or, with targetIndex -1, on all six; on the party,
		// targetIndex is a bitmask and each marked member gets applyEffect of minus the bonus.
		case 6: {
			eventTick = 0;
			shakeTimer = 0;
			byte add = Unit.skillTable[game.listIndex * 7 + 4];
			game.secondaryBlinker.start();
			if (Unit.skillTable[game.listIndex * 7 + 5] < 0) {
				if (Unit.skillTable[game.listIndex * 7 + 0] == 0) {
					if (targetIndex >= 0) {
						enemies[targetIndex].takeHit(units[actorIndex].attack + add);
						return;
					}
					for (int i = 0; i < 6; ++i)
						enemies[i].takeHit(units[actorIndex].attack + add);
					return;
				}
				if (targetIndex >= 0) {
					enemies[targetIndex].applyEffect(units[actorIndex].magic
							+ add);
					return;
				}
				for (int i = 0; i < 6; ++i)
					enemies[i].applyEffect(units[actorIndex].magic + add);
				return;
			}
			for (int i = 0; i < 3; ++i)
				if ((targetIndex & (1 << i)) != 0) {
					units[i].applyEffect(-add);
				}
			return;
		}

		case 7:
			eventTick = 0;
			break;

		case 8: {
			eventTick = 0;
			// Each 2-bit field of the effect byte scales to 0, 85, 170 or 255 in its own byte,
			// since 21760 is 85 << 8 and 5570560 is 85 << 16. For fx 0x2D: 1 * 85 + 3 * 21760 + 2
			// * 5570560 = 0xAAFF55.
			int fx = 0xff & Unit.skillTable[game.listIndex * 7 + 6];
			
			moneyValue = (fx & 3) * 85
					+ ((fx & 12) >> 2) * 21760
					+ ((fx & 48) >> 4) * 5570560;
			
			shakeTimer = 12;
			units[actorIndex].battleState = 2;
			// Enemy-side kind 0 skills leave enemy states alone here; other enemy-side skills set
			// the targets to state 49, which drawEnemy bobs up and down.
			if (Unit.skillTable[game.listIndex * 7 + 5] < 0) {
				if (Unit.skillTable[game.listIndex * 7 + 0] == 0) {
					return;
				}
				if (targetIndex < 0) {
					for (int i = 0; i < 6; ++i)
						enemies[i].battleState = 49;
					return;
				}
				enemies[targetIndex].battleState = 49;
				return;
			}
			// For an all-party skill, targetIndex becomes a mask of group members, where kind 3
			// keeps only fallen members and kind 2 only living ones. With unitMask 7, kind 2 and
			// member 1 down, the mask is 0b101.
			if (targetIndex < 0) {
				targetIndex = 0;
				for (int i = 0; i < 3; ++i)
					if ((unitMask & (1 << i)) != 0
							&& (Unit.skillTable[game.listIndex * 7 + 0] != 3 || units[i].hp <= 0)
							&& (Unit.skillTable[game.listIndex * 7 + 0] != 2 || units[i].hp > 0))
						targetIndex |= (1 << i);
				return;
			}
			// Turns a single party index into a bit so modes 6 and tick can treat every party
			// target as a mask: index 2 becomes 4.
			targetIndex = 1 << targetIndex;
			return;
		}

		// Plain attack: the hit lands as the mode is entered and tick waits 6 ticks before moving
		// on.
		case 9:
			game.secondaryBlinker.start();
			enemies[targetIndex].takeHit(units[actorIndex].attack);
			eventTick = 0;
			return;

		case 10:
			return;

		case 16:
			return;

		case 17:
			eventTick = 0;
			return;

		case 18:
			return;

		case 19:
			// An enemy with both attack and magic chooses one by the low bit of a random number.
			// Otherwise, a positive attack means a hit and anything else an effect.
			if (enemies[actorIndex].attack != 0 && enemies[actorIndex].magic != 0) {
				if ((GameScreen.randomPositive() & 1) == 0)
					units[targetIndex].takeHit(enemies[actorIndex].attack);
				else
					units[targetIndex].applyEffect(enemies[actorIndex].magic);
			} else if (enemies[actorIndex].attack > 0) {
				units[targetIndex].takeHit(enemies[actorIndex].attack);
			} else {
				units[targetIndex].applyEffect(enemies[actorIndex].magic);
			}
			eventTick = 0;
			return;

		case 20:
			return;
			
		case 21:
			return;
			
		case 35:
			return;
			
		case 36:
			return;

		default:
			break;
		}
	}
	
	/*
	 * General methods.
	 */
	
	/**
	 * Resets to a new game, supplying default values for flags,
	 * player party, equipment and starting location.
	 */
	public final void reset() {
		// loadStage inside this method sets state to 0, so the final state |= 0x10 leaves exactly
		// 0x10 and field input blocked.
		loadedLevelId = -1;
		selectedUnit = 0;
		unitMask = 7;
		facing = 2;
		energy = 100;
		battleResult = 1;
		levelIndex = 0;
		// Fresh arrays drop every item, stage script id and object flag of the previous game;
		// slots 0-2 are then seeded with starting items.
		slotFlags = new int[64];
		slotTypes = new byte[64];
		slotState = new byte[64];
		slotState[0] = 42;
		slotState[1] = 42;
		slotState[2] = 43;

		for (int i = 0; i < 3; ++i)
			units[i].setLevel(i, 1, true);

		units[0].equipSlots[0] = 3; // Equip slots.
		units[0].equipSlots[1] = 21;
		units[0].equipSlots[2] = 31;
		units[1].equipSlots[0] = 4;
		units[1].equipSlots[1] = 21;
		units[1].equipSlots[2] = 32;
		units[2].equipSlots[0] = 5;
		units[2].equipSlots[1] = 21;
		units[2].equipSlots[2] = 32;

		// Starts at stage 1, cell (4, 3), whose pixel center is (72, 56), facing 2.
		loadStage(1, 0x4, 0x3, 0x48, 0x38, 2);

		// -1 differs from every real cell, so the first update treats the start cell as newly
		// entered and fires its tile event.
		cursorX = -1;
		cursorY = -1;

		units[0].mapFrame = 0x9;

		state |= 0x10;
	}

	public final void requestStage(int stageId, int tileX, int tileY, int branchId) {
		// Only records the target; refreshCell performs the load with these values.
		pendingCard = true;
		
		// Record arguments.
		this.stageId = stageId;
		this.tileX = tileX;
		this.tileY = tileY;
		this.branchId = branchId;
		
		game.nextScreen = 17;
	}

	public final void refreshCell() {
		// Loads a stage at a specific cell. (the cell is then at
		// the center of the screen)
		loadStage(stageId, tileX, tileY, (tileX << 4) + 8,
				(tileY << 4) + 8, branchId);
		// Set again so the first random encounter rolled after arriving is skipped.
		pendingCard = true;
		game.nextScreen = 16;
	}

	private void loadStage(int id, int cursorX, int cursorY, int pixelX,
			int pixelY, int unitType) {
		// The parameters cursorX and cursorY shadow the fields until they are copied below.
		mapSprites.clearCache();
		activeSlot = (byte) id;
		// Encounter rules of the previous stage are dropped; addSlot refills kindTable.
		kindTable = new byte[4];
		slotValid = null;
		slotValid = new byte[32];
		battleMap = null;
		
		// Load the stage, tile set and tile scripts of the stage.
		
		DataInputStream dataIn = tileImages.seekFrame(0 + (activeSlot - 1) * 3);
		battleMap = new TileMap(dataIn, mapSprites);
		ScriptRunner.loadScripts(dataIn);
		tileTrack = null;
		eventTrack = null;
		tileTrack = new ScriptRunner(this);
		eventTrack = new ScriptRunner(this);

		// Load the dialog text.
		bodyText = null;
		bodyText = new TextPages(dataIn);

		tileImages.release();

		battleMap.posX = 0;
		battleMap.posY = 0;

		message = null;
		// Starts the stage's script from its per-stage id; eventTrack is marked ended so no object
		// script runs on arrival.
		tileTrack.start(slotTypes[activeSlot]);
		eventTrack.ended = true;
		state = 0;

		this.cursorX = (byte) cursorX;
		this.cursorY = (byte) cursorY;
		this.pixelX = pixelX;
		this.pixelY = pixelY;
		// A unitType of 0 keeps the current facing.
		this.facing = unitType == 0 ? this.facing : (byte) unitType;

		// Standing frame.
		animFrame = 5;
		// Scrolls so the given cell sits in the middle of the view.
		battleMap.setScroll(
				cursorX - (TileMap.viewCols >> 1),
				cursorY - (TileMap.viewRows >> 1));

		dialogActive = false;
		ready = 1;
	}

	/**
	 * Glyphs are 5x7 cells in digitsImage spaced 4 px apart, with char - 48 giving the digit. A
	 * filled box len * 4 + 1 wide is centered on x, so 123 gets width 13 and starts at x - 6.
	 * Callers pass Math.abs, so only digits reach it.
	 */
	private void drawNumber(Graphics g, int number, int x, int y, int color) {
		String numStr = number + "";
		int numLen = numStr.length();
		int strWidth = numLen * 4 + 1;
		int tx = x - (strWidth >> 1);

		g.setColor(color);
		g.fillRect(tx, y, strWidth, 7);

		for (int i = 0; i < numLen; ++i) {
			GameScreen.drawClippedImage(g, digitsImage, tx, y, (numStr
					.charAt(i) - 48)
					* 4, 0, 5, 7);
			tx += 4;
		}
	}

	private void drawMarker(Graphics g, int x, int y) {
		// Drawn when an action does 0 damage; it takes a 17x7 region at x 40 of the same strip,
		// where ten 4-px digit cells end.
		GameScreen.drawClippedImage(g, digitsImage, x - 8, y, 40, 0,
				17, 7);
	}

	/*
	 * Rendering methods.
	 */

	public final void paint(Graphics g) {
		// Three passes follow: mark visible plain sprites, draw them in depth order with party
		// icons slotted between, then draw overlay sprites (bit 64) on top.
		battleMap.drawWrapped(g); // Draw the stage.

		int originX = battleMap.toScreenX(0); // x screen pos of 0, 0
		int originY = battleMap.toScreenY(0); // y screen pos of 0, 0

		int index; // index (s) of the sprite
		int ps; // position on screen of the current sprite

		// The local mask hides the field; only its low three bits matter to the icon loops.
		int unitMask = this.state;

		// If arranging, paint the current unit too (not in the
		// tile layer),
		// at the selected location and using the selected facing.

		if (this.state < 16) {
			unitMask |= 1 << selectedUnit;
			// 33820672 = 02040800
			// set hit state depending on current facing.
			this.units[selectedUnit].mapFrame = (byte) ((33820672 >> (3 * facing) & 7) * 3
					+ (animFrame >> 1) + (facing == 6 ? 32 : 0));
		}

		// mapX and mapY of the selected unit hold its field pixel position, which the depth
		// sort compares with sprite bottoms.
		this.units[selectedUnit].mapX = this.pixelX;
		this.units[selectedUnit].mapY = this.pixelY;

		// Calculate map bounds.

		int sectionA = battleMap.scrollY * 16;
		int sectionB = (battleMap.scrollY + TileMap.viewRows) * 16;
		int sectionC = battleMap.scrollX * 16;
		int sectionD = (battleMap.scrollX + TileMap.viewCols) * 16;

		int index0;
		int index1;
		int temp1;
		int i0;

		for (index = 0; index < battleMap.spriteCount; ++index) {
			index1 = battleMap.spriteState[index];

			// Bit 0 set means not pending; it is cleared below only for sprites that pass every
			// cull.
			battleMap.spriteMask[index] |= 1;

			if (index1 < 0)
				continue;
			if ((battleMap.spriteMask[index] & 64) == 64)
				continue;

			// map cell * 16 + sprite height
			i0 = battleMap.spriteY[index] * 16 + 16
					+ TileMap.tableB[index1];

			if (i0 <= sectionA)
				continue;

			i0 -= this.mapSprites.frameHeight(index1 + 0);
			if (i0 >= sectionB)
				continue;

			index0 = battleMap.spriteX[index];
			i0 = this.mapSprites.frameHeight(index1 + 0);
			// mask bit 128 = 1
			if ((battleMap.spriteMask[index] & 128) == 0)
				// x position of the sprite + sprite position as
				// defined in the sprite sheet
				ps = (index0 << 4) + TileMap.tableA[index1];
			else
				ps = (index0 << 4) - i0 - TileMap.tableA[index1] + 16;

			if (ps >= sectionD)
				continue;
			if (ps + i0 <= sectionC)
				continue;

			// Bit 0 was just set, so decrementing clears it and marks the sprite pending for
			// drawing.
			battleMap.spriteMask[index]--;
		}

		// Selection sort by sprite bottom: each round draws the pending sprite with the smallest
		// bottom, the lowest index winning ties, and sets its bit 0 so the loop ends once none is
		// left.
		while (true) {
			index0 = Integer.MAX_VALUE;
			index = -1;

			for (temp1 = 0; temp1 < battleMap.spriteCount; ++temp1) {
				if ((battleMap.spriteMask[temp1] & 1) != 0)
					continue;

				index1 = battleMap.spriteState[temp1];
				i0 = battleMap.spriteY[temp1] * 16 + 16
						+ TileMap.tableB[index1];

				if (i0 < index0) {
					index0 = i0;
					index = temp1;
				}
			}

			if (index < 0)
				break;

			// A party icon whose mapY is above this sprite's bottom stands behind it, so it is
			// drawn first and its bit removed so it is drawn only once.
			for (temp1 = 0; temp1 < 3; ++temp1)
				if ((unitMask & (1 << temp1)) != 0
						&& index0 > this.units[temp1].mapY) {
					drawUnitIcon(temp1, originX, originY);
					unitMask -= 1 << temp1;
				}

			drawUnit(index, originX, originY);
			battleMap.spriteMask[index] |= 1;
		}

		// Icons in front of every sprite, or on a map with no visible sprites, are drawn after the
		// sorted pass.
		for (temp1 = 0; temp1 < 3; ++temp1) {
			if ((unitMask & (1 << temp1)) != 0) {
				drawUnitIcon(temp1, originX, originY);
				unitMask -= 1 << temp1;
			}
		}

		// Display overlapping tiles.

		for (index = 0; index < battleMap.spriteCount; ++index) {
			index1 = battleMap.spriteState[index];
			battleMap.spriteMask[index] |= 1;

			if (index1 < 0) // invisible
				continue;
			if ((battleMap.spriteMask[index] & 64) == 0) // not
															// overlay
				continue;

			// map cell * 16 + sprite height
			i0 = battleMap.spriteY[index] * 16 + 16
					+ TileMap.tableB[index1];

			if (i0 <= sectionA)
				continue;

			i0 -= this.mapSprites.frameHeight(index1 + 0);
			if (i0 >= sectionB)
				continue;

			index0 = battleMap.spriteX[index]; // map x
			i0 = this.mapSprites.frameHeight(index1 + 0); // sprite
															// width

			if ((battleMap.spriteMask[index] & 128) == 0)
				ps = (index0 << 4) + TileMap.tableA[index1];
			else
				ps = (index0 << 4) - i0 - TileMap.tableA[index1] + 16;

			if (ps >= sectionD)
				continue;
			if (ps + i0 <= sectionC)
				continue;

			battleMap.spriteMask[index]--;
		}

		while (true) {
			index0 = Integer.MAX_VALUE;
			index = -1;

			for (temp1 = 0; temp1 < battleMap.spriteCount; ++temp1) {
				if ((battleMap.spriteMask[temp1] & 1) != 0)
					continue;

				index1 = battleMap.spriteState[temp1];
				i0 = battleMap.spriteY[temp1] * 16 + 16
						+ TileMap.tableB[index1];

				if (i0 < index0) {
					index0 = i0;
					index = temp1;
				}
			}

			if (index < 0)
				break;

			drawUnit(index, originX, originY);
			battleMap.spriteMask[index] |= 1;
		}

		// Message and dialog are drawn last so they sit above the map.
		drawMessage(g);
		drawDialog(g);
	}

	private void drawUnit(int index, int originX, int originY) {
		int frameIndex = battleMap.spriteState[index];
		int spriteFlags = battleMap.spriteMask[index];
		int cellX = battleMap.spriteX[index];
		int cellY = battleMap.spriteY[index];

		int offsetX;
		// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so offsetY is the sprite's bottom edge.
		int offsetY = cellY * 16 + 16 + TileMap.tableB[frameIndex];

		this.mapSprites.loadFrame(frameIndex + 0);

		if ((spriteFlags & 128) == 0) {
			offsetX = cellX * 16 + TileMap.tableA[frameIndex];

			directGraphics.drawImage(this.mapSprites.currentImage, originX + offsetX,
					originY + offsetY, 36, 0);
			return;
		}

		// Horizontally mirrored sprite.
		offsetX = cellX * 16
				- this.mapSprites.currentImage.getWidth()
				- TileMap.tableA[frameIndex] + 16;

		directGraphics.drawImage(this.mapSprites.currentImage, originX + offsetX,
				originY + offsetY, 36, 8192);
	}

	/**
	 * Bits 0-3 of mapFrame pick the frame. Bit 0x20, shifted left by 8, becomes 0x2000, the
	 * horizontal flip. Anchor 33 is BOTTOM | HCENTER.
	 */
	private void drawUnitIcon(int index, int originX, int originY) {
		// Each member owns 13 consecutive frames starting at 20, so member 1 with mapFrame 9 uses
		// frame 42.
		this.unitImages.loadFrame(20 + (13 * index)
				+ (this.units[index].mapFrame & 0xF));
		directGraphics.drawImage(this.unitImages.currentImage,
				originX + this.units[index].mapX, originY
						+ this.units[index].mapY, 33,
				(this.units[index].mapFrame & 0x20) << 8);
	}

	/*
	 * Input methods.
	 */

	public final void handleKeyPressed(int key) {
		// Dialog input is read from game.keyCode rather than the key argument. Cancel starts
		// closing, and select moves to the next page or closes on the last one; once closing
		// starts, keys do nothing.
		if (dialogActive) {
			if (!dialogClosing) {
				switch (game.keyCode) {
				case -7:
					dialogClosing = true;
					return;

				case -5:
				case 53:
					if (visibleLines == lineCount - 1) {
						dialogActive = false;
						return;
					}
					visibleLines++;
					break;
				}
				return;
			}
		} else {
			// Above 15 the field is locked, for example right after reset.
			if (state > 15) {
				return;
			}
			
			switch (key) {
			case -6:
				game.nextScreen = 20;
				return;
				
			// Looks at the cell in front of the party: facing 4 at pixel (40, 24) checks cell (1,
			// 1). The first enabled facing-trigger object on that cell starts its script, and
			// other facing values check the party's own cell.
			case 53:
				int px = this.pixelX / 16;
				int py = this.pixelY / 16;
				
				switch (this.facing) {
				case 2:
					py = (py - 1);
					break;
				case 4:
					px = (px - 1);
					break;
				case 6:
					px = (px + 1);
					break;
				case 8:
					py = (py + 1);
					break;
				}
				
				for (int i = 0; i < 32; ++i) {
					if (slotValid[i] == 2 // Facing unit = 2
							&& (slotFlag[i] & 1) != 1) {
						if (px == slotX[i]
								&& py == slotY[i]) {
							eventTrack.start(i + idBase);
							return;
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Handle arrow keys, control event track.
	 */
	
	public final void handleMove(int key) {
		// Keys 50, 52, 54 and 56 are the digits 2, 4, 6 and 8, so key - 48 is the facing.
		if (state > 15)
			return;
		
		if (dialogActive)
			return;
		
		int oldPixelX;
		int oldPixelY;
		byte tileType;
		
		switch (key) {
		case 50:
		case 52:
		case 54:
		case 56:
			oldPixelX = pixelX;
			oldPixelY = pixelY;
			
			// Change facing.
			facing = (byte) (key - 48);
			// Packed 3-bit fields per facing give -1, 0 or +1 after subtracting 1, times 4, so
			// each step moves 4 px on one axis.
			int dx = (((285770816 >> (3 * facing)) & 7) - 1) * 4;
			int dy = (((306483200 >> (3 * facing)) & 7) - 1) * 4;
			
			// Update position.
			pixelX += dx;
			pixelY += dy;
			// Keeps the position at least 6 px from the side edges, 8 px from the top and inside
			// the bottom row.
			pixelX = TileMap.clamp(pixelX, 6, battleMap.pixelWidth
					- 6);
			pixelY = TileMap.clamp(pixelY, 8, battleMap.pixelHeight
					- 1);
			animFrame++;
			animFrame &= 3;

			// Check if clipping with solid tile or sprite.
			
			if ((tileType = battleMap.tileTypeAt(pixelX, pixelY)) == 104) {
				pixelX = oldPixelX;
				pixelY = oldPixelY;
			} else {
				int cellX = pixelX / 16;
				int cellY = pixelY / 16;
				
				if (battleMap.findSprite(cellX, cellY, 0, 64) >= 0) {
					pixelX = oldPixelX;
					pixelY = oldPixelY;
				}
			}
			
			// Random encounter.
			if (levelIndex > 1) {
				--levelIndex;
				
				// Rolls start only once the counter falls below 4/5 of maxTurns: with maxTurns 50,
				// from levelIndex 39 on. An encounter needs randomInRange(1, levelIndex) to return
				// 1, and a roll swallowed by pendingCard leaves the counter running on.
				if (levelIndex < maxTurns * 4 / 5
						&& GameScreen.randomInRange(1, levelIndex) == 1) {
					if (pendingCard) {
						pendingCard = false;
						return;
					}
					// Refills the counter and starts a random wave (type -1) on encounterMap.
					levelIndex = maxTurns;
					spawnWave(encounterMap, -1, -1, 1);
				}
			}
			break;
			
		default:
			// Any other key shows the standing frame.
			animFrame = 5;
			break;
		}
		
		pendingCard = false;
	}

	public final void update() {
		if (!dialogActive) {
			// Scripts pause while a dialog is open.
			tileTrack.run();
			eventTrack.run();
		}
		
		int tileX = pixelX / 16;
		int tileY = pixelY / 16;

		if (tileX != cursorX || tileY != cursorY) {
			cursorX = (byte) tileX;
			cursorY = (byte) tileY;

			// Only one tile event fires per cell change, from the lowest matching enabled
			// step-trigger object.
			for (int i = 0; i < 32; ++i) {
				// Tile events.
				if (slotValid[i] == 1 && (slotFlag[i] & 1) != 1)
					if (tileX == slotX[i] && tileY == slotY[i]) {
						eventTrack.start(i + idBase);
						break;
					}
			}
		}

		// Runs every update, not only on a cell change.
		clampCamera();
	}
	
	/**
	 * Keeps the party's screen position within [48, 80) on each axis by scrolling by the
	 * overshoot: screen x 40 scrolls by -8 and screen x 85 by +5.
	 */
	private void clampCamera() {
		if (ready == 0)
			return;

		int scrollX = battleMap.toScreenX(pixelX);
		int scrollY = battleMap.toScreenY(pixelY);

		// Clamp X coordinates.

		if (scrollX < 0x30)
			battleMap.scrollPixelX(scrollX - 0x30);
		else if (scrollX >= 0x50)
			battleMap.scrollPixelX(scrollX - 0x50);

		// Clamp Y coordinates.

		if (scrollY < 0x30)
			battleMap.scrollPixelY(scrollY - 0x30);
		else if (scrollY >= 0x50)
			battleMap.scrollPixelY(scrollY - 0x50);
	}
	
	private void endBattle(boolean won) {
		// Both outcomes clear the screen and enter mode 22, which has no entry action, tick step
		// or drawing, so the battle stops until the next screen takes over.
		TileMap.fillScreen(0);

		if (won) {
			battleResult = 1;

			int num = 0;
			for (int i = 0; i < 3; ++i) {
				// Not dead and should fight.
				if (units[i].hp > 0 && (unitMask & (1 << i)) != 0)
					++num;
			}

			if (num > 0) {
				// Integer split among living group members: 100 exp among three gives 33 each, and
				// the remainder is lost.
				enemies[0].exp /= num;

				for (int i = 0; i < 3; ++i) {
					enemies[0].equipSlots[i] = 0;

					// Not dead and should fight.
					if (units[i].hp > 0 && (unitMask & (1 << i)) != 0)
						enemies[0].equipSlots[i] = (byte) units[i]
								.gainExp(enemies[0].exp);
				}

				// enemies[0].maxMp holds the whole wave's total from spawnWave.
				energy += enemies[0].maxMp;

				// A nonzero enemy mp is used as an item id and placed into a free slot.
				for (int i = 0; i < 6; ++i)
					if (enemies[i].mp != 0)
						allocateSlot(enemies[i].mp);
			}

			this.changeMode(22);
			this.battleMap.setScroll(this.battleMap.scrollX,
					this.battleMap.scrollY);
			game.nextScreen = 36;
		} else {
			// A loss or escape sets battleResult to 0, which makes the next wave's enemies start
			// with full gauges.
			battleResult = 0;
			this.changeMode(22);
			this.battleMap.setScroll(this.battleMap.scrollX,
					this.battleMap.scrollY);
			game.nextScreen = 16;
		}
	}

	/**
	 * Spawns enemies.
	 * @param mapId battle map to load
	 * @param enemyType enemy type, or negative for random enemies
	 * @param enemyLevel enemy level
	 * @param formation formation index, or 0 for the fixed two-enemy formation
	 */
	public final void spawnWave(int mapId, int enemyType,
			int enemyLevel, int formation) {
		int levelSum = 0;
		int playerCount = 0;

		// Living members start the battle in state 3 and fallen ones in state 0; every group gauge
		// starts empty.
		for (int i = 0; i < 3; ++i) {
			// if unit is in the group.
			if ((unitMask & (1 << i)) != 0) {
				units[i].battleState = units[i].hp > 0 ? (byte) 3 : (byte) 0;
				units[i].gauge = 0;
				levelSum += units[i].level;
				++playerCount;
			}
		}

		// The sum is always divided by 3: level 6 and 9 in a two-member party give 5.
		int avgPlayerLevel = levelSum / 3;
		int totalExp = 0;
		int totalMoney = 0;

		if (formation > 0) {
			if (enemyType < 0) {
				// A packed long holds 6-bit enemy masks; a random field between 1 and twice the
				// party size picks this wave's slots, and & 63 keeps six enemy bits.
				enemyMask = (int) (68643297416L >> (6 * (GameScreen
						.randomInRange(1, playerCount * 2) - 1)) & 63);

				for (int i = 0; i < 6; ++i) {
					enemies[i].mp = 0;
					if ((enemyMask & (1 << i)) != 0) {
						int typeIndex;

						// Pick a type, skipping empty rules.
						for (typeIndex = GameScreen.randomPositive() & 3; kindTable[typeIndex] == 0;)
							typeIndex = GameScreen.randomPositive() & 3;

						// Choose enemy level.
						int level;
						// Level is minTable when the party average does not exceed it, else random
						// between min and the smaller of average and max: min 2, max 5, average 4
						// gives randomInRange(2, 4).
						if (avgPlayerLevel <= minTable[typeIndex])
							level = minTable[typeIndex];
						else
							level = GameScreen.randomInRange(
									minTable[typeIndex], Math.min(avgPlayerLevel,
											maxTable[typeIndex]));

						// Spawn new enemy.
						byte tmp = kindTable[typeIndex];
						enemies[i].setLevel(tmp, level, false);
						enemies[i].battleState = 1;

						// Set delay depending on the last battle's outcome.
						if (battleResult == 1)
							enemies[i].gauge = 0;
						else
							enemies[i].gauge = 100 - enemies[i].speed;

						// Totals include enemy 0's own values before they overwrite its exp and
						// maxMp below.
						totalExp += enemies[i].exp;
						totalMoney += enemies[i].maxMp;
					}
				}

				canEscape = true;
				
			} else {
				// Spawn enemies of the specified type/level.
				enemyMask = (int) (68643297416L >> (6 * (formation - 1)) & 63);

				for (int i = 0; i < 6; ++i) {
					enemies[i].mp = 0;
					if ((enemyMask & (1 << i)) != 0) {
						enemies[i].setLevel(enemyType, enemyLevel, false);
						enemies[i].battleState = 1;

						// Set delay depending on the last battle's outcome.
						if (battleResult == 1)
							enemies[i].gauge = 0;
						else
							enemies[i].gauge = 100 - enemies[i].speed;

						totalExp += enemies[i].exp;
						totalMoney += enemies[i].maxMp;
					}
				}
				
				canEscape = false;
			}
		} else {
			// Fixed two-enemy formation.
			for (int i = 0; i < 6; ++i)
				enemies[i].mp = 0;
			// Types 9 and 10 in slots 0 and 4, matching mask 0x11; totalMoney stays 0 here.
			enemies[0].setLevel(9, enemyLevel, false);
			enemies[0].battleState = 1;
			enemies[0].gauge = 0;

			enemies[4].setLevel(10, enemyLevel, false);
			enemies[4].battleState = 1;
			enemies[4].gauge = 0;

			enemyMask = 0x11;
			totalExp = 1000;
			canEscape = false;
		}

		// A wave giving no exp leaves the screen and state unchanged, so no battle starts.
		if (totalExp == 0)
			return;

		enemies[0].exp = totalExp;
		enemies[0].maxMp = totalMoney;
		// loadStageMap reads this id as the backdrop when screen 39 hands over.
		warpLevelDelta = mapId;
		game.nextScreen = 39;
	}

	/*
	 * Battle setup.
	 */

	public final void loadStageMap() {
		boolean flag = false;

		// The backdrop is reloaded only when none is cached or the map id changed; backdrops start
		// at frame 54, so map 1 reads frame 54.
		if (dungeonMap == null)
			flag = true;
		else if (warpLevelDelta != loadedLevelId)
			flag = true;

		if (flag) {
			loadedLevelId = warpLevelDelta;
			dungeonMap = null;

			DataInputStream dataIn = tileImages.seekFrame(54 + loadedLevelId - 1);
			dungeonMap = new TileMap(dataIn, mapSprites);
			tileImages.release();
		}

		dungeonMap.posX = 0;
		dungeonMap.posY = 0;
		TileMap.fillScreen(0);
		dungeonMap.setScroll(0, 0);

		// Mode 20 begins gauge ticking.
		changeMode(20);
		game.nextScreen = 23;
	}
	
	/*
	 * Battle rendering.
	 */
	
	public final void render(Graphics g) {
		// During a flash, odd shakeTimer values replace the backdrop with the fillBackground
		// value, making it blink.
		if ((shakeTimer & 1) == 1)
			game.fillBackground(g, moneyValue);
		else
			dungeonMap.drawWrapped(g);

		if (shakeTimer > 0)
			--shakeTimer;

		// Frame 3 is the panel behind each of the three members, 42 px apart along y 107.
		unitImages.loadFrame(3);
		for (int i = 0; i < 3; ++i) {
			g.drawImage(unitImages.currentImage, 1 + 42 * i, 107,
					Graphics.LEFT | Graphics.TOP);
		}

		// Limits bar drawing to the 19-px panel strip.
		g.setClip(0, 107, 128, 19);

		for (int i = 0; i < 3; ++i)
			if ((unitMask & (1 << i)) != 0) {
				unitImages.loadFrame(i * 13 + 28);
				g.drawImage(unitImages.currentImage, 11 + 42
						* i, 109, Graphics.HCENTER | Graphics.TOP);

				g.setColor(0x000000);
				//gauge filling bar
				int p = 20 * units[i].gauge / (100 - units[i].speed);
				g.fillRect(1 + 42 * i + 19 + p, 123, 20 - p, 2);
				//hp value bar
				p = 0x10 * units[i].hp / units[i].maxHp;
				g.fillRect(1 + 42 * i + 0x18 + p, 110, 0x10 - p,
						2);

				p = 0x10 * units[i].mp / units[i].maxMp;
				g.fillRect(1 + 42 * i + 0x18 + p, 117, 0x10 - p,
						2);
			}

		g.setClip(0, 0, 128, 128);

		// Draw enemies.
		int bit = 0;

		// Draws each live enemy in index order, shifting the mask right.
		for (int i = enemyMask; i > 0; i >>= 1) {
			if ((i & 0x1) == 1)
				drawEnemy(g, bit);
			++bit;
		}

		// Draw player units.
		drawPlayer(g, 1);
		drawPlayer(g, 0);
		drawPlayer(g, 2);

		drawMode(g);
	}
	
	private void drawMode(Graphics g) {
		int cx, cy;
		
		switch (mode) {
		case 1:
			// Packed 4-bit row per actor gives the row of the command image, 24 px per row.
			cy = (0x201 >> (actorIndex * 4) & 0xf) * 24
							+ 45 - 12;
			unitImages.loadFrame(1);

			if (canEscape) {
				g.drawImage(unitImages.currentImage, 88, cy, 3);
				return;
			}
			// Without escape the image is drawn clipped to x 56-120 and cy - 32 to cy + 16.
			g.setClip(56, cy - 32, 64, 48);
			g.drawImage(unitImages.currentImage, 88, cy, 3);
			g.setClip(0, 0, 128, 128);
			return;
			
		case 2:
			// Enemy grid: even indexes at x 28 and odd at 0, row index >> 1, 24 px apart with
			// baseline 45; the cursor sits 25 px above the baseline plus a 0-3 px bob. Enemy 3
			// gives x 12 and y 44 plus bob.
			cx = ((targetIndex & 1) == 0 ? 28 : 0) + 12;
			cy = (targetIndex >> 1) * 24 + 45 - 25
					+ (eventTick & 3);
			g.drawImage(hudImage, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
			return;
			
		case 3:
			if (Unit.skillTable[game.listIndex * 7 + 5] > 0) {
				// Party targets are marked above panel i at x 42 * i + 22.
				g.drawImage(hudImage, 1 + 42 * targetIndex
						+ 21, 107, Graphics.HCENTER | Graphics.BOTTOM);
				return;
			}
			cx = ((targetIndex & 1) == 0 ? 28 : 0) + 12;
			cy = (targetIndex >> 1) * 24 + 45 - 25
					+ (eventTick & 3);
			g.drawImage(hudImage, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
			return;

		case 4:
			g.drawImage(hudImage, 1 + 42 * targetIndex + 21, 107,
					Graphics.HCENTER | Graphics.BOTTOM);
			return;
			
		case 6:
			if (Unit.skillTable[game.listIndex * 7 + 5] < 0) {
				if (targetIndex >= 0) {
					cx = ((targetIndex & 1) == 0 ? 28 : 0) + 12;
					// Numbers rise one pixel per tick from 20 px above the baseline; positive
					// damage is green, negative red, and 0 shows the marker.
					cy = (targetIndex >> 1) * 24 + 45 - 20
							- eventTick;

					if (enemies[targetIndex].damage == 0)
						drawMarker(g, cx, cy);
					else
						drawNumber(g, Math
								.abs(enemies[targetIndex].damage), cx, cy,
								enemies[targetIndex].damage > 0 ? 0xff00 : 0xff0000);
					return;
				}
				for (int i = 0; i < 6; ++i) {
					if ((enemyMask & (1 << i)) != 0) {
						cx = ((i & 1) == 0 ? 28 : 0) + 12;
						cy = (i >> 1) * 24 + 45 - 20
								- eventTick;

						if (enemies[i].damage == 0)
							drawMarker(g, cx, cy);
						else
							drawNumber(g, Math
									.abs(enemies[i].damage), cx, cy,
									enemies[i].damage > 0 ? 0xff00 : 0xff0000);
					}
				}
				return;
			}
			// Party results are drawn above each marked panel, cyan when negative.
			for (int i = 0; i < 3; ++i) {
				if ((targetIndex & (1 << i)) != 0) {
					cx = 1 + 42 * i + 21;
					cy = 107 - eventTick;
					drawNumber(g, Math.abs(units[i].damage), cx, cy,
							units[i].damage > 0 ? 0xff00 : 0xffff);
				}
			}
			return;
			
		case 8:
			// Skill name banner shown during the flash.
			drawFrame(g, 32, 5, 64, 15, 0xff8811, 0xcc8800, 0xffcc66);
			g.setColor(0);
			g.drawString(game.skillNames.getText(game.listIndex), 64,
					6, Graphics.HCENTER | Graphics.TOP);
			break;
			
		case 9:
			cx = ((targetIndex & 1) == 0 ? 28 : 0) + 12;
			cy = (targetIndex >> 1) * 24 + 45 - 20
					- eventTick;

			if (enemies[targetIndex].damage == 0) {
				drawMarker(g, cx, cy);
				return;
			}
			drawNumber(g, Math.abs(enemies[targetIndex].damage), cx, cy,
					enemies[targetIndex].damage > 0 ? 0xff00 : 0xff0000);
			return;
			
		case 10:
			return;
			
		case 16:
			return;
			
		case 17:
			return;
			
		case 18:
			return;
			
		case 19:
			// Packed 4-bit tables give the target member's column and row, as in drawPlayer.
			cx = (((818 >> (targetIndex * 4) & 0xf) == 3 ? 120 : 100) - 12);
			cy = (0x201 >> (targetIndex * 4) & 0xf) * 24
					+ 45 - 20 - eventTick;

			if (units[targetIndex].damage == 0) {
				drawMarker(g, cx, cy);
				return;
			}
			drawNumber(g, Math.abs(units[targetIndex].damage), cx, cy,
					units[targetIndex].damage > 0 ? 0xff00 : 0xff0000);
			return;
			
		case 20:
			return;
			
		case 21:
			return;
			
		case 35:
			g.setColor(0xffcc66);
			g.fillRect(0, 0, 128, 39);

			// Item list drawn over the top strip, with stats of the highlighted slot's item.
			game.drawItemList(g, 0, 0, 3, 7, 3, game.listIndex, 0, 0xaa6633);

			if (game.listIndex >= 0) {
				GameScreen.drawItemStats(g, slotState[game.listIndex], 65,
						91, 0, false);
				return;
			}
			break;
			
		case 36:
			g.setColor(0xffcc66);
			g.fillRect(0, 0, 128, 39);

			game.drawSkillList(g, 0, 0, units[actorIndex], 3, game.listIndex, 0,
					0xaa6633);

			if (game.listIndex >= 0) {
				game.drawItemDetail(g, game.listIndex, 65, 117,
						0);
				return;
			}
			break;

		default:
			break;
		}
	}
	
	private void drawEnemy(Graphics g, int i) {
		// Each enemy type has two frames starting at 4, chosen by the low nibble of battleState:
		// type 5 in state 17 uses frame 4 + 4 + 1 = 9.
		unitImages.loadFrame((enemies[i].unitType - 3) * 2
				+ (enemies[i].battleState & 0xF) + 4);

		int xx = 0;
		int yy = (i >> 1) * 24 + 45;
		
		switch (enemies[i].battleState) {
		case 0: 
			// battleState 0 places the attacking enemy 35 px left of its target member's base x, in
			// that member's row.
			xx = ((818 >> (targetIndex * 4) & 0xf) == 3 ? 120
					: 100) - 35;
			yy = (0x201 >> (targetIndex * 4) & 0xf) * 24 + 45;
			break;
		case 1:
			xx = (i & 1) == 0 ? 28 : 0;
			break;
		// Top half slides left and bottom half right by 4 px per tick.
		case 17: { // split effect
			int fw = unitImages.currentImage.getWidth();
			int fh = unitImages.currentImage.getHeight();
			int fy = yy - fh;
			int fx = (i & 1) == 0 ? 28 : 0;
			GameScreen.drawClippedImage(g, unitImages.currentImage, fx
					- (eventTick << 2), fy, 0, 0, fw, fh >> 1);
			GameScreen.drawClippedImage(g, unitImages.currentImage, fx
					+ (eventTick << 2), fy + (fh >> 1), 0, fh >> 1, fw, fh >> 1);
			return;
		}
		case 33: // shake
			// Jitters 3 px left on odd ticks.
			xx = ((i & 1) == 0 ? 28 : 0) - (eventTick & 1) * 3;
			break;
		case 49: // up-down
			xx = (i & 1) == 0 ? 28 : 0;
			// Moves 1 px up or down on alternate ticks.
			yy += (eventTick & 1) * 2 - 1;
			break;
		// As for other animation, leave at 0.
		default:
			break;
		}

		g.drawImage(unitImages.currentImage, xx, yy,
				Graphics.LEFT | Graphics.BOTTOM);
	}
	
	public final void drawPlayer(Graphics g, int i) {
		// Not in the group.
		if ((unitMask & (1 << i)) == 0)
			return;
		
		// Each member type owns 13 frames starting at 29, picked by the low nibble of battleState.
		unitImages.loadFrame(units[i].unitType * 13 + (units[i].battleState & 0xF) + 29);
		
		int xx = 0;
		// x and y come from tables packed 4 or 8 bits per member, shifted by the member index.
		int yy = ((0x201 >> (i * 4)) & 0xf) * 24 + 45;

		switch (units[i].battleState) {
		case 0:
			xx = ((818 >> (i * 4) & 0xf) == 3 ? 120
					: 100) + 5;
			break;
		case 1:
			// State 1 moves the member next to the targeted enemy's grid position.
			xx = ((targetIndex & 1) == 0 ? 28 : 0)
					+ (919813 >> (i * 8) & 0xff) + 36;
			yy = (targetIndex >> 1) * 24 + 45;
			break;
		case 2:
			xx = 96 + (788736 >> (i * 8) & 0xff);
			break;
		case 3:
			xx = ((818 >> (i * 4) & 0xf) == 3 ? 120
					: 100) + (526858 >> (i * 8) & 0xff);
			break;
		case 17:
			xx = 96 + (919813 >> (i * 8) & 0xff);
			break;
		case 19:
			xx = ((818 >> (i * 4) & 0xf) == 3 ? 120
					: 100) + (526858 >> (i * 8) & 0xff)
					- (eventTick & 1) * 3;
			break;
		case 35:
			xx = 96 + (526858 >> (i * 8) & 0xff);
			break;
		default:
			break;
		}

		g.drawImage(unitImages.currentImage, xx, yy,
				Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	private void moveSelection(int key) {
		int previousValue = targetIndex;
		
		switch (key) {
		case -4:
		case -3:
		case 52:
		case 54:
			do {
				// Flip bit 0.
				targetIndex = targetIndex ^ 1;
				
				targetIndex %= 6;
				
			} while ((enemyMask & (1 << targetIndex)) == 0);
			
			break;
			
		case -2:
		case 56:
			// Down moves one row (+2); if that slot is empty it scans forward from the next index
			// to 5 and restores the old target if none is alive. With enemies 0 and 5 only, down
			// from 0 lands on 5.
			if (targetIndex < 4) {
				targetIndex += 2;
				
				if ((enemyMask & (1 << targetIndex)) == 0) {
					targetIndex = previousValue + 1;
					
					while ((enemyMask & (1 << targetIndex)) == 0) {
						if (targetIndex >= 5) {
							targetIndex = previousValue;
							break;
						}
						
						++targetIndex;
					}
				}
			}
			break;
			
		case -1:
		case 50:
			// Up mirrors down: -2, then a backward scan toward 0.
			if (targetIndex > 1) {
				targetIndex -= 2;
				
				if ((enemyMask & (1 << targetIndex)) == 0) {
					targetIndex = previousValue - 1;
					
					while ((enemyMask & (1 << targetIndex)) == 0) {
						if (targetIndex <= 0) {
							targetIndex = previousValue;
							break;
						}
						
						--targetIndex;
					}
				}
			}
			break;
		}
	}

	public final void handleSoftKey(int key) {
		switch (mode) {
		case 1:
			switch (key) {
			case -7:
				// Skipping halves the gauge, so a member with gauge 80 refills from 40.
				units[actorIndex].battleState = 3;
				units[actorIndex].gauge >>= 1;
				changeMode(20);
				break;

			case -4:
			case 54:
				// Item key opens the item list in mode 35 and skill key the skill list in mode 36;
				// escape works only for random waves.
				game.listIndex = Unit.findNextItem(-1, slotState,
						3, 0, false);
				changeMode(35);
				break;

			case -3:
			case 52:
				game.listIndex = Unit.findNextSkill(-1, actorIndex,
						units[actorIndex].level, false);
				changeMode(36);
				break;

			case -2:
			case 56:
				if (canEscape)
					endBattle(false);
				break;

			case -1:
			case 50:
			case 53:
				changeMode(2);
				break;
			}
			return;

		case 2:
			switch (key) {
			case -7:
				changeMode(1);
				return;

			case 53:
				// Confirms only a live enemy; the attack runs through modes 7 and 9.
				if ((enemyMask & (1 << targetIndex)) != 0) {
					// Reset the delay, the action starts.
					units[actorIndex].gauge = 0;
					changeMode(7);
				}
				return;

			default:
				moveSelection(key);
				return;
			}

		case 3:
			if (Unit.skillTable[game.listIndex * 7 + 5] > 0) {
				switch (key) {
				case -7:
					changeMode(1);
					break;

				case -6:
				case -5:
				case 53:
					// Kind 3 skills are refused on a living member and kind 2 on a fallen one; MP
					// is spent only once the target is accepted.
					if (Unit.skillTable[game.listIndex * 7 + 0] == 3 && units[targetIndex].hp > 0)
						return;
					if (Unit.skillTable[game.listIndex * 7 + 0] == 2 && units[targetIndex].hp <= 0) 
						return;
					// Reset the delay, the action starts.
					units[actorIndex].gauge = 0;
					units[actorIndex].mp -= Unit.skillTable[game.listIndex * 7 + 3];
					changeMode(8);
					break;

				case -4:
				case 54:
					targetIndex = GameScreen.wrapIncrement(targetIndex, 3, true);
					break;

				case -3:
				case 52:
					targetIndex = GameScreen.wrapDecrement(targetIndex, 3, true);
					break;
				}
				return;
			}
			switch (key) {
			case -7:
				changeMode(1);
				return;

			case -6:
			case -5:
			case 53:
				// Reset the delay, the action starts.
				units[actorIndex].gauge = 0;
				units[actorIndex].mp -= Unit.skillTable[game.listIndex * 7 + 3];
				changeMode(8);
				return;

			default:
				moveSelection(key);
				return;
			}

		case 4:
			switch (key) {
			case -7:
				changeMode(1);
				break;

			case -6:
			case -5:
			case 53:
				// The target must be in the group; an item whose table entry [7] is non-negative
				// needs a living target, and a negative one a fallen target.
				if ((unitMask & (1 << targetIndex)) == 0)
					return;
				if (Unit.itemTable[slotState[game.listIndex] * 11 + 7] >= 0) {
					if (units[targetIndex].hp <= 0)
						return;
				} else if (units[targetIndex].hp > 0) {
					return;
				}
				units[actorIndex].gauge = 0;
				// Uses the highlighted slot on the target; both members return to state 3 and
				// gauges resume.
				units[targetIndex].useItem(game.listIndex, 3);
				units[actorIndex].battleState = 3;
				units[targetIndex].battleState = 3;
				changeMode(20);
				break;

			case -4:
			case 54:
				targetIndex = GameScreen.wrapIncrement(targetIndex, 3, true);
				break;

			case -3:
			case 52:
				targetIndex = GameScreen.wrapDecrement(targetIndex, 3, true);
				break;
			}
			return;

		case 20:
			return;

		case 35:
			switch (key) {
			case -7:
				changeMode(1);
				break;

			case -6:
			case -5:
			case 53:
				// listIndex is a slot index, so an empty list (negative index) cannot be
				// confirmed.
				if (game.listIndex >= 0) {
					targetIndex = 0;
					changeMode(4);
				}
				break;

			case -2:
			case 56:
				game.listIndex = Unit.findNextItem(game.listIndex,
						slotState, 3, 0, true);
				break;

			case -1:
			case 50:
				game.listIndex = Unit.findPrevItem(game.listIndex,
						slotState, 3, 0, true);
				break;
			}
			return;

		// Skill mode.
		case 36:
			switch (key) {
			case -7:
				changeMode(1);
				return;

			case -6:
			case -5:
			case 53:
				// Needs a highlighted skill and enough MP; single-target skills go to mode 3 to
				// pick a target, and others target everyone with -1 and start at once.
				if (game.listIndex >= 0
						&& units[actorIndex].mp >= Unit.skillTable[game.listIndex * 7 + 3]) {
					int pa;
					pa = Math.abs(Unit.skillTable[game.listIndex * 7 + 5]);
					if (pa == 1) {
						targetIndex = 0;
						changeMode(3);
						return;
					}
					targetIndex = -1;
					// Reset the delay, the action starts.
					units[actorIndex].gauge = 0;
					units[actorIndex].mp -= Unit.skillTable[game.listIndex * 7 + 3];
					changeMode(8);
				}
				return;

			case -2:
			case 56:
				game.listIndex = Unit.findNextSkill(game.listIndex,
						actorIndex, units[actorIndex].level, true);
				return;

			case -1:
			case 50:
				game.listIndex = Unit.findPrevSkill(game.listIndex,
						actorIndex, units[actorIndex].level, true);
				return;

			default:
				return;
			}

		default:
			break;
		}
	}

	/*
	 * Update methods.
	 */

	public final void tick() {
		// All enemies defeated.
		if (enemyMask == 0) {
			// Runs every tick while the mask is 0, and the switch below still runs after it.
			endBattle(true);
		}

		eventTick++;

		switch (mode) {
		case 1:
			return;

		case 2:
			return;

		case 3:
			return;

		case 4:
			return;

		case 6:
			// After 6 ticks the action settles: party targets return to state 3, and each fallen
			// enemy leaves enemyMask while the others return to state 1.
			if (eventTick >= 6) {
				if (Unit.skillTable[game.listIndex * 7 + 5] >= 0) {
					for (int n = 0; n < 3; ++n)
						if ((targetIndex & (1 << n)) != 0) {
							units[n].battleState = 3;
						}
				} else if (targetIndex < 0) {
					for (int n = 0; n < 6; ++n)
						if (enemies[n].hp <= 0) {
							// Setting and then subtracting the bit clears it whether or not it was
							// set: mask 0b0110 with n 1 gives 0b0100.
							enemyMask |= 1 << n;
							enemyMask -= 1 << n;
						} else {
							enemies[n].battleState = 1;
						}
				} else if (enemies[targetIndex].hp <= 0) {
					enemyMask |= 1 << targetIndex;
					enemyMask -= 1 << targetIndex;
				} else {
					enemies[targetIndex].battleState = 1;
				}

				units[actorIndex].battleState = 3;

				changeMode(20);
				return;
			}
			break;

		case 7:
			// On the 4th tick the actor lunges (state 1) and the hit lands in mode 9.
			if (eventTick > 3) {
				units[actorIndex].battleState = 1;
				changeMode(9);
				return;
			}
			break;

		case 8:
			// tick waits for render to count shakeTimer down. Enemy-attack skills then use
			// battleState 1 for a single target and 17 for all targets.
			if (shakeTimer == 0) {
				changeMode(6);
				if (Unit.skillTable[game.listIndex * 7 + 5] < 0
						&& Unit.skillTable[game.listIndex * 7 + 0] == 0) {
					if (targetIndex >= 0) {
						units[actorIndex].battleState = 1;
						return;
					}
					units[actorIndex].battleState = 17;
					return;
				}
			}
			break;

		case 9:
			if (eventTick >= 6) {
				if (enemies[targetIndex].hp <= 0) {
					enemyMask |= 1 << targetIndex;
					enemyMask -= 1 << targetIndex;
				} else {
					enemies[targetIndex].battleState = 1;
				}

				units[actorIndex].battleState = 3;

				changeMode(20);
				return;
			}
			break;

		// Choose unit to attack.
		case 10:
			// Starts from a random member and steps forward modulo 3 to the first living group
			// member: a start of 2 checks member 0 first.
			targetIndex = GameScreen.randomInRange(0, 2);
			do {
				++targetIndex;
				targetIndex %= 3;

				// Select first living unit in the group.
			} while (units[targetIndex].hp <= 0
					|| (unitMask & (1 << targetIndex)) == 0);

			// The enemy's gauge empties as its action starts, and its strike lands after modes 17
			// and 19.
			enemies[actorIndex].gauge = 0;
			changeMode(17);
			return;

		case 16:
			return;

		case 17:
			if (eventTick > 3) {
				// On the 4th tick the enemy moves beside its target (state 0) and the hit lands in
				// mode 19.
				enemies[actorIndex].battleState = 0;
				changeMode(19);
			}
			break;

		case 19:
			if (eventTick >= 6) {
				// A fallen target keeps its current state.
				if (units[targetIndex].hp > 0)
					units[targetIndex].battleState = 3;
				enemies[actorIndex].battleState = 1;
				changeMode(20);
				return;
			}
			break;

		// This is the turn gauge. Every tick, each living party member's gauge rises by 1, and the
		// member acts once it reaches 100 - speed, clamped to that value. Party members are checked
		// before enemies and lower indexes first, so the first gauge to fill in a tick wins. With
		// speed 20, an empty gauge fills after 80 ticks.
		case 20: {
			int alive = 0;
			for (int n = 0; n < 3; ++n) {
				if (units[n].hp > 0 && (unitMask & (1 << n)) != 0) {
					++alive;
					++units[n].gauge; // add delay.
					if (units[n].gauge >= 100 - units[n].speed) {
						// my turn!
						actorIndex = n;
						// Clamping keeps the gauge full while the member's menu is open, so the
						// bar shows full and a skip halves from the full value.
						units[n].gauge = 100 - units[n].speed;
						changeMode(1);
						return;
					}
				}
			}

			if (alive == 0) {
				// With no one alive it only requests screen 19; the enemy loop below still runs
				// this tick.
				setSpeed(false);
			}

			for (int n = 0; n < 6; ++n) {
				if ((enemyMask & (1 << n)) != 0) {
					++enemies[n].gauge; // add delay.
					if (enemies[n].gauge >= 100 - enemies[n].speed) {
						// enemy's turn!
						actorIndex = n;
						enemies[n].gauge = 100 - enemies[n].speed;
						changeMode(10);
						return;
					}
				}
			}
			return;
		}

		case 21:
			return;

		case 35:
			return;

		case 36:
			return;

		default:
			break;
		}
	}
	
	public final void setSlotInfo(byte valid, byte x, byte y, byte idOffset) {
		// Maps a script id back to an object slot.
		int i = idOffset - idBase;
		
		slotValid[i] = valid;
		slotX[i] = x;
		slotY[i] = y; 

		// A set bit in the stage's saved mask marks the object disabled (flag 3, bit 0 set), so it
		// stays off when the stage is reloaded.
		if ((slotFlags[activeSlot] & (1 << i)) == 0)
			slotFlag[i] = (byte) 2;
		else
			slotFlag[i] = (byte) 3;
	}

	public final void setSlotState(int slotId, byte state) {
		// State 2 clears the stage's persistent bit and 3 sets it; other values change only the
		// in-memory flag.
		slotFlag[slotId] = state;

		switch (state) {
		case 2:
			slotFlags[activeSlot] |= 1 << slotId;
			slotFlags[activeSlot] -= 1 << slotId;
			break;
		case 3:
			slotFlags[activeSlot] |= 1 << slotId;
			break;
		}
	}
	
	public final void addSlot(byte kind, byte minLevel, byte maxLevel) {
		// Fills the first empty rule of four; a fifth rule is ignored.
		for (int i = 0; i < 4; ++i)
			if (kindTable[i] == 0) {
				kindTable[i] = kind;
				minTable[i] = minLevel;
				maxTable[i] = maxLevel;
				return;
			}
	}
	
	public final void setMessage(String message) {
		this.message = message;
		// drawMessage decrements once per paint and clears the message when the timer goes below
		// 0, so it shows for 17 frames.
		messageTimer = 16;
	}

	private void drawMessage(Graphics g) {
		if (message == null)
			return;
		
		// Four black copies offset by one pixel around the white text give it an outline.
		g.setColor(0);
		g.drawString(message, 63, 16, Graphics.HCENTER
				| Graphics.TOP);
		g.drawString(message, 64, 15, Graphics.HCENTER
				| Graphics.TOP);
		g.drawString(message, 65, 16, Graphics.HCENTER
				| Graphics.TOP);
		g.drawString(message, 64, 17, Graphics.HCENTER
				| Graphics.TOP);

		g.setColor(0xffffff);
		g.drawString(message, 64, 16, Graphics.HCENTER
				| Graphics.TOP);

		messageTimer--;
		if (messageTimer < 0)
			message = null;
	}
	
	/**
	 * Starts a dialog.
	 * @param segmentOfs offset of message segment
	 * @param nameIndex character to show name for
	 */
	public final void startDialog(int segmentOfs, int nameIndex) {
		// Save parameters.
		nameId = nameIndex;
		textSegment = segmentOfs;
		
		// Get the proper text.
		detailText = null;
		// The speaker's name and a colon are prepended, so the first line of page 0 starts with
		// the name.
		detailText = game.attributeNames.getText(nameId) + ":" + bodyText.getText(textSegment);
		
		pageOffsets = TextPages.wrapText(detailText, 120, 8);
		visibleLines = 0;
		// Two lines per page: 5 wrapped lines make 3 pages.
		lineCount = (pageOffsets[0] + 1) / 2;
		
		dialogActive = true;
		dialogClosing = false;
	}

	private void drawDialog(Graphics g) {
		if (!dialogActive)
			return;

		int textY;

		//Y position where the unit is located on the screen
		int temp = battleMap.toScreenY(pixelY);
		// The box goes to the bottom when the party is in the upper half of the screen (screen y
		// below 64), otherwise to the top.
		if (temp < 64) {
			g.setColor(0xffcc66);
			g.fillRect(0, 99, 128, 29);
			drawFrame(g, 0, 99, 128, 29, 0xff8811, 0xcc8800, 0xffcc66);

			textY = 0x66;
		} else {
			g.setColor(0xffcc66);
			g.fillRect(0, 0, 128, 29);
			drawFrame(g, 0, 0, 128, 29, 0xff8811, 0xcc8800, 0xffcc66);
			textY = 0;
		}

		g.setColor(0x000000);

		int curWidth = 0;
		
		for (int i = 1; i <= pageOffsets[0]; ++i) {
			// Two lines per page.
			if ((i - 1) / 2 == visibleLines) {
				final int startIndex = curWidth;
				final int subLength = pageOffsets[i];

				g.drawSubstring(detailText, startIndex, subLength, 4, textY,
						Graphics.TOP | Graphics.LEFT);

				textY += 13;
			}

			curWidth += pageOffsets[i];
		}

		// On the first page the name is redrawn in a color over the same spot where the line
		// starts.
		if (visibleLines == 0) {
			g.setColor(0xaa6633);
			g.drawString(game.attributeNames.getText(nameId), 4, temp < 64 ? 0x66 : 0,
					Graphics.TOP | Graphics.LEFT);
		}

		// Closing takes effect only after one last drawn frame.
		if (dialogClosing) {
			dialogActive = false;
		}
	}

	public static void drawFrame(Graphics g, int ulx, int uly, int w, int h,
			int color1, int color2, int color3) {
		// Three nested fills give bands 3 px and 1 px above and below the rectangle; each fill has
		// the same x and width, so there is no side border.
		g.setColor(color1);
		g.fillRect(ulx, uly - 3, w, h + 6);

		g.setColor(color2);
		g.fillRect(ulx, uly - 1, w, h + 2);

		g.setColor(color3);
		g.fillRect(ulx, uly, w, h);
	}

	public final void saveState(SaveData save) {
		// Each field has its own key, and indexed fields add an index; loadState must read with
		// the same keys.
		save.writeByte(this.activeSlot, 268500992);
		
		save.writeValue(this.energy, 1073807361, 0);
		save.writeValue(this.pixelX, 536936453, 0);
		save.writeValue(this.pixelY, 536936455, 0);
		
		save.writeByte(this.battleResult, 268501001);
		
		save.writeByte(this.facing, 268501002);
		save.writeByte(this.selectedUnit, 268501003);
		save.writeByte(this.unitMask, 268501004);
		save.writeByte(this.state, 268501005);
		save.writeByte(this.levelIndex, 268501006);
		save.writeByte(this.maxTurns, 268501007);
		
		for (int i = 0; i < 64; ++i) {
			save.writeValue(this.slotState[i], 272629776, i);
		}
		
		for (int i = 0; i < 64; ++i) {
			save.writeValue(this.slotTypes[i], 272629840, i);
			save.writeValue(this.slotFlags[i], 1077936272, i);
		}
		
		save.writeByte(this.cursorX, 268501392);
		save.writeByte(this.cursorY, 268501393);
		// Saves first point seen from the camera.
		save.writeByte((byte) this.battleMap.scrollX, 268501394);
		save.writeByte((byte) this.battleMap.scrollY, 268501395);
		
		for (int i = 0; i < 3; ++i) {
			save.writeValue(units[i].level, 268632468, i);
			save.writeValue(units[i].exp, 1073938839, i);
			
			save.writeValue(units[i].hp, 1073938851, i);
			save.writeValue(units[i].mp, 1073938863, i);
			
			save.writeValue(units[i].attack, 537067963, i);
			save.writeValue(units[i].defense, 537067969, i);
			save.writeValue(units[i].magic, 537067975, i);
			save.writeValue(units[i].spirit, 537067981, i);
			save.writeValue(units[i].speed, 537067987, i);
			
			save.writeValue(units[i].mapX, 1073938905, i);
			save.writeValue(units[i].mapY, 1073938917, i);
			save.writeValue(units[i].mapFrame, 268632561, i);

			for (int j = 0; j < 3; ++j)
				save.writeValue(units[i].equipSlots[j], 269025780, i * 3 + j);
		}

		// Commits everything written above.
		save.save();
	}

	public final void loadState(SaveData save) {
		this.activeSlot = save.readByte(268500992);
		
		this.energy = save.readValue(1073807361, 0);
		this.pixelX = save.readValue(536936453, 0);
		this.pixelY = save.readValue(536936455, 0);
		
		this.battleResult = save.readByte(268501001);
		
		this.facing = save.readByte(268501002);
		this.selectedUnit = save.readByte(268501003);
		this.unitMask = save.readByte(268501004);
		
		// Held locally because loadStage resets state to 0; it is assigned last.
		byte state = save.readByte(268501005);
		this.levelIndex = save.readByte(268501006);
		this.maxTurns = save.readByte(268501007);
		
		for (int i = 0; i < 64; ++i) {
			slotState[i] = (byte) save.readValue(272629776, i);
		}
		
		for (int i = 0; i < 64; ++i) {
			slotTypes[i] = (byte) save.readValue(272629840, i);
			slotFlags[i] = save.readValue(1077936272, i);
		}
		
		byte scrollX = save.readByte(268501394);
		byte scrollY = save.readByte(268501395);
		
		for (int i = 0; i < 3; ++i) {
			// setLevel runs first so the saved stats below override the level defaults.
			units[i].setLevel(i, save.readValue(268632468, i), true);
			units[i].exp = save.readValue(1073938839, i);
			
			units[i].hp = save.readValue(1073938851, i);
			units[i].mp = save.readValue(1073938863, i);
			
			units[i].attack = save.readValue(537067963, i);
			units[i].defense = save.readValue(537067969, i);
			units[i].magic = save.readValue(537067975, i);
			units[i].spirit = save.readValue(537067981, i);
			units[i].speed = save.readValue(537067987, i);
			
			units[i].mapX = save.readValue(1073938905, i);
			units[i].mapY = save.readValue(1073938917, i);
			units[i].mapFrame = (byte) save.readValue(268632561, i);

			for (int j = 0; j < 3; ++j)
				units[i].equipSlots[j] = (byte) save.readValue(269025780, i * 3 + j);
		}
		
		// loadStage centers the scroll on the given cell, so the saved scroll plus half the view
		// reproduces the saved camera.
		loadStage(this.activeSlot,
				scrollX + (TileMap.viewCols >> 1),
				scrollY + (TileMap.viewRows >> 1),
				this.pixelX, this.pixelY, this.facing);
		
		// Read after loadStage, which overwrote the cursor with the centering cell.
		this.cursorX = save.readByte(268501392);
		this.cursorY = save.readByte(268501393);
		
		this.state = state;
	}
}
