/*
 * Holds one battle unit's level, stats, hit points, equipment and battle state, all derived from
 * static byte tables. loadTables reads those tables once from a stream, and they must be loaded
 * before any other use. Unit types take 20 bytes of unitTable, items 11 bytes of itemTable and
 * skills 7 bytes of skillTable. setLevel builds a unit from its type, and gainExp, useItem,
 * takeHit and applyEffect then change it. The static find methods step through skills, bag slots
 * or shop items to the next entry that matches.
 */
import java.io.DataInputStream;

public final class Unit
{
    public int mapX;
    public int mapY;
    public byte mapFrame;
    /**
     * Set to hitState, spellHitState or deadState when the unit takes damage or dies.
     */
    public byte   battleState;
    public byte unitType;
    public int  level;
    
    public int                  exp;
    public int     hp, mp;
    public int     maxHp, maxMp;
    public int     attack, defense, magic, spirit, speed;
    public int     gauge;
    public byte[]  equipSlots;
    private BattleScene scene;
    /**
     * Last change to hp: zero or negative from a hit, positive from healing.
     */
    public int damage;
    
    private byte  hitState, spellHitState, deadState;
    
    public static int unitCount;
    public static int itemCount;
    public static int skillCount;
    public static byte[] unitTable;
    public static byte[] itemTable;
    public static byte[]  skillTable;
    
    public Unit(BattleScene scene)
    {
        this.scene = scene;
        equipSlots = new byte[3];
    }

    
    public final void setLevel(int typeId, int lv, boolean full)
    {
        unitType = (byte)typeId;
        computeBaseStats(lv);
        // With full, exp starts at 0. Otherwise exp, maxMp and a possible starting mp come from
        // bytes 7, 8 and 16 to 19 of the type, while hp stays at the maxHp set by
        // computeBaseStats.
        if (full)
        {
            hitState = 19;
            spellHitState = 19;
            deadState = 0;
            exp = 0;
        }
        else
        {
            hitState = 33;
            spellHitState = 49;
            deadState = 17;

            // level now equals lv. A negative byte counts ten times its size: -3 gives 30.
            int val = unitTable[7 + unitType*20];
            int grow = unitTable[16 + unitType*20] * level;
            if (val < 0)
                val = Math.abs(10 * val);
            if (grow < 0)
                grow = Math.abs(10 * grow);
            exp = val + grow;

            int mpVal = unitTable[8 + unitType*20];
            int mpGrow = unitTable[17 + unitType*20] * level;
            if (mpVal < 0)
                mpVal = Math.abs(10 * mpVal);
            if (mpGrow < 0)
                mpGrow = Math.abs(10 * mpGrow);
            // This replaces the maxMp that computeBaseStats computed, and mp is set again below.
            maxMp = mpVal + mpGrow;
            mp = 0;
            // mp starts at 0, or at byte 18 when GameMenu.randomInRange(0, 100) returns less than
            // byte 19.
            byte prob = unitTable[19 + unitType*20];
            if (GameMenu.randomInRange(0, 100) < prob)
                mp = unitTable[18 + unitType*20];
        }
    }
    private void computeBaseStats(int lv)
    {
        // Growth is applied lv-1 times, then level is stored as lv: level 5 adds four
        // growths and leaves 5.
        level = lv - 1;
        // Bytes 0 to 4 are base attack, defense, magic, spirit and speed, and bytes 9 to 13 their
        // growth. Bytes 5 and 6 are base hp and mp, multiplied by 5, and bytes 14 and 15 their
        // growth. Byte 5 = 10 and byte 14 = 3 at lv 5 give maxHp 50 + 12 = 62.
        int base = unitType * 20;
        maxHp = unitTable[5 + base] * 5 + unitTable[14 + base] * level;
        maxMp = unitTable[6 + base] * 5 + unitTable[15 + base] * level;
        attack = unitTable[0 + base] + unitTable[9 + base] * level;
        defense = unitTable[1 + base] + unitTable[10 + base] * level;
        magic = unitTable[2 + base] + unitTable[11 + base] * level;
        spirit = unitTable[3 + base] + unitTable[12 + base] * level;
        speed = unitTable[4 + base] + unitTable[13 + base] * level;
        hp = maxHp;
        mp = maxMp;
        level++;
    }
    public final int gainExp(int amount)
    {
        exp += amount;
        int levels = 0;
        // Level L is left once exp reaches ((L+1)*L*L/6)*10 + 20 in integer arithmetic. Level 3
        // needs 80 (36/6 = 6) and level 4 needs 150 (80/6 = 13), so one large gain can pass
        // several levels.
        while (((level + 1) * level * level / 6) * 10 + 20 <= exp)
        {
            levels++;
            level++;
        }
        // Growth is added once per level gained, and hp and mp refill only when at least one level
        // was gained.
        if (levels > 0)
        {
            int base = unitType * 20;
            maxHp += unitTable[14 + base] * levels;
            maxMp += unitTable[15 + base] * levels;
            attack += unitTable[9 + base] * levels;
            defense += unitTable[10 + base] * levels;
            magic += unitTable[11 + base] * levels;
            spirit += unitTable[12 + base] * levels;
            speed += unitTable[13 + base] * levels;
            hp = maxHp;
            mp = maxMp;
        }
        return levels;
    }
    
    public final void useItem(int slot,int choice)
    {
        // bag holds the item type in each slot, indexing itemTable at 11 bytes per entry.
        byte oldType = scene.bag[slot];
        int oldOff = oldType * 11;
        int newOff;
        byte newType;
        switch (choice)
        {
        // The item is used up: the slot is emptied, and ten times the absolute values of bytes 7
        // and 8 are added to hp and mp, capped at the maxima, so byte 7 = 5 gives 50 hp.
        case 3:
            scene.bag[slot] = 0;
            byte hpDelta = itemTable[7 + oldOff];
            hp += Math.abs(hpDelta) * 10;
            byte mpDelta = itemTable[8 + oldOff];
            mp += Math.abs(mpDelta) * 10;
            if (hp > maxHp)
                hp = maxHp;
            if (mp > maxMp)
            {
                mp = maxMp;
            }
            break;
        case 4:
            // Choice 4 changes nothing.
            return;
        // Other choices swap the slot's item with equipSlots[choice]; the equipped item's bytes 2-6
        // are added and the removed item's subtracted: attack 5 replacing 2 gives +3.
        default:
            // Choices other than 3 and 4 index equipSlots, which has three entries. Byte 4 adjusts
            // magic, byte 5 spirit and byte 6 speed.
            newType = equipSlots[choice];
            newOff = newType * 11;
            equipSlots[choice] = oldType;
            scene.bag[slot] = newType;
            byte oldAtk = itemTable[2 + newOff];
            byte newAtk = itemTable[2 + oldOff];
            attack += newAtk - oldAtk;
            byte oldDef = itemTable[3 + newOff];
            byte newDef = itemTable[3 + oldOff];
            defense += newDef - oldDef;
            byte oldSpd = itemTable[4 + newOff];
            byte newSpd = itemTable[4 + oldOff];
            magic += newSpd - oldSpd;
            byte oldMag = itemTable[5 + newOff];
            byte newMag = itemTable[5 + oldOff];
            spirit += newMag - oldMag;
            byte oldLck = itemTable[6 + newOff];
            byte newLck = itemTable[6 + oldOff];
            speed += newLck - oldLck;
            break;
        }
    }
    
    public final void takeHit(int attackPower)
    {
        // Damage is never positive: defense 8 against power 15 gives -7, and defense at or above
        // the power gives 0 while still setting hitState.
        damage = Math.min(defense - attackPower, 0);
        hp += damage;
        if (hp <= 0)
        {
            hp = 0;
            battleState = deadState;
        }
        else
            battleState = hitState;
    }
    
    public final void applyEffect(int power)
    {
        // Non-negative powers deal damage reduced by spirit; negative powers heal that percent of maxHp,
        // -25 with maxHp 80 giving 20.
        if (power >= 0)
        {
            damage = Math.min(spirit - power, 0);
            hp += damage;
            if (hp <= 0)
            {
                hp = 0;
                battleState = deadState;
            }
            else
                battleState = spellHitState;
        }
        else
        {
            // Healing does not change battleState.
            damage = maxHp * Math.abs(power) / 100;
            hp += damage;
            if (hp > maxHp)
                hp = maxHp;
        }
    }
    
    public static void loadTables(DataInputStream ds)
    {
        try
        {
            // The three counts come first, then the three tables back to back, at 20, 11 and 7
            // bytes per entry.
            unitCount = ds.readByte();
            itemCount = ds.readByte();
            skillCount = ds.readByte();
            unitTable = new byte[unitCount * 20];
            itemTable = new byte[itemCount * 11];
            skillTable = new byte[skillCount * 7];
            ds.readFully(unitTable);
            ds.readFully(itemTable);
            ds.readFully(skillTable);
        }catch (Exception e){}
    }
    
    /**
     * Skips start and returns it after a full wrap, match or not. Without cycle, or from a
     * negative start, passing the end gives -1. A match needs byte 1 equal to kind and byte 2 at
     * most level.
     */
    public static int findNextSkill(int cur, int kind, int level, boolean cycle)
    {
        // From cur 3 of 5 with cycle, the search tries 4, 0, 1 and 2 and then returns 3; from -1
        // it tries every skill once.
        int start = cur;
        do
        {
            cur++;
            if (cur >= skillCount)
            {
                if (!cycle)
                    return -1;
                if (start < 0)
                    return -1;
                cur = 0;
            }
            if (start != cur)
            {
                if (skillTable[1 + cur*7] == kind && skillTable[2 + cur*7] <= level)
                {
                    return cur;
                }
            }
            else return cur;
        } while (true);
    }
    /**
     * Mirrors findNextSkill downward. A negative start drops below 0 on the first step, so it
     * returns -1 at once.
     */
    public static int findPrevSkill(int cur, int kind, int level, boolean cycle)
    {
        int start = cur;
        do
        {
            cur--;
            if (cur < 0)
            {
                if (!cycle)
                    return -1;
                if (start < 0)
                    return -1;
                cur = skillCount - 1;
            }
            if (start != cur)
            {
                if (skillTable[1 + cur*7] == kind && skillTable[2 + cur*7] <= level)
                {
                    return cur;
                }
            }
            else return cur;
        } while (true);
    }
    /**
     * Searches the 64 bag slots the same way; only types 3 and up qualify, with byte 0 equal to
     * category and byte 1 holding every bit of ownerMask.
     */
    public static int findPrevItem(int cur, byte[] slots, int category, int ownerMask, boolean cycle)
    {
        int start = cur;

        do
        {
            cur--;
            if (cur < 0)
            {
                if (!cycle)
                    return -1;
                if (start < 0)
                    return -1;
                // Wrapping restarts at slot 63, so slots needs at least 64 entries.
                cur = 63;
            }
            if (start != cur)
            {
                byte type = slots[cur];
                if (type >= 3)
                {
                    // ownerMask 5 matches byte 1 values 5 or 7 but not 4.
                    if (itemTable[(0 + type * 11)] == category)
                        if ((itemTable[(1 + type * 11)] & ownerMask) == ownerMask)
                            return cur;
                }
            }
            else return cur;
        } while (true);
    }
    /**
     * An item is for sale when mask has the bit numbered by its byte 10.
     */
    public static int findPrevForSale(int cur, int mask, boolean cycle)
    {
        int start = cur;

        do
        {
            cur--;
            if (cur < 0)
            {
                if (!cycle)
                    return -1;
                if (start < 0)
                    return -1;
                cur = itemCount - 1;
            }
            if (start != cur)
            {
                // Byte 10 = 2 matches when mask has bit value 4, as mask 6 does.
                if ((mask & 1 << itemTable[10 + cur * 11]) != 0)
                    return cur;
            }
            else return cur;
        } while (true);
    }
    /**
     * Ascending counterpart of findPrevForSale; from -1 it checks each item once and then returns
     * -1.
     */
    public static int findNextForSale(int cur, int mask, boolean cycle)
    {
        int start = cur;
        do
        {
            cur++;
            if (cur >= itemCount)
            {
                if (!cycle)
                    return -1;
                if (start < 0)
                    return -1;
                cur = 0;
            }
            if (start != cur)
            {
                if ((mask & 1 << itemTable[10 + cur * 11]) != 0)
                    return cur;
            }
            else return cur;
        } while (true);
    }
    /**
     * Ascending counterpart of findPrevItem over the 64 slots; from -1 it checks slots 0 to 63
     * once.
     */
    public static int findNextItem(int cur, byte[] slots, int category, int ownerMask, boolean cycle)
    {
        int start = cur;

        do
        {
            cur++;
            if (cur >= 64)
            {
                if (!cycle)
                    return -1;
                if (start < 0)
                    return -1;
                cur = 0;
            }
            if (start != cur)
            {
                byte  type = slots[cur];
                if (type >= 3)
                {
                    if (itemTable[(0 + type * 11)] == category)
                        if ((itemTable[(1 + type * 11)] & ownerMask) == ownerMask)
                            return cur;
                }
            }
            else return cur;
        } while (true);
    }

}
