import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map walking, tile events, random encounters, the gauge-driven battle and save data. Sizes are
 * fixed at construction: 3 party armies, 6 enemy slots, 32 events per map, 64 bag entries and 64
 * per-map records.
 */
public final class BattleScene {
    public int funds;
    public int cursorX, cursorY;              // cursor pixel position
    public byte mapId;
    public byte facing;                       // keypad direction: 2 / 4 / 6 / 8
    public byte selectedUnit;
    /**
     * 1 after resetBoard or a won battle, 0 after endTurn(false). prepareTurn starts enemy gauges
     * empty when this is 1 and full otherwise, so enemies act at once.
     */
    public byte attackMode;
    /**
     * Bits 0-2 choose which armies paintBoard draws on the map. Any value of 16 or more blocks map
     * input and stops the selected army from being animated.
     */
    public byte statusFlags;
    public byte playerMask;                   // one bit per army in the party
    /**
     * Steps left in the encounter countdown. It is reset to unitCount after each encounter.
     */
    public byte selectedPos;
    public byte unitCount;
    public byte[] unitSlots;
    public byte[] terrainCodes;
    /**
     * One int per map id. Bit i is set while event i of that map is in state 3.
     */
    public int[] unitHistory;
    public byte lastTileX, lastTileY;
    public byte readyFlag;
    public byte moveFlag;
    /**
     * Passed as the level id when a random encounter starts.
     */
    public byte pendingTarget;
    public byte[] commanderCodes;
    public byte[] minRange;
    public byte[] maxRange;

    public int scrollPhase;
    public SpriteBank mapView;
    public SpriteBank dataArchive;
    public SpriteBank iconSheet;
    public TileMap tileMap;                // current map's tiles, events and view state
    public Image cursorImage;
    public Image fontImage;                // digit strip
    public Unit[] armies;                  // our 3 armies
    public Unit[] units;                   // up to 6 enemy units

    /**
     * 1 means activeArmy is choosing an action; 2, 3 and 4 pick a target; 6 to 9 animate a party
     * action; 10, 17 and 19 animate an enemy action; 20 runs the gauges; 35 and 36 are the item
     * and skill lists.
     */
    private int screenState; // battle UI mode owned by this scene
    public GameMenu menu;
    public ScriptRunner mapCursor;
    public ScriptRunner eventCursor;
    public Image cannonImage;
    public Image panelImage;

    private int savedX, savedY, savedMapX, savedMapY;
    // Skips the next encounter roll after the map was changed.
    private boolean pendingRedraw = false;
    private TileMap campaignMap;
    private int loadedIndex = -1;
    private int currentLevel;
    private int moveMask;
    /**
     * Holds a party army index in states 1-9, 35 and 36. It is reused for the acting enemy slot in
     * states 10, 17 and 19.
     */
    private int activeArmy;
    /**
     * The meaning depends on state and skill. It is an enemy slot 0-5, a party index 0-2, -1 for
     * "every enemy", or, for party-side skills from state 8 on, a bitmask of armies.
     */
    private int targetIndex;
    private int animTick;
    private int flashTarget;

    private int flashTimer;

    /**
     * Set only for generated waves. It is what lets state 1 end the battle with endTurn(false).
     */
    private boolean cannonReady;

    public byte[] eventTiles;
    public byte[] eventX, eventY;
    public byte[] eventState;

    private int messageTimer;
    private String message;
    public TextPages nameTable;
    private boolean dialogShown;
    private boolean dialogDone;
    private int dialogIndex;
    private int dialogLine;
    private int dialogLineCount;
    private int dialogSpeaker;
    private String dialogText;
    private byte[] dialogWidths;

    public BattleScene(GameMenu owner) {
        this.menu = owner;
        this.mapCursor = new ScriptRunner(this);
        this.eventCursor = new ScriptRunner(this);
        this.armies = new Unit[3];
        for (int i = 0; i < 3; i++) {
            this.armies[i] = new Unit(this);
        }
        this.units = new Unit[6];
        for (int i = 0; i < 6; i++) {
            this.units[i] = new Unit(this);
        }
        this.eventTiles = new byte[32];
        this.eventX = new byte[32];
        this.eventY = new byte[32];
        this.eventState = new byte[32];
        this.unitSlots = new byte[64];
        this.terrainCodes = new byte[64];
        this.unitHistory = new int[64];
        this.commanderCodes = new byte[4];
        this.minRange = new byte[4];
        this.maxRange = new byte[4];
    }

    /**
     * Entries below 3 count as free, and since bytes are signed that includes negative values.
     * Returns the slot index, or -1 when all 64 are taken, in which case nothing is stored.
     */
    public final int claimSlot(int pos) {
        for (int i = 0; i < 64; i++) {
            if (this.unitSlots[i] < 3) {
                this.unitSlots[i] = (byte) pos;
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears only the first matching entry. Returns its index, or -1 if none matches.
     */
    public final int releaseSlot(int pos) {
        for (int i = 0; i < 64; i++) {
            if (this.unitSlots[i] == pos) {
                this.unitSlots[i] = 0;
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts matching bag entries plus matching equipped slots of armies that are in the party.
     * Armies outside playerMask are ignored.
     */
    public final int countSlot(int pos) {
        int i = 0;
        for (int i2 = 0; i2 < 64; i2++) {
            if (this.unitSlots[i2] == pos) {
                i++;
            }
        }
        for (int i3 = 0; i3 < 3; i3++) {
            if ((this.playerMask & (1 << i3)) != 0) {
                for (int i4 = 0; i4 < 3; i4++) {
                    if (this.armies[i3].equipSlots[i4] == pos) {
                        i++;
                    }
                }
            }
        }
        return i;
    }

    /**
     * The only caller here passes false, when the whole party is down, which sets pendingState 19.
     */
    public final void setSpeed(boolean slow) {
        this.menu.pendingState = slow ? 1 : 19;
    }

    /**
     * Switches screenState and applies the entry effects of the new state. Several of these
     * effects change hp or targets right away, so the state number must be chosen with care.
     */
    private void enterState(int state) {
        this.screenState = state;
        switch (this.screenState) {
            case 1:
                this.armies[this.activeArmy].animState = 35;
                return;
            case 2: {
                // Picks the lowest live enemy slot. With an empty moveMask, targetIndex is left as
                // it was.
                int mask = this.moveMask;
                int index = 0;
                for (; mask > 0; mask >>= 1) {
                    if ((mask & 1) == 1) {
                        this.targetIndex = index;
                        return;
                    }
                    index++;
                }
                return;
            }
            case 3:
                // tileTable has 7 bytes per entry. A negative field 5 means the skill acts on enemy
                // slots, so the cursor starts on the first live slot.
                if (Unit.tileTable[menu.selectedIndex * 7 + 5] < 0) {
                    int mask = this.moveMask;
                    int index = 0;
                    for (; mask > 0; mask >>= 1) {
                        if ((mask & 1) == 1) {
                            this.targetIndex = index;
                            return;
                        }
                        index++;
                    }
                    return;
                }
                break;
            case 4:
                return;
            case 6: {
                animTick = 0;
                flashTimer = 0;
                // Field 0 equal to 0 calls takeHit with attack+power; any other value calls applyEffect
                // with speed+power. Field 4 adds to either.
                byte power = Unit.tileTable[menu.selectedIndex * 7 + 4];
                if (Unit.tileTable[menu.selectedIndex * 7 + 5] < 0) {
                    if (Unit.tileTable[menu.selectedIndex * 7 + 0] == 0) {
                        this.menu.menuPanelB.playOnce();
                        // A targetIndex of -1 applies the effect to all six slots, empty ones
                        // included.
                        if (this.targetIndex >= 0) {
                            this.units[this.targetIndex].takeHit(this.armies[this.activeArmy].attack + power);
                            return;
                        }
                        for (int n = 0; n < 6; n++) {
                            this.units[n].takeHit(this.armies[this.activeArmy].attack + power);
                        }
                        return;
                    }
                    this.menu.menuPanelC.playOnce();
                    if (this.targetIndex >= 0) {
                        this.units[this.targetIndex].applyEffect(this.armies[this.activeArmy].speed + power);
                        return;
                    }
                    for (int n = 0; n < 6; n++) {
                        this.units[n].applyEffect(this.armies[this.activeArmy].speed + power);
                    }
                    return;
                }
                // Party-side skill: by now state 8 has turned targetIndex into a bitmask of
                // armies.
                this.menu.menuPanelC.playOnce();
                for (int n = 0; n < 3; n++) {
                    if ((this.targetIndex & (1 << n)) != 0) {
                        this.armies[n].applyEffect(-power);
                    }
                }
                return;
            }
            case 7:
                this.animTick = 0;
                break;
            case 8: {
                this.animTick = 0;
                int n = 255 & Unit.tileTable[menu.selectedIndex * 7 + 6];
                // Bits 0-1, 2-3 and 4-5 of field 6 become three 8-bit channels. Each 2-bit level
                // is multiplied by 85, so 3 gives 255; for example, 0x3F gives 0xFFFFFF.
                flashTarget = (n & 3) * 85 + ((n & 12) >> 2) * 21760 + ((n & 48) >> 4) * 5570560;
                // renderBoard fills the screen on odd values and counts down once per paint, so 12
                // gives six flashes.
                flashTimer = 12;
                this.armies[this.activeArmy].animState = (byte) 2;
                if (Unit.tileTable[menu.selectedIndex * 7 + 5] < 0) {
                    if (Unit.tileTable[menu.selectedIndex * 7 + 0] == 0) {
                        return;
                    }
                    if (this.targetIndex < 0) {
                        for (int i = 0; i < 6; i++) {
                            this.units[i].animState = (byte) 49;
                        }
                        return;
                    }
                    this.units[this.targetIndex].animState = (byte) 49;
                    return;
                }
                if (this.targetIndex < 0) {
                    // A target of "all" becomes a mask of party armies. Field 0 equal to 3 admits
                    // only armies with hp <= 0, and 2 only armies with hp > 0.
                    this.targetIndex = 0;
                    for (int i = 0; i < 3; i++) {
                        if ((this.playerMask & (1 << i)) != 0 && (Unit.tileTable[menu.selectedIndex * 7 + 0] != 3 || this.armies[i].hp <= 0) && (Unit.tileTable[menu.selectedIndex * 7 + 0] != 2 || this.armies[i].hp > 0)) {
                            this.targetIndex |= 1 << i;
                        }
                    }
                    return;
                }
                // A single target becomes a one-bit mask, so state 6 and tickAnimation can handle
                // both cases the same way.
                this.targetIndex = 1 << this.targetIndex;
                return;
            }
            case 9:
                this.menu.menuPanelB.playOnce();
                // Uses attack alone, with no skill power added.
                this.units[this.targetIndex].takeHit(this.armies[this.activeArmy].attack);
                animTick = 0;
                return;
            case 10:
            case 16:
                return;
            case 17:
                this.animTick = 0;
                return;
            case 18:
                return;
            case 19:
                // activeArmy is an enemy slot here. An enemy with both attack and speed nonzero
                // picks one of them by coin flip.
                if (this.units[this.activeArmy].attack != 0 && this.units[this.activeArmy].speed != 0) {
                    if ((GameMenu.nextRandomNonNegative() & 1) == 0) {
                        this.armies[this.targetIndex].takeHit(this.units[this.activeArmy].attack);
                    } else {
                        this.armies[this.targetIndex].applyEffect(this.units[this.activeArmy].speed);
                    }
                } else if (this.units[this.activeArmy].attack > 0) {
                    this.armies[this.targetIndex].takeHit(this.units[this.activeArmy].attack);
                } else {
                    this.armies[this.targetIndex].applyEffect(this.units[this.activeArmy].speed);
                }
                this.animTick = 0;
                return;
            case 20:
            case 21:
            case 35:
            case 36:
                return;
            default:
                break;
        }
    }

    /**
     * New game: full party (mask 7), 100 funds, three bag entries, fixed equipment, and map 1.
     */
    public final void resetBoard() {
        this.loadedIndex = -1;
        this.selectedUnit = (byte) 0;
        this.playerMask = (byte) 7;
        this.facing = (byte) 2;
        this.funds = 100;
        this.attackMode = (byte) 1;
        this.selectedPos = (byte) 0;
        this.unitHistory = new int[64];
        this.terrainCodes = new byte[64];
        this.unitSlots = new byte[64];
        this.unitSlots[0] = (byte) 42;
        this.unitSlots[1] = (byte) 42;
        this.unitSlots[2] = (byte) 43;
        for (int i = 0; i < 3; i++) {
            this.armies[i].setLevel(i, 1, true);
        }
        this.armies[0].equipSlots[0] = (byte) 3;
        this.armies[0].equipSlots[1] = (byte) 21;
        this.armies[0].equipSlots[2] = (byte) 31;
        this.armies[1].equipSlots[0] = (byte) 4;
        this.armies[1].equipSlots[1] = (byte) 21;
        this.armies[1].equipSlots[2] = (byte) 32;
        this.armies[2].equipSlots[0] = (byte) 5;
        this.armies[2].equipSlots[1] = (byte) 21;
        this.armies[2].equipSlots[2] = (byte) 32;
        // Tile (4,3) with the cursor at its centre pixel: 4*16+8 = 72 and 3*16+8 = 56.
        loadLevel(1, 4, 3, 72, 56, 2);
        // loadLevel stored the start tile. Setting -1 makes the first updateBoard treat the tile
        // as newly entered, so a step event there fires.
        this.lastTileX = (byte) -1;
        this.lastTileY = (byte) -1;
        this.armies[0].hitState = (byte) 12;
        // Set after loadLevel, because loadLevel clears statusFlags. This keeps input blocked
        // until the flag is cleared.
        this.statusFlags = (byte) (this.statusFlags | 16);
    }

    /**
     * Only stores the values. recenterCursor applies them once the pending state has run, and
     * pendingRedraw makes the next encounter roll be skipped.
     */
    public final void selectCursor(int tileX, int tileY, int pixelX, int pixelY) {
        this.pendingRedraw = true;
        this.savedX = tileX;
        this.savedY = tileY;
        this.savedMapX = pixelX;
        this.savedMapY = pixelY;
        this.menu.pendingState = 17;
    }

    public final void recenterCursor() {
        // The saved values are passed as map id, tile x, tile y and facing. The cursor goes to the
        // centre pixel of that tile; for example, tile 3 gives pixel 56.
        loadLevel(this.savedX, this.savedY, this.savedMapX, this.savedY * 16 + 8, this.savedMapX * 16 + 8, this.savedMapY);
        this.pendingRedraw = true;
        this.menu.pendingState = 16;
    }

    /**
     * Replaces all per-map state. commanderCodes and eventTiles are emptied and must be refilled
     * from this map's data before a random encounter starts.
     */
    private void loadLevel(int mapId, int mapX, int mapY, int cursorX, int cursorY, int facing) {
        mapView.clearCache();
        this.mapId = (byte) mapId;
        this.commanderCodes = new byte[4];
        this.eventTiles = null;
        this.eventTiles = new byte[32];
        this.tileMap = null;
        // Each map uses archive entry (mapId-1)*3. The tile map, cursor data and name table are
        // read in that order from one stream, so the order must match the data.
        DataInputStream is = this.dataArchive.seekFrame(0 + (this.mapId - 1) * 3);
        this.tileMap = new TileMap(is, this.mapView);
        ScriptRunner.loadScripts(is);
        this.mapCursor = null;
        this.eventCursor = null;
        this.mapCursor = new ScriptRunner(this);
        this.eventCursor = new ScriptRunner(this);
        this.nameTable = null;
        this.nameTable = new TextPages(is);
        this.dataArchive.release();
        // Maps smaller than the 176x204 view are centred: 8 tiles is 128 px, so (176-128)>>1 = 24.
        // The shift applies to the whole difference, and larger maps clamp to 0.
        this.tileMap.pixelX = Math.max(0, 176 - (this.tileMap.mapWidth * 16) >> 1);
        this.tileMap.pixelY = Math.max(0, 204 - (this.tileMap.mapHeight * 16) >> 1);
        this.message = null;
        // terrainCodes holds one entry per map id, so mapId must stay below 64.
        this.mapCursor.start(this.terrainCodes[this.mapId]);
        this.eventCursor.ended = true;
        this.statusFlags = (byte) 0;
        this.lastTileX = (byte) mapX;
        this.lastTileY = (byte) mapY;
        this.cursorX = cursorX;
        this.cursorY = cursorY;
        // A facing of 0 keeps the current facing.
        this.facing = facing == 0 ? this.facing : (byte) facing;
        // 5 is the idle value. paintBoard turns it into the third frame of the direction.
        this.scrollPhase = 5;
        TileMap.clearBuffer(0);
        // Puts the tile (mapX, mapY) at the centre of the view.
        this.tileMap.setOrigin(mapX - (TileMap.viewTilesW >> 1), mapY - (TileMap.viewTilesH >> 1));
        this.dialogShown = false;
        this.readyFlag = (byte) 1;
    }

    /**
     * value must be non-negative: the glyph index is the char minus '0', and a '-' sign would
     * index before the strip. Glyphs are 5 px wide at a 4 px step. For example, 125 gives width 13
     * and a box starting 6 px left of x.
     */
    private void drawNumber(Graphics g, int value, int x, int y, int color) {
        String text = new StringBuffer().append(value).append("").toString();
        int length = text.length();
        int width = length * 4 + 1;
        int left = x - (width >> 1);
        g.setColor(color);
        g.fillRect(left, y, width, 7);
        for (int i = 0; i < length; i++) {
            GameMenu.drawClippedImage(g, fontImage, left, y, (text.charAt(i) - 48) * 4, 0, 5, 7);
            left += 4;
        }
    }

    /**
     * Draws the 17 px wide glyph at column 40 of the strip, centred on x. The popup code uses it
     * when the value is 0.
     */
    private void drawNumber(Graphics g, int x, int y) {
        GameMenu.drawClippedImage(g, fontImage, x - 8, y, 40, 0, 17, 7);
    }

    /**
     * Painter's order: map entries and armies are drawn sorted by their bottom edge, so things
     * lower on screen cover things above. Bit 0 of entryData marks "already drawn or skipped"
     * during this paint.
     */
    public final void paintBoard(Graphics g) {
        int hideActive;
        int bestIndex;
        menu.fillScreen(g, 0);
        tileMap.drawWrapped(g);
        int mapDrawX = tileMap.toScreenX(0);
        int mapDrawY = tileMap.toScreenY(0);
        // A set bit means "draw this army". While input is allowed, the selected army is always
        // added.
        hideActive = statusFlags;
        if (statusFlags < 16) {
            hideActive |= 1 << selectedUnit;
            // facing 2/4/6/8 selects a 3-bit field of the packed constant. Each direction has
            // three frames: scrollPhase 0-3 while walking gives frame 0 or 1, and the idle value 5
            // gives frame 2.
            armies[selectedUnit].hitState = (byte) (((50860032 >> (facing * 3)) & 7) * 3 + (scrollPhase >> 1));
        }
        armies[selectedUnit].unitId = cursorX;
        armies[selectedUnit].level = cursorY;
        // Visible window in map pixels, used to skip entries outside the view.
        int visibleY0 = tileMap.originY * 16;
        int visibleY1 = (tileMap.originY + TileMap.viewTilesH) * 16;
        int visibleX0 = tileMap.originX * 16;
        int visibleX1 = (tileMap.originX + TileMap.viewTilesW) * 16;

        // Clear the drawn bit of visible ground-layer entries so they get painted in Y order.
        for (int entry = 0; entry < tileMap.entryCount; ++entry) {
            byte type = tileMap.entryType[entry];
            // Every entry is first marked done. Only visible entries of the current layer are
            // unmarked below, so nothing else is drawn.
            tileMap.entryData[entry] |= (byte) 1;
            if (type < 0) {
                continue;
            }
            if ((tileMap.entryData[entry] & (byte) 64) == 64) {
                continue;
            }
            byte flags = tileMap.entryData[entry];
            byte row = tileMap.entryY[entry];
            // The bottom edge is the row's bottom pixel plus animTable. The top is bottom minus
            // the frame height. The entry is skipped unless this span overlaps the view rows.
            if (!((row * 16 + 16 + TileMap.animTable[type]) > visibleY0)
                    || (row * 16 + 16 + TileMap.animTable[type])
                        - mapView.getAttribute(type + 0) >= visibleY1) {
                continue;
            }
            byte col = tileMap.entryX[entry];
            int paintedHeight = mapView.getAttribute(type + 0);
            // Flag 128 mirrors the entry: it is placed from the right edge of its tile instead of
            // the left.
            int paintedWidth = (flags & 128) == 0 ?
                    col * 16 + TileMap.frameTable[type]
                    : col * 16 - paintedHeight - TileMap.frameTable[type] + 16;
            if (paintedWidth >= visibleX1
                    || paintedWidth + paintedHeight <= visibleX0) {
                continue;
            }
            // Clears bit 0, which was set just above.
            tileMap.entryData[entry] = (byte) (tileMap.entryData[entry] - 1);
        }
        // Selection pass: each round draws the unmarked entry with the smallest bottom edge. The
        // cost is quadratic in entryCount.
        do {
            int nearestY = Integer.MAX_VALUE;
            int nearestEntry = -1;
            for (int entry = 0; entry < tileMap.entryCount; ++entry) {
                if ((tileMap.entryData[entry] & (byte) 1) != 0) {
                    continue;
                }
                int type = tileMap.entryType[entry];
                if ((tileMap.entryY[entry] * 16 + 16 + TileMap.animTable[type]) >= nearestY) {
                    continue;
                }
                nearestEntry = entry;
                nearestY = tileMap.entryY[entry] * 16 + 16 + TileMap.animTable[type];
            }
            if (nearestEntry < 0) {
                break;
            }
            // An army whose y lies above this entry's bottom is drawn first, so the entry covers
            // it. Clearing its bit ensures it is drawn once.
            for (int army = 0; army < 3; ++army) {
                if ((hideActive & (1 << army)) == 0
                        || nearestY <= this.armies[army].level) {
                    continue;
                }
                drawUnit(g, army, mapDrawX, mapDrawY);
                hideActive -= 1 << army;
            }
            drawArmy(g, nearestEntry, mapDrawX, mapDrawY);
            tileMap.entryData[nearestEntry] = (byte) (tileMap.entryData[nearestEntry] | (byte) 1);
        } while (true);
        // Armies below every ground entry are drawn last, on top of the ground layer.
        for (bestIndex = 0; bestIndex < 3; ++bestIndex) {
            if ((hideActive & (1 << bestIndex)) == 0) {
                continue;
            }
            drawUnit(g, bestIndex, mapDrawX, mapDrawY);
            hideActive -= 1 << bestIndex;
        }
        // Same for the overlay entries (flag 64), which are painted above the armies.
        for (bestIndex = 0; bestIndex < tileMap.entryCount; ++bestIndex) {
            byte type = tileMap.entryType[bestIndex];
            tileMap.entryData[bestIndex] = (byte) (tileMap.entryData[bestIndex] | 1);
            if (type < 0) {
                continue;
            }
            if ((tileMap.entryData[bestIndex] & (byte) 64) == 0) {
                continue;
            }
            byte flags = tileMap.entryData[bestIndex];
            byte row = tileMap.entryY[bestIndex];
            if (!((row * 16 + 16 + TileMap.animTable[type]) > visibleY0) || (row * 16 + 16 + TileMap.animTable[type]) - mapView.getAttribute(type + 0) >= visibleY1) {
                continue;
            }
            byte col = tileMap.entryX[bestIndex];
            int paintedHeight = mapView.getAttribute(type + 0);
            int paintedWidth = (flags & 128) == 0 ? col * 16 + TileMap.frameTable[type] : col * 16 - paintedHeight - TileMap.frameTable[type] + 16;
            if (paintedWidth >= visibleX1 || paintedWidth + paintedHeight <= visibleX0) {
                continue;
            }
            tileMap.entryData[bestIndex] = (byte) (tileMap.entryData[bestIndex] - 1);
        }
        do {
            int nearestY = Integer.MAX_VALUE;
            int nearestEntry = -1;
            for (int entry = 0; entry < tileMap.entryCount; ++entry) {
                if ((tileMap.entryData[entry] & (byte) 1) != 0) {
                    continue;
                }
                int type = tileMap.entryType[entry];
                if ((tileMap.entryY[entry] * 16 + 16 + TileMap.animTable[type]) >= nearestY) {
                    continue;
                }
                nearestEntry = entry;
                nearestY = tileMap.entryY[entry] * 16 + 16 + TileMap.animTable[type];
            }
            if (nearestEntry < 0) {
                break;
            }
            drawArmy(g, nearestEntry, mapDrawX, mapDrawY);
            tileMap.entryData[nearestEntry] = (byte) (tileMap.entryData[nearestEntry] | 1);
        } while (true);
        drawMessage(g);
        drawDialog(g);
    }

    /**
     * Draws one map entry at its sorted position. Flag 128 uses frame type+10 and places it
     * mirrored.
     */
    private void drawArmy(Graphics g, int entry, int drawX, int drawY) {
        int paintedY;
        int paintedX;
        byte type = tileMap.entryType[entry];
        byte flags = tileMap.entryData[entry];
        byte col = tileMap.entryX[entry];
        byte row = tileMap.entryY[entry];
        paintedY = row * 16 + 16 + TileMap.animTable[type];
        if ((flags & 128) == 0) {
            mapView.loadFrame(type + 0);
            paintedX = col * 16 + TileMap.frameTable[type];
            // Anchor 36 is BOTTOM|LEFT, so paintedY is the bottom edge, matching the sort key in
            // paintBoard.
            g.drawImage(mapView.currentImage, drawX + paintedX, drawY + paintedY, 36);
        } else {
            mapView.loadFrame(type + 10);
            paintedX = col * 16 - mapView.currentImage.getWidth() - TileMap.frameTable[type] + 16;
            g.drawImage(mapView.currentImage, drawX + paintedX, drawY + paintedY, 36);
        }
    }

    /**
     * Frames for the army start at 16 + index*20. Anchor 33 is BOTTOM|HCENTER, so the army's x,y
     * is its foot point.
     */
    private void drawUnit(Graphics g, int index, int drawX, int drawY) {
        iconSheet.loadFrame(16 + index * 20 + armies[index].hitState);
        g.drawImage(iconSheet.currentImage, drawX + this.armies[index].unitId, drawY + this.armies[index].level, 33);
    }

    /**
     * Key 53 is '5'. While a dialog is open, menu.menuId decides the step, not key.
     */
    public final void handleKeyPressed(int key) {
        if (dialogShown) {
            if (!dialogDone) {
                switch (menu.menuId) {
                    case 20:
                    case 53:
                        // The last page closes the dialog. Earlier pages advance one page.
                        if (dialogLine == dialogLineCount - 1) {
                            dialogShown = false;
                            return;
                        }
                        dialogLine++;
                        break;
                    // Marks the dialog done. drawDialog hides it on the next paint.
                    case 21:
                        dialogDone = true;
                        return;
                    default:
                        break;
                }
                return;
            }
        } else {
            // 16 or more in statusFlags blocks all map input.
            if (statusFlags > 15) {
                return;
            }
            switch (key) {
                case 22:
                    menu.pendingState = 20;
                    return;
                case 53: {
                    // The tile in front of the cursor, based on facing. Only type-2 events whose
                    // state bit 0 is clear can be triggered this way.
                    int tx = cursorX / 16;
                    int ty = cursorY / 16;
                    switch (facing) {
                        case 2:
                            ty--;
                            break;
                        case 4:
                            tx--;
                            break;
                        case 6:
                            tx++;
                            break;
                        case 8:
                            ty++;
                            break;
                        default:
                            break;
                    }
                    for (int i = 0; i < 32; i++) {
                        if (eventTiles[i] == 2
                                && (eventState[i] & 1) != 1
                                && tx == eventX[i]
                                && ty == eventY[i]) {
                            // Event ids are offset by moveFlag. saveState subtracts the same
                            // offset.
                            eventCursor.start(i + moveFlag);
                            return;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Repeats of '2', '4', '6' and '8' move the cursor 4 px. Any other key resets the walk phase
     * to idle.
     */
    public final void handleKeyRepeat(int key) {
        if (statusFlags > 15) {
            return;
        }
        if (dialogShown) {
            return;
        }
        switch (key) {
            case 50:
            case 52:
            case 54:
            case 56: {
                int oldCursorX = cursorX;
                int oldCursorY = cursorY;
                // '2', '4', '6' and '8' are codes 50-56, so facing becomes 2, 4, 6 or 8.
                facing = (byte) (key - 48);
                // A 3-bit field per facing, minus 1, gives -1, 0 or +1 before it is multiplied by
                // 4.
                int dx = ((285770816 >> (facing * 3)) & 7) - 1;
                dx *= 4;
                int dy = ((306483200 >> (facing * 3)) & 7) - 1;
                dy *= 4;
                cursorX += dx;
                cursorY += dy;
                // Keeps 6 px from the side edges and 8 px from the top. The bottom limit is the
                // last pixel row.
                cursorX = TileMap.clamp(cursorX, 6, tileMap.pixelWidth - 6);
                cursorY = TileMap.clamp(cursorY, 8, tileMap.pixelHeight - 1);
                scrollPhase += 1;
                scrollPhase &= 3;
                // Blocked moves restore the position, but facing and scrollPhase have already
                // changed, so the army still turns in place.
                if (tileMap.tileTypeAt(cursorX, cursorY) == 104) {
                    cursorX = oldCursorX;
                    cursorY = oldCursorY;
                } else {
                    int tx = cursorX / 16;
                    int ty = cursorY / 16;
                    if (tileMap.findEntry(tx, ty, 0, 64) >= 0) {
                        cursorX = oldCursorX;
                        cursorY = oldCursorY;
                    }
                }
                // Walking counts down towards the next random encounter.
                if (selectedPos > 1) {
                    selectedPos -= 1;
                    if (selectedPos < unitCount * 4 / 5 && GameMenu.randomInRange(1, selectedPos) == 1) {
                        // A hit right after a map change is consumed without starting a battle or
                        // resetting the counter.
                        if (pendingRedraw) {
                            pendingRedraw = false;
                            return;
                        }
                        selectedPos = unitCount;
                        prepareTurn(pendingTarget, -1, -1, 1);
                    }
                }
                break;
            }
            default:
                scrollPhase = 5;
                break;
        }
        // Any later key clears the skip, even when no roll happened.
        pendingRedraw = false;
    }

    /**
     * Step events (type 1) fire only when the cursor enters a different tile. Standing still does
     * not repeat them.
     */
    public final void updateBoard() {
        if (!this.dialogShown) {
            this.mapCursor.run();
            this.eventCursor.run();
        }
        int tx = this.cursorX / 16;
        int ty = this.cursorY / 16;
        // lastTileX/Y are bytes, so this comparison only works for tile coordinates below 128.
        if (!(tx == this.lastTileX && ty == this.lastTileY)) {
            this.lastTileX = (byte) tx;
            this.lastTileY = (byte) ty;
            for (int i = 0; i < 32; i++) {
                if (this.eventTiles[i] == 1 && (this.eventState[i] & 1) != 1 && tx == this.eventX[i] && ty == this.eventY[i]) {
                    this.eventCursor.start(i + this.moveFlag);
                    break;
                }
            }
        }
        clampCursor();
    }

    /**
     * Scrolls the view to keep the cursor at least 48 px inside the 176x204 screen. A readyFlag of
     * 0 disables scrolling.
     */
    private void clampCursor() {
        if (this.readyFlag == 0) {
            return;
        }
        int screenX = this.tileMap.toScreenX(this.cursorX);
        int screenY = this.tileMap.toScreenY(this.cursorY);
        if (screenX < 48) {
            this.tileMap.scrollX(screenX - 48);
        } else if (screenX >= (176 - 48)) {
            this.tileMap.scrollX(screenX - (176 - 48));
        }
        if (screenY < 48) {
            this.tileMap.scrollY(screenY - 48);
            return;
        }
        if (screenY >= (204 - 48)) {
            this.tileMap.scrollY(screenY - (204 - 48));
        }
    }

    /**
     * true hands out rewards and goes to pendingState 36. false gives nothing, sets attackMode 0
     * and goes to 16. Both run enterState(22), which has no entry effect here.
     */
    private void endTurn(boolean victory) {
        TileMap.clearBuffer(0);
        if (victory) {
            this.attackMode = (byte) 1;
            int i = 0;
            for (int army = 0; army < 3; army++) {
                if (this.armies[army].hp > 0 && (this.playerMask & (1 << army)) != 0) {
                    i++;
                }
            }
            if (i > 0) {
                // units[0].exp holds the wave total from prepareTurn. It is split by integer
                // division between living party members, so 100 among 3 gives 33 each and the
                // remainder is dropped.
                int power = this.units[0].exp / i;
                this.units[0].exp = power;
                for (int army = 0; army < 3; army++) {
                    this.units[0].equipSlots[army] = 0;
                    if (this.armies[army].hp > 0 && (this.playerMask & (1 << army)) != 0) {
                        // Records each army's gainExp result in units[0].equipSlots. Armies that are
                        // down or absent get 0.
                        this.units[0].equipSlots[army] = (byte) this.armies[army].gainExp(power);
                    }
                }
                // units[0].maxMp holds the wave's total reward.
                this.funds += this.units[0].maxMp;
                // Any enemy slot with a nonzero mp puts that value into the bag. When the bag is
                // full, claimSlot returns -1 and the value is lost.
                for (int unit = 0; unit < 6; unit++) {
                    if (this.units[unit].mp != 0) {
                        claimSlot(this.units[unit].mp);
                    }
                }
            }
            enterState(22);
            this.tileMap.setOrigin(this.tileMap.originX, this.tileMap.originY);
            this.menu.pendingState = 36;
            return;
        }
        this.attackMode = (byte) 0;
        enterState(22);
        this.tileMap.setOrigin(this.tileMap.originX, this.tileMap.originY);
        this.menu.pendingState = 16;
    }

    /**
     * unitType < 0 builds a random wave from this map's commander pools. unitType >= 0 places a
     * fixed group, using slot mask entry turnCount-1. turnCount <= 0 places a fixed pair in slots
     * 0 and 4.
     */
    public final void prepareTurn(int levelId, int unitType, int unitLevel, int turnCount) {
        // Computer turns either instantiate a generated wave or a fixed group.
        int totalPower;
        int allyTotalLevels = 0;
        int allyCount = 0;

        for (int army = 0; army < 3; army++) {
            if ((this.playerMask & (1 << army)) == 0) {
                continue;
            }
            // Armies at 0 hp get state 0. All party gauges restart at 0.
            this.armies[army].animState = this.armies[army].hp > 0 ? (byte) 3 : (byte) 0;
            this.armies[army].rank = 0;
            allyTotalLevels += this.armies[army].levelFactor;
            allyCount++;
        }
        // Always divided by 3, so a smaller party lowers the wave level. For example, levelFactor
        // 4+5+6 gives 5.
        int waveLevel = allyTotalLevels / 3;
        totalPower = 0;
        int totalReward = 0;
        if (turnCount > 0) {
            if (unitType < 0) {
                // Six-bit slot masks are packed into the long. Larger parties can draw from more
                // entries: up to 2 * allyCount.
                this.moveMask = (int) (((68643297416L >> 6 * (GameMenu.randomInRange(1, allyCount * 2) - 1))) & 63L);
                for (int cSlot = 0; cSlot < 6; cSlot++) {
                    units[cSlot].mp = 0;
                    if ((this.moveMask & (1 << cSlot)) != 0) {
                        int pool = GameMenu.nextRandomNonNegative() & 3;
                        // Retries until it hits a filled pool. If all four commanderCodes are 0
                        // this never ends, so addCommander must have run for the current map
                        // first.
                        while (this.commanderCodes[pool] == 0) {
                            pool = GameMenu.nextRandomNonNegative() & 3;
                        }
                        // The level is the pool minimum, or random between the minimum and
                        // min(waveLevel, max). For example, with pool 2-8 and waveLevel 5 the
                        // range is 2-5.
                        int level = waveLevel <= this.minRange[pool]
                                ? this.minRange[pool]
                                : GameMenu.randomInRange(this.minRange[pool], Math.min(waveLevel, this.maxRange[pool]));
                        byte selectedType = this.commanderCodes[pool];
                        this.units[cSlot].setLevel(selectedType, level, false);
                        this.units[cSlot].animState = 1;
                        // With attackMode 0 the enemy gauge starts at its threshold, so it acts on
                        // the first gauge tick.
                        if (this.attackMode == 1) {
                            this.units[cSlot].rank = 0;
                        } else {
                            this.units[cSlot].rank = 100 - this.units[cSlot].luck;
                        }
                        totalPower += this.units[cSlot].exp;
                        totalReward += this.units[cSlot].maxMp;
                    }
                }
                cannonReady = true;
            } else {
                this.moveMask = (int) (((68643297416L >> 6 * (turnCount - 1)) & 63L));
                for (int cSlot = 0; cSlot < 6; cSlot++) {
                    this.units[cSlot].mp = 0;
                    if ((this.moveMask & (1 << cSlot)) != 0) {
                        this.units[cSlot].setLevel(unitType, unitLevel, false);
                        this.units[cSlot].animState = 1;
                        if (this.attackMode == 1) {
                            this.units[cSlot].rank = 0;
                        } else {
                            this.units[cSlot].rank = 100 - this.units[cSlot].luck;
                        }
                        totalPower += this.units[cSlot].exp;
                        totalReward += this.units[cSlot].maxMp;
                    }
                }
                this.cannonReady = false;
            }
        } else {
            // Fixed pair: moveMask 17 is bits 0 and 4. totalPower is 1000 and the reward is 0.
            for (int cSlot = 0; cSlot < 6; cSlot++) {
                this.units[cSlot].mp = 0;
            }
            this.units[0].setLevel(9, unitLevel, false);
            this.units[0].animState = 1;
            this.units[0].rank = 0;
            this.units[4].setLevel(10, unitLevel, false);
            this.units[4].animState = 1;
            this.units[4].rank = 0;
            this.moveMask = 17;
            totalPower = 1000;
            cannonReady = false;
        }
        // An empty mask leaves everything else unchanged and does not switch state.
        if (totalPower == 0) {
            return;
        }
        // The totals are stored on units[0]. endTurn reads them back from there.
        this.units[0].exp = totalPower;
        this.units[0].maxMp = totalReward;
        currentLevel = levelId;
        menu.pendingState = 39;
    }

    /**
     * Keeps the last loaded battle map and reloads only when currentLevel changes. Archive entries
     * start at 54 for level 1.
     */
    public final void openMap() {
        int flag = 0;
        if (campaignMap == null) {
            flag = 1;
        } else if (currentLevel != loadedIndex) {
            flag = 1;
        }
        if (flag != 0) {
            loadedIndex = currentLevel;
            campaignMap = null;
            DataInputStream data = dataArchive.seekFrame(54 + loadedIndex - 1);
            campaignMap = new TileMap(data, mapView);
            dataArchive.release();
        }
        campaignMap.pixelX = 0;
        campaignMap.pixelY = 0;
        TileMap.clearBuffer(0);
        campaignMap.setOrigin(0, 0);
        enterState(20);
        menu.pendingState = 23;
    }

    public final void renderBoard(Graphics g) {
        this.menu.fillScreen(g, 0);
        // Odd flashTimer values replace the map with flashTarget. Even values show the map.
        if ((this.flashTimer & 1) == 1) {
            this.menu.fillScreen(g, this.flashTarget);
        } else {
            this.campaignMap.drawWrapped(g);
        }
        if (this.flashTimer > 0) {
            this.flashTimer--;
        }
        for (int army = 0; army < 3; army++) {
            // Three 59 px panels across the bottom strip. Anchor 20 is TOP|LEFT.
            g.drawImage(this.panelImage, 0 + 59 * army, 175, 20);
        }
        g.setClip(0, 175, 176, 27);
        for (int army = 0; army < 3; army++) {
            if ((this.playerMask & (1 << army)) != 0) {
                this.iconSheet.loadFrame(army * 20 + 27);
                g.drawImage(this.iconSheet.currentImage, 12 + 59 * army, 177, 17);
                g.setColor(0);
                // Each bar is drawn by blacking out its empty right part. For example, a gauge of
                // 35 with a threshold of 70 gives inc 15, so the right 15 of 30 px are covered.
                // 100 - luck, maxHp and maxMp must not be 0.
                int inc = 30 * this.armies[army].rank / (100 - this.armies[army].luck);
                g.fillRect(0 + 59 * army + 24 + inc, 197, 30 - inc, 3);
                inc = 20 * this.armies[army].hp / this.armies[army].maxHp;
                g.fillRect(0 + 59 * army + 34 + inc, 180, 20 - inc, 3);
                inc = 20 * this.armies[army].mp / this.armies[army].maxMp;
                g.fillRect(0 + 59 * army + 34 + inc, 190, 20 - inc, 3);
            }
        }
        g.setClip(0, 0, 176, 204);
        // Draws every live enemy slot in index order.
        int visibleMask = this.moveMask;
        for (int unit = 0; visibleMask > 0; ++unit) {
            if ((visibleMask & 1) == 1) {
                drawUnit(g, unit);
            }
            visibleMask >>= 1;
        }
        // Order 1, 0, 2: later armies overlap earlier ones.
        drawBattleArmy(g, 1);
        drawBattleArmy(g, 0);
        drawBattleArmy(g, 2);
        drawState(g);
    }

    /**
     * Overlay for the current screenState: cursors, damage numbers and lists.
     */
    private void drawState(Graphics g) {
        int y;
        switch (this.screenState) {
            case 1:
                // A 4-bit field per army gives its row on the 32 px grid.
                y = (((513 >> (activeArmy * 4)) & 15) * 32) + 80 - 16;
                // Without cannonReady, only the part inside the 64x48 clip is shown.
                if (cannonReady) {
                    g.drawImage(cannonImage, 176 - 40, y, 3);
                    return;
                }
                g.setClip(176 - 72, y - 32, 64, 48);
                g.drawImage(cannonImage, 176 - 40, y, 3);
                g.setClip(0, 0, 176, 204);
                return;
            case 2: {
                // Enemy slot i is in row i>>1. Even slots use x 42 and odd slots x 10, plus 12 to
                // centre the cursor.
                int left = ((targetIndex & 1) == 0 ? 42 : 10) + 12;
                y = (targetIndex >> 1) * 32 + 80 - 25 + (animTick & 3);
                g.drawImage(cursorImage, left, y, 33);
                return;
            }
            case 3: {
                if (Unit.tileTable[menu.selectedIndex * 7 + 5] > 0) {
                    g.drawImage(cursorImage, 0 + 59 * targetIndex + 29, 175, 33);
                    return;
                }
                int left = ((targetIndex & 1) == 0 ? 42 : 10) + 12;
                y = (targetIndex >> 1) * 32 + 80 - 25 + (animTick & 3);
                g.drawImage(cursorImage, left, y, 33);
                return;
            }
            case 4:
                g.drawImage(cursorImage, 0 + 59 * targetIndex + 29, 175, 33);
                return;
            case 6:
                if (Unit.tileTable[menu.selectedIndex * 7 + 5] < 0) {
                    if (this.targetIndex >= 0) {
                        int left = ((this.targetIndex & 1) == 0 ? 42 : 10) + 12;
                        y = (this.targetIndex >> 1) * 32 + 80 - 20 - this.animTick;
                        if (this.units[this.targetIndex].damage == 0) {
                            drawNumber(g, left, y);
                            return;
                        }
                        // Positive popups are drawn in 0x00FF00 and negative ones in 0xFF0000.
                        // Both are drawn as their absolute value.
                        drawNumber(g, Math.abs(this.units[this.targetIndex].damage), left, y, this.units[this.targetIndex].damage > 0 ? 65280 : 16711680);
                        return;
                    }
                    for (int i = 0; i < 6; i++) {
                        if ((this.moveMask & (1 << i)) != 0) {
                            int left = ((i & 1) == 0 ? 42 : 10) + 12;
                            y = (i >> 1) * 32 + 80 - 20 - this.animTick;
                            if (this.units[i].damage == 0) {
                                drawNumber(g, left, y);
                            } else {
                                drawNumber(g, Math.abs(this.units[i].damage), left, y, this.units[i].damage > 0 ? 65280 : 16711680);
                            }
                        }
                    }
                    return;
                }
                // Party-side skills: one number per army in the targetIndex bitmask. Non-positive
                // values are drawn in 0x00FFFF.
                for (int i = 0; i < 3; i++) {
                    if ((this.targetIndex & (1 << i)) != 0) {
                        int left = 0 + 59 * i + 29;
                        y = 175 - this.animTick;
                        drawNumber(g, Math.abs(this.armies[i].damage), left, y, this.armies[i].damage > 0 ? 65280 : 65535);
                    }
                }
                return;
            case 8:
                drawPanel(g, 44, 5, 88, 21, 16746513, 13404160, 16764006);
                g.setColor(0);
                g.drawString(this.menu.skillNames.getSegment(this.menu.selectedIndex), 88, 6, 17);
                break;
            case 9: {
                int left = ((this.targetIndex & 1) == 0 ? 42 : 10) + 12;
                y = (this.targetIndex >> 1) * 32 + 80 - 20 - this.animTick;
                if (this.units[this.targetIndex].damage == 0) {
                    drawNumber(g, left, y);
                    return;
                }
                drawNumber(g, Math.abs(this.units[this.targetIndex].damage), left, y, this.units[this.targetIndex].damage > 0 ? 65280 : 16711680);
                return;
            }
            case 19: {
                // Party column from a 4-bit field: 3 means x 168, else 134.
                int left = (((818 >> (this.targetIndex * 4)) & 15) == 3 ? 168 : 134) - 12;
                y = ((513 >> (this.targetIndex * 4)) & 15) * 32 + 80 - 20 - this.animTick;
                if (this.armies[this.targetIndex].damage == 0) {
                    drawNumber(g, left, y);
                    return;
                }
                drawNumber(g, Math.abs(this.armies[this.targetIndex].damage), left, y, this.armies[this.targetIndex].damage > 0 ? 65280 : 16711680);
                return;
            }
            case 35:
                g.setColor(16764006);
                g.fillRect(0, 0, 176, 57);
                this.menu.drawItemList(g, 0, 0, 3, 7, 3, this.menu.selectedIndex, 0, 11167283);
                if (this.menu.selectedIndex >= 0) {
                    GameMenu.drawItemStats(g, this.unitSlots[this.menu.selectedIndex], 95, 133, 0, false);
                    return;
                }
                break;
            case 36:
                g.setColor(16764006);
                g.fillRect(0, 0, 176, 57);
                this.menu.drawSkillList(g, 0, 0, this.armies[this.activeArmy], 3, this.menu.selectedIndex, 0, 11167283);
                if (this.menu.selectedIndex >= 0) {
                    this.menu.drawItemInfo(g, this.menu.selectedIndex, 95, 171, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frame = (unitType-3)*2 + the low 4 bits of animState. Slot layout matches drawState: row i>>1, x 42
     * for even slots and 10 for odd.
     */
    private void drawUnit(Graphics g, int i) {
        this.iconSheet.loadFrame((this.units[i].unitType - 3) * 2 + (this.units[i].animState & 15) + 0);
        int x = 0;
        int y = 80 + ((i >> 1) * 32);
        switch (this.units[i].animState) {
            case 0:
                // State 0 draws the enemy next to the army it is attacking.
                x = (((818 >> (this.targetIndex * 4)) & 15) == 3 ? 168 : 134) - 35;
                y = 80 + ((513 >> (this.targetIndex * 4)) & 15) * 32;
                break;
            case 1:
                x = (i & 1) == 0 ? 42 : 10;
                break;
            case 17: {
                int w = this.iconSheet.currentImage.getWidth();
                int h = this.iconSheet.currentImage.getHeight();
                int top = y - h;
                int left = (i & 1) == 0 ? 42 : 10;
                // State 17 splits the sprite into halves that slide 4 px per tick in opposite
                // directions.
                GameMenu.drawClippedImage(g, this.iconSheet.currentImage, left - (animTick << 2), top, 0, 0, w, h >> 1);
                GameMenu.drawClippedImage(g, this.iconSheet.currentImage, left + (animTick << 2), top + (h >> 1), 0, h >> 1, w, h >> 1);
                return;
            }
            case 33:
                x = ((i & 1) == 0 ? 42 : 10) - ((this.animTick & 1) * 3);
                break;
            case 49:
                x = (i & 1) == 0 ? 42 : 10;
                y += ((this.animTick & 1) * 2) - 1;
                break;
            default:
                break;
        }
        g.drawImage(this.iconSheet.currentImage, x, y, 36);
    }

    /**
     * Frame = unitType*20 + 28 + 2 * the low 4 bits of animState. Anchor 40 is BOTTOM|RIGHT, so x is the
     * right edge.
     */
    public final void drawBattleArmy(Graphics g, int army) {
        if ((this.playerMask & (1 << army)) == 0) {
            return;
        }
        this.iconSheet.loadFrame(this.armies[army].unitType * 20 + ((this.armies[army].animState & 15) << 1) + 28);
        int x = 0;
        int y = ((513 >> (army * 4)) & 15) * 32 + 80;
        switch (this.armies[army].animState) {
            case 0:
                x = (((818 >> (army * 4)) & 15) == 3 ? 168 : 134) + 5;
                break;
            case 1:
                // State 1 moves the army beside its enemy target, using a per-army 8-bit offset.
                x = ((this.targetIndex & 1) == 0 ? 42 : 10) + ((458757 >> (army * 8)) & 255) + 36;
                y = (this.targetIndex >> 1) * 32 + 80;
                break;
            case 2:
                x = 144 + ((329216 >> (army * 8)) & 255);
                break;
            case 3:
                x = (((818 >> (army * 4)) & 15) == 3 ? 168 : 134) + ((328458 >> (army * 8)) & 255);
                break;
            case 17:
                x = 144 + ((458757 >> (army * 8)) & 255);
                break;
            case 19:
                x = (((818 >> (army * 4)) & 15) == 3 ? 168 : 134) + ((328458 >> (army * 8)) & 255) - (this.animTick & 1) * 3;
                break;
            case 35:
                x = 144 + ((328458 >> (army * 8)) & 255);
                break;
            default:
                break;
        }
        g.drawImage(this.iconSheet.currentImage, x, y, 40);
    }

    /**
     * Moves the target over the 2-column, 3-row enemy grid, skipping empty slots. The current
     * targetIndex must be a live slot.
     */
    private void moveCursorSelect(int key) {
        int oldIdx = this.targetIndex;
        switch (key) {
            case 1:
            case 50:
                // Up moves two slots back. If that slot is empty, it scans down through lower
                // indices, and stays put if none is live.
                if (this.targetIndex > 1) {
                    this.targetIndex -= 2;
                    if ((this.moveMask & (1 << this.targetIndex)) == 0) {
                        this.targetIndex = oldIdx - 1;
                        while ((this.moveMask & (1 << this.targetIndex)) == 0) {
                            if (this.targetIndex > 0) {
                                this.targetIndex--;
                            } else {
                                this.targetIndex = oldIdx;
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            case 2:
            case 5:
            case 52:
            case 54:
                // Toggling bit 0 switches column in the same row. If neither slot of the row is
                // live, this never ends.
                do {
                    this.targetIndex ^= 1;
                    this.targetIndex %= 6;
                } while ((this.moveMask & (1 << this.targetIndex)) == 0);
                return;
            case 6:
            case 56:
                // Down moves two slots on. If that slot is empty, it scans up through higher
                // indices, and stays put if none is live.
                if (this.targetIndex < 4) {
                    this.targetIndex += 2;
                    if ((this.moveMask & (1 << this.targetIndex)) == 0) {
                        this.targetIndex = oldIdx + 1;
                        while ((this.moveMask & (1 << this.targetIndex)) == 0) {
                            if (this.targetIndex < 5) {
                                this.targetIndex++;
                            } else {
                                this.targetIndex = oldIdx;
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Codes 1, 2, 5 and 6 are the MIDP game actions UP, LEFT, RIGHT and DOWN. 50, 52, 54 and 56
     * are the '2', '4', '6' and '8' keys.
     */
    public final void handleCommand(int key) {
        switch (this.screenState) {
            case 1:
                switch (key) {
                    case 1:
                    case 50:
                    case 53:
                        enterState(2);
                        return;
                    case 2:
                    case 52:
                        // The list starts from index -1, so the search finds the first usable
                        // entry. If there is none, selectedIndex can stay negative, and the
                        // confirm keys in state 36 ignore that.
                        this.menu.selectedIndex = Unit.findNextTile(-1, this.activeArmy, this.armies[this.activeArmy].levelFactor, false);
                        enterState(36);
                        return;
                    case 5:
                    case 54:
                        this.menu.selectedIndex = Unit.findNextUnit(-1, this.unitSlots, 3, 0, false);
                        enterState(35);
                        return;
                    case 6:
                    case 56:
                        // Only generated waves set cannonReady. Fixed groups cannot be ended this
                        // way.
                        if (this.cannonReady) {
                            endTurn(false);
                            return;
                        }
                        return;
                    case 21:
                        this.armies[this.activeArmy].animState = 3;
                        // Passing halves the gauge, so the army acts again sooner than after a
                        // full action.
                        this.armies[this.activeArmy].rank >>= 1;
                        enterState(20);
                        return;
                    default:
                        return;
                }
            case 2:
                switch (key) {
                    case 21:
                        enterState(1);
                        return;
                    case 53:
                        // Confirming an empty slot is ignored.
                        if ((this.moveMask & (1 << this.targetIndex)) != 0) {
                            this.armies[this.activeArmy].rank = 0;
                            enterState(7);
                            return;
                        }
                        return;
                    default:
                        moveCursorSelect(key);
                        return;
                }
            case 3:
                if (Unit.tileTable[menu.selectedIndex * 7 + 5] > 0) {
                    switch (key) {
                        case 2:
                        case 52:
                            this.targetIndex = GameMenu.wrapDecrement(this.targetIndex, 3, true);
                            return;
                        case 5:
                        case 54:
                            this.targetIndex = GameMenu.wrapIncrement(this.targetIndex, 3, true);
                            return;
                        case 20:
                        case 22:
                        case 53:
                            // Field 0 value 3 accepts only armies with hp <= 0, and 2 only armies
                            // with hp > 0. The cost in field 3 is taken only when the target is
                            // accepted.
                            if (Unit.tileTable[menu.selectedIndex * 7 + 0] != 3 || this.armies[this.targetIndex].hp <= 0) {
                                if (Unit.tileTable[menu.selectedIndex * 7 + 0] != 2 || this.armies[this.targetIndex].hp > 0) {
                                    this.armies[this.activeArmy].rank = 0;
                                    this.armies[this.activeArmy].mp -= Unit.tileTable[menu.selectedIndex * 7 + 3];
                                    enterState(8);
                                    return;
                                }
                                return;
                            }
                            return;
                        case 21:
                            enterState(1);
                            return;
                        default:
                            return;
                    }
                } else {
                    switch (key) {
                        case 20:
                        case 22:
                        case 53:
                            this.armies[this.activeArmy].rank = 0;
                            this.armies[this.activeArmy].mp -= Unit.tileTable[menu.selectedIndex * 7 + 3];
                            enterState(8);
                            return;
                        case 21:
                            enterState(1);
                            return;
                        default:
                            moveCursorSelect(key);
                            return;
                    }
                }
            case 4:
                switch (key) {
                    case 2:
                    case 52:
                        this.targetIndex = GameMenu.wrapDecrement(this.targetIndex, 3, true);
                        return;
                    case 5:
                    case 54:
                        this.targetIndex = GameMenu.wrapIncrement(this.targetIndex, 3, true);
                        return;
                    case 20:
                    case 22:
                    case 53:
                        if ((this.playerMask & (1 << this.targetIndex)) == 0) {
                            return;
                        }
                        // actionTable has 11 bytes per entry. Field 7 >= 0 needs a living target, and
                        // a negative value needs one at hp <= 0. Only armies in playerMask can
                        // receive items.
                        if (Unit.actionTable[this.unitSlots[this.menu.selectedIndex] * 11 + 7] >= 0) {
                            if (this.armies[this.targetIndex].hp <= 0) {
                                return;
                            }
                        } else if (this.armies[this.targetIndex].hp > 0) {
                            return;
                        }
                        this.armies[this.activeArmy].rank = 0;
                        this.armies[this.targetIndex].swapUnit(this.menu.selectedIndex, 3);
                        this.armies[this.activeArmy].animState = 3;
                        this.armies[this.targetIndex].animState = 3;
                        enterState(20);
                        return;
                    case 21:
                        enterState(1);
                        return;
                    default:
                        return;
                }
            case 20:
                return;
            case 35:
                switch (key) {
                    case 1:
                    case 50:
                        this.menu.selectedIndex = Unit.findPrevUnit(this.menu.selectedIndex, this.unitSlots, 3, 0, true);
                        return;
                    case 6:
                    case 56:
                        this.menu.selectedIndex = Unit.findNextUnit(this.menu.selectedIndex, this.unitSlots, 3, 0, true);
                        return;
                    case 20:
                    case 22:
                    case 53:
                        if (this.menu.selectedIndex >= 0) {
                            this.targetIndex = 0;
                            enterState(4);
                            return;
                        }
                        return;
                    case 21:
                        enterState(1);
                        return;
                    default:
                        return;
                }
            case 36:
                switch (key) {
                    case 1:
                    case 50:
                        this.menu.selectedIndex = Unit.findPrevTile(this.menu.selectedIndex, this.activeArmy, this.armies[this.activeArmy].levelFactor, true);
                        return;
                    case 6:
                    case 56:
                        this.menu.selectedIndex = Unit.findNextTile(this.menu.selectedIndex, this.activeArmy, this.armies[this.activeArmy].levelFactor, true);
                        return;
                    case 20:
                    case 22:
                    case 53:
                        // The cost in field 3 must be covered by mp. When |field 5| is 1, the
                        // player picks a target first.
                        if (this.menu.selectedIndex >= 0 && this.armies[this.activeArmy].mp >= Unit.tileTable[menu.selectedIndex * 7 + 3]) {
                            if (Math.abs(Unit.tileTable[menu.selectedIndex * 7 + 5]) == 1) {
                                this.targetIndex = 0;
                                enterState(3);
                                return;
                            }
                            // Otherwise the skill hits every target on its side at once: -1 means
                            // "all".
                            this.targetIndex = -1;
                            this.armies[this.activeArmy].rank = 0;
                            this.armies[this.activeArmy].mp -= Unit.tileTable[menu.selectedIndex * 7 + 3];
                            enterState(8);
                            return;
                        }
                        return;
                    case 21:
                        enterState(1);
                        return;
                    default:
                        return;
                }
            default:
        }
    }

    /**
     * One battle tick: it advances animTick and finishes any timed state.
     */
    public final void tickAnimation() {
        // A cleared moveMask wins the battle. The rest of the tick still runs afterwards.
        if (this.moveMask == 0) {
            endTurn(true);
        }
        this.animTick++;
        switch (this.screenState) {
            case 6:
                if (this.animTick >= 6) {
                    // Non-negative field 5 means the skill acted on the party, so the targeted
                    // armies go back to state 3.
                    if (Unit.tileTable[menu.selectedIndex * 7 + 5] >= 0) {
                        for (int army = 0; army < 3; army++) {
                            if ((this.targetIndex & (1 << army)) != 0) {
                                this.armies[army].animState = 3;
                            }
                        }
                    } else if (this.targetIndex < 0) {
                        for (int unit = 0; unit < 6; unit++) {
                            if (this.units[unit].hp <= 0) {
                                this.moveMask |= 1 << unit;
                                // |= followed by -= clears the bit whether or not it was set, so a
                                // dead enemy leaves moveMask.
                                this.moveMask -= 1 << unit;
                            } else {
                                this.units[unit].animState = 1;
                            }
                        }
                    } else if (this.units[this.targetIndex].hp <= 0) {
                        this.moveMask |= 1 << this.targetIndex;
                        this.moveMask -= 1 << this.targetIndex;
                    } else {
                        this.units[this.targetIndex].animState = 1;
                    }
                    this.armies[this.activeArmy].animState = 3;
                    enterState(20);
                    return;
                }
                return;
            case 7:
                if (this.animTick > 3) {
                    this.armies[this.activeArmy].animState = 1;
                    enterState(9);
                    return;
                }
                return;
            case 8:
                // Waits for the flash from state 8 to finish.
                if (this.flashTimer == 0) {
                    enterState(6);
                    if (Unit.tileTable[menu.selectedIndex * 7 + 5] < 0 && Unit.tileTable[menu.selectedIndex * 7 + 0] == 0) {
                        if (this.targetIndex < 0) {
                            this.armies[this.activeArmy].animState = (byte) 17;
                            return;
                        } else {
                            this.armies[this.activeArmy].animState = 1;
                            return;
                        }
                    }
                    return;
                }
                return;
            case 9:
                if (this.animTick >= 6) {
                    if (this.units[this.targetIndex].hp <= 0) {
                        this.moveMask |= 1 << this.targetIndex;
                        this.moveMask -= 1 << this.targetIndex;
                    } else {
                        this.units[this.targetIndex].animState = 1;
                    }
                    this.armies[this.activeArmy].animState = 3;
                    enterState(20);
                    return;
                }
                return;
            case 10:
                // Starts from a random army and steps forward at least once, up to the next one
                // that is alive and in the party. If none qualifies, this never ends.
                this.targetIndex = GameMenu.randomInRange(0, 2);
                do {
                    this.targetIndex++;
                    this.targetIndex %= 3;
                } while (this.armies[this.targetIndex].hp <= 0 || (this.playerMask & (1 << this.targetIndex)) == 0);
                this.units[this.activeArmy].rank = 0;
                enterState(17);
                return;
            case 17:
                if (this.animTick > 3) {
                    this.units[this.activeArmy].animState = 0;
                    enterState(19);
                    return;
                }
                return;
            case 19:
                if (this.animTick >= 6) {
                    if (this.armies[this.targetIndex].hp > 0) {
                        this.armies[this.targetIndex].animState = 3;
                    }
                    this.units[this.activeArmy].animState = 1;
                    enterState(20);
                    return;
                }
                return;
            case 20:
                int n = 0;
                // All gauges rise by 1 per tick. Armies are checked before enemies and in index
                // order, so ties go to the party and the lower index. The gauge is pinned at its
                // threshold.
                for (int army = 0; army < 3; army++) {
                    if (this.armies[army].hp > 0 && (this.playerMask & (1 << army)) != 0) {
                        n++;
                        this.armies[army].rank++;
                        if (this.armies[army].rank >= 100 - this.armies[army].luck) {
                            this.activeArmy = army;
                            this.armies[army].rank = 100 - this.armies[army].luck;
                            enterState(1);
                            return;
                        }
                    }
                }
                // No living party army.
                if (n == 0) {
                    setSpeed(false);
                }
                for (int unit = 0; unit < 6; unit++) {
                    if ((this.moveMask & (1 << unit)) != 0) {
                        this.units[unit].rank++;
                        if (this.units[unit].rank >= 100 - this.units[unit].luck) {
                            this.activeArmy = unit;
                            this.units[unit].rank = 100 - this.units[unit].luck;
                            enterState(10);
                            return;
                        }
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Called while map data is read. The event slot is recruitId - moveFlag and must be 0-31. Its
     * state is 3 if this map's history bit is set, otherwise 2.
     */
    public final void saveState(byte eventId, byte tileX, byte tileY, byte recruitId) {
        int index = recruitId - moveFlag;
        eventTiles[index] = eventId;
        eventX[index] = tileX;
        eventY[index] = tileY;
        if ((unitHistory[mapId] & (1 << index)) == 0) {
            eventState[index] = (byte) 2;
            return;
        }
        eventState[index] = (byte) 3;
    }

    /**
     * Only states 2 and 3 are remembered across map loads, by clearing or setting the map's
     * history bit. Other states change only the live array.
     */
    public final void setTileState(int index, byte state) {
        eventState[index] = state;
        switch (state) {
            case 2:
                unitHistory[mapId] |= (1 << index);
                unitHistory[mapId] = unitHistory[mapId] - (1 << index);
                break;
            case 3:
                unitHistory[mapId] |= (1 << index);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the first empty pool of four. A fifth call is ignored. A unitCode of 0 would leave the
     * pool looking empty.
     */
    public final void addCommander(byte unitCode, byte minLevel, byte maxLevel) {
        for (int slot = 0; slot < 4; slot++) {
            if (commanderCodes[slot] == 0) {
                commanderCodes[slot] = unitCode;
                minRange[slot] = minLevel;
                maxRange[slot] = maxLevel;
                return;
            }
        }
    }

    /**
     * Shown for 17 paints: the timer counts 16 down to -1.
     */
    public final void showMessage(String text) {
        message = text;
        messageTimer = 16;
    }

    private void drawMessage(Graphics g) {
        if (message == null) {
            return;
        }

        // Four black copies offset by 1 px form an outline under the white text. Anchor 17 is
        // TOP|HCENTER, at the screen centre of 176.
        g.setColor(0);
        g.drawString(message, 87, 16, 17);
        g.drawString(message, 88, 15, 17);
        g.drawString(message, 89, 16, 17);
        g.drawString(message, 88, 17, 17);
        g.setColor(16777215);
        g.drawString(message, 88, 16, 17);
        messageTimer--;
        if (messageTimer < 0) {
            message = null;
        }
    }

    /**
     * The text is the speaker name, ':', and then the name table entry. wrapText returns the
     * segment count in [0] and the segment lengths after it.
     */
    public final void showDialog(int faceId, int speaker) {
        dialogSpeaker = speaker;
        dialogIndex = faceId;
        dialogText = null;
        dialogText = new StringBuffer()
        .append(menu.attrNames.getSegment(dialogSpeaker))
        .append(":")
        .append(nameTable.getSegment(dialogIndex))
        .toString();
        dialogWidths = TextPages.wrapText(dialogText, 164, 8);
        dialogLine = 0;
        // Two segments per page: 5 segments give (5+1)/2 = 3 pages.
        dialogLineCount = (dialogWidths[0] + 1) / 2;
        dialogShown = true;
        dialogDone = false;
    }

    private void drawDialog(Graphics g) {
        if (!dialogShown) {
            return;
        }
        int curY = tileMap.toScreenY(cursorY);
        int top, offset;
        // The panel goes to the bottom while the cursor is in the top half of the 204 px screen,
        // and to the top otherwise, so it does not cover the cursor.
        if (curY < 102) {
            g.setColor(16764006);
            g.fillRect(0, 163, 176, 41);
            drawPanel(g, 0, 163, 176, 41, 16746513, 13404160, 16764006);
            top = 166;
        } else {
            g.setColor(16764006);
            g.fillRect(0, 0, 176, 41);
            drawPanel(g, 0, 0, 176, 41, 16746513, 13404160, 16764006);
            top = 0;
        }
        g.setColor(0);
        offset = 0;
        // Segments 2p+1 and 2p+2 form page p and are drawn 19 px apart. offset advances over every
        // segment so drawSubstring gets the right start.
        for (int j = 1; j <= dialogWidths[0]; ++j) {
            if ((j - 1) / 2 == dialogLine) {
                g.drawSubstring(dialogText, offset, dialogWidths[j], 6, top, 20);
                top += 19;
            }
            offset += dialogWidths[j];
        }
        // On the first page the speaker name is redrawn in colour over the start of the text.
        if (dialogLine == 0) {
            g.setColor(11167283);
            g.drawString(menu.attrNames.getSegment(dialogSpeaker), 6, curY < 102 ? 166 : 0, 20);
        }
        // Hides the dialog only after a final paint, once it is marked done.
        if (dialogDone) {
            dialogShown = false;
        }
    }

    /**
     * Three nested fills: the outer colour extends 3 px above and below, the middle 1 px, and the
     * inner fills the block itself.
     */
    public static void drawPanel(Graphics g, int blockX, int blockY, int blockW, int blockH, int outerColor, int middleInterColor, int innerColor) {
        g.setColor(outerColor);
        g.fillRect(blockX, blockY - 3, blockW, blockH + 6);
        g.setColor(middleInterColor);
        g.fillRect(blockX, blockY - 1, blockW, blockH + 2);
        g.setColor(innerColor);
        g.fillRect(blockX, blockY, blockW, blockH);
    }

    /**
     * Each field uses its own fixed key. loadState must read with the same keys.
     */
    public final void saveState(SaveData saveFile) {
        saveFile.writeByte(this.mapId, 268500992);
        saveFile.writeValue(this.funds, 1073807361, 0);
        saveFile.writeValue(this.cursorX, 536936453, 0);
        saveFile.writeValue(this.cursorY, 536936455, 0);
        saveFile.writeByte(this.attackMode, 268501001);
        saveFile.writeByte(this.facing, 268501002);
        saveFile.writeByte(this.selectedUnit, 268501003);
        saveFile.writeByte(this.playerMask, 268501004);
        saveFile.writeByte(this.statusFlags, 268501005);
        saveFile.writeByte(this.selectedPos, 268501006);
        saveFile.writeByte(this.unitCount, 268501007);

        for (int i = 0; i < 64; i++) {
            saveFile.writeValue(this.unitSlots[i], 272629776, i);
        }

        for (int i = 0; i < 64; i++) {
            saveFile.writeValue(this.terrainCodes[i], 272629840, i);
            saveFile.writeValue(this.unitHistory[i], 1077936272, i);
        }

        saveFile.writeByte(this.lastTileX, 268501392);
        saveFile.writeByte(this.lastTileY, 268501393);
        saveFile.writeByte((byte) this.tileMap.originX, 268501394);
        saveFile.writeByte((byte) this.tileMap.originY, 268501395);

        for (int i = 0; i < 3; i++) {
            saveFile.writeValue(this.armies[i].levelFactor, 268632468, i);
            saveFile.writeValue(this.armies[i].exp, 1073938839, i);
            saveFile.writeValue(this.armies[i].hp, 1073938851, i);
            saveFile.writeValue(this.armies[i].mp, 1073938863, i);
            saveFile.writeValue(this.armies[i].attack, 537067963, i);
            saveFile.writeValue(this.armies[i].defense, 537067969, i);
            saveFile.writeValue(this.armies[i].speed, 537067975, i);
            saveFile.writeValue(this.armies[i].magic, 537067981, i);
            saveFile.writeValue(this.armies[i].luck, 537067987, i);
            saveFile.writeValue(this.armies[i].unitId, 1073938905, i);
            saveFile.writeValue(this.armies[i].level, 1073938917, i);
            saveFile.writeValue(this.armies[i].hitState, 268632561, i);
            for (int j = 0; j < 3; j++) {
                saveFile.writeValue(this.armies[i].equipSlots[j], 269025780, (i * 3) + j);
            }
        }
        saveFile.save();
    }

    /**
     * Reads the fields saved by saveState(SaveData) and then reloads the saved map.
     */
    public final void loadState(SaveData saveFile) {
        this.mapId = saveFile.readByte(268500992);
        this.funds = saveFile.readValue(1073807361, 0);
        this.cursorX = saveFile.readValue(536936453, 0);
        this.cursorY = saveFile.readValue(536936455, 0);
        this.attackMode = saveFile.readByte(268501001);
        this.facing = saveFile.readByte(268501002);
        this.selectedUnit = saveFile.readByte(268501003);
        this.playerMask = saveFile.readByte(268501004);
        // Held in a local because loadLevel clears statusFlags.
        byte statusFlags = saveFile.readByte(268501005);
        this.selectedPos = saveFile.readByte(268501006);
        this.unitCount = saveFile.readByte(268501007);

        for (int i = 0; i < 64; i++) {
            this.unitSlots[i] = (byte) saveFile.readValue(272629776, i);
        }

        for (int i = 0; i < 64; i++) {
            this.terrainCodes[i] = (byte) saveFile.readValue(272629840, i);
            this.unitHistory[i] = saveFile.readValue(1077936272, i);
        }

        // The saved view origin. Half the view size is added back below because loadLevel
        // subtracts it when centring.
        byte mapOriginX = saveFile.readByte(268501394);
        byte mapOriginY = saveFile.readByte(268501395);

        for (int i = 0; i < 3; i++) {
            // setLevel runs first, so the saved stats read after it are the ones kept.
            this.armies[i].setLevel(i, saveFile.readValue(268632468, i), true);
            this.armies[i].exp = saveFile.readValue(1073938839, i);
            this.armies[i].hp = saveFile.readValue(1073938851, i);
            this.armies[i].mp = saveFile.readValue(1073938863, i);
            this.armies[i].attack = saveFile.readValue(537067963, i);
            this.armies[i].defense = saveFile.readValue(537067969, i);
            this.armies[i].speed = saveFile.readValue(537067975, i);
            this.armies[i].magic = saveFile.readValue(537067981, i);
            this.armies[i].luck = saveFile.readValue(537067987, i);
            this.armies[i].unitId = saveFile.readValue(1073938905, i);
            this.armies[i].level = saveFile.readValue(1073938917, i);
            this.armies[i].hitState = (byte) saveFile.readValue(268632561, i);
            for (int j = 0; j < 3; j++) {
                this.armies[i].equipSlots[j] = (byte) saveFile.readValue(269025780, (i * 3) + j);
            }
        }

        loadLevel(this.mapId, mapOriginX + (TileMap.viewTilesW >> 1), mapOriginY + (TileMap.viewTilesH >> 1), this.cursorX, this.cursorY, this.facing);
        // Applied after loadLevel, which overwrites these. updateBoard then fires step events only
        // if the cursor is on a different tile from the saved one.
        this.lastTileX = saveFile.readByte(268501392);
        this.lastTileY = saveFile.readByte(268501393);
        this.statusFlags = statusFlags;
    }
}
