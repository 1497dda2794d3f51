import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map walking, tile events, random encounters, the gauge-driven battle and save data. Sizes are
 * fixed at construction: 3 party members, 6 enemy slots, 32 events per map, 64 bag entries and 64
 * per-map records.
 */
public final class BattleScene {
    public int funds;
    public int cursorX, cursorY;              // cursor pixel position
    public byte mapId;
    public byte facing;                       // keypad direction: 2 / 4 / 6 / 8
    public byte selectedUnit;
    /**
     * 1 after newGame or a won battle, 0 after endBattle(false). startBattle starts enemy gauges
     * empty when this is 1 and full otherwise, so enemies act at once.
     */
    public byte lastBattleWon;
    /**
     * Bits 0-2 choose which members paintField draws on the map. Any value of 16 or more blocks map
     * input and stops the selected member from being animated.
     */
    public byte statusFlags;
    public byte playerMask;                   // one bit per member in the party
    /**
     * Steps left in the encounter countdown. It is reset to encounterSteps after each encounter.
     */
    public byte encounterCountdown;
    public byte encounterSteps;
    public byte[] bag;
    public byte[] startScripts;
    /**
     * One int per map id. Bit i is set while event i of that map is in state 3.
     */
    public int[] eventHistory;
    public byte lastTileX, lastTileY;
    public byte scrollEnabled;
    public byte eventIdBase;
    /**
     * Passed as the battle map id when a random encounter starts.
     */
    public byte encounterMapId;
    public byte[] encounterTypes;
    public byte[] encounterMinLevels;
    public byte[] encounterMaxLevels;

    public int walkPhase;
    public SpriteBank mapSprites;
    public SpriteBank dataArchive;
    public SpriteBank unitSprites;
    public TileMap tileMap;                // current map's tiles, events and view state
    public Image cursorImage;
    public Image digitImage;               // digit strip
    public Unit[] members;                 // the 3 party members
    public Unit[] enemies;                 // up to 6 enemies

    /**
     * 1 means activeMember is choosing an action; 2, 3 and 4 pick a target; 6 to 9 animate a party
     * action; 10, 17 and 19 animate an enemy action; 20 runs the gauges; 35 and 36 are the item
     * and skill lists.
     */
    private int screenState; // battle UI mode owned by this scene
    public GameMenu menu;
    public ScriptRunner mapScript;
    public ScriptRunner eventScript;
    public Image commandImage;
    public Image panelImage;

    private int pendingMapId, pendingTileX, pendingTileY, pendingFacing;
    // Skips the next encounter roll after the map was changed.
    private boolean skipEncounter = false;
    private TileMap battleMap;
    private int loadedBattleMapId = -1;
    private int battleMapId;
    private int enemyMask;
    /**
     * Holds a party member index in states 1-9, 35 and 36. It is reused for the acting enemy slot in
     * states 10, 17 and 19.
     */
    private int activeMember;
    /**
     * The meaning depends on state and skill. It is an enemy slot 0-5, a party index 0-2, -1 for
     * "every enemy", or, for party-side skills from state 8 on, a bitmask of members.
     */
    private int targetIndex;
    private int animTick;
    private int flashColor;

    private int flashTimer;

    /**
     * Set only for generated waves. It is what lets state 1 end the battle with endBattle(false).
     */
    private boolean escapable;

    public byte[] eventTypes;
    public byte[] eventX, eventY;
    public byte[] eventState;

    private int messageTimer;
    private String message;
    public TextPages stageText;
    private boolean dialogShown;
    private boolean dialogDone;
    private int dialogSegment;
    private int dialogPage;
    private int dialogPageCount;
    private int dialogSpeaker;
    private String dialogText;
    private byte[] dialogWidths;

    public BattleScene(GameMenu owner) {
        this.menu = owner;
        this.mapScript = new ScriptRunner(this);
        this.eventScript = new ScriptRunner(this);
        this.members = new Unit[3];
        for (int i = 0; i < 3; i++) {
            this.members[i] = new Unit(this);
        }
        this.enemies = new Unit[6];
        for (int i = 0; i < 6; i++) {
            this.enemies[i] = new Unit(this);
        }
        this.eventTypes = new byte[32];
        this.eventX = new byte[32];
        this.eventY = new byte[32];
        this.eventState = new byte[32];
        this.bag = new byte[64];
        this.startScripts = new byte[64];
        this.eventHistory = new int[64];
        this.encounterTypes = new byte[4];
        this.encounterMinLevels = new byte[4];
        this.encounterMaxLevels = new byte[4];
    }

    /**
     * Entries below 3 count as free, and since bytes are signed that includes negative values.
     * Returns the slot index, or -1 when all 64 are taken, in which case nothing is stored.
     */
    public final int addItem(int item) {
        for (int i = 0; i < 64; i++) {
            if (this.bag[i] < 3) {
                this.bag[i] = (byte) item;
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears only the first matching entry. Returns its index, or -1 if none matches.
     */
    public final int removeItem(int item) {
        for (int i = 0; i < 64; i++) {
            if (this.bag[i] == item) {
                this.bag[i] = 0;
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts matching bag entries plus matching equipped slots of members that are in the party.
     * Members outside playerMask are ignored.
     */
    public final int countItem(int item) {
        int i = 0;
        for (int i2 = 0; i2 < 64; i2++) {
            if (this.bag[i2] == item) {
                i++;
            }
        }
        for (int i3 = 0; i3 < 3; i3++) {
            if ((this.playerMask & (1 << i3)) != 0) {
                for (int i4 = 0; i4 < 3; i4++) {
                    if (this.members[i3].equipSlots[i4] == item) {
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
    public final void endGame(boolean toTitle) {
        this.menu.pendingState = toTitle ? 1 : 19;
    }

    /**
     * Switches screenState and applies the entry effects of the new state. Several of these
     * effects change hp or targets right away, so the state number must be chosen with care.
     */
    private void enterState(int state) {
        this.screenState = state;
        switch (this.screenState) {
            case 1:
                this.members[this.activeMember].battleState = 35;
                return;
            case 2: {
                // Picks the lowest live enemy slot. With an empty enemyMask, targetIndex is left as
                // it was.
                int mask = this.enemyMask;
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
                // skillTable has 7 bytes per entry. A negative field 5 means the skill acts on enemy
                // slots, so the cursor starts on the first live slot.
                if (Unit.skillTable[menu.selectedIndex * 7 + 5] < 0) {
                    int mask = this.enemyMask;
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
                // with magic+power. Field 4 adds to either.
                byte power = Unit.skillTable[menu.selectedIndex * 7 + 4];
                if (Unit.skillTable[menu.selectedIndex * 7 + 5] < 0) {
                    if (Unit.skillTable[menu.selectedIndex * 7 + 0] == 0) {
                        this.menu.hitSound.playOnce();
                        // A targetIndex of -1 applies the effect to all six slots, empty ones
                        // included.
                        if (this.targetIndex >= 0) {
                            this.enemies[this.targetIndex].takeHit(this.members[this.activeMember].attack + power);
                            return;
                        }
                        for (int n = 0; n < 6; n++) {
                            this.enemies[n].takeHit(this.members[this.activeMember].attack + power);
                        }
                        return;
                    }
                    this.menu.skillSound.playOnce();
                    if (this.targetIndex >= 0) {
                        this.enemies[this.targetIndex].applyEffect(this.members[this.activeMember].magic + power);
                        return;
                    }
                    for (int n = 0; n < 6; n++) {
                        this.enemies[n].applyEffect(this.members[this.activeMember].magic + power);
                    }
                    return;
                }
                // Party-side skill: by now state 8 has turned targetIndex into a bitmask of
                // members.
                this.menu.skillSound.playOnce();
                for (int n = 0; n < 3; n++) {
                    if ((this.targetIndex & (1 << n)) != 0) {
                        this.members[n].applyEffect(-power);
                    }
                }
                return;
            }
            case 7:
                this.animTick = 0;
                break;
            case 8: {
                this.animTick = 0;
                int n = 255 & Unit.skillTable[menu.selectedIndex * 7 + 6];
                // Bits 0-1, 2-3 and 4-5 of field 6 become three 8-bit channels. Each 2-bit level
                // is multiplied by 85, so 3 gives 255; for example, 0x3F gives 0xFFFFFF.
                flashColor = (n & 3) * 85 + ((n & 12) >> 2) * 21760 + ((n & 48) >> 4) * 5570560;
                // paintBattle fills the screen on odd values and counts down once per paint, so 12
                // gives six flashes.
                flashTimer = 12;
                this.members[this.activeMember].battleState = 2;
                if (Unit.skillTable[menu.selectedIndex * 7 + 5] < 0) {
                    if (Unit.skillTable[menu.selectedIndex * 7 + 0] == 0) {
                        return;
                    }
                    if (this.targetIndex < 0) {
                        for (int i = 0; i < 6; i++) {
                            this.enemies[i].battleState = 49;
                        }
                        return;
                    }
                    this.enemies[this.targetIndex].battleState = 49;
                    return;
                }
                if (this.targetIndex < 0) {
                    // A target of "all" becomes a mask of party members. Field 0 equal to 3 admits
                    // only members with hp <= 0, and 2 only members with hp > 0.
                    this.targetIndex = 0;
                    for (int i = 0; i < 3; i++) {
                        if ((this.playerMask & (1 << i)) != 0 && (Unit.skillTable[menu.selectedIndex * 7 + 0] != 3 || this.members[i].hp <= 0) && (Unit.skillTable[menu.selectedIndex * 7 + 0] != 2 || this.members[i].hp > 0)) {
                            this.targetIndex |= 1 << i;
                        }
                    }
                    return;
                }
                // A single target becomes a one-bit mask, so state 6 and tickBattle can handle
                // both cases the same way.
                this.targetIndex = 1 << this.targetIndex;
                return;
            }
            case 9:
                this.menu.hitSound.playOnce();
                // Uses attack alone, with no skill power added.
                this.enemies[this.targetIndex].takeHit(this.members[this.activeMember].attack);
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
                // activeMember is an enemy slot here. An enemy with both attack and magic nonzero
                // picks one of them by coin flip.
                if (this.enemies[this.activeMember].attack != 0 && this.enemies[this.activeMember].magic != 0) {
                    if ((GameMenu.nextRandomNonNegative() & 1) == 0) {
                        this.members[this.targetIndex].takeHit(this.enemies[this.activeMember].attack);
                    } else {
                        this.members[this.targetIndex].applyEffect(this.enemies[this.activeMember].magic);
                    }
                } else if (this.enemies[this.activeMember].attack > 0) {
                    this.members[this.targetIndex].takeHit(this.enemies[this.activeMember].attack);
                } else {
                    this.members[this.targetIndex].applyEffect(this.enemies[this.activeMember].magic);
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
    public final void newGame() {
        this.loadedBattleMapId = -1;
        this.selectedUnit = 0;
        this.playerMask = 7;
        this.facing = 2;
        this.funds = 100;
        this.lastBattleWon = 1;
        this.encounterCountdown = 0;
        this.eventHistory = new int[64];
        this.startScripts = new byte[64];
        this.bag = new byte[64];
        this.bag[0] = 42;
        this.bag[1] = 42;
        this.bag[2] = 43;
        for (int i = 0; i < 3; i++) {
            this.members[i].setLevel(i, 1, true);
        }
        this.members[0].equipSlots[0] = 3;
        this.members[0].equipSlots[1] = 21;
        this.members[0].equipSlots[2] = 31;
        this.members[1].equipSlots[0] = 4;
        this.members[1].equipSlots[1] = 21;
        this.members[1].equipSlots[2] = 32;
        this.members[2].equipSlots[0] = 5;
        this.members[2].equipSlots[1] = 21;
        this.members[2].equipSlots[2] = 32;
        // Tile (4,3) with the cursor at its centre pixel: 4*16+8 = 72 and 3*16+8 = 56.
        loadLevel(1, 4, 3, 72, 56, 2);
        // loadLevel stored the start tile. Setting -1 makes the first updateField treat the tile
        // as newly entered, so a step event there fires.
        this.lastTileX = -1;
        this.lastTileY = -1;
        this.members[0].mapFrame = 12;
        // Set after loadLevel, because loadLevel clears statusFlags. This keeps input blocked
        // until the flag is cleared.
        this.statusFlags = (byte) (this.statusFlags | 16);
    }

    /**
     * Only stores the values. enterPendingMap applies them once the pending state has run, and
     * skipEncounter makes the next encounter roll be skipped.
     */
    public final void requestMap(int mapId, int tileX, int tileY, int facing) {
        this.skipEncounter = true;
        this.pendingMapId = mapId;
        this.pendingTileX = tileX;
        this.pendingTileY = tileY;
        this.pendingFacing = facing;
        this.menu.pendingState = 17;
    }

    public final void enterPendingMap() {
        // The saved values are passed as map id, tile x, tile y and facing. The cursor goes to the
        // centre pixel of that tile; for example, tile 3 gives pixel 56.
        loadLevel(this.pendingMapId, this.pendingTileX, this.pendingTileY, this.pendingTileX * 16 + 8, this.pendingTileY * 16 + 8, this.pendingFacing);
        this.skipEncounter = true;
        this.menu.pendingState = 16;
    }

    /**
     * Replaces all per-map state. encounterTypes and eventTypes are emptied and must be refilled
     * from this map's data before a random encounter starts.
     */
    private void loadLevel(int mapId, int mapX, int mapY, int cursorX, int cursorY, int facing) {
        mapSprites.clearCache();
        this.mapId = (byte) mapId;
        this.encounterTypes = new byte[4];
        this.eventTypes = null;
        this.eventTypes = new byte[32];
        this.tileMap = null;
        // Each map uses archive entry (mapId-1)*3. The tile map, cursor data and name table are
        // read in that order from one stream, so the order must match the data.
        DataInputStream is = this.dataArchive.seekFrame(0 + (this.mapId - 1) * 3);
        this.tileMap = new TileMap(is, this.mapSprites);
        ScriptRunner.loadScripts(is);
        this.mapScript = null;
        this.eventScript = null;
        this.mapScript = new ScriptRunner(this);
        this.eventScript = new ScriptRunner(this);
        this.stageText = null;
        this.stageText = new TextPages(is);
        this.dataArchive.release();
        // Maps smaller than the 176x204 view are centred: 8 tiles is 128 px, so (176-128)>>1 = 24.
        // The shift applies to the whole difference, and larger maps clamp to 0.
        this.tileMap.pixelX = Math.max(0, 176 - (this.tileMap.mapWidth * 16) >> 1);
        this.tileMap.pixelY = Math.max(0, 204 - (this.tileMap.mapHeight * 16) >> 1);
        this.message = null;
        // startScripts holds one entry per map id, so mapId must stay below 64.
        this.mapScript.start(this.startScripts[this.mapId]);
        this.eventScript.ended = true;
        this.statusFlags = 0;
        this.lastTileX = (byte) mapX;
        this.lastTileY = (byte) mapY;
        this.cursorX = cursorX;
        this.cursorY = cursorY;
        // A facing of 0 keeps the current facing.
        this.facing = facing == 0 ? this.facing : (byte) facing;
        // 5 is the idle value. paintField turns it into the third frame of the direction.
        this.walkPhase = 5;
        TileMap.clearBuffer(0);
        // Puts the tile (mapX, mapY) at the centre of the view.
        this.tileMap.setOrigin(mapX - (TileMap.viewTilesW >> 1), mapY - (TileMap.viewTilesH >> 1));
        this.dialogShown = false;
        this.scrollEnabled = 1;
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
            GameMenu.drawClippedImage(g, digitImage, left, y, (text.charAt(i) - 48) * 4, 0, 5, 7);
            left += 4;
        }
    }

    /**
     * Draws the 17 px wide glyph at column 40 of the strip, centred on x. The popup code uses it
     * when the value is 0.
     */
    private void drawMiss(Graphics g, int x, int y) {
        GameMenu.drawClippedImage(g, digitImage, x - 8, y, 40, 0, 17, 7);
    }

    /**
     * Painter's order: map entries and members are drawn sorted by their bottom edge, so things
     * lower on screen cover things above. Bit 0 of entryData marks "already drawn or skipped"
     * during this paint.
     */
    public final void paintField(Graphics g) {
        int hideActive;
        int bestIndex;
        menu.fillScreen(g, 0);
        tileMap.drawWrapped(g);
        int mapDrawX = tileMap.toScreenX(0);
        int mapDrawY = tileMap.toScreenY(0);
        // A set bit means "draw this member". While input is allowed, the selected member is always
        // added.
        hideActive = statusFlags;
        if (statusFlags < 16) {
            hideActive |= 1 << selectedUnit;
            // facing 2/4/6/8 selects a 3-bit field of the packed constant. Each direction has
            // three frames: walkPhase 0-3 while walking gives frame 0 or 1, and the idle value 5
            // gives frame 2.
            members[selectedUnit].mapFrame = (byte) (((50860032 >> (facing * 3)) & 7) * 3 + (walkPhase >> 1));
        }
        members[selectedUnit].mapX = cursorX;
        members[selectedUnit].mapY = cursorY;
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
            tileMap.entryData[entry] |= 1;
            if (type < 0) {
                continue;
            }
            if ((tileMap.entryData[entry] & 64) == 64) {
                continue;
            }
            byte flags = tileMap.entryData[entry];
            byte row = tileMap.entryY[entry];
            // The bottom edge is the row's bottom pixel plus spriteOffsetY. The top is bottom minus
            // the frame height. The entry is skipped unless this span overlaps the view rows.
            if (!((row * 16 + 16 + TileMap.spriteOffsetY[type]) > visibleY0)
                    || (row * 16 + 16 + TileMap.spriteOffsetY[type])
                        - mapSprites.frameHeight(type + 0) >= visibleY1) {
                continue;
            }
            byte col = tileMap.entryX[entry];
            int paintedHeight = mapSprites.frameHeight(type + 0);
            // Flag 128 mirrors the entry: it is placed from the right edge of its tile instead of
            // the left.
            int paintedX = (flags & 128) == 0 ?
                    col * 16 + TileMap.spriteOffsetX[type]
                    : col * 16 - paintedHeight - TileMap.spriteOffsetX[type] + 16;
            if (paintedX >= visibleX1
                    || paintedX + paintedHeight <= visibleX0) {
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
                if ((tileMap.entryData[entry] & 1) != 0) {
                    continue;
                }
                int type = tileMap.entryType[entry];
                if ((tileMap.entryY[entry] * 16 + 16 + TileMap.spriteOffsetY[type]) >= nearestY) {
                    continue;
                }
                nearestEntry = entry;
                nearestY = tileMap.entryY[entry] * 16 + 16 + TileMap.spriteOffsetY[type];
            }
            if (nearestEntry < 0) {
                break;
            }
            // A member whose y lies above this entry's bottom is drawn first, so the entry covers
            // it. Clearing its bit ensures it is drawn once.
            for (int member = 0; member < 3; ++member) {
                if ((hideActive & (1 << member)) == 0
                        || nearestY <= this.members[member].mapY) {
                    continue;
                }
                drawFieldMember(g, member, mapDrawX, mapDrawY);
                hideActive -= 1 << member;
            }
            drawEntry(g, nearestEntry, mapDrawX, mapDrawY);
            tileMap.entryData[nearestEntry] = (byte) (tileMap.entryData[nearestEntry] | 1);
        } while (true);
        // Members below every ground entry are drawn last, on top of the ground layer.
        for (bestIndex = 0; bestIndex < 3; ++bestIndex) {
            if ((hideActive & (1 << bestIndex)) == 0) {
                continue;
            }
            drawFieldMember(g, bestIndex, mapDrawX, mapDrawY);
            hideActive -= 1 << bestIndex;
        }
        // Same for the overlay entries (flag 64), which are painted above the members.
        for (bestIndex = 0; bestIndex < tileMap.entryCount; ++bestIndex) {
            byte type = tileMap.entryType[bestIndex];
            tileMap.entryData[bestIndex] = (byte) (tileMap.entryData[bestIndex] | 1);
            if (type < 0) {
                continue;
            }
            if ((tileMap.entryData[bestIndex] & 64) == 0) {
                continue;
            }
            byte flags = tileMap.entryData[bestIndex];
            byte row = tileMap.entryY[bestIndex];
            if (!((row * 16 + 16 + TileMap.spriteOffsetY[type]) > visibleY0) || (row * 16 + 16 + TileMap.spriteOffsetY[type]) - mapSprites.frameHeight(type + 0) >= visibleY1) {
                continue;
            }
            byte col = tileMap.entryX[bestIndex];
            int paintedHeight = mapSprites.frameHeight(type + 0);
            int paintedX = (flags & 128) == 0 ? col * 16 + TileMap.spriteOffsetX[type] : col * 16 - paintedHeight - TileMap.spriteOffsetX[type] + 16;
            if (paintedX >= visibleX1 || paintedX + paintedHeight <= visibleX0) {
                continue;
            }
            tileMap.entryData[bestIndex] = (byte) (tileMap.entryData[bestIndex] - 1);
        }
        do {
            int nearestY = Integer.MAX_VALUE;
            int nearestEntry = -1;
            for (int entry = 0; entry < tileMap.entryCount; ++entry) {
                if ((tileMap.entryData[entry] & 1) != 0) {
                    continue;
                }
                int type = tileMap.entryType[entry];
                if ((tileMap.entryY[entry] * 16 + 16 + TileMap.spriteOffsetY[type]) >= nearestY) {
                    continue;
                }
                nearestEntry = entry;
                nearestY = tileMap.entryY[entry] * 16 + 16 + TileMap.spriteOffsetY[type];
            }
            if (nearestEntry < 0) {
                break;
            }
            drawEntry(g, nearestEntry, mapDrawX, mapDrawY);
            tileMap.entryData[nearestEntry] = (byte) (tileMap.entryData[nearestEntry] | 1);
        } while (true);
        drawMessage(g);
        drawDialog(g);
    }

    /**
     * Draws one map entry at its sorted position. Flag 128 uses frame type+10 and places it
     * mirrored.
     */
    private void drawEntry(Graphics g, int entry, int drawX, int drawY) {
        int paintedY;
        int paintedX;
        byte type = tileMap.entryType[entry];
        byte flags = tileMap.entryData[entry];
        byte col = tileMap.entryX[entry];
        byte row = tileMap.entryY[entry];
        paintedY = row * 16 + 16 + TileMap.spriteOffsetY[type];
        if ((flags & 128) == 0) {
            mapSprites.loadFrame(type + 0);
            paintedX = col * 16 + TileMap.spriteOffsetX[type];
            // Anchor 36 is BOTTOM|LEFT, so paintedY is the bottom edge, matching the sort key in
            // paintField.
            g.drawImage(mapSprites.currentImage, drawX + paintedX, drawY + paintedY, 36);
        } else {
            mapSprites.loadFrame(type + 10);
            paintedX = col * 16 - mapSprites.currentImage.getWidth() - TileMap.spriteOffsetX[type] + 16;
            g.drawImage(mapSprites.currentImage, drawX + paintedX, drawY + paintedY, 36);
        }
    }

    /**
     * Frames for the member start at 16 + index*20. Anchor 33 is BOTTOM|HCENTER, so the member's x,y
     * is its foot point.
     */
    private void drawFieldMember(Graphics g, int index, int drawX, int drawY) {
        unitSprites.loadFrame(16 + index * 20 + members[index].mapFrame);
        g.drawImage(unitSprites.currentImage, drawX + this.members[index].mapX, drawY + this.members[index].mapY, 33);
    }

    /**
     * Key 53 is '5'. While a dialog is open, menu.pressedKey decides the step, not key.
     */
    public final void handleKeyPressed(int key) {
        if (dialogShown) {
            if (!dialogDone) {
                switch (menu.pressedKey) {
                    case 20:
                    case 53:
                        // The last page closes the dialog. Earlier pages advance one page.
                        if (dialogPage == dialogPageCount - 1) {
                            dialogShown = false;
                            return;
                        }
                        dialogPage++;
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
                        if (eventTypes[i] == 2
                                && (eventState[i] & 1) != 1
                                && tx == eventX[i]
                                && ty == eventY[i]) {
                            // Event ids are offset by eventIdBase. setEvent subtracts the same
                            // offset.
                            eventScript.start(i + eventIdBase);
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
                walkPhase += 1;
                walkPhase &= 3;
                // Blocked moves restore the position, but facing and walkPhase have already
                // changed, so the member still turns in place.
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
                if (encounterCountdown > 1) {
                    encounterCountdown -= 1;
                    if (encounterCountdown < encounterSteps * 4 / 5 && GameMenu.randomInRange(1, encounterCountdown) == 1) {
                        // A hit right after a map change is consumed without starting a battle or
                        // resetting the counter.
                        if (skipEncounter) {
                            skipEncounter = false;
                            return;
                        }
                        encounterCountdown = encounterSteps;
                        startBattle(encounterMapId, -1, -1, 1);
                    }
                }
                break;
            }
            default:
                walkPhase = 5;
                break;
        }
        // Any later key clears the skip, even when no roll happened.
        skipEncounter = false;
    }

    /**
     * Step events (type 1) fire only when the cursor enters a different tile. Standing still does
     * not repeat them.
     */
    public final void updateField() {
        if (!this.dialogShown) {
            this.mapScript.run();
            this.eventScript.run();
        }
        int tx = this.cursorX / 16;
        int ty = this.cursorY / 16;
        // lastTileX/Y are bytes, so this comparison only works for tile coordinates below 128.
        if (!(tx == this.lastTileX && ty == this.lastTileY)) {
            this.lastTileX = (byte) tx;
            this.lastTileY = (byte) ty;
            for (int i = 0; i < 32; i++) {
                if (this.eventTypes[i] == 1 && (this.eventState[i] & 1) != 1 && tx == this.eventX[i] && ty == this.eventY[i]) {
                    this.eventScript.start(i + this.eventIdBase);
                    break;
                }
            }
        }
        scrollToCursor();
    }

    /**
     * Scrolls the view to keep the cursor at least 48 px inside the 176x204 screen. A scrollEnabled of
     * 0 disables scrolling.
     */
    private void scrollToCursor() {
        if (this.scrollEnabled == 0) {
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
     * true hands out rewards and goes to pendingState 36. false gives nothing, sets lastBattleWon 0
     * and goes to 16. Both run enterState(22), which has no entry effect here.
     */
    private void endBattle(boolean victory) {
        TileMap.clearBuffer(0);
        if (victory) {
            this.lastBattleWon = 1;
            int i = 0;
            for (int member = 0; member < 3; member++) {
                if (this.members[member].hp > 0 && (this.playerMask & (1 << member)) != 0) {
                    i++;
                }
            }
            if (i > 0) {
                // enemies[0].exp holds the wave total from startBattle. It is split by integer
                // division between living party members, so 100 among 3 gives 33 each and the
                // remainder is dropped.
                int share = this.enemies[0].exp / i;
                this.enemies[0].exp = share;
                for (int member = 0; member < 3; member++) {
                    this.enemies[0].equipSlots[member] = 0;
                    if (this.members[member].hp > 0 && (this.playerMask & (1 << member)) != 0) {
                        // Records each member's gainExp result in enemies[0].equipSlots. Members that are
                        // down or absent get 0.
                        this.enemies[0].equipSlots[member] = (byte) this.members[member].gainExp(share);
                    }
                }
                // enemies[0].maxMp holds the wave's total reward.
                this.funds += this.enemies[0].maxMp;
                // Any enemy slot with a nonzero mp puts that value into the bag. When the bag is
                // full, addItem returns -1 and the value is lost.
                for (int unit = 0; unit < 6; unit++) {
                    if (this.enemies[unit].mp != 0) {
                        addItem(this.enemies[unit].mp);
                    }
                }
            }
            enterState(22);
            this.tileMap.setOrigin(this.tileMap.originX, this.tileMap.originY);
            this.menu.pendingState = 36;
            return;
        }
        this.lastBattleWon = 0;
        enterState(22);
        this.tileMap.setOrigin(this.tileMap.originX, this.tileMap.originY);
        this.menu.pendingState = 16;
    }

    /**
     * unitType < 0 builds a random wave from this map's commander pools. unitType >= 0 places a
     * fixed group, using slot mask entry group-1. group <= 0 places a fixed pair in slots
     * 0 and 4.
     */
    public final void startBattle(int levelId, int unitType, int unitLevel, int group) {
        // Computer turns either instantiate a generated wave or a fixed group.
        int totalExp;
        int allyTotalLevels = 0;
        int allyCount = 0;

        for (int member = 0; member < 3; member++) {
            if ((this.playerMask & (1 << member)) == 0) {
                continue;
            }
            // Members at 0 hp get state 0. All party gauges restart at 0.
            this.members[member].battleState = this.members[member].hp > 0 ? (byte) 3 : (byte) 0;
            this.members[member].gauge = 0;
            allyTotalLevels += this.members[member].level;
            allyCount++;
        }
        // Always divided by 3, so a smaller party lowers the wave level. For example, level
        // 4+5+6 gives 5.
        int waveLevel = allyTotalLevels / 3;
        totalExp = 0;
        int totalReward = 0;
        if (group > 0) {
            if (unitType < 0) {
                // Six-bit slot masks are packed into the long. Larger parties can draw from more
                // entries: up to 2 * allyCount.
                this.enemyMask = (int) (((68643297416L >> 6 * (GameMenu.randomInRange(1, allyCount * 2) - 1))) & 63L);
                for (int cSlot = 0; cSlot < 6; cSlot++) {
                    enemies[cSlot].mp = 0;
                    if ((this.enemyMask & (1 << cSlot)) != 0) {
                        int pool = GameMenu.nextRandomNonNegative() & 3;
                        // Retries until it hits a filled pool. If all four encounterTypes are 0
                        // this never ends, so addEncounter must have run for the current map
                        // first.
                        while (this.encounterTypes[pool] == 0) {
                            pool = GameMenu.nextRandomNonNegative() & 3;
                        }
                        // The level is the pool minimum, or random between the minimum and
                        // min(waveLevel, max). For example, with pool 2-8 and waveLevel 5 the
                        // range is 2-5.
                        int level = waveLevel <= this.encounterMinLevels[pool]
                                ? this.encounterMinLevels[pool]
                                : GameMenu.randomInRange(this.encounterMinLevels[pool], Math.min(waveLevel, this.encounterMaxLevels[pool]));
                        byte selectedType = this.encounterTypes[pool];
                        this.enemies[cSlot].setLevel(selectedType, level, false);
                        this.enemies[cSlot].battleState = 1;
                        // With lastBattleWon 0 the enemy gauge starts at its threshold, so it acts on
                        // the first gauge tick.
                        if (this.lastBattleWon == 1) {
                            this.enemies[cSlot].gauge = 0;
                        } else {
                            this.enemies[cSlot].gauge = 100 - this.enemies[cSlot].speed;
                        }
                        totalExp += this.enemies[cSlot].exp;
                        totalReward += this.enemies[cSlot].maxMp;
                    }
                }
                escapable = true;
            } else {
                this.enemyMask = (int) (((68643297416L >> 6 * (group - 1)) & 63L));
                for (int cSlot = 0; cSlot < 6; cSlot++) {
                    this.enemies[cSlot].mp = 0;
                    if ((this.enemyMask & (1 << cSlot)) != 0) {
                        this.enemies[cSlot].setLevel(unitType, unitLevel, false);
                        this.enemies[cSlot].battleState = 1;
                        if (this.lastBattleWon == 1) {
                            this.enemies[cSlot].gauge = 0;
                        } else {
                            this.enemies[cSlot].gauge = 100 - this.enemies[cSlot].speed;
                        }
                        totalExp += this.enemies[cSlot].exp;
                        totalReward += this.enemies[cSlot].maxMp;
                    }
                }
                this.escapable = false;
            }
        } else {
            // Fixed pair: enemyMask 17 is bits 0 and 4. totalExp is 1000 and the reward is 0.
            for (int cSlot = 0; cSlot < 6; cSlot++) {
                this.enemies[cSlot].mp = 0;
            }
            this.enemies[0].setLevel(9, unitLevel, false);
            this.enemies[0].battleState = 1;
            this.enemies[0].gauge = 0;
            this.enemies[4].setLevel(10, unitLevel, false);
            this.enemies[4].battleState = 1;
            this.enemies[4].gauge = 0;
            this.enemyMask = 17;
            totalExp = 1000;
            escapable = false;
        }
        // An empty mask leaves everything else unchanged and does not switch state.
        if (totalExp == 0) {
            return;
        }
        // The totals are stored on enemies[0]. endBattle reads them back from there.
        this.enemies[0].exp = totalExp;
        this.enemies[0].maxMp = totalReward;
        battleMapId = levelId;
        menu.pendingState = 39;
    }

    /**
     * Keeps the last loaded battle map and reloads only when battleMapId changes. Archive entries
     * start at 54 for battle map 1.
     */
    public final void openBattleMap() {
        if (battleMap == null || battleMapId != loadedBattleMapId) {
            loadedBattleMapId = battleMapId;
            battleMap = null;
            DataInputStream data = dataArchive.seekFrame(54 + loadedBattleMapId - 1);
            battleMap = new TileMap(data, mapSprites);
            dataArchive.release();
        }
        battleMap.pixelX = 0;
        battleMap.pixelY = 0;
        TileMap.clearBuffer(0);
        battleMap.setOrigin(0, 0);
        enterState(20);
        menu.pendingState = 23;
    }

    public final void paintBattle(Graphics g) {
        this.menu.fillScreen(g, 0);
        // Odd flashTimer values replace the map with flashColor. Even values show the map.
        if ((this.flashTimer & 1) == 1) {
            this.menu.fillScreen(g, this.flashColor);
        } else {
            this.battleMap.drawWrapped(g);
        }
        if (this.flashTimer > 0) {
            this.flashTimer--;
        }
        for (int member = 0; member < 3; member++) {
            // Three 59 px panels across the bottom strip. Anchor 20 is TOP|LEFT.
            g.drawImage(this.panelImage, 0 + 59 * member, 175, 20);
        }
        g.setClip(0, 175, 176, 27);
        for (int member = 0; member < 3; member++) {
            if ((this.playerMask & (1 << member)) != 0) {
                this.unitSprites.loadFrame(member * 20 + 27);
                g.drawImage(this.unitSprites.currentImage, 12 + 59 * member, 177, 17);
                g.setColor(0);
                // Each bar is drawn by blacking out its empty right part. For example, a gauge of
                // 35 with a threshold of 70 gives inc 15, so the right 15 of 30 px are covered.
                // 100 - speed, maxHp and maxMp must not be 0.
                int inc = 30 * this.members[member].gauge / (100 - this.members[member].speed);
                g.fillRect(0 + 59 * member + 24 + inc, 197, 30 - inc, 3);
                inc = 20 * this.members[member].hp / this.members[member].maxHp;
                g.fillRect(0 + 59 * member + 34 + inc, 180, 20 - inc, 3);
                inc = 20 * this.members[member].mp / this.members[member].maxMp;
                g.fillRect(0 + 59 * member + 34 + inc, 190, 20 - inc, 3);
            }
        }
        g.setClip(0, 0, 176, 204);
        // Draws every live enemy slot in index order.
        int visibleMask = this.enemyMask;
        for (int unit = 0; visibleMask > 0; ++unit) {
            if ((visibleMask & 1) == 1) {
                drawEnemy(g, unit);
            }
            visibleMask >>= 1;
        }
        // Order 1, 0, 2: later members overlap earlier ones.
        drawBattleMember(g, 1);
        drawBattleMember(g, 0);
        drawBattleMember(g, 2);
        drawState(g);
    }

    /**
     * Overlay for the current screenState: cursors, damage numbers and lists.
     */
    private void drawState(Graphics g) {
        int y;
        switch (this.screenState) {
            case 1:
                // A 4-bit field per member gives its row on the 32 px grid.
                y = (((513 >> (activeMember * 4)) & 15) * 32) + 80 - 16;
                // Unless escapable, only the part inside the 64x48 clip is shown.
                if (escapable) {
                    g.drawImage(commandImage, 176 - 40, y, 3);
                    return;
                }
                g.setClip(176 - 72, y - 32, 64, 48);
                g.drawImage(commandImage, 176 - 40, y, 3);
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
                if (Unit.skillTable[menu.selectedIndex * 7 + 5] > 0) {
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
                if (Unit.skillTable[menu.selectedIndex * 7 + 5] < 0) {
                    if (this.targetIndex >= 0) {
                        int left = ((this.targetIndex & 1) == 0 ? 42 : 10) + 12;
                        y = (this.targetIndex >> 1) * 32 + 80 - 20 - this.animTick;
                        if (this.enemies[this.targetIndex].damage == 0) {
                            drawMiss(g, left, y);
                            return;
                        }
                        // Positive popups are drawn in 0x00FF00 and negative ones in 0xFF0000.
                        // Both are drawn as their absolute value.
                        drawNumber(g, Math.abs(this.enemies[this.targetIndex].damage), left, y, this.enemies[this.targetIndex].damage > 0 ? 65280 : 16711680);
                        return;
                    }
                    for (int i = 0; i < 6; i++) {
                        if ((this.enemyMask & (1 << i)) != 0) {
                            int left = ((i & 1) == 0 ? 42 : 10) + 12;
                            y = (i >> 1) * 32 + 80 - 20 - this.animTick;
                            if (this.enemies[i].damage == 0) {
                                drawMiss(g, left, y);
                            } else {
                                drawNumber(g, Math.abs(this.enemies[i].damage), left, y, this.enemies[i].damage > 0 ? 65280 : 16711680);
                            }
                        }
                    }
                    return;
                }
                // Party-side skills: one number per member in the targetIndex bitmask. Non-positive
                // values are drawn in 0x00FFFF.
                for (int i = 0; i < 3; i++) {
                    if ((this.targetIndex & (1 << i)) != 0) {
                        int left = 0 + 59 * i + 29;
                        y = 175 - this.animTick;
                        drawNumber(g, Math.abs(this.members[i].damage), left, y, this.members[i].damage > 0 ? 65280 : 65535);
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
                if (this.enemies[this.targetIndex].damage == 0) {
                    drawMiss(g, left, y);
                    return;
                }
                drawNumber(g, Math.abs(this.enemies[this.targetIndex].damage), left, y, this.enemies[this.targetIndex].damage > 0 ? 65280 : 16711680);
                return;
            }
            case 19: {
                // Party column from a 4-bit field: 3 means x 168, else 134.
                int left = (((818 >> (this.targetIndex * 4)) & 15) == 3 ? 168 : 134) - 12;
                y = ((513 >> (this.targetIndex * 4)) & 15) * 32 + 80 - 20 - this.animTick;
                if (this.members[this.targetIndex].damage == 0) {
                    drawMiss(g, left, y);
                    return;
                }
                drawNumber(g, Math.abs(this.members[this.targetIndex].damage), left, y, this.members[this.targetIndex].damage > 0 ? 65280 : 16711680);
                return;
            }
            case 35:
                g.setColor(16764006);
                g.fillRect(0, 0, 176, 57);
                this.menu.drawItemList(g, 0, 0, 3, 7, 3, this.menu.selectedIndex, 0, 11167283);
                if (this.menu.selectedIndex >= 0) {
                    GameMenu.drawItemStats(g, this.bag[this.menu.selectedIndex], 95, 133, 0, false);
                    return;
                }
                break;
            case 36:
                g.setColor(16764006);
                g.fillRect(0, 0, 176, 57);
                this.menu.drawSkillList(g, 0, 0, this.members[this.activeMember], 3, this.menu.selectedIndex, 0, 11167283);
                if (this.menu.selectedIndex >= 0) {
                    this.menu.drawSkillInfo(g, this.menu.selectedIndex, 95, 171, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frame = (unitType-3)*2 + the low 4 bits of battleState. Slot layout matches drawState: row i>>1, x 42
     * for even slots and 10 for odd.
     */
    private void drawEnemy(Graphics g, int i) {
        this.unitSprites.loadFrame((this.enemies[i].unitType - 3) * 2 + (this.enemies[i].battleState & 15) + 0);
        int x = 0;
        int y = 80 + ((i >> 1) * 32);
        switch (this.enemies[i].battleState) {
            case 0:
                // State 0 draws the enemy next to the member it is attacking.
                x = (((818 >> (this.targetIndex * 4)) & 15) == 3 ? 168 : 134) - 35;
                y = 80 + ((513 >> (this.targetIndex * 4)) & 15) * 32;
                break;
            case 1:
                x = (i & 1) == 0 ? 42 : 10;
                break;
            case 17: {
                int w = this.unitSprites.currentImage.getWidth();
                int h = this.unitSprites.currentImage.getHeight();
                int top = y - h;
                int left = (i & 1) == 0 ? 42 : 10;
                // State 17 splits the sprite into halves that slide 4 px per tick in opposite
                // directions.
                GameMenu.drawClippedImage(g, this.unitSprites.currentImage, left - (animTick << 2), top, 0, 0, w, h >> 1);
                GameMenu.drawClippedImage(g, this.unitSprites.currentImage, left + (animTick << 2), top + (h >> 1), 0, h >> 1, w, h >> 1);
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
        g.drawImage(this.unitSprites.currentImage, x, y, 36);
    }

    /**
     * Frame = unitType*20 + 28 + 2 * the low 4 bits of battleState. Anchor 40 is BOTTOM|RIGHT, so x is the
     * right edge.
     */
    public final void drawBattleMember(Graphics g, int member) {
        if ((this.playerMask & (1 << member)) == 0) {
            return;
        }
        this.unitSprites.loadFrame(this.members[member].unitType * 20 + ((this.members[member].battleState & 15) << 1) + 28);
        int x = 0;
        int y = ((513 >> (member * 4)) & 15) * 32 + 80;
        switch (this.members[member].battleState) {
            case 0:
                x = (((818 >> (member * 4)) & 15) == 3 ? 168 : 134) + 5;
                break;
            case 1:
                // State 1 moves the member beside its enemy target, using a per-member 8-bit offset.
                x = ((this.targetIndex & 1) == 0 ? 42 : 10) + ((458757 >> (member * 8)) & 255) + 36;
                y = (this.targetIndex >> 1) * 32 + 80;
                break;
            case 2:
                x = 144 + ((329216 >> (member * 8)) & 255);
                break;
            case 3:
                x = (((818 >> (member * 4)) & 15) == 3 ? 168 : 134) + ((328458 >> (member * 8)) & 255);
                break;
            case 17:
                x = 144 + ((458757 >> (member * 8)) & 255);
                break;
            case 19:
                x = (((818 >> (member * 4)) & 15) == 3 ? 168 : 134) + ((328458 >> (member * 8)) & 255) - (this.animTick & 1) * 3;
                break;
            case 35:
                x = 144 + ((328458 >> (member * 8)) & 255);
                break;
            default:
                break;
        }
        g.drawImage(this.unitSprites.currentImage, x, y, 40);
    }

    /**
     * Moves the target over the 2-column, 3-row enemy grid, skipping empty slots. The current
     * targetIndex must be a live slot.
     */
    private void moveTargetCursor(int key) {
        int oldIdx = this.targetIndex;
        switch (key) {
            case 1:
            case 50:
                // Up moves two slots back. If that slot is empty, it scans down through lower
                // indices, and stays put if none is live.
                if (this.targetIndex > 1) {
                    this.targetIndex -= 2;
                    if ((this.enemyMask & (1 << this.targetIndex)) == 0) {
                        this.targetIndex = oldIdx - 1;
                        while ((this.enemyMask & (1 << this.targetIndex)) == 0) {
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
                } while ((this.enemyMask & (1 << this.targetIndex)) == 0);
                return;
            case 6:
            case 56:
                // Down moves two slots on. If that slot is empty, it scans up through higher
                // indices, and stays put if none is live.
                if (this.targetIndex < 4) {
                    this.targetIndex += 2;
                    if ((this.enemyMask & (1 << this.targetIndex)) == 0) {
                        this.targetIndex = oldIdx + 1;
                        while ((this.enemyMask & (1 << this.targetIndex)) == 0) {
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
     * Codes 1, 2, 5 and 6 are the up, left, right and down keys. 50, 52, 54 and 56 are the '2',
     * '4', '6' and '8' keys.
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
                        this.menu.selectedIndex = Unit.findNextSkill(-1, this.activeMember, this.members[this.activeMember].level, false);
                        enterState(36);
                        return;
                    case 5:
                    case 54:
                        this.menu.selectedIndex = Unit.findNextItem(-1, this.bag, 3, 0, false);
                        enterState(35);
                        return;
                    case 6:
                    case 56:
                        // Only generated waves set escapable. Fixed groups cannot be ended this
                        // way.
                        if (this.escapable) {
                            endBattle(false);
                            return;
                        }
                        return;
                    case 21:
                        this.members[this.activeMember].battleState = 3;
                        // Passing halves the gauge, so the member acts again sooner than after a
                        // full action.
                        this.members[this.activeMember].gauge >>= 1;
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
                        if ((this.enemyMask & (1 << this.targetIndex)) != 0) {
                            this.members[this.activeMember].gauge = 0;
                            enterState(7);
                            return;
                        }
                        return;
                    default:
                        moveTargetCursor(key);
                        return;
                }
            case 3:
                if (Unit.skillTable[menu.selectedIndex * 7 + 5] > 0) {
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
                            // Field 0 value 3 accepts only members with hp <= 0, and 2 only members
                            // with hp > 0. The cost in field 3 is taken only when the target is
                            // accepted.
                            if (Unit.skillTable[menu.selectedIndex * 7 + 0] != 3 || this.members[this.targetIndex].hp <= 0) {
                                if (Unit.skillTable[menu.selectedIndex * 7 + 0] != 2 || this.members[this.targetIndex].hp > 0) {
                                    this.members[this.activeMember].gauge = 0;
                                    this.members[this.activeMember].mp -= Unit.skillTable[menu.selectedIndex * 7 + 3];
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
                            this.members[this.activeMember].gauge = 0;
                            this.members[this.activeMember].mp -= Unit.skillTable[menu.selectedIndex * 7 + 3];
                            enterState(8);
                            return;
                        case 21:
                            enterState(1);
                            return;
                        default:
                            moveTargetCursor(key);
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
                        // itemTable has 11 bytes per entry. Field 7 >= 0 needs a living target, and
                        // a negative value needs one at hp <= 0. Only members in playerMask can
                        // receive items.
                        if (Unit.itemTable[this.bag[this.menu.selectedIndex] * 11 + 7] >= 0) {
                            if (this.members[this.targetIndex].hp <= 0) {
                                return;
                            }
                        } else if (this.members[this.targetIndex].hp > 0) {
                            return;
                        }
                        this.members[this.activeMember].gauge = 0;
                        this.members[this.targetIndex].useItem(this.menu.selectedIndex, 3);
                        this.members[this.activeMember].battleState = 3;
                        this.members[this.targetIndex].battleState = 3;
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
                        this.menu.selectedIndex = Unit.findPrevItem(this.menu.selectedIndex, this.bag, 3, 0, true);
                        return;
                    case 6:
                    case 56:
                        this.menu.selectedIndex = Unit.findNextItem(this.menu.selectedIndex, this.bag, 3, 0, true);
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
                        this.menu.selectedIndex = Unit.findPrevSkill(this.menu.selectedIndex, this.activeMember, this.members[this.activeMember].level, true);
                        return;
                    case 6:
                    case 56:
                        this.menu.selectedIndex = Unit.findNextSkill(this.menu.selectedIndex, this.activeMember, this.members[this.activeMember].level, true);
                        return;
                    case 20:
                    case 22:
                    case 53:
                        // The cost in field 3 must be covered by mp. When |field 5| is 1, the
                        // player picks a target first.
                        if (this.menu.selectedIndex >= 0 && this.members[this.activeMember].mp >= Unit.skillTable[menu.selectedIndex * 7 + 3]) {
                            if (Math.abs(Unit.skillTable[menu.selectedIndex * 7 + 5]) == 1) {
                                this.targetIndex = 0;
                                enterState(3);
                                return;
                            }
                            // Otherwise the skill hits every target on its side at once: -1 means
                            // "all".
                            this.targetIndex = -1;
                            this.members[this.activeMember].gauge = 0;
                            this.members[this.activeMember].mp -= Unit.skillTable[menu.selectedIndex * 7 + 3];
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
    public final void tickBattle() {
        // A cleared enemyMask wins the battle. The rest of the tick still runs afterwards.
        if (this.enemyMask == 0) {
            endBattle(true);
        }
        this.animTick++;
        switch (this.screenState) {
            case 6:
                if (this.animTick >= 6) {
                    // Non-negative field 5 means the skill acted on the party, so the targeted
                    // members go back to state 3.
                    if (Unit.skillTable[menu.selectedIndex * 7 + 5] >= 0) {
                        for (int member = 0; member < 3; member++) {
                            if ((this.targetIndex & (1 << member)) != 0) {
                                this.members[member].battleState = 3;
                            }
                        }
                    } else if (this.targetIndex < 0) {
                        for (int unit = 0; unit < 6; unit++) {
                            if (this.enemies[unit].hp <= 0) {
                                this.enemyMask |= 1 << unit;
                                // |= followed by -= clears the bit whether or not it was set, so a
                                // dead enemy leaves enemyMask.
                                this.enemyMask -= 1 << unit;
                            } else {
                                this.enemies[unit].battleState = 1;
                            }
                        }
                    } else if (this.enemies[this.targetIndex].hp <= 0) {
                        this.enemyMask |= 1 << this.targetIndex;
                        this.enemyMask -= 1 << this.targetIndex;
                    } else {
                        this.enemies[this.targetIndex].battleState = 1;
                    }
                    this.members[this.activeMember].battleState = 3;
                    enterState(20);
                    return;
                }
                return;
            case 7:
                if (this.animTick > 3) {
                    this.members[this.activeMember].battleState = 1;
                    enterState(9);
                    return;
                }
                return;
            case 8:
                // Waits for the flash from state 8 to finish.
                if (this.flashTimer == 0) {
                    enterState(6);
                    if (Unit.skillTable[menu.selectedIndex * 7 + 5] < 0 && Unit.skillTable[menu.selectedIndex * 7 + 0] == 0) {
                        if (this.targetIndex < 0) {
                            this.members[this.activeMember].battleState = 17;
                            return;
                        } else {
                            this.members[this.activeMember].battleState = 1;
                            return;
                        }
                    }
                    return;
                }
                return;
            case 9:
                if (this.animTick >= 6) {
                    if (this.enemies[this.targetIndex].hp <= 0) {
                        this.enemyMask |= 1 << this.targetIndex;
                        this.enemyMask -= 1 << this.targetIndex;
                    } else {
                        this.enemies[this.targetIndex].battleState = 1;
                    }
                    this.members[this.activeMember].battleState = 3;
                    enterState(20);
                    return;
                }
                return;
            case 10:
                // Starts from a random member and steps forward at least once, up to the next one
                // that is alive and in the party. If none qualifies, this never ends.
                this.targetIndex = GameMenu.randomInRange(0, 2);
                do {
                    this.targetIndex++;
                    this.targetIndex %= 3;
                } while (this.members[this.targetIndex].hp <= 0 || (this.playerMask & (1 << this.targetIndex)) == 0);
                this.enemies[this.activeMember].gauge = 0;
                enterState(17);
                return;
            case 17:
                if (this.animTick > 3) {
                    this.enemies[this.activeMember].battleState = 0;
                    enterState(19);
                    return;
                }
                return;
            case 19:
                if (this.animTick >= 6) {
                    if (this.members[this.targetIndex].hp > 0) {
                        this.members[this.targetIndex].battleState = 3;
                    }
                    this.enemies[this.activeMember].battleState = 1;
                    enterState(20);
                    return;
                }
                return;
            case 20:
                int n = 0;
                // All gauges rise by 1 per tick. Members are checked before enemies and in index
                // order, so ties go to the party and the lower index. The gauge is pinned at its
                // threshold.
                for (int member = 0; member < 3; member++) {
                    if (this.members[member].hp > 0 && (this.playerMask & (1 << member)) != 0) {
                        n++;
                        this.members[member].gauge++;
                        if (this.members[member].gauge >= 100 - this.members[member].speed) {
                            this.activeMember = member;
                            this.members[member].gauge = 100 - this.members[member].speed;
                            enterState(1);
                            return;
                        }
                    }
                }
                // No living party member.
                if (n == 0) {
                    endGame(false);
                }
                for (int unit = 0; unit < 6; unit++) {
                    if ((this.enemyMask & (1 << unit)) != 0) {
                        this.enemies[unit].gauge++;
                        if (this.enemies[unit].gauge >= 100 - this.enemies[unit].speed) {
                            this.activeMember = unit;
                            this.enemies[unit].gauge = 100 - this.enemies[unit].speed;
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
     * Called while map data is read. The event slot is id - eventIdBase and must be 0-31. Its
     * state is 3 if this map's history bit is set, otherwise 2.
     */
    public final void setEvent(byte type, byte tileX, byte tileY, byte id) {
        int index = id - eventIdBase;
        eventTypes[index] = type;
        eventX[index] = tileX;
        eventY[index] = tileY;
        if ((eventHistory[mapId] & (1 << index)) == 0) {
            eventState[index] = 2;
            return;
        }
        eventState[index] = 3;
    }

    /**
     * Only states 2 and 3 are remembered across map loads, by clearing or setting the map's
     * history bit. Other states change only the live array.
     */
    public final void setEventState(int index, byte state) {
        eventState[index] = state;
        switch (state) {
            case 2:
                eventHistory[mapId] |= (1 << index);
                eventHistory[mapId] = eventHistory[mapId] - (1 << index);
                break;
            case 3:
                eventHistory[mapId] |= (1 << index);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the first empty pool of four. A fifth call is ignored. A unitCode of 0 would leave the
     * pool looking empty.
     */
    public final void addEncounter(byte unitCode, byte minLevel, byte maxLevel) {
        for (int slot = 0; slot < 4; slot++) {
            if (encounterTypes[slot] == 0) {
                encounterTypes[slot] = unitCode;
                encounterMinLevels[slot] = minLevel;
                encounterMaxLevels[slot] = maxLevel;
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
    public final void showDialog(int segment, int speaker) {
        dialogSpeaker = speaker;
        dialogSegment = segment;
        dialogText = null;
        dialogText = new StringBuffer()
        .append(menu.characterNames.getSegment(dialogSpeaker))
        .append(":")
        .append(stageText.getSegment(dialogSegment))
        .toString();
        dialogWidths = TextPages.wrapText(dialogText, 164, 8);
        dialogPage = 0;
        // Two segments per page: 5 segments give (5+1)/2 = 3 pages.
        dialogPageCount = (dialogWidths[0] + 1) / 2;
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
            if ((j - 1) / 2 == dialogPage) {
                g.drawSubstring(dialogText, offset, dialogWidths[j], 6, top, 20);
                top += 19;
            }
            offset += dialogWidths[j];
        }
        // On the first page the speaker name is redrawn in colour over the start of the text.
        if (dialogPage == 0) {
            g.setColor(11167283);
            g.drawString(menu.characterNames.getSegment(dialogSpeaker), 6, curY < 102 ? 166 : 0, 20);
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
        saveFile.writeByte(this.lastBattleWon, 268501001);
        saveFile.writeByte(this.facing, 268501002);
        saveFile.writeByte(this.selectedUnit, 268501003);
        saveFile.writeByte(this.playerMask, 268501004);
        saveFile.writeByte(this.statusFlags, 268501005);
        saveFile.writeByte(this.encounterCountdown, 268501006);
        saveFile.writeByte(this.encounterSteps, 268501007);

        for (int i = 0; i < 64; i++) {
            saveFile.writeValue(this.bag[i], 272629776, i);
        }

        for (int i = 0; i < 64; i++) {
            saveFile.writeValue(this.startScripts[i], 272629840, i);
            saveFile.writeValue(this.eventHistory[i], 1077936272, i);
        }

        saveFile.writeByte(this.lastTileX, 268501392);
        saveFile.writeByte(this.lastTileY, 268501393);
        saveFile.writeByte((byte) this.tileMap.originX, 268501394);
        saveFile.writeByte((byte) this.tileMap.originY, 268501395);

        for (int i = 0; i < 3; i++) {
            saveFile.writeValue(this.members[i].level, 268632468, i);
            saveFile.writeValue(this.members[i].exp, 1073938839, i);
            saveFile.writeValue(this.members[i].hp, 1073938851, i);
            saveFile.writeValue(this.members[i].mp, 1073938863, i);
            saveFile.writeValue(this.members[i].attack, 537067963, i);
            saveFile.writeValue(this.members[i].defense, 537067969, i);
            saveFile.writeValue(this.members[i].magic, 537067975, i);
            saveFile.writeValue(this.members[i].spirit, 537067981, i);
            saveFile.writeValue(this.members[i].speed, 537067987, i);
            saveFile.writeValue(this.members[i].mapX, 1073938905, i);
            saveFile.writeValue(this.members[i].mapY, 1073938917, i);
            saveFile.writeValue(this.members[i].mapFrame, 268632561, i);
            for (int j = 0; j < 3; j++) {
                saveFile.writeValue(this.members[i].equipSlots[j], 269025780, (i * 3) + j);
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
        this.lastBattleWon = saveFile.readByte(268501001);
        this.facing = saveFile.readByte(268501002);
        this.selectedUnit = saveFile.readByte(268501003);
        this.playerMask = saveFile.readByte(268501004);
        // Held in a local because loadLevel clears statusFlags.
        byte statusFlags = saveFile.readByte(268501005);
        this.encounterCountdown = saveFile.readByte(268501006);
        this.encounterSteps = saveFile.readByte(268501007);

        for (int i = 0; i < 64; i++) {
            this.bag[i] = (byte) saveFile.readValue(272629776, i);
        }

        for (int i = 0; i < 64; i++) {
            this.startScripts[i] = (byte) saveFile.readValue(272629840, i);
            this.eventHistory[i] = saveFile.readValue(1077936272, i);
        }

        // The saved view origin. Half the view size is added back below because loadLevel
        // subtracts it when centring.
        byte mapOriginX = saveFile.readByte(268501394);
        byte mapOriginY = saveFile.readByte(268501395);

        for (int i = 0; i < 3; i++) {
            // setLevel runs first, so the saved stats read after it are the ones kept.
            this.members[i].setLevel(i, saveFile.readValue(268632468, i), true);
            this.members[i].exp = saveFile.readValue(1073938839, i);
            this.members[i].hp = saveFile.readValue(1073938851, i);
            this.members[i].mp = saveFile.readValue(1073938863, i);
            this.members[i].attack = saveFile.readValue(537067963, i);
            this.members[i].defense = saveFile.readValue(537067969, i);
            this.members[i].magic = saveFile.readValue(537067975, i);
            this.members[i].spirit = saveFile.readValue(537067981, i);
            this.members[i].speed = saveFile.readValue(537067987, i);
            this.members[i].mapX = saveFile.readValue(1073938905, i);
            this.members[i].mapY = saveFile.readValue(1073938917, i);
            this.members[i].mapFrame = (byte) saveFile.readValue(268632561, i);
            for (int j = 0; j < 3; j++) {
                this.members[i].equipSlots[j] = (byte) saveFile.readValue(269025780, (i * 3) + j);
            }
        }

        loadLevel(this.mapId, mapOriginX + (TileMap.viewTilesW >> 1), mapOriginY + (TileMap.viewTilesH >> 1), this.cursorX, this.cursorY, this.facing);
        // Applied after loadLevel, which overwrites these. updateField then fires step events only
        // if the cursor is on a different tile from the saved one.
        this.lastTileX = saveFile.readByte(268501392);
        this.lastTileY = saveFile.readByte(268501393);
        this.statusFlags = statusFlags;
    }
}
