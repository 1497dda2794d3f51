import java.io.DataInputStream;

/**
 * unitTable holds 20 bytes per type: bytes 0-6 base stats, hp and mp counted in fives, bytes 9-15
 * their growth per level.
 */
public final class Unit
{
    public int unitId;
    public int level;
    public byte hitState;
    public byte   animState;
    public byte unitType;
    public int  levelFactor;
    
    public int                  exp;
    public int     hp, mp;
    public int     maxHp, maxMp;
    public int     attack, defense, speed, magic, luck;
    public int     rank;
    public byte[]  equipSlots;
    private BattleScene board;
    public int damage;
    
    private byte  walkState, runState, idleState;
    
    public static int unitCount;
    public static int actionCount;
    public static int tileCount;
    public static byte[] unitTable;
    public static byte[] actionTable;
    public static byte[]  tileTable;
    
    public Unit(BattleScene theBoard)
    {
        board = theBoard;
        equipSlots = new byte[3];
    }

    
    /**
     * full gives zero exp and one state for walk and run; otherwise exp and maxMp come from bytes
     * 7-8 and 16-17, and mp is byte 18 only if a 0..100 roll falls below byte 19.
     */
    public final void setLevel(int typeId, int lv, boolean full)
    {
        unitType = (byte)typeId;
        computeBaseStats(lv);
        if (full)
        {
            walkState = 19;
            runState = 19;
            idleState = 0;
            exp = 0;
        }
        else
        {
            walkState = 33;
            runState = 49;
            idleState = 17;

            // levelFactor now equals lv. A negative byte counts ten times its size: -3 gives 30.
            int val = unitTable[7 + unitType*20];
            int grow = unitTable[16 + unitType*20] * levelFactor;
            if (val < 0)
                val = Math.abs(10 * val);
            if (grow < 0)
                grow = Math.abs(10 * grow);
            exp = val + grow;

            int mpVal = unitTable[8 + unitType*20];
            int mpGrow = unitTable[17 + unitType*20] * levelFactor;
            if (mpVal < 0)
                mpVal = Math.abs(10 * mpVal);
            if (mpGrow < 0)
                mpGrow = Math.abs(10 * mpGrow);
            maxMp = mpVal + mpGrow;
            mp = 0;
            byte prob = unitTable[19 + unitType*20];
            if (GameMenu.randomInRange(0, 100) < prob)
                mp = unitTable[18 + unitType*20];
        }
    }
    private void computeBaseStats(int lv)
    {
        // Growth is applied lv-1 times, then levelFactor is stored as lv: level 5 adds four
        // growths and leaves 5.
        levelFactor = lv - 1;
        int base = unitType * 20;
        maxHp = unitTable[5 + base] * 5 + unitTable[14 + base] * levelFactor;
        maxMp = unitTable[6 + base] * 5 + unitTable[15 + base] * levelFactor;
        attack = unitTable[0 + base] + unitTable[9 + base] * levelFactor;
        defense = unitTable[1 + base] + unitTable[10 + base] * levelFactor;
        speed = unitTable[2 + base] + unitTable[11 + base] * levelFactor;
        magic = unitTable[3 + base] + unitTable[12 + base] * levelFactor;
        luck = unitTable[4 + base] + unitTable[13 + base] * levelFactor;
        hp = maxHp;
        mp = maxMp;
        levelFactor++;
    }
    public final int gainExp(int amount)
    {
        exp += amount;
        int levels = 0;
        int need;
        // The next level needs (L+1)*L*L/6*10+20 exp, divided before scaling: L=5 needs 270, L=1
        // needs 20. Several levels can pass at once.
        while ((need = ((levelFactor + 1) * levelFactor * levelFactor / 6) * 10 + 20) <= exp)
        {
            levels++;
            levelFactor++;
        }
        if (levels > 0)
        {
            int base = unitType * 20;
            maxHp += unitTable[14 + base] * levels;
            maxMp += unitTable[15 + base] * levels;
            attack += unitTable[9 + base] * levels;
            defense += unitTable[10 + base] * levels;
            speed += unitTable[11 + base] * levels;
            magic += unitTable[12 + base] * levels;
            luck += unitTable[13 + base] * levels;
            hp = maxHp;
            mp = maxMp;
        }
        return levels;
    }
    
    public final void swapUnit(int tile,int newId)
    {
        // unitSlots holds the item type on the tile, indexing actionTable at 11 bytes per entry.
        byte old = board.unitSlots[tile];
        byte oldType = old;
        int oldOff = oldType * 11;
        int newOff;
        byte newType;
        switch (newId)
        {
        // Choice 3 uses the item up: hp and mp rise by ten times bytes 7 and 8, capped at their
        // maxima.
        case 3:
            board.unitSlots[tile] = 0;
            byte hpDelta = actionTable[7 + oldOff];
            hp += Math.abs(hpDelta) * 10;
            byte mpDelta = actionTable[8 + oldOff];
            mp += Math.abs(mpDelta) * 10;
            if (hp > maxHp)
                hp = maxHp;
            if (mp > maxMp)
            {
                mp = maxMp;
            }
            break;
        case 4:
            return;
        // Other choices swap the tile's item with equipSlots[newId]; the equipped item's bytes 2-6
        // are added and the removed item's subtracted: attack 5 replacing 2 gives +3.
        default:
            newType = equipSlots[newId];
            newOff = newType * 11;
            equipSlots[newId] = oldType;
            board.unitSlots[tile] = newType;
            byte oldAtk = actionTable[2 + newOff];
            byte newAtk = actionTable[2 + oldOff];
            attack += newAtk - oldAtk;
            byte oldDef = actionTable[3 + newOff];
            byte newDef = actionTable[3 + oldOff];
            defense += newDef - oldDef;
            byte oldSpd = actionTable[4 + newOff];
            byte newSpd = actionTable[4 + oldOff];
            speed += newSpd - oldSpd;
            byte oldMag = actionTable[5 + newOff];
            byte newMag = actionTable[5 + oldOff];
            magic += newMag - oldMag;
            byte oldLck = actionTable[6 + newOff];
            byte newLck = actionTable[6 + oldOff];
            luck += newLck - oldLck;
            break;
        }
    }
    
    public final void takeHit(int attackPower)
    {
        // The result never exceeds 0, so a hit never heals: defense 10 against 14 costs 4, against
        // 8 costs nothing.
        damage = Math.min(defense - attackPower, 0);
        hp += damage;
        if (hp <= 0)
        {
            hp = 0;
            animState = idleState;
        }
        else
            animState = walkState;
    }
    
    public final void applyEffect(int effectId)
    {
        // Non-negative ids deal damage reduced by magic; negative ids heal that percent of maxHp,
        // -25 with maxHp 80 giving 20.
        if (effectId >= 0)
        {
            damage = Math.min(magic - effectId, 0);
            hp += damage;
            if (hp <= 0)
            {
                hp = 0;
                animState = idleState;
            }
            else
                animState = runState;
        }
        else
        {
            damage = maxHp * Math.abs(effectId) / 100;
            hp += damage;
            if (hp > maxHp)
                hp = maxHp;
        }
    }
    
    public static void loadTables(DataInputStream ds)
    {
        try
        {
            // Counts are read as signed bytes, so each table holds at most 127 entries.
            unitCount = ds.readByte();
            actionCount = ds.readByte();
            tileCount = ds.readByte();
            unitTable = new byte[unitCount * 20];
            actionTable = new byte[actionCount * 11];
            tileTable = new byte[tileCount * 7];
            ds.readFully(unitTable);
            ds.readFully(actionTable);
            ds.readFully(tileTable);
        }catch (Exception e){}
    }
    
    /**
     * Skips start and returns it after a full wrap, match or not. Without cycle, or from a
     * negative start, passing the end gives -1. A match needs byte 1 equal to mode and byte 2 at
     * most target.
     */
    public static int findNextTile(int cur, int mode, int target, boolean cycle)
    {
        int start = cur;
        do
        {
            cur++;
            if (cur >= tileCount)
            {
                if (!cycle)
                    return -1;
                if (start < 0)
                    return -1;
                cur = 0;
            }
            if (start != cur)
            {
                if (tileTable[1 + cur*7] == mode && tileTable[2 + cur*7] <= target)
                {
                    return cur;
                }
            }
            else return cur;
        } while (true);
    }
    public static int findPrevTile(int cur, int mode, int target, boolean cycle)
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
                cur = tileCount - 1;
            }
            if (start != cur)
            {
                if (tileTable[1 + cur*7] == mode && tileTable[2 + cur*7] <= target)
                {
                    return cur;
                }
            }
            else return cur;
        } while (true);
    }
    /**
     * Searches 64 board cells the same way; only types 3 and up qualify, with byte 0 equal to
     * hpLimit and byte 1 holding every bit of mpLimit.
     */
    public static int findPrevUnit(int cur, byte[] attrs, int hpLimit, int mpLimit, boolean cycle)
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
                cur = 63;
            }
            if (start != cur)
            {
                byte type = attrs[cur];
                if (type >= 3)
                {
                    if (actionTable[(0 + type * 11)] == hpLimit)
                        if ((actionTable[(1 + type * 11)] & mpLimit) == mpLimit)
                            return cur;
                }
            }
            else return cur;
        } while (true);
    }
    /**
     * An action matches when mask has the bit numbered by its byte 10.
     */
    public static int findPrevAction(int cur, int mask, boolean cycle)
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
                cur = actionCount - 1;
            }
            if (start != cur)
            {
                if ((mask & 1 << actionTable[10 + cur * 11]) != 0)
                    return cur;
            }
            else return cur;
        } while (true);
    }
    public static int findNextAction(int cur, int mask, boolean cycle)
    {
        int start = cur;
        do
        {
            cur++;
            if (cur >= actionCount)
            {
                if (!cycle)
                    return -1;
                if (start < 0)
                    return -1;
                cur = 0;
            }
            if (start != cur)
            {
                if ((mask & 1 << actionTable[10 + cur * 11]) != 0)
                    return cur;
            }
            else return cur;
        } while (true);
    }
    public static int findNextUnit(int cur, byte[] attrs, int hpLimit, int mpLimit, boolean cycle)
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
                byte  type = attrs[cur];
                if (type >= 3)
                {
                    if (actionTable[(0 + type * 11)] == hpLimit)
                        if ((actionTable[(1 + type * 11)] & mpLimit) == mpLimit)
                            return cur;
                }
            }
            else return cur;
        } while (true);
    }

}
