/*
 * Runs the game's front end as a screen state machine on a 128x128 display. Key handlers only
 * write nextScreen, and updateScreen later applies that value, resets the per-screen counters and
 * does each screen's setup. paintScreen reads the latest keyCode and draws the current screen. The
 * title, pause, party status, skill, item, equipment, soul-exchange and loot screens all read and
 * change the shared Battle and Unit tables. The fields frame, slideX and cursor mean different
 * things on different screens, so each screen's setup in updateScreen must match how its painter
 * reads them.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    public int currentScreen;
    /**
     * Holds -1 while no change is pending. Any value of 0 or more is applied by the next
     * updateScreen call, so a painter that sets it still finishes drawing the current screen
     * first.
     */
    public int nextScreen;
    /**
     * Receives the old currentScreen each time updateScreen switches screens.
     */
    public int previousScreen;
    /**
     * Reused per screen. It is a 0..7 blink counter on the title, an "opened" flag in
     * drawStatusPanel and the category tab (0..4) in the item menu. It is also the slot (0..2) in
     * the equipment menu, the skill index in the skill menu and a message countdown in the shop.
     */
    public int frame;
    /**
     * Reused per screen. It is the right edge of the sliding panel in drawStatusPanel and the
     * sub-mode flag in the item and equipment menus (0 means browsing the list). In the shop it is
     * the result-message code (2, 3 or 4).
     */
    public int slideX;
    /**
     * Reused per screen. It is the highlighted menu row, the party member (0..2) or the item id
     * offered in the shop; the shop uses a negative value when nothing matches.
     */
    private int cursor;
    public MainCanvas canvas;
    public Battle battle;
    /**
     * Static and shared, but created only in the constructor. The static random helpers therefore
     * need a GameScreen to exist first.
     */
    private static Random random;
    /**
     * The key code the painters act on during the current paint.
     */
    public int keyCode;
    /**
     * Each menu string holds five entries of four characters, and drawStatusPanel draws entry i
     * from offset i*4.
     */
    private StringBuffer mainMenuText;
    private StringBuffer continueMenuText;
    private StringBuffer statusMenuText;
    // bit mask of the enabled menu entries
    private int alpha;
    public SaveData saveData;
    /**
     * Started with playLooped when the title screen (0) becomes current.
     */
    public SoundPlayer primaryBlinker;
    public SoundPlayer secondaryBlinker;
    public TextPages attributeNames;
    public TextPages itemNames;
    public TextPages skillNames;
    /**
     * Two-character category names; tab k is read at offset k*2.
     */
    private String weaponNames;
    private String combatStatNames;
    /**
     * An index into battle.slotState, or negative when the current category has no item.
     */
    public int listIndex;
    private String martialNames;
    /**
     * The filter passed to findNextForSale; setSelection sets it.
     */
    private int selection;

    /**
     * currentScreen starts at -1, which matches no painter case, so paintScreen only sets the font
     * until a screen is requested.
     */
    public GameScreen(MainCanvas canvas) {
        this.nextScreen = this.previousScreen = -1;
        // Character 15 of the first two strings is the fourth entry's last character.
        // drawStatusPanel overwrites it to show whether sound is on or off.
        this.mainMenuText = new StringBuffer("旧的回忆新的传说游戏帮助音效 开退出游戏");
        this.continueMenuText = new StringBuffer("继续游戏整理队伍记录游戏音效 开退出游戏");
        this.statusMenuText = new StringBuffer("人物状态人物招数整理物品更换装备继续游戏");
        this.weaponNames = "武器防具饰品道具其他武器防具饰品道具其他";
        // Two-character names for itemTable columns 2..6, read at (stat - 2) * 2.
        this.combatStatNames = "攻击防御法术内力速度";
        // Two-character names indexed by column 0 of a skillTable row, times 2.
        this.martialNames = "武术法术治愈复生";
        this.canvas = canvas;
        this.currentScreen = -1;
        // The generator is seeded from the clock at creation and then seeded again with the clock.
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Takes the absolute value of the next int, reduces it modulo max - min + 1 and adds min. For
     * example, min 3, max 5 and a draw of 10 give 10 % 3 + 3 = 4. If max - min + 1 is zero, the
     * modulo throws ArithmeticException.
     */
    public static int randomInRange(int min, int max) {
        int value;
        return (value = Math.abs(random.nextInt())) % (max - min + 1) + min;
    }

    /**
     * Returns the absolute value of the next int from the shared generator, with no range applied.
     */
    public static int randomPositive() {
        return Math.abs(random.nextInt());
    }

    /**
     * Reads the 'r' bank strictly in sequence: two images, then streams for the unit tables, the
     * tile tables, the help text and the item, attribute and skill names. Changing the order of
     * these calls would hand each reader the wrong data. battle must be created first because the
     * images are stored on it.
     */
    public final void initGame() {
        this.saveData = new SaveData();
        this.battle = new Battle(this);
        SpriteBank bank = new SpriteBank('r', 0, 0);
        this.battle.digitsImage = bank.readImage();
        this.battle.hudImage = bank.readImage();
        Unit.loadTables(bank.nextStream());
        TileMap.loadTables(bank.nextStream());
        this.canvas.textPages = new TextPages(bank.nextStream());
        this.canvas.textEnd = this.canvas.textPages.segmentCount;
        // The page count rounds up with eight segments per page. For example, 20 segments give 20
        // / 8 = 2 and a remainder of 4, so there are 3 pages.
        this.canvas.pageCount = this.canvas.textPages.segmentCount / 8;
        if (this.canvas.textEnd % 8 != 0) {
            ++this.canvas.pageCount;
        }

        this.itemNames = new TextPages(bank.nextStream());
        this.attributeNames = new TextPages(bank.nextStream());
        this.skillNames = new TextPages(bank.nextStream());
        // Released only after the last stream has been taken from the bank.
        bank.release();
        (this.battle.unitSprites = new SpriteBank('u', 59, 12)).release();
        this.primaryBlinker = new SoundPlayer(1);
        this.secondaryBlinker = new SoundPlayer(2);
    }

    /**
     * Creates the map and resource banks on battle and sets up a 9 by 9 tile view.
     */
    public final void loadBattleAssets() {
        (this.battle.tileMap = new SpriteBank('c', 31, 16)).release();
        (this.battle.resourceArchive = new SpriteBank('m', 0, 0)).release();
        TileMap.initView(9, 9);
    }

    /**
     * Clips to the destination rectangle and draws the whole image shifted so that source pixel
     * (srcX, srcY) lands on (x, y). For example, srcX 16 and x 40 draw the image at 24. Anchor 20
     * is TOP|LEFT. Afterwards the clip is reset to the full 128x128 screen, which later draws rely
     * on.
     */
    public static void drawClippedImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 20);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * For example, value 4 and count 5 give 0 when wrapping and stay at 4 when not wrapping.
     */
    public static int wrapIncrement(int value, int count, boolean wrap) {
        if (++value >= count) {
            value = wrap ? 0 : count - 1;
        }

        return value;
    }

    /**
     * For example, value 0 and count 3 give 2 when wrapping and stay at 0 when not wrapping.
     */
    public static int wrapDecrement(int value, int count, boolean wrap) {
        if (--value < 0) {
            value = wrap ? count - 1 : 0;
        }

        return value;
    }

    /**
     * Does nothing until nextScreen is 0 or more. A switch then records the old screen, clears
     * frame and slideX, stops all sounds and runs the setup for the new screen.
     */
    public final void updateScreen() {
        if (this.nextScreen < 0) {
            return;
        }
        this.previousScreen = this.currentScreen;
        this.currentScreen = this.nextScreen;
        // Cleared so the same switch is not applied again on the next call.
        this.nextScreen = -1;
        this.frame = 0;
        this.slideX = 0;
        SoundPlayer.stopAll();
        switch (this.currentScreen) {
            case 0 -> {
                this.primaryBlinker.playLooped();
                this.canvas.lightMode = 1;
            }
            case 1 -> {
                this.cursor = 0;
                // 18 is the panel's left edge, so the panel starts with zero width until
                // drawStatusPanel's first paint opens it.
                this.slideX = 18;
                this.canvas.lightMode = 0;
                // 255 enables all five entries. If the saved byte reads 0, bit 0 is cleared so the
                // first entry is grayed out and cannot be chosen, and the cursor starts on entry
                // 1.
                this.alpha = 255;
                if (this.saveData.readByte(268500992) == 0) {
                    --this.alpha;
                    this.cursor = 1;
                }
            }
            // These screens need no setup beyond the common reset.
            case 2, 5, 16, 17, 18, 19, 21 -> {
            }
            // The help screen always opens on its first page.
            case 4 -> this.canvas.pageIndex = 0;
            case 20 -> {
                this.cursor = 0;
                this.slideX = 18;
                this.alpha = 255;
            }
            case 24 -> {
                this.cursor = 0;
                this.slideX = 18;
                this.alpha = 255;
            }
            // Points the cursor at the first item for sale under the current selection; the value
            // is negative when there is none.
            case 25 -> this.cursor = Unit.findNextForSale(-1, this.selection, false);
            case 32 -> this.cursor = 0;
            case 33 -> {
                this.cursor = 0;
                // The cursor must be set to 0 first, because it chooses both the unit and its
                // level for the first skill lookup.
                this.frame = Unit.findNextSkill(-1, this.cursor, this.battle.units[this.cursor].level, false);
            }
            case 34 -> {
                // Opens the item menu on category tab 3, the only tab whose items can be used.
                // ownerMask 0 lists every slot in that category.
                this.frame = 3;
                this.listIndex = Unit.findNextItem(-1, this.battle.slotState, 3, 0, false);
            }
            case 35 -> this.cursor = 0;
            case 37 -> {
                this.frame = 3;
                this.listIndex = Unit.findNextItem(-1, this.battle.slotState, 3, 0, false);
            }
            default -> {
            }
        }
    }

    /**
     * Covers the whole 128x128 screen.
     */
    public final void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }

    /**
     * Painters also act on keyCode and may set nextScreen. A screen with no case here, including
     * -1, only has its font set.
     */
    public final void paintScreen(Graphics g) {
        g.setFont(MainCanvas.smallFont);
        switch (this.currentScreen) {
            case 0 -> {
                // The Nokia DirectGraphics wrapper is taken the first time the title is painted.
                // drawStatusPanel uses it to draw a mirrored image.
                if (this.battle.graphics == null) {
                    this.battle.graphics = DirectUtils.getDirectGraphics(g);
                }

                // Any key code other than this value leaves the title for the main menu.
                if (this.keyCode != 268435455) {
                    this.nextScreen = 1;
                }

                this.fillBackground(g, 15658751);
                this.battle.unitSprites.loadFrame(0);
                g.drawImage(this.battle.unitSprites.currentImage, 64, 8, 17);
                // frame runs 0..7, so the prompt shows on four paints out of every eight. It is
                // drawn in black at four one-pixel offsets and then in white on top, which gives
                // it an outline.
                if (this.frame < 4) {
                    g.setColor(0);
                    g.drawString("按任意键开始", 63, 80, 17);
                    g.drawString("按任意键开始", 65, 80, 17);
                    g.drawString("按任意键开始", 64, 81, 17);
                    g.drawString("按任意键开始", 64, 79, 17);
                    g.setColor(16777215);
                    g.drawString("按任意键开始", 64, 80, 17);
                }

                ++this.frame;
                // Masking with 7 wraps the counter from 7 back to 0.
                this.frame &= 7;
                g.setColor(0);
                // Each footer line is drawn in black one pixel lower and to the right, then again
                // in white, which gives it a shadow.
                g.drawString("游戏工坊", 65, 116, 33);
                g.drawString("wap.gamehouse.example", 65, 128, 33);
                g.setColor(16777215);
                g.drawString("游戏工坊", 64, 115, 33);
                g.drawString("wap.gamehouse.example", 64, 127, 33);
            }
            case 1 -> this.drawStatusPanel(g, this.mainMenuText, this.alpha, 5);
            case 2 -> {
            }
            case 4 -> this.canvas.paintHelp(g);
            case 5 -> {
            }
            case 16 -> {
                // The world screen handles the key, syncs to the canvas tick, updates and then
                // paints, in that order, so each paint shows the state after this key.
                this.battle.handleWorldKey(this.keyCode);
                this.battle.syncWorldTick(this.canvas.tick);
                this.battle.updateWorld();
                this.battle.paintWorld(g);
            }
            case 17 -> {
                this.fillBackground(g, 0);
                this.battle.paintTransition();
            }
            case 18 -> {
            }
            case 19 -> this.drawGameEnd(g);
            case 20 -> this.drawStatusPanel(g, this.continueMenuText, this.alpha, 5);
            case 23 -> {
                // The battle screen uses the same key, update, paint order as the world, but
                // without a tick sync.
                this.battle.handleBattleKey(this.keyCode);
                this.battle.updateBattle();
                this.battle.paintBattle(g);
            }
            case 24 -> this.drawStatusPanel(g, this.statusMenuText, this.alpha, 5);
            case 25 -> this.drawSoulMenu(g);
            case 32 -> this.drawStatusPage(g);
            case 33 -> this.drawSkillMenu(g);
            case 34 -> this.drawItemMenu(g, false);
            case 35 -> this.drawEquipMenu(g);
            case 36 -> this.drawLootResult(g);
            case 37 -> this.drawItemMenu(g, true);
            case 38 -> this.drawRecordDone(g);
            case 39 -> {
                this.fillBackground(g, 0);
                this.battle.paintEnding();
            }
            default -> {
            }
        }
    }

    /**
     * Serves the title (1), pause (20) and party (24) menus. On the first paint, keys are ignored
     * and the panel snaps open. Afterwards, up and down move the cursor with wrap-around and
     * select acts on the entry for the current screen. Only entry 0 of the title menu checks
     * enabledMask.
     */
    private void drawStatusPanel(Graphics g, StringBuffer menuText, int enabledMask, int entryCount) {
        if (this.frame > 0) {
            switch (this.keyCode) {
                // On the pause and party menus this key returns to the world; the title menu
                // ignores it.
                case -7:
                    if (this.currentScreen != 1) {
                        this.nextScreen = 16;
                    }
                    break;
                case -6:
                case -5:
                // The three select keys are -6, -5 and the 5 key (53).
                case 53:
                    switch (this.currentScreen) {
                        case 1:
                            switch (this.cursor) {
                                case 0:
                                    if ((enabledMask & 1) != 0) {
                                        this.battle.loadState(this.saveData);
                                        this.nextScreen = 16;
                                    }
                                    break;
                                case 1:
                                    // A new game resets battle and goes straight to the world
                                    // screen.
                                    this.battle.reset();
                                    this.nextScreen = 16;
                                    break;
                                case 2:
                                    this.nextScreen = 4;
                                    break;
                                case 3:
                                    // Toggles sound between 0 and full volume 255; the label is
                                    // updated on this same paint.
                                    SoundPlayer.volume = SoundPlayer.volume != 0 ? 0 : 255;
                                    break;
                                case 4:
                                    this.canvas.stop();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 20:
                            switch (this.cursor) {
                                case 0:
                                    this.nextScreen = 16;
                                    break;
                                case 1:
                                    this.nextScreen = 24;
                                    break;
                                case 2:
                                    // Saves before showing the "record done" screen (38).
                                    this.battle.saveState(this.saveData);
                                    this.nextScreen = 38;
                                    break;
                                case 3:
                                    SoundPlayer.volume = SoundPlayer.volume != 0 ? 0 : 255;
                                    break;
                                case 4:
                                    this.nextScreen = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 24:
                            switch (this.cursor) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    // Entries 0..3 map to screens 32..35: status, skills, items
                                    // and equipment.
                                    this.nextScreen = 32 + this.cursor;
                                    break;
                                case 4:
                                    this.nextScreen = 16;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case -2:
                case 56:
                    // Down (-2 or the 8 key) and up (-1 or the 2 key) wrap around, so with five
                    // entries, down from 4 goes to 0.
                    this.cursor = wrapIncrement(this.cursor, entryCount, true);
                    break;
                case -1:
                case 50:
                    this.cursor = wrapDecrement(this.cursor, entryCount, true);
                    break;
                default:
                    break;
            }
        } else {
            // 110 is the panel's full right edge. Setting frame to 1 marks the panel as open, so
            // from the next paint keys are handled.
            this.slideX = 110;
            this.frame = 1;
        }

        if (this.currentScreen == 1) {
            this.fillBackground(g, 15658751);
            this.battle.unitSprites.loadFrame(0);
            g.drawImage(this.battle.unitSprites.currentImage, 64, 8, 17);
        } else {
            // The pause and party menus show the current energy count above the panel on a black
            // background.
            this.fillBackground(g, 0);
            g.setColor(7829367);
            g.drawString("魂魄:", 32, 16, 17);
            g.drawString(new StringBuffer().append(" ").append(this.battle.energy).toString(), 64, 16, 20);
        }

        g.setColor(11167283);
        // The panel spans from x 18 to slideX: width 92 when open, 0 when closed.
        g.fillRect(18, 51, this.slideX - 18, 72);
        g.setColor(16764006);
        g.fillRect(18, 53, this.slideX - 18, 68);
        this.battle.unitSprites.loadFrame(2);
        g.drawImage(this.battle.unitSprites.currentImage, 8, 46, 20);
        // The same edge image is drawn normally at the left and horizontally mirrored at slideX,
        // which closes the panel on the right.
        this.battle.graphics.drawImage(this.battle.unitSprites.currentImage, this.slideX, 46, 20, 8192);
        if (this.frame > 0) {
            int y = 55;
            if (this.currentScreen != 24) {
                // The party menu's text has no sound entry, so its character 15 is left alone.
                menuText.setCharAt(15, SoundPlayer.volume != 0 ? '开' : '关');
            }
            String text = menuText.toString();

            for (int i = 0; i < entryCount; ++i) {
                // Rows whose bit in enabledMask is clear are gray and the others black; the cursor
                // row is green. The rows start at y 55 and are 13 px apart.
                g.setColor((enabledMask & 1 << i) == 0 ? 11184810 : 0);
                if (this.cursor == i) {
                    g.setColor(65280);
                }

                g.drawSubstring(text, i * 4, 4, 64, y, 17);
                y += 13;
            }
        }

    }

    /**
     * The select keys fall through into default, so the message is still drawn on the paint that
     * requests the world screen. No background is filled, so the box overlays the last frame.
     */
    private void drawRecordDone(Graphics g) {
        switch (this.keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                this.nextScreen = 16;
            default:
                Battle.drawFrame(g, 32, 5, 64, 15, 16746513, 13404160, 16764006);
                g.setColor(0);
                g.drawString("记录完毕", 64, 6, 17);
        }
    }

    /**
     * The select keys fall through, so the end scene is drawn once more while the title screen is
     * requested.
     */
    private void drawGameEnd(Graphics g) {
        switch (this.keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                this.nextScreen = 1;
            default:
                this.fillBackground(g, 0);
                // Each paint puts all three units back in battleState 0, and then draws players 1,
                // 0 and 2 in that order.
                this.battle.units[0].battleState = 0;
                this.battle.units[1].battleState = 0;
                this.battle.units[2].battleState = 0;
                this.battle.drawPlayer(g, 1);
                this.battle.drawPlayer(g, 0);
                this.battle.drawPlayer(g, 2);
                Battle.drawFrame(g, 32, 5, 64, 15, 16746513, 13404160, 16764006);
                g.setColor(0);
                g.drawString("游戏结束", 64, 6, 17);
        }
    }

    /**
     * Shows one party member's stats; left and right cycle through members 0..2. The back key
     * leaves without drawing.
     */
    private void drawStatusPage(Graphics g) {
        switch (this.keyCode) {
            case -7:
                this.nextScreen = 24;
                return;
            // Right (-4 or the 6 key) increments and then falls into default's break. Left is the
            // last case, so it also ends the switch.
            case -4:
            case 54:
                this.cursor = wrapIncrement(this.cursor, 3, true);
            default:
                break;
            case -3:
            case 52:
                this.cursor = wrapDecrement(this.cursor, 3, true);
        }

        this.fillBackground(g, 16764006);
        // Portraits are 13 frames apart from frame 28; for example, member 2 uses frame 54.
        this.battle.unitSprites.loadFrame(28 + this.cursor * 13);
        g.drawImage(this.battle.unitSprites.currentImage, 22, 30, 33);
        g.setColor(65535);
        g.drawChar('<', 0, 17, 20);
        g.drawChar('>', 44, 17, 24);
        // unitMask holds one bit per member. A clear bit shows "not in party" instead of stats.
        if ((this.battle.unitMask & 1 << this.cursor) == 0) {
            g.setColor(0);
            g.drawString("不在队伍中", 64, 64, 17);
        } else {
            g.setColor(11167283);
            g.drawString(this.attributeNames.getSegment(this.cursor), 45, 0, 20);
            g.drawString("体力", 45, 13, 20);
            g.drawString("内力", 45, 26, 20);
            g.setColor(0);
            g.drawString("" + this.battle.units[this.cursor].hp + "/" + this.battle.units[this.cursor].maxHp, 126, 13, 24);
            g.drawString("" + this.battle.units[this.cursor].mp + "/" + this.battle.units[this.cursor].maxMp, 126, 26, 24);
            g.setColor(11167283);
            g.drawString("等级", 0, 42, 20);
            g.drawString("攻击", 0, 55, 20);
            g.drawString("法术", 0, 68, 20);
            g.drawString("速度", 0, 81, 20);
            g.drawString("经验", 64, 42, 20);
            g.drawString("防御", 64, 55, 20);
            g.drawString("精神", 64, 68, 20);
            g.setColor(0);
            g.drawString("" + this.battle.units[this.cursor].level, 60, 42, 24);
            g.drawString("" + this.battle.units[this.cursor].attack, 60, 55, 24);
            g.drawString("" + this.battle.units[this.cursor].magic, 60, 68, 24);
            g.drawString("" + this.battle.units[this.cursor].speed, 60, 81, 24);
            g.drawString("" + this.battle.units[this.cursor].exp, 124, 42, 24);
            g.drawString("" + this.battle.units[this.cursor].defense, 124, 55, 24);
            g.drawString("" + this.battle.units[this.cursor].spirit, 124, 68, 24);
        }

        // The footer is drawn whether or not the member is in the party.
        MainCanvas.drawFooter(g, "返回", 0);
    }

    /**
     * itemTable has 11 signed bytes per item. Column 7 is HP, 8 is MP and 9 is price. A negative
     * HP byte marks the item that restores fallen members.
     */
    public static void drawItemStats(Graphics g, int item, int labelX, int valueX, int y, boolean showPrice) {
        byte hpBonus = Unit.itemTable[item * 11 + 7];
        int row = 0;
        if (showPrice) {
            int price;
            // A negative price byte is scaled by -10 and a positive one is kept. For example, -12
            // becomes 120 and 50 stays 50. The price shown is half of that, so 60 and 25.
            if ((price = Unit.itemTable[item * 11 + 9]) < 0) {
                price *= -10;
            }

            int sellPrice = price >> 1;
            g.setColor(0);
            g.drawString("价格", labelX, y + 0, 20);
            g.setColor(65280);
            g.drawString("" + sellPrice, valueX, y + 0, 20);
            ++row;
        }

        // A negative HP byte adds the revive label and then also falls into the HP line below. For
        // example, -5 shows the revive label and "+50".
        if (hpBonus < 0) {
            g.setColor(65280);
            g.drawString("恢复生命", labelX, y + 13 * row, 20);
            ++row;
        }

        // Each line that is shown moves the next one down by 13 px through row.
        if (hpBonus != 0) {
            g.setColor(0);
            g.drawString("体力", labelX, y + 13 * row, 20);
            g.setColor(65280);
            g.drawString("+" + Math.abs(hpBonus * 10), valueX, y + 13 * row, 20);
            ++row;
        }

        byte mpBonus;
        // MP is shown the same way, as the absolute value of the byte times 10.
        if ((mpBonus = Unit.itemTable[item * 11 + 8]) != 0) {
            g.setColor(0);
            g.drawString("法力", labelX, y + 13 * row, 20);
            g.setColor(65280);
            g.drawString("+" + Math.abs(mpBonus * 10), valueX, y + 13 * row, 20);
        }

    }

    /**
     * Shows an item's sell price and its nonzero bonuses from itemTable columns 2..6, one row
     * each. Despite the method's name, it reads the item table, not the skill table.
     */
    private void drawSkillStats(Graphics g, int item, int labelX, int valueX, int y, boolean showPrice) {
        int row = 0;
        if (showPrice) {
            int price;
            if ((price = Unit.itemTable[item * 11 + 9]) < 0) {
                price *= -10;
            }

            int sellPrice = price >> 1;
            g.setColor(0);
            g.drawString("价格", labelX, y + 0, 20);
            g.setColor(65280);
            g.drawString("" + sellPrice, valueX, y + 0, 20);
            ++row;
        }

        // For example, a column 3 value of -2 draws the second stat name and then "-2" in red. A
        // positive value gets a "+" in green.
        for (int stat = 2; stat <= 6; ++stat) {
            byte bonus;
            if ((bonus = Unit.itemTable[item * 11 + stat]) != 0) {
                g.setColor(11167283);
                g.drawSubstring(this.combatStatNames, (stat - 2) * 2, 2, labelX, y + 13 * row, 20);
                if (bonus > 0) {
                    g.setColor(65280);
                    g.drawString("+" + bonus, valueX, y + 13 * row, 20);
                } else {
                    g.setColor(16711680);
                    g.drawString("" + bonus, valueX, y + 13 * row, 20);
                }

                ++row;
            }
        }

    }

    /**
     * Lists up to maxRows slots of a category, starting at slot first. The first row uses
     * firstColor and later rows use color. The walk stops when findNextItem returns the same slot,
     * a negative value or first again, so a wrapping search cannot repeat rows.
     */
    public final void drawItemList(Graphics g, int x, int y, int category, int ownerMask, int maxRows, int first, int color, int firstColor) {
        // A negative first means the category is empty, so only a red notice is drawn.
        if (first < 0) {
            g.setColor(16711680);
            g.drawString("无此类物品", x, y, 20);
        } else {
            g.setColor(firstColor);
            int index = first;

            for (int row = 0; row < maxRows; ++row) {
                g.drawString(this.itemNames.getSegment(this.battle.slotState[index]), x, y, 20);
                g.setColor(color);
                int next;
                if ((next = Unit.findNextItem(index, this.battle.slotState, category, ownerMask, true)) == index) {
                    return;
                }

                if (next < 0) {
                    return;
                }

                if (next == first) {
                    return;
                }

                // The next slot is taken only if its item's column 1 holds every bit of ownerMask.
                // With ownerMask 0 the test always passes.
                if ((Unit.itemTable[this.battle.slotState[next] * 11 + 1] & ownerMask) == ownerMask) {
                    y += 13;
                    index = next;
                }
            }

        }
    }

    /**
     * Serves the use screen (34) and the sell screen (37). slideX 0 means browsing the list: left
     * and right change the tab among 5 categories and up and down walk that category's slots. A
     * nonzero slideX means choosing which party member receives the usable item.
     */
    private void drawItemMenu(Graphics g, boolean sellMode) {
        if (this.slideX == 0) {
            label170: {
                switch (this.keyCode) {
                    // Back returns to the world from the sell screen and to the party menu
                    // otherwise, without drawing this paint.
                    case -7:
                        if (sellMode) {
                            this.nextScreen = 16;
                        } else {
                            this.nextScreen = 24;
                        }

                        return;
                    case -6:
                    case -5:
                    case 53:
                        if (this.listIndex >= 0) {
                            if (sellMode) {
                                // Category 4 cannot be sold. Otherwise the slot earns half the
                                // price, is cleared to 0, and the list reselects the first item
                                // left in the category.
                                if (this.frame != 4) {
                                    int price;
                                    if ((price = Unit.itemTable[this.battle.slotState[this.listIndex] * 11 + 9]) < 0) {
                                        price *= -10;
                                    }

                                    int sellPrice = price >> 1;
                                    this.battle.energy += sellPrice;
                                    this.battle.slotState[this.listIndex] = 0;
                                    this.listIndex = Unit.findNextItem(-1, this.battle.slotState, this.frame, 0, false);
                                }
                                break label170;
                            }

                            // Only category 3 opens the member picker, which starts on member 0.
                            // Other select presses fall into default.
                            if (this.frame == 3) {
                                this.slideX = 1;
                                this.cursor = 0;
                            }
                        }
                    default:
                        break;
                    case -4:
                    case 54:
                        // Changing the tab always reselects the first slot of the new category,
                        // because the old index belongs to another category.
                        this.frame = wrapIncrement(this.frame, 5, true);
                        this.listIndex = Unit.findNextItem(-1, this.battle.slotState, this.frame, 0, false);
                        break;
                    case -3:
                    case 52:
                        this.frame = wrapDecrement(this.frame, 5, true);
                        this.listIndex = Unit.findNextItem(-1, this.battle.slotState, this.frame, 0, false);
                        break;
                    case -2:
                    case 56:
                        // Walks the slots of the current category and wraps at the ends.
                        this.listIndex = Unit.findNextItem(this.listIndex, this.battle.slotState, this.frame, 0, true);
                        break;
                    case -1:
                    case 50:
                        this.listIndex = Unit.findPrevItem(this.listIndex, this.battle.slotState, this.frame, 0, true);
                        break;
                }
            }
        } else {
            label135: {
                switch (this.keyCode) {
                    case -7:
                        this.slideX = 0;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // The target must be in the party.
                        if ((this.battle.unitMask & 1 << this.cursor) == 0) {
                            return;
                        }

                        // An item with a non-negative HP byte needs a living target (hp > 0). A
                        // negative one needs a fallen target. Any other case is ignored without
                        // drawing this paint.
                        if (Unit.itemTable[this.battle.slotState[this.listIndex] * 11 + 7] >= 0) {
                            if (this.battle.units[this.cursor].hp <= 0) {
                                return;
                            }
                        } else if (this.battle.units[this.cursor].hp > 0) {
                            return;
                        }

                        // After use, the list reselects the first slot of the category, because
                        // the used slot may now be empty.
                        this.battle.units[this.cursor].useItem(this.listIndex, 3);
                        this.listIndex = Unit.findNextItem(-1, this.battle.slotState, this.frame, 0, false);
                        this.slideX = 0;
                        break label135;
                    default:
                        break label135;
                    case -2:
                    case 56:
                        this.cursor = wrapIncrement(this.cursor, 3, true);
                        break label135;
                    case -1:
                    case 50:
                        this.cursor = wrapDecrement(this.cursor, 3, true);
                        break label135;
                }
            }
        }

        this.fillBackground(g, 16764006);
        if (this.slideX == 0) {
            g.setColor(11167283);

            for (int tab = 0; tab < 5; ++tab) {
                // Tabs are rotated so the current category is drawn first at x 0 in the highlight
                // color and the rest follow in black. For example, frame 3 shows categories 3, 4,
                // 0, 1 and 2.
                g.drawSubstring(this.weaponNames, (this.frame + tab) % 5 * 2, 2, 0 + tab * 32, 0, 20);
                g.setColor(0);
            }

            g.drawLine(0, 14, 128, 14);
            this.drawItemList(g, 0, 17, this.frame, 0, 7, this.listIndex, 0, 11167283);
            if (this.listIndex >= 0) {
                // Tabs 0..2 show equipment bonuses and tab 3 shows restore amounts. Only the sell
                // screen labels the action on the equipment tabs.
                switch (this.frame) {
                    case 0, 1, 2 -> {
                        this.drawSkillStats(g, this.battle.slotState[this.listIndex], 65, 91, 17, sellMode);
                        MainCanvas.drawTitle(g, sellMode ? "分解" : "", 0);
                    }
                    case 3 -> {
                        drawItemStats(g, this.battle.slotState[this.listIndex], 65, 91, 17, sellMode);
                        MainCanvas.drawTitle(g, sellMode ? "分解" : "使用", 0);
                    }
                    case 4 -> {
                        MainCanvas.drawTitle(g, "", 0);
                    }
                    default -> {
                    }
                }
            }

            MainCanvas.drawFooter(g, "返回", 0);
        } else {
            g.setColor(0);
            g.drawString("使用:", 0, 0, 20);
            g.setColor(11167283);
            g.drawString(this.itemNames.getSegment(this.battle.slotState[this.listIndex]), 39, 0, 20);
            int y = 17;

            // Each member gets a 27 px block at y 17, 44 and 71, and the cursor's block gets a
            // filled background.
            for (int member = 0; member < 3; ++member) {
                if (member == this.cursor) {
                    g.setColor(8978312);
                    g.fillRect(2, y, 124, 26);
                }

                g.setColor(11167283);
                g.drawString(this.attributeNames.getSegment(member), 22, y + 0, 17);
                if ((this.battle.unitMask & 1 << member) == 0) {
                    g.setColor(0);
                    g.drawString("不在队伍中", 45, y + 13, 20);
                } else {
                    g.drawString("体力", 45, y + 0, 20);
                    g.drawString("法力", 45, y + 13, 20);
                    g.setColor(0);
                    g.drawString("" + this.battle.units[member].hp + "/" + this.battle.units[member].maxHp, 126, y + 0, 24);
                    g.drawString("" + this.battle.units[member].mp + "/" + this.battle.units[member].maxMp, 126, y + 13, 24);
                }

                y += 27;
            }

            MainCanvas.drawTitle(g, "使用", 0);
            MainCanvas.drawFooter(g, "取消", 0);
        }

    }

    /**
     * Shows one member's three equipment slots. Left and right pick the member and up and down
     * pick the slot. Select on a member in the party opens a list of that slot's category,
     * filtered to items that member can use. Select in that list equips the highlighted slot.
     */
    private void drawEquipMenu(Graphics g) {
        if (this.slideX == 0) {
            label125: {
                switch (this.keyCode) {
                    case -7:
                        this.nextScreen = 24;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // For a member not in the party, select falls into default and nothing
                        // opens.
                        if ((this.battle.unitMask & 1 << this.cursor) != 0) {
                            this.slideX = 1;
                            // 1 << cursor is the member's bit, used as ownerMask so only items
                            // whose column 1 contains that bit are listed.
                            this.listIndex = Unit.findNextItem(-1, this.battle.slotState, this.frame, 1 << this.cursor, false);
                            break label125;
                        }
                    default:
                        break label125;
                    case -4:
                    case 54:
                        this.cursor = wrapIncrement(this.cursor, 3, true);
                        break label125;
                    case -3:
                    case 52:
                        this.cursor = wrapDecrement(this.cursor, 3, true);
                        break label125;
                    case -2:
                    case 56:
                        this.frame = wrapIncrement(this.frame, 3, true);
                        break label125;
                    case -1:
                    case 50:
                        this.frame = wrapDecrement(this.frame, 3, true);
                        break label125;
                }
            }
        } else {
            switch (this.keyCode) {
                case -7:
                    this.slideX = 0;
                    return;
                case -6:
                case -5:
                case 53:
                    if (this.listIndex >= 0) {
                        // Equips through useItem with the slot number, then returns to the slot
                        // view. With no item listed, the press does nothing.
                        this.battle.units[this.cursor].useItem(this.listIndex, this.frame);
                        this.slideX = 0;
                    }
                default:
                    break;
                case -2:
                case 56:
                    this.listIndex = Unit.findNextItem(this.listIndex, this.battle.slotState, this.frame, 1 << this.cursor, true);
                    break;
                case -1:
                case 50:
                    this.listIndex = Unit.findPrevItem(this.listIndex, this.battle.slotState, this.frame, 1 << this.cursor, true);
            }
        }

        this.fillBackground(g, 16764006);
        this.battle.unitSprites.loadFrame(28 + this.cursor * 13);
        g.drawImage(this.battle.unitSprites.currentImage, 22, 30, 33);
        g.setColor(65535);
        g.drawChar('<', 0, 17, 20);
        g.drawChar('>', 44, 17, 24);
        if ((this.battle.unitMask & 1 << this.cursor) == 0) {
            g.setColor(0);
            g.drawString("不在队伍中", 64, 64, 17);
        } else {
            if (this.slideX == 0) {
                for (int slot = 0; slot < 3; ++slot) {
                    g.setColor(slot == this.frame ? 11167283 : 0);
                    g.drawString(this.itemNames.getSegment(this.battle.units[this.cursor].equipSlots[slot]), 52, 0 + 13 * slot, 20);
                }
            } else {
                this.drawItemList(g, 52, 0, this.frame, 1 << this.cursor, 8, this.listIndex, 0, 11167283);
            }

            // The stats shown are for the item in the chosen slot, or for the highlighted list
            // item in list mode. With -1 no stats are drawn.
            byte item = -1;
            if (this.slideX == 0) {
                item = this.battle.units[this.cursor].equipSlots[this.frame];
            } else if (this.listIndex >= 0) {
                item = this.battle.slotState[this.listIndex];
            }

            if (item >= 0) {
                this.drawSkillStats(g, item, 0, 26, 42, false);
            }
        }

        if (this.slideX == 0) {
            MainCanvas.drawTitle(g, "更换", 0);
            MainCanvas.drawFooter(g, "返回", 0);
        } else {
            MainCanvas.drawTitle(g, "确认", 0);
            MainCanvas.drawFooter(g, "取消", 0);
        }

    }

    /**
     * Lists skills that findNextSkill allows for this unit's type and level, up to maxRows, with
     * the same stop rules as drawItemList.
     */
    public final void drawSkillList(Graphics g, int x, int y, Unit unit, int maxRows, int first, int color, int firstColor) {
        if (first < 0) {
            g.setColor(16711680);
            g.drawString("没有法术和特技", x, y, 20);
        } else {
            g.setColor(firstColor);
            int level = unit.level;
            byte type = unit.unitType;
            int index = first;

            for (int row = 0; row < maxRows; ++row) {
                g.drawString(this.skillNames.getSegment(index), x, y, 20);
                g.setColor(color);
                int next;
                // Steps with the unit's type and level, so the list shows only skills
                // findNextSkill allows for them.
                if ((next = Unit.findNextSkill(index, type, level, true)) == index) {
                    return;
                }

                if (next < 0) {
                    return;
                }

                if (next == first) {
                    return;
                }

                y += 13;
                index = next;
            }

        }
    }

    /**
     * skillTable has 7 bytes per skill. Column 0 picks the category name, |column 5| picks one
     * character of " 单全", column 3 is the cost and column 4 is the power.
     */
    public final void drawItemDetail(Graphics g, int skill, int labelX, int valueX, int y) {
        g.setColor(0);
        // Column 0 times 2 selects one two-character name from martialNames.
        g.drawSubstring(this.martialNames, Unit.skillTable[skill * 7 + 0] * 2, 2, labelX, y, 20);
        g.setColor(11167283);
        // Column 5 picks one character by its absolute value: 0 is a blank, 1 is 单 and 2 is 全. For
        // example, -2 shows 全.
        g.drawChar(" 单全".charAt(Math.abs(Unit.skillTable[skill * 7 + 5])), valueX, y, 24);
        y += 13;
        g.setColor(0);
        g.drawString("消耗", labelX, y, 20);
        g.setColor(11167283);
        g.drawString(Unit.skillTable[skill * 7 + 3] + "", valueX, y, 24);
        y += 13;
        g.setColor(0);
        g.drawString("威力", labelX, y, 20);
        g.setColor(11167283);
        g.drawString(Unit.skillTable[skill * 7 + 4] + "", valueX, y, 24);
    }

    /**
     * Lists one member's skills. Left and right change the member and restart at that member's
     * first skill for their level. Up and down walk the skills and wrap. frame holds the skill
     * index, or a negative value when there is none.
     */
    private void drawSkillMenu(Graphics g) {
        switch (this.keyCode) {
            case -7:
                this.nextScreen = 24;
                return;
            case -4:
            case 54:
                this.cursor = wrapIncrement(this.cursor, 3, true);
                this.frame = Unit.findNextSkill(-1, this.cursor, this.battle.units[this.cursor].level, false);
                break;
            case -3:
            case 52:
                this.cursor = wrapDecrement(this.cursor, 3, true);
                // Left falls into default's break after resetting the skill, so it behaves like
                // right.
                this.frame = Unit.findNextSkill(-1, this.cursor, this.battle.units[this.cursor].level, false);
            default:
                break;
            case -2:
            case 56:
                // Walks with the member's current level, so skills above that level are skipped.
                this.frame = Unit.findNextSkill(this.frame, this.cursor, this.battle.units[this.cursor].level, true);
                break;
            case -1:
            case 50:
                this.frame = Unit.findPrevSkill(this.frame, this.cursor, this.battle.units[this.cursor].level, true);
        }

        this.fillBackground(g, 16764006);
        this.battle.unitSprites.loadFrame(28 + this.cursor * 13);
        g.drawImage(this.battle.unitSprites.currentImage, 22, 30, 33);
        g.setColor(65535);
        g.drawChar('<', 0, 17, 20);
        g.drawChar('>', 44, 17, 24);
        if ((this.battle.unitMask & 1 << this.cursor) == 0) {
            g.setColor(0);
            g.drawString("不在队伍中", 64, 64, 17);
        } else {
            this.drawSkillList(g, 52, 0, this.battle.units[this.cursor], 8, this.frame, 0, 11167283);
            if (this.frame >= 0) {
                this.drawItemDetail(g, this.frame, 0, 50, 42);
            }
        }

        MainCanvas.drawFooter(g, "返回", 0);
    }

    /**
     * Stores the shop filter and requests the shop screen; updateScreen then places the cursor on
     * the first matching item.
     */
    public final void setSelection(int selection) {
        this.selection = selection;
        this.nextScreen = 25;
    }

    /**
     * Exchanges energy for items at full price. After a purchase attempt, a result message stays
     * up for 10 paints while keys are ignored and the list is not redrawn. Up and down walk the
     * items on sale under selection.
     */
    private void drawSoulMenu(Graphics g) {
        // frame counts down from 10. When it reaches 0, slideX goes back to 0 and the list returns
        // on the next paint.
        if (this.slideX > 0) {
            --this.frame;
            if (this.frame <= 0) {
                this.slideX = 0;
            }

            Battle.drawFrame(g, 32, 64, 64, 15, 16746513, 13404160, 16764006);
            g.setColor(0);
            switch (this.slideX) {
                case 2:
                    g.drawString("还来点儿啥", 64, 65, 17);
                    break;
                case 3:
                    g.drawString("魂魄不够", 64, 65, 17);
                    break;
                case 4:
                    g.drawString("拿不下了", 64, 65, 17);
                    break;
                default:
                    break;
            }
        } else {
            switch (this.keyCode) {
                case -7:
                    this.nextScreen = 16;
                    return;
                case -6:
                case -5:
                case 53:
                    // A negative cursor means nothing is on sale, so select does nothing.
                    if (this.cursor < 0) {
                        break;
                    }
                    int price;
                    // The price uses the same scaling as elsewhere but is not halved. For example,
                    // a byte of -12 costs 120, so energy 100 shows the "not enough" message (3).
                    if ((price = Unit.itemTable[this.cursor * 11 + 9]) < 0) {
                        price *= -10;
                    }

                    if (this.battle.energy >= price) {
                        // A negative return from allocateSlot means there is no room (message 4),
                        // and the energy is kept. Otherwise the price is deducted and the success
                        // message (2) is shown.
                        if (this.battle.allocateSlot(this.cursor) < 0) {
                            this.slideX = 4;
                        } else {
                            this.battle.energy -= price;
                            this.slideX = 2;
                        }
                    } else {
                        this.slideX = 3;
                    }

                    this.frame = 10;
                    break;
                case -2:
                case 56:
                    this.cursor = Unit.findNextForSale(this.cursor, this.selection, true);
                    break;
                case -1:
                case 50:
                    this.cursor = Unit.findPrevForSale(this.cursor, this.selection, true);
                    break;
                default:
                    break;
            }

            this.fillBackground(g, 16764006);
            g.setColor(0);
            g.drawString("拥有魂魄:", 0, 0, 20);
            g.drawLine(0, 14, 128, 14);
            g.setColor(11167283);
            g.drawString(this.battle.energy + "", 126, 0, 24);
            int y = 17;
            if (this.cursor >= 0) {
                int item = this.cursor;

                // Shows up to 7 items from the cursor down. The first item is drawn in the
                // highlight color and the rest in black. The list stops under the same repeat
                // rules as drawItemList.
                for (int row = 0; row < 7; ++row) {
                    g.drawString(this.itemNames.getSegment(item), 0, y, 20);
                    int itemPrice;
                    if ((itemPrice = Unit.itemTable[item * 11 + 9]) < 0) {
                        itemPrice *= -10;
                    }

                    g.drawString(itemPrice + "", 126, y, 24);
                    g.setColor(0);
                    int next;
                    if ((next = Unit.findNextForSale(item, this.selection, true)) == item || next < 0 || next == this.cursor) {
                        break;
                    }

                    item = next;
                    y += 13;
                }
            }

            MainCanvas.drawTitle(g, "换取", 0);
            MainCanvas.drawFooter(g, "离开", 0);
        }
    }

    /**
     * Any of the four keys returns to the world without drawing. The summary is read from fields
     * of battle.enemies: enemies[0].exp beside the experience label, enemies[0].maxMp beside the
     * soul label and enemies[0].equipSlots as level counts.
     */
    private void drawLootResult(Graphics g) {
        switch (this.keyCode) {
            case -7:
            case -6:
            case -5:
            case 53:
                this.nextScreen = 16;
                return;
            default:
                this.fillBackground(g, 16764006);
                g.setColor(0);
                g.drawString("经验:", 4, 10, 20);
                g.drawString("魂魄:", 68, 10, 20);
                g.setColor(11167283);
                g.drawString("" + this.battle.enemies[0].exp + "", 60, 10, 24);
                g.drawString("" + this.battle.enemies[0].maxMp + "", 124, 10, 24);
                g.setColor(0);
                int row = 0;

                for (int member = 0; member < 3; ++member) {
                    // Only members with a nonzero count get a line, so rows stay packed 13 px
                    // apart.
                    if (this.battle.enemies[0].equipSlots[member] != 0) {
                        g.drawString(this.attributeNames.getSegment(member), 60, 29 + 13 * row, 24);
                        g.drawString("升了" + this.battle.enemies[0].equipSlots[member] + "级", 68, 29 + 13 * row, 20);
                        ++row;
                    }
                }

                g.drawString("-= 获得物品 =-", 64, 29 + 13 * row, 17);
                ++row;
                int found = 0;
                g.setColor(11167283);

                for (int i = 0; i < 6; ++i) {
                    // enemies[0..5].mp hold item ids, and 0 means no item. The found counter
                    // selects the "no items" line when none is listed.
                    if (this.battle.enemies[i].mp != 0) {
                        g.drawString(this.itemNames.getSegment(this.battle.enemies[i].mp), 64, 29 + 13 * row, 17);
                        ++row;
                        ++found;
                    }
                }

                if (found == 0) {
                    g.drawString("没有获得物品", 64, 29 + 13 * row, 17);
                }

        }
    }
}
