/*
 * Plays the game end to end. Each test launches Gamelet on a fresh Handset, drives it with key
 * presses and checks the game's fields, its static fields and its record stores. The helpers build
 * on one another: title launches the game and passes the first screen, and newGame starts a game
 * from the title and closes the opening dialog. partyMenu, toStage2 and guardFight start from
 * newGame, but reuse h when a test has already set it up. Progress is judged by the numeric menu
 * state at canvas.gameMenu.currentState, which is waited on with timeouts, and map positions are
 * pixels with 16 pixels to a tile. Keys follow the phone keypad: 2 up, 4 left, 6 right, 8 down and
 * 5 to confirm.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * One test a job of JOBS.md: Gamelet runs in MicroEmulator on the handset of stubs/ with the game
 * data, and each test presses the handset's keys as a player does.
 */
public class JobsTest {
    private static final String MENU = "canvas.gameMenu.";
    /**
     * Scene fields are reached through the menu object, so SCENE paths go canvas.gameMenu.scene.
     */
    private static final String SCENE = MENU + "scene.";

    private Handset h;

    @After
    public void stopGame() {
        // Some tests end without a launch, or with a launch that made no canvas, so those are
        // skipped; stopGame is also called mid-test to end one launch before the next reuses its
        // record stores.
        if (h != null && h.get("canvas") != null) {
            h.set("canvas.stopped", true);
            h.frames(3);
        }
    }

    @Test
    public void job01StartPassesTheTrialAndShowsTheTitle() throws Exception {
        h = new Handset().launch();
        // Reading a table count from Unit shows that the game data was loaded at startup.
        assertEquals(11, ((Number) h.statik("Unit", "unitCount")).intValue());
        // One launch leaves exactly one record in the trial_launches store.
        assertEquals(1, h.records.openRecordStore("trial_launches", false).getNumRecords());
    }

    @Test
    public void job01NoGameOnceTheLaunchesAreUsedUp() {
        // All eleven launches share this manager, so each one sees the launches before it; the
        // first ten get a canvas and the eleventh does not.
        MemoryRecordStoreManager records = new MemoryRecordStoreManager();
        for (int launch = 0; launch < 10; launch++) {
            h = new Handset(records).emulate("Gamelet").frames(2);
            assertTrue(h.get("canvas") != null);
            stopGame();
        }
        h = new Handset(records).emulate("Gamelet");
        // Ten frames give the eleventh launch time to get past the point where the others had a
        // canvas.
        h.frames(10);
        assertNull(h.get("canvas"));
    }

    @Test
    public void job02TitleMenu() {
        title();
        assertEquals(1, h.number(MENU + "cursor"));
        assertEquals(254, h.number(MENU + "enabledRows"));
        h.press("UP");
        assertEquals(0, h.number(MENU + "cursor"));
        h.press("SELECT");
        assertEquals(1, h.number(MENU + "currentState"));
        h.press("DOWN").press("DOWN");
        assertEquals(2, h.number(MENU + "cursor"));
        // From cursor 0, two DOWN presses reach row 2, which opens state 4, the help screen that
        // job03 reaches the same way from row 1.
        h.press("SELECT").waitFor(MENU + "currentState", 4, 5);
    }

    @Test
    public void job03HelpTurnsPagesAndReturns() {
        title();
        h.press("DOWN").press("SELECT").waitFor(MENU + "currentState", 4, 5);
        assertEquals(2, h.number("canvas.pageCount"));
        // Two RIGHT presses on a two-page help leave the index at 1, so the pages stop at the last
        // one rather than wrapping.
        h.press("RIGHT").press("RIGHT");
        assertEquals(1, h.number("canvas.pageIndex"));
        h.press("LEFT");
        assertEquals(0, h.number("canvas.pageIndex"));
        // The help is left with SOFT1 and opened again, and it shows page 0, so the page index
        // resets each time it opens.
        h.press("RIGHT").press("SOFT1").waitFor(MENU + "currentState", 1, 5).frames(2);
        h.press("DOWN").press("SELECT").waitFor(MENU + "currentState", 4, 5);
        assertEquals(0, h.number("canvas.pageIndex"));
    }

    @Test
    public void job04SoundOnOff() {
        title();
        // Row 3 toggles sound: the first SELECT sets the volume to 0 and the character at index 15
        // of the menu text to 关, and the second SELECT sets them back to 255 and 开.
        h.press("DOWN").press("DOWN").press("SELECT");
        assertEquals(0, ((Number) h.statik("SoundPlayer", "volume")).intValue());
        assertEquals('关', h.get(MENU + "menuText").toString().charAt(15));
        h.press("SELECT");
        assertEquals(255, ((Number) h.statik("SoundPlayer", "volume")).intValue());
        assertEquals('开', h.get(MENU + "menuText").toString().charAt(15));
    }

    @Test
    public void job05NewGameShowsTheIntroThenWalks() {
        newGame();
        assertEquals(1, h.number(SCENE + "mapId"));
        walk("6", "cursorX", 6);
        // The condition never turns true, so 2 is held for the full second; in this column the
        // walk up ends at cursorY 48, and in column 4 it ends at 16.
        h.holdUntil("2", () -> false, 1);
        assertEquals(48, h.number(SCENE + "cursorY"));
        walk("4", "cursorX", 4);
        h.holdUntil("2", () -> false, 2);
        assertEquals(16, h.number(SCENE + "cursorY"));
    }

    @Test
    public void job06ChestShopAndExit() throws Exception {
        newGame();
        walk("4", "cursorX", 2);
        // Facing up and pressing 5 opens the chest; a second 5 reports it empty, and the bag ends
        // with exactly one item 6.
        h.press("2").press("5");
        h.waitFor(SCENE + "message", "得到 铁剑", 5);
        h.frames(30).press("5").waitFor(SCENE + "message", "宝箱已经空了", 5);
        assertEquals(1, count(6));

        walk("6", "cursorX", 6);
        h.press("2").press("5");
        closeDialog();
        // Selecting in shop state 25 brings the funds to 70 and adds a second item 6; later, state
        // 37 brings the funds to 75 and leaves one item 42.
        h.waitFor(MENU + "currentState", 25, 5).frames(2).press("SELECT");
        assertEquals(70, h.number(SCENE + "funds"));
        assertEquals(2, count(6));
        h.frames(10).press("SOFT1").waitFor(MENU + "currentState", 16, 5);
        closeDialog();
        h.waitFor(MENU + "currentState", 37, 5).frames(2).press("SELECT");
        assertEquals(75, h.number(SCENE + "funds"));
        assertEquals(1, count(42));
        h.press("SOFT1").waitFor(MENU + "currentState", 16, 5);
        Object menu = h.get("canvas.gameMenu");
        // openShop is called by reflection with shop 0 so that state 25 opens again without
        // walking.
        menu.getClass().getMethod("openShop", int.class).invoke(menu, 0);
        h.waitFor(MENU + "currentState", 25, 5).frames(2);
        // The emulator prints what a paint throws, and goes on.
        ByteArrayOutputStream painted = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(painted, true));
        try {
            h.press("SELECT");
        } finally {
            System.setErr(stderr);
        }
        // Nothing captured means no paint threw during the press, and the funds stay at 75.
        assertEquals("", painted.toString());
        assertEquals(75, h.number(SCENE + "funds"));
        h.press("SOFT1").waitFor(MENU + "currentState", 16, 5);

        walk("4", "cursorX", 4);
        toStage2();
        // Stage 2 is entered at tile column 1; walking up to row 0 leads back to map 1 at column
        // 4.
        assertEquals(1, h.number(SCENE + "cursorX") / 16);
        walk("2", "cursorY", 0);
        h.waitFor(SCENE + "mapId", 1, 5).waitFor(MENU + "currentState", 16, 5);
        assertEquals(4, h.number(SCENE + "cursorX") / 16);
    }

    @Test
    public void job07FieldMenu() {
        newGame();
        // SOFT2 opens the field menu, state 20; SELECT on its first row returns to the map, state
        // 16, and UP then SELECT reaches the title menu, state 1.
        h.press("SOFT2").waitFor(MENU + "currentState", 20, 5).frames(2);
        h.press("SELECT").waitFor(MENU + "currentState", 16, 5);
        h.press("SOFT2").waitFor(MENU + "currentState", 20, 5).frames(2);
        h.press("UP").press("SELECT").waitFor(MENU + "currentState", 1, 5);
    }

    @Test
    public void job08PartyStatus() {
        partyMenu(0, 32);
        assertEquals(0, h.number(MENU + "cursor"));
        h.press("RIGHT");
        assertEquals(1, h.number(MENU + "cursor"));
        // SOFT1 leaves the status screen for the party menu, state 24.
        h.press("SOFT1").waitFor(MENU + "currentState", 24, 5);
    }

    @Test
    public void job09PartySkills() {
        partyMenu(1, 33);
        assertEquals(0, h.number(MENU + "animFrame"));
        h.press("RIGHT").press("RIGHT");
        assertEquals(2, h.number(MENU + "cursor"));
        assertEquals(2, h.number(MENU + "animFrame"));
        h.press("DOWN");
        assertEquals(2, h.number(MENU + "animFrame"));
    }

    @Test
    public void job10PartyItemsHerbHealsAndIsUsedUp() {
        newGame();
        // The hp is lowered before the menu opens so the heal can be seen; the two SELECTs use the
        // herb on the first member, which leaves one of the starting two items 42.
        h.set(SCENE + "members.0.hp", 1);
        partyMenu(2, 34);
        assertEquals(3, h.number(MENU + "animFrame"));
        h.press("SELECT").press("SELECT");
        assertEquals(h.number(SCENE + "members.0.maxHp"), h.number(SCENE + "members.0.hp"));
        assertEquals(1, count(42));
    }

    @Test
    public void job11PartyEquipChangesStats() {
        newGame();
        ((byte[]) h.get(SCENE + "bag"))[3] = 6;
        partyMenu(3, 35);
        h.press("SELECT").press("SELECT");
        assertEquals(6, h.number(SCENE + "members.0.equipSlots.0"));
        assertEquals(3, h.number(SCENE + "bag.3"));
        assertEquals(17, h.number(SCENE + "members.0.attack"));
    }

    @Test
    public void job12SaveWritesTheRecordStore() throws Exception {
        int cursorX = saveAfterWalking();
        byte[] record = h.records.openRecordStore("hxqx_v3", false).getRecord(1);
        assertEquals(1, record[0]);
        // cursorX is stored low byte first, and & 255 undoes byte sign extension; cursorX 100
        // gives record[5] 100 and record[6] 0.
        assertEquals(cursorX, record[5] & 255 | (record[6] & 255) << 8);
        assertArrayEquals(new byte[] {42, 42, 43}, new byte[] {record[16], record[17], record[18]});
        assertEquals(1, record[404]);
        assertEquals(3, record[500]);
    }

    @Test
    public void job13LoadOnANewLaunch() {
        int cursorX = saveAfterWalking();
        stopGame();
        // A new Handset on the same record stores is a fresh launch that finds the save.
        h = new Handset(h.records).launch();
        h.press("5").waitFor(MENU + "currentState", 1, 5).frames(2);
        // With a save present the title cursor starts on row 0, and selecting it restores the map,
        // position, items and stats that were saved.
        assertEquals(0, h.number(MENU + "cursor"));
        h.press("SELECT").waitFor(MENU + "currentState", 16, 5);
        assertEquals(1, h.number(SCENE + "mapId"));
        assertEquals(cursorX, h.number(SCENE + "cursorX"));
        assertEquals(2, count(42));
        assertEquals(40, h.number(SCENE + "members.0.maxHp"));
    }

    @Test
    public void job14RandomBattleAttackSkillItemEnemyEscape() {
        toStage2();
        // Walks right and left alternately, eight frames at a time, until the state leaves 16 for
        // a random battle, giving up after 20 walks.
        for (int turn = 0; h.number(MENU + "currentState") == 16 && turn < 20; turn++) {
            h.hold(turn % 2 == 0 ? "6" : "4", 8);
        }
        h.waitFor(MENU + "currentState", 23, 5);
        boolean attacked = false, healed = false, used = false;
        // The loop ends once member 0 has attacked, member 2 has used a skill, member 1 has used
        // an item and some member has taken damage; every other turn is passed with SOFT1.
        // screenState 1 is waited on before each command, and screenState 20 after each action.
        while (!(attacked && healed && used && hurt())) {
            h.waitFor(SCENE + "screenState", 1, 20).frames(2);
            int member = h.number(SCENE + "activeMember");
            if (member == 0 && !attacked) {
                h.press("UP");
                int target = h.number(SCENE + "targetIndex");
                h.press("5").waitFor(SCENE + "screenState", 20, 5);
                // Damage is recorded as a negative number, so an attack that hits leaves it below
                // zero.
                assertTrue(h.number(SCENE + "enemies." + target + ".damage") < 0);
                attacked = true;
            } else if (member == 2 && !healed) {
                h.press("LEFT").press("SELECT").press("SELECT").waitFor(SCENE + "screenState", 20, 5);
                assertEquals(17, h.number(SCENE + "members.2.mp"));
                healed = true;
            } else if (member == 1 && !used) {
                h.press("RIGHT").press("SELECT").press("SELECT");
                assertEquals(1, count(42));
                used = true;
            } else {
                h.press("SOFT1");
            }
        }
        // DOWN from the command screen leads back to the map, state 16, and the battle counts as
        // not won.
        h.waitFor(SCENE + "screenState", 1, 20).frames(2).press("DOWN").waitFor(MENU + "currentState", 16, 5);
        assertEquals(0, h.number(SCENE + "lastBattleWon"));
    }

    @Test
    public void job15BattleWonListsTheGains() {
        guardFight();
        // An attack of 200 for every member ends the guard fight quickly; state 36 is the screen
        // listing the gains, whose values the test reads from the enemy slots.
        everyMember("attack", 200);
        int funds = h.number(SCENE + "funds");
        fightUntil(36, "UP");
        assertEquals(20, h.number(SCENE + "enemies.0.exp"));
        assertEquals(10, h.number(SCENE + "enemies.0.maxMp"));
        assertArrayEquals(new byte[] {1, 1, 1}, (byte[]) h.get(SCENE + "enemies.0.equipSlots"));
        assertEquals(42, h.number(SCENE + "enemies.3.mp"));
        assertEquals(funds + 10, h.number(SCENE + "funds"));
        assertEquals(3, count(42));
        h.press("5").waitFor(MENU + "currentState", 16, 5);
        assertEquals(2, h.number(SCENE + "members.0.level"));
    }

    @Test
    public void job16BattleLostEndsTheGame() {
        guardFight();
        // With every member at 1 hp and each turn passed with SOFT1, the fight ends in state 19,
        // and 5 there returns to the title menu.
        everyMember("hp", 1);
        fightUntil(19, "SOFT1");
        h.frames(2).press("5").waitFor(MENU + "currentState", 1, 5);
    }

    @Test
    public void job17EndingAfterTheBoss() {
        guardFight();
        everyMember("attack", 200);
        fightUntil(36, "UP");
        h.press("5").waitFor(MENU + "currentState", 16, 5);
        closeDialog();
        walk("6", "cursorX", 6);
        walk("8", "cursorY", 7);
        h.press("8").press("5");
        closeDialog();
        h.waitFor(MENU + "currentState", 23, 5);
        fightUntil(36, "UP");
        // Integer division: 1000 / 3 is 333.
        assertEquals(1000 / 3, h.number(SCENE + "enemies.0.exp"));
        assertEquals(0, h.number(SCENE + "enemies.3.mp"));
        h.press("5").waitFor(MENU + "currentState", 16, 5);
        closeDialog();
        h.waitFor(MENU + "currentState", 19, 5).frames(2).press("5").waitFor(MENU + "currentState", 1, 5);
    }

    @Test
    public void job18ExitDestroysTheMidlet() {
        title();
        h.press("UP").press("UP").press("SELECT");
        h.waitFor("canvas.stopped", true, 5).frames(5);
        // After Exit, the emulator's current MIDlet is no longer the one that was launched.
        assertNotSame(h.midlet, MIDletBridge.getCurrentMIDlet());
    }

    private void title() {
        h = new Handset().launch();
        // 5 passes the screen shown in state 0 and reaches the title menu, state 1.
        h.press("5").waitFor(MENU + "currentState", 1, 5).frames(2);
    }

    private void newGame() {
        title();
        // SELECT on the title's default row starts a new game: state 16 with its opening dialog,
        // which is closed before statusFlags is waited on.
        h.press("SELECT").waitFor(MENU + "currentState", 16, 5).waitFor(SCENE + "dialogShown", true, 5);
        closeDialog();
        h.waitFor(SCENE + "statusFlags", 0, 5);
    }

    /** From the field: 整理队伍, then row `row` of it, which opens `state`. */
    private void partyMenu(int row, int state) {
        // h is null only when no earlier setup ran; job10 calls newGame first so it can change hp
        // before the menu opens.
        if (h == null) {
            newGame();
        }
        h.press("SOFT2").waitFor(MENU + "currentState", 20, 5).frames(2);
        // DOWN then SELECT picks the field menu's second row, the party menu, state 24.
        h.press("DOWN").press("SELECT").waitFor(MENU + "currentState", 24, 5).frames(2);
        for (int i = 0; i < row; i++) {
            h.press("DOWN");
        }
        h.press("SELECT").waitFor(MENU + "currentState", state, 5).frames(2);
    }

    private int saveAfterWalking() {
        newGame();
        walk("6", "cursorX", 6);
        int cursorX = h.number(SCENE + "cursorX");
        h.press("SOFT2").waitFor(MENU + "currentState", 20, 5).frames(2);
        // The third row of the field menu saves, and the game then shows state 38.
        h.press("DOWN").press("DOWN").press("SELECT").waitFor(MENU + "currentState", 38, 5);
        return cursorX;
    }

    /** New game, then down from the start to the exit of stage 1. */
    private void toStage2() {
        if (h == null) {
            newGame();
        }
        walk("8", "cursorY", 7);
        h.waitFor(SCENE + "mapId", 2, 5).waitFor(MENU + "currentState", 16, 5);
    }

    /** Stage 2 without random encounters, facing the guard at (5,4) from (5,3), fight begun. */
    private void guardFight() {
        toStage2();
        // Field.set will not narrow a boxed Integer to a byte field, so the value is passed as a
        // byte.
        h.set(SCENE + "encounterCountdown", (byte) 0);
        walk("8", "cursorY", 3);
        walk("6", "cursorX", 5);
        h.press("8").press("5");
        closeDialog();
        h.waitFor(MENU + "currentState", 23, 5);
    }

    /** Gives every turn of the party the key until the menu reaches state. */
    private void fightUntil(int state, String key) {
        for (int turns = 0; h.number(MENU + "currentState") != state && turns < 30; turns++) {
            // A key is given only on the party's command screen, battle state 23 with screenState
            // 1; with UP, 5 then confirms the target. There are at most 30 rounds of ten frames
            // each.
            if (h.number(MENU + "currentState") == 23 && h.number(SCENE + "screenState") == 1) {
                h.frames(2).press(key);
                if (key.equals("UP")) {
                    h.press("5");
                }
            }
            h.frames(10);
        }
        h.waitFor(MENU + "currentState", state, 5).frames(2);
    }

    private void everyMember(String field, int value) {
        for (int member = 0; member < 3; member++) {
            h.set(SCENE + "members." + member + "." + field, value);
        }
    }

    private boolean hurt() {
        for (int member = 0; member < 3; member++) {
            if (h.number(SCENE + "members." + member + ".hp") < h.number(SCENE + "members." + member + ".maxHp")) {
                return true;
            }
        }
        return false;
    }

    private void walk(String key, String axis, int tile) {
        // Positions are pixels, so cursorX 100 is tile 100 / 16 = 6; the key is held for at most 6
        // seconds.
        h.holdUntil(key, () -> h.number(SCENE + axis) / 16 == tile, 6);
    }

    private void closeDialog() {
        h.waitFor(SCENE + "dialogShown", true, 5);
        // 5 is pressed up to ten times while the dialog shows, and the test fails if it is still
        // open after that.
        for (int i = 0; i < 10 && (Boolean) h.get(SCENE + "dialogShown"); i++) {
            h.press("5");
        }
        assertEquals(false, h.get(SCENE + "dialogShown"));
    }

    /** How many of the item the bag holds. */
    private int count(int item) {
        int n = 0;
        // Each bag byte is an item id, so duplicates are counted one by one.
        for (byte slot : (byte[]) h.get(SCENE + "bag")) {
            if (slot == item) n++;
        }
        return n;
    }
}
