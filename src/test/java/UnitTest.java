/*
 * Sets Unit's static tables by hand before each test: two 20-byte units, eight 11-byte items and
 * three 7-byte skills. The rules are checked on the first party member of a BattleScene built with
 * null, and that member is set to unit 0 at level 1 before each test. Item bytes used here are
 * category at 0, owner bits at 1, attack at 2, effect at 7, price at 9 and shop at 10, with -1
 * there meaning none. Skill rows start with their member and hold their level at index 2. One test
 * loads the tables from a stream that returns at most four bytes a read.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/**
 * Unit's tables, its level, experience, equipment and combat rules, and the list searches over
 * its tables.
 */
public class UnitTest {
    private final BattleScene scene = new BattleScene(null);
    private final Unit hero = scene.members[0];

    @Before
    public void tables() {
        new GameMenu(null);
        Unit.unitCount = 2;
        Unit.unitTable = new byte[] {
                12, 4, 2, 3, 40, 8, 2, 0, 0, 3, 2, 1, 1, 1, 10, 3, 0, 0, 0, 0,
                10, 2, 0, 0, 30, 3, 0, -6, 5, 1, 1, 0, 1, 1, 3, 0, 2, 0, 42, 101 };
        // Items 3 and 5 are weapons of member 0, 4 of member 1, 6 a herb in shop 0, 7 a revive
        // item in shop 1; 0-2 are no items.
        Unit.itemCount = 8;
        Unit.itemTable = new byte[8 * 11];
        for (int id = 0; id < 8; id++) {
            Unit.itemTable[id * 11 + 10] = -1;
        }
        item(3, 0, 1, 0, 0);
        item(4, 0, 2, 0, 0);
        item(5, 0, 1, 5, 30);
        item(6, 3, 7, 0, 10);
        item(7, 3, 7, 0, 30);
        Unit.itemTable[6 * 11 + 7] = 5;
        Unit.itemTable[7 * 11 + 7] = -5;
        Unit.itemTable[6 * 11 + 10] = 0;
        Unit.itemTable[7 * 11 + 10] = 1;
        // Skills: 0 and 2 of member 0 from levels 1 and 3, 1 of member 1.
        Unit.skillCount = 3;
        Unit.skillTable = new byte[] {0, 0, 1, 2, 6, -1, 0, 1, 1, 1, 3, 4, -2, 0, 0, 0, 3, 4, 9, -1, 0};
        // Unit 0 at level 1 starts with attack 12 and 40 hp, the first and fifth bytes of its row.
        hero.setLevel(0, 1, true);
    }

    private static void item(int id, int category, int owners, int attack, int price) {
        Unit.itemTable[id * 11] = (byte) category;
        Unit.itemTable[id * 11 + 1] = (byte) owners;
        Unit.itemTable[id * 11 + 2] = (byte) attack;
        Unit.itemTable[id * 11 + 9] = (byte) price;
    }

    @Test
    public void tablesLoadWholeFromAStreamThatDeliversInPieces() {
        // The three counts of 1 mean one unit, one item and one skill, so 20, 11 and 7 bytes
        // follow.
        byte[] data = new byte[3 + 20 + 11 + 7];
        data[0] = data[1] = data[2] = 1;
        data[3 + 19] = 19;
        data[data.length - 1] = 9;
        Unit.loadTables(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(data)) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Each read returns at most four bytes, so the loader must keep reading until
                // every table is full.
                return super.read(b, off, Math.min(len, 4));
            }
        }));
        assertEquals(19, Unit.unitTable[19]);
        assertEquals(9, Unit.skillTable[6]);
    }

    @Test
    public void levelAddsItsGrowthsOnce() {
        // The growths at bytes 14 and 15 are 10 hp and 3 attack a level, so level 3 gives 40 + 2 *
        // 10 = 60 and 12 + 2 * 3 = 18.
        hero.setLevel(0, 3, true);
        assertEquals(3, hero.level);
        assertEquals(60, hero.maxHp);
        assertEquals(18, hero.attack);
        assertEquals(60, hero.hp);
    }

    @Test
    public void experienceLevelsUpAtEachThreshold() {
        // gainExp returns the levels gained: 19 gains none, one more reaches 20 for a level, and
        // 130 more gives three levels up to 5, which means 80 hp and 24 attack.
        assertEquals(0, hero.gainExp(19));
        assertEquals(1, hero.gainExp(1));
        assertEquals(3, hero.gainExp(130));
        assertEquals(5, hero.level);
        assertEquals(24, hero.attack);
        assertEquals(80, hero.maxHp);
        assertEquals(80, hero.hp);
    }

    @Test
    public void enemyRewardsScaleByTenAndGrowWithLevel() {
        Unit enemy = scene.enemies[0];
        enemy.setLevel(1, 2, false);
        assertEquals(64, enemy.exp);
        assertEquals(5, enemy.maxMp);
        assertEquals(42, enemy.mp);
    }

    @Test
    public void equipSwapMovesTheBonusAndItemsHealUpToTheMaximum() {
        hero.equipSlots[0] = 3;
        scene.bag[5] = 5;
        // Using weapon 5 from bag slot 5 swaps it with the equipped weapon 3: attack goes from 12
        // to 12 + 5 = 17, and using it again swaps back to 12.
        hero.useItem(5, 0);
        assertEquals(5, hero.equipSlots[0]);
        assertEquals(3, scene.bag[5]);
        assertEquals(17, hero.attack);
        hero.useItem(5, 0);
        assertEquals(12, hero.attack);

        hero.hp = 1;
        scene.bag[2] = 7;
        // Item 7 from slot 2 raises hp from 1 to the maximum of 40 and empties the slot.
        hero.useItem(2, 3);
        assertEquals(40, hero.hp);
        assertEquals(0, scene.bag[2]);
    }

    @Test
    public void hitsNeverHealAndSkillsHealByPercent() {
        // A hit of 3 leaves damage at 0 instead of healing; a hit of 14 takes 10 and leaves 30 hp.
        hero.takeHit(3);
        assertEquals(0, hero.damage);
        hero.takeHit(14);
        assertEquals(-10, hero.damage);
        assertEquals(30, hero.hp);
        // -25 heals 25% of 40, which is 10, taking hp from 30 to 40.
        hero.applyEffect(-25);
        assertEquals(40, hero.hp);
        hero.applyEffect(50);
        assertEquals(0, hero.hp);
        assertEquals(0, hero.battleState);
    }

    @Test
    public void bagSearchesKeepCategoryAndOwner() {
        byte[] bag = new byte[64];
        bag[1] = 6;
        bag[4] = 4;
        bag[9] = 5;
        bag[12] = 7;
        // Category 3 for member 0 finds the items 6 and 7 in slots 1 and 12, and searching on from
        // 12 with wrapping comes back to slot 1.
        assertEquals(1, Unit.findNextItem(-1, bag, 3, 0, false));
        assertEquals(12, Unit.findNextItem(1, bag, 3, 0, true));
        assertEquals(1, Unit.findNextItem(12, bag, 3, 0, true));
        assertEquals(9, Unit.findNextItem(-1, bag, 0, 1, false));
        assertEquals(4, Unit.findPrevItem(9, bag, 0, 0, true));
        assertEquals(-1, Unit.findPrevItem(-1, bag, 3, 0, false));
    }

    @Test
    public void skillAndShopSearchesKeepMemberLevelAndMask() {
        // Skill 2 needs level 3, so at level 1 the wrapping search from skill 0 finds skill 0
        // again, and at level 3 it finds skill 2.
        assertEquals(0, Unit.findNextSkill(-1, 0, 1, false));
        assertEquals(0, Unit.findNextSkill(0, 0, 1, true));
        assertEquals(2, Unit.findNextSkill(0, 0, 3, true));
        assertEquals(2, Unit.findPrevSkill(0, 0, 3, true));
        assertEquals(1, Unit.findNextSkill(-1, 1, 1, false));
        // The shop argument is a bit mask: 1 picks item 6 in shop 0, 2 picks item 7 in shop 1, and
        // 3 allows both.
        assertEquals(6, Unit.findNextForSale(-1, 1, false));
        assertEquals(7, Unit.findNextForSale(-1, 2, false));
        assertEquals(7, Unit.findPrevForSale(6, 3, true));
    }
}
