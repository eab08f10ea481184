package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PlayerParty extends GameBoard
{

    private int gold;
    private int destiny;
    private int counter;
    public short itemIds[];
    public short itemCounts[];
    public short equipIds[];
    public short equipCounts[];
    public short pendingGold;
    public short lootIds[];
    public short lootCounts[];
    public short pendingExp;
    public short pendingDestiny;
    public Hero members[];
    public int memberCount;
    public static int sharedTally = 0;

    public PlayerParty()
    {
        gold = 0;
        destiny = 0;
        counter = 0;
    }

    public String toString()
    {
        return "\u6211\u65B9\u961F\u4F0D";
    }

    public void load(DataInputStream datainputstream)
    {
        mapWidth = -1;
        super.unitCount = 4;
        unitTypes = new short[super.unitCount];
        for(byte byte0 = 0; byte0 < super.unitCount; byte0++)
            unitTypes[byte0] = byte0;

        itemIds = GameData.startItemIds;
        itemCounts = GameData.startItemCounts;
        equipIds = GameData.startEquipIds;
        equipCounts = GameData.startEquipCounts;
        memberCount = 1;
        tileIds = GameData.startTileIds;
        mapHeight = tileIds[0];
    }

    public int getCounter()
    {
        return counter;
    }

    public void incrementCounter()
    {
        counter++;
    }

    public void setCounter(int i)
    {
        counter = i;
    }

    public void computeAverageLevel()
    {
        int i = 0;
        for(int j = 0; j < super.units.length; j++)
            i += ((Hero)super.units[j]).curSpeed;

        super.averageHealth = i / super.units.length;
    }

    public void init(int ai[][], GameBoard gameboard)
    {
        computeAverageLevel();
        super.init(ai, gameboard);
        pendingGold = 0;
        lootIds = null;
        lootCounts = null;
        pendingExp = 0;
        pendingDestiny = 0;
    }

    public void addGold(int i)
    {
        gold += i;
    }

    public void addDestiny(int i)
    {
        destiny += i;
    }

    public boolean spendGold(int i)
    {
        boolean flag = false;
        if(gold < i)
        {
            GameMenu.showMessageTimed("\u91D1\u94B1\u4E0D\u8DB3!", 3);
            if(GameData.globals[55] != 1)
                return false;
            GameMenu.tryBuySpecial();
            return false;
        }
        // The loop only runs when gold already covers the cost, because the shortage case has
        // returned above, so it exits at once.
        while(gold < i && GameData.requestPurchase(8))
        {
            if(gold < i)
                GameMenu.showMessageTimed("\u91D1\u94B1\u8FD8\u662F\u4E0D\u8DB3!", 10);
        }
        if(gold >= i)
        {
            gold -= i;
            flag = true;
        }
        return flag;
    }

    public boolean spendDestiny(int i)
    {
        boolean flag = false;
        if(destiny < i)
        {
            GameMenu.showMessageTimed("\u4ED9\u7F18\u4E0D\u8DB3!", 3);
            if(GameData.globals[55] != 1)
                return false;
        }
        // Unlike spendGold, this falls through into the loop when flag 55 is set, letting
        // requestPurchase repeat while destiny stays short; the method returns false if the player
        // declines.
        while(destiny < i && GameData.requestPurchase(2))
        {
            if(destiny < i)
                GameMenu.showMessageTimed("\u4ED9\u7F18\u4F9D\u7136\u4E0D\u8DB3!", 10);
        }
        if(destiny >= i)
        {
            destiny -= i;
            flag = true;
        }
        return flag;
    }

    public int getGold()
    {
        return gold;
    }

    public int getDestiny()
    {
        return destiny;
    }

    public void setGold(int i)
    {
        gold = i;
    }

    public void grantBattleReward(Enemy enemy, Hero hero)
    {
        if(lootIds == null)
            lootIds = new short[0];
        // Scratch array sized for the worst case where every drop succeeds; it is trimmed to the
        // real number of hits afterwards. For example, with 3 earlier drops and an enemy with 4
        // possible drops, it holds 7 slots, and 2 hits leave lootIds with 5 entries.
        short aword0[] = new short[lootIds.length + enemy.buffIds.length];
        MathUtil.copyArray(lootIds, 0, aword0, 0, lootIds.length);
        short word0 = 0;
        for(int i = 0; i < enemy.buffIds.length; i++)
            if(MathUtil.randomInt(99) < enemy.passiveIds[i])
            {
                aword0[lootIds.length + word0] = enemy.buffIds[i];
                word0++;
            }

        lootIds = new short[lootIds.length + word0];
        MathUtil.copyArray(aword0, 0, lootIds, 0, lootIds.length);
        if(lootCounts == null)
            lootCounts = new short[0];
        // lootCounts is filled with equipment ids here, not counts, by the same grow, fill and
        // trim pattern as lootIds; settleBattle later tallies repeated ids into counts.
        aword0 = new short[lootCounts.length + enemy.debuffIds.length];
        MathUtil.copyArray(lootCounts, 0, aword0, 0, lootCounts.length);
        word0 = 0;
        for(int j = 0; j < enemy.debuffIds.length; j++)
            if(MathUtil.randomInt(99) < enemy.counterIds[j])
            {
                aword0[lootCounts.length + word0] = enemy.debuffIds[j];
                word0++;
            }

        lootCounts = new short[lootCounts.length + word0];
        MathUtil.copyArray(aword0, 0, lootCounts, 0, lootCounts.length);
        int k = enemy.rank;
        // When averageHealth is above the enemy level, the gold is reduced by penaltyPercent for
        // each level of difference. For example, a reward of 50 with a gap of 2 and 10 percent
        // leaves 50 - 50*2*10/100 = 40 before goldRate. A large gap can push the result below
        // zero.
        if(averageHealth > enemy.level)
            k -= (enemy.rank * (averageHealth - enemy.level) * GameData.penaltyPercent) / 100;
        int l = k * GameData.goldRate;
        // pendingGold is a short, so the added int is narrowed by the compound assignment and a
        // large sum can wrap around.
        pendingGold += l;
        pendingDestiny += enemy.expBonus;
        if(averageHealth > enemy.level)
            pendingDestiny -= (enemy.expBonus * (averageHealth - enemy.level) * GameData.penaltyPercent) / 100;
        // Passing true counts only living members, and the call also overwrites unitCount with
        // that number.
        Hero aherogameunit[] = getActiveMembers(true);
        int i1 = enemy.expReward * GameData.expRate;
        if(hero != null)
        {
            // The optional leader takes leaderShareRate percent off the top, and the rest is split
            // evenly among living members. The leader is paid again if also alive. If there are no
            // living members, the division by zero throws.
            int j1 = (i1 * GameData.leaderShareRate) / 100;
            hero.turnCount += j1;
            i1 -= j1;
        }
        // Integer division drops the remainder. For example, 100 experience among 3 members gives
        // 33 each.
        int k1 = i1 / aherogameunit.length;
        for(int l1 = 0; l1 < aherogameunit.length; l1++)
            aherogameunit[l1].turnCount += k1;

    }

    public void settleBattle()
    {
        if(lootCounts == null)
            lootCounts = new short[0];
        if(lootIds == null)
            lootIds = new short[0];
        Hero aherogameunit[] = getActiveMembers(true);
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < aherogameunit.length; i++)
        {
            stringbuffer.append(((BattleUnit)aherogameunit[i]).name);
            stringbuffer.append("\u83B7\u5F97:");
            stringbuffer.append(aherogameunit[i].turnCount);
            stringbuffer.append('|');
        }

        GameMenu.showInfoList("\u6218\u6597\u83B7\u5F97\u7ECF\u9A8C", stringbuffer.toString(), false);
        GameMenu.repeatDraw(1);
        GameMenu.repeatDraw(1);
        for(int j = 0; j < aherogameunit.length; j++)
        {
            aherogameunit[j].levelUp(aherogameunit[j].turnCount, true);
            aherogameunit[j].turnCount = 0;
        }

        stringbuffer = new StringBuffer();
        // A negative pendingGold, from penalties or wrap-around, is turned into 1, so a battle
        // never takes gold away.
        if(pendingGold < 0)
            pendingGold = 1;
        if(pendingGold > 0)
        {
            int k = 1;
            // k is fixed at 1, so the gold added equals pendingGold.
            gold += pendingGold * k;
            stringbuffer.append("\u83B7\u5F97\u91D1\u94B1:");
            stringbuffer.append(pendingGold * k);
            stringbuffer.append('|');
        }
        // A zero or negative pendingDestiny grants nothing and is not subtracted from destiny.
        if(pendingDestiny > 0)
        {
            destiny += pendingDestiny;
            stringbuffer.append("\u83B7\u5F97\u4ED9\u7F18:");
            stringbuffer.append(pendingDestiny);
            stringbuffer.append('|');
        }
        // With false the whole id list is kept in order and with true the duplicates are dropped,
        // judging by the loop that follows. Each distinct id is then counted by matching it
        // against the full list. For example, [5,5,9] gives distinct ids [5,9] with counts [2,1].
        short aword0[] = MathUtil.copyShorts(lootCounts, false);
        short aword1[] = MathUtil.copyShorts(lootCounts, true);
        short aword2[] = new short[aword1.length];
        for(int l = 0; l < aword0.length; l++)
        {
            for(int i1 = 0; i1 < aword1.length; i1++)
                if(aword0[l] == aword1[i1])
                    aword2[i1]++;

        }

        for(int k1 = 0; k1 < aword1.length; k1++)
        {
            stringbuffer.append("\u83B7\u5F97:");
            // The equipment tally is added with addLoot and the item tally with addItem; the two
            // name tables must match those two id spaces.
            stringbuffer.append(UnitDataLoader.categoryStrings0[aword1[k1]][0]);
            stringbuffer.append('X');
            stringbuffer.append(aword2[k1]);
            stringbuffer.append('|');
            addLoot(aword1[k1], aword2[k1]);
        }

        aword0 = MathUtil.copyShorts(lootIds, false);
        aword1 = MathUtil.copyShorts(lootIds, true);
        aword2 = new short[aword1.length];
        for(int i2 = 0; i2 < aword0.length; i2++)
        {
            for(int j2 = 0; j2 < aword1.length; j2++)
                if(aword0[i2] == aword1[j2])
                    aword2[j2]++;

        }

        for(int l2 = 0; l2 < aword1.length; l2++)
        {
            stringbuffer.append("\u83B7\u5F97:");
            stringbuffer.append(UnitDataLoader.categoryStrings1[aword1[l2]][0]);
            stringbuffer.append('X');
            stringbuffer.append(aword2[l2]);
            stringbuffer.append('|');
            addItem(aword1[l2], aword2[l2]);
        }

        // The reward box is shown only when there was at least one gain.
        if(stringbuffer.length() > 0)
            GameMenu.showInfoList("\u6218\u6597\u5956\u52B1", stringbuffer.toString(), false);
        GameMenu.repeatDraw(1);
    }

    public Hero[] getAllMembers()
    {
        // The party is read through GameData.party rather than this, so the result always reflects
        // the global party instance.
        Hero aherogameunit[] = new Hero[GameData.party.memberCount];
        for(int i = 0; i < aherogameunit.length; i++)
            aherogameunit[i] = GameData.party.members[i];

        return aherogameunit;
    }

    /**
     * Only members with maxAtk above zero are counted. When flag is true, members that are not
     * alive are also left out. As a side effect, unitCount is set to the size of the result.
     */
    public Hero[] getActiveMembers(boolean flag)
    {
        Vector vector = new Vector(4);
        for(int i = 0; i < memberCount; i++)
            if(GameData.party.members[i].maxAtk > 0 && (!flag || GameData.party.members[i].alive))
                vector.addElement(GameData.party.members[i]);

        Hero aherogameunit[] = new Hero[vector.size()];
        vector.copyInto(aherogameunit);
        super.unitCount = (short)aherogameunit.length;
        return aherogameunit;
    }

    public void refreshActiveMembers()
    {
        super.units = getActiveMembers(false);
    }

    public BattleUnit createUnit(int i)
    {
        Vector vector = new Vector(3);
        for(int j = 0; j < super.units.length; j++)
            if(!super.units[j].actionDone && super.units[j].isActionAllowed(i))
                vector.addElement(super.units[j]);

        if(vector.size() <= 0)
            return null;
        GameEngine.setMusic("\u9009\u62E9\u51FA\u624B\u4EBA\u7269");
        BattleUnit abattleunit[] = new BattleUnit[vector.size()];
        vector.copyInto(abattleunit);
        abattleunit = GameMenu.selectTargets(null, abattleunit, 1, false);
        if(abattleunit == null || abattleunit.length <= 0)
            return null;
        else
            return abattleunit[0];
    }

    public void applyItem(Item item, int i)
    {
        if(item.category == 0)
            removeLoot(item.itemId, 1);
        else
            removeItem(item.itemId, 1);
    }

    public void addItem(int i, int j)
    {
        if(j <= 0)
            return;
        GameData.itemTotals[i] += j;
        for(int k = 0; k < itemIds.length; k++)
            if(i == itemIds[k])
            {
                itemCounts[k] += j;
                itemCounts[k] = (short)MathUtil.clamp(itemCounts[k], 0, 99);
                return;
            }

        short aword0[] = new short[itemIds.length + 1];
        short aword1[] = new short[aword0.length];
        MathUtil.copyArray(itemCounts, 0, aword1, 0, itemCounts.length);
        aword1[aword0.length - 1] = (short)j;
        aword1[aword0.length - 1] = (short)MathUtil.clamp(aword1[aword0.length - 1], 0, 99);
        MathUtil.copyArray(itemIds, 0, aword0, 0, itemIds.length);
        aword0[aword0.length - 1] = (short)i;
        itemIds = aword0;
        itemCounts = aword1;
    }

    public void removeItem(int i, int j)
    {
        // Items are removed from the matching stack. When a stack reaches zero or less, the later
        // entries shift left and both arrays shrink by one. An id that is not present is ignored.
        for(int k = 0; k < itemIds.length; k++)
            if(i == itemIds[k])
            {
                itemCounts[k] -= j;
                if(itemCounts[k] <= 0)
                {
                    for(int l = k; l < itemIds.length - 1; l++)
                    {
                        itemIds[l] = itemIds[l + 1];
                        itemCounts[l] = itemCounts[l + 1];
                    }

                    short aword0[] = new short[itemIds.length - 1];
                    short aword1[] = new short[aword0.length];
                    MathUtil.copyArray(itemCounts, 0, aword1, 0, aword1.length);
                    MathUtil.copyArray(itemIds, 0, aword0, 0, aword0.length);
                    itemCounts = aword1;
                    itemIds = aword0;
                }
                return;
            }

    }

    public void addLoot(int i, int j)
    {
        if(j <= 0 || i < 0)
            return;
        GameData.equipTotals[i] += j;
        for(int k = 0; k < equipIds.length; k++)
            if(i == equipIds[k])
            {
                equipCounts[k] += j;
                equipCounts[k] = (short)MathUtil.clamp(equipCounts[k], 0, 99);
                return;
            }

        short aword0[] = new short[equipIds.length + 1];
        short aword1[] = new short[aword0.length];
        MathUtil.copyArray(equipCounts, 0, aword1, 0, equipCounts.length);
        aword1[aword0.length - 1] = (short)j;
        aword1[aword0.length - 1] = (short)MathUtil.clamp(aword1[aword0.length - 1], 0, 99);
        MathUtil.copyArray(equipIds, 0, aword0, 0, equipIds.length);
        aword0[aword0.length - 1] = (short)i;
        equipIds = aword0;
        equipCounts = aword1;
    }

    public void removeLoot(short word0, int i)
    {
        for(int j = 0; j < equipIds.length; j++)
            if(word0 == equipIds[j])
            {
                equipCounts[j] -= i;
                if(equipCounts[j] <= 0)
                {
                    for(int k = j; k < equipIds.length - 1; k++)
                    {
                        equipIds[k] = equipIds[k + 1];
                        equipCounts[k] = equipCounts[k + 1];
                    }

                    short aword0[] = new short[equipIds.length - 1];
                    short aword1[] = new short[aword0.length];
                    // Both arrays are shortened to the same length, so equipIds and equipCounts
                    // stay paired by index.
                    MathUtil.copyArray(equipCounts, 0, aword0, 0, aword0.length);
                    MathUtil.copyArray(equipIds, 0, aword1, 0, aword1.length);
                    equipCounts = aword0;
                    equipIds = aword1;
                }
                return;
            }

    }

    public int getCount(int i, int j)
    {
        if(i == 0)
        {
            for(int k = 0; k < equipIds.length; k++)
                if(equipIds[k] == j)
                    return equipCounts[k];

        } else
        if(i == 1)
        {
            for(int l = 0; l < itemIds.length; l++)
                if(itemIds[l] == j)
                    return itemCounts[l];

        }
        return 0;
    }

    public int getAmount(int i, int j, boolean flag)
    {
        short word0 = 0;
        switch(j)
        {
        case 0:
            for(int k = 0; k < equipIds.length; k++)
                if(i == equipIds[k])
                {
                    word0 = equipCounts[k];
                    return flag ? (int) word0 : 99 - word0;
                }

            break;

        case 1:
            for(int l = 0; l < itemIds.length; l++)
                if(i == itemIds[l])
                {
                    word0 = itemCounts[l];
                    return flag ? (int) word0 : 99 - word0;
                }

            break;
        }
        return flag ? (int) word0 : 99 - word0;
    }

    public boolean trade(Item item, boolean flag, int i)
    {
        // When selling, the item is valued at price; when buying, at cost / priceDivisor. The
        // total is the unit value times the quantity i. Selling adds gold without checking how
        // many are held.
        int j = flag ? (int) item.price : item.cost / GameData.priceDivisor;
        byte byte0 = item.category;
        PlayerParty partygameunit = GameData.party;
        if(flag)
        {
            partygameunit.addGold(j * i);
            if(byte0 == 0)
                partygameunit.removeLoot(item.itemId, i);
            else
                partygameunit.removeItem(item.itemId, i);
            GameMenu.showMessageTimed((new StringBuffer()).append("\u552E\u51FA#ff0000").append(item.name).append("#0000ff").append(i).append("@\u4E2A!|\u83B7\u5F97#0000ff").append(j * i).append("@\u94B1!").toString(), 10);
        } else
        {
            if(!partygameunit.spendGold(j * i))
                return false;
            if(byte0 == 0)
                partygameunit.addLoot(item.itemId, i);
            else
                partygameunit.addItem(item.itemId, i);
            GameMenu.showMessageTimed((new StringBuffer()).append("\u83B7\u5F97#ff0000").append(item.name).append("#0000ff").append(i).append("@\u4E2A!").toString(), 10);
        }
        return true;
    }

    public void save(DataOutputStream dataoutputstream)
    {
        try
        {
            dataoutputstream.writeShort(itemIds.length);
            for(int i = 0; i < itemIds.length; i++)
            {
                dataoutputstream.writeShort(itemIds[i]);
                dataoutputstream.writeShort(itemCounts[i]);
            }

            dataoutputstream.writeShort(equipIds.length);
            for(int j = 0; j < equipIds.length; j++)
            {
                dataoutputstream.writeShort(equipIds[j]);
                dataoutputstream.writeShort(equipCounts[j]);
            }

            dataoutputstream.writeInt(gold);
            dataoutputstream.writeByte(memberCount);
            dataoutputstream.writeInt(destiny);
            dataoutputstream.writeInt(counter);
            dataoutputstream.writeInt(sharedTally);
            for(int k = 0; k < members.length; k++)
                dataoutputstream.writeByte(members[k].tier);

            for(int l = 0; l < members.length; l++)
                members[l].save(dataoutputstream);

            for(int k1 = 0; k1 < GameData.itemAtlas.length; k1++)
                dataoutputstream.writeInt(GameData.itemAtlas[k1][1]);

            for(int l1 = 0; l1 < GameData.monsterAtlas.length; l1++)
                dataoutputstream.writeInt(GameData.monsterAtlas[l1][1]);

            for(int i2 = 0; i2 < GameData.globals.length; i2++)
                dataoutputstream.writeInt(GameData.globals[i2]);

            for(int j2 = 0; j2 < GameData.levelRewardClaimed.length; j2++)
                dataoutputstream.writeInt(GameData.levelRewardClaimed[j2]);

            for(int k2 = 0; k2 < GameData.taskRewardClaimed.length; k2++)
                dataoutputstream.writeInt(GameData.taskRewardClaimed[k2]);

        }
        catch(IOException _ex) { }
    }

    public void load2(DataInputStream datainputstream)
    {
        try
        {
            itemIds = new short[datainputstream.readShort()];
            itemCounts = new short[itemIds.length];
            for(int i = 0; i < itemIds.length; i++)
            {
                itemIds[i] = datainputstream.readShort();
                itemCounts[i] = datainputstream.readShort();
            }

            equipIds = new short[datainputstream.readShort()];
            equipCounts = new short[equipIds.length];
            for(int j = 0; j < equipIds.length; j++)
            {
                equipIds[j] = datainputstream.readShort();
                equipCounts[j] = datainputstream.readShort();
            }

            gold = datainputstream.readInt();
            memberCount = datainputstream.readByte();
            destiny = datainputstream.readInt();
            counter = datainputstream.readInt();
            sharedTally = datainputstream.readInt();
            // Exactly 4 tiers are read, so save must write exactly 4 members; a different members
            // length would make the stream fall out of step.
            short aword0[] = new short[4];
            for(int k = 0; k < aword0.length; k++)
                aword0[k] = (short)datainputstream.readByte();

            members = new Hero[4];
            for(int l = 0; l < members.length; l++)
            {
                // Members are taken from the shared GameData.units instances by tier, and their
                // details are filled in place rather than copied.
                members[l] = GameData.units[aword0[l]];
                members[l].loadDetails(datainputstream);
            }

            for(int i1 = 0; i1 < GameData.itemAtlas.length; i1++)
                GameData.itemAtlas[i1][1] = datainputstream.readInt();

            for(int i2 = 0; i2 < GameData.monsterAtlas.length; i2++)
                GameData.monsterAtlas[i2][1] = datainputstream.readInt();

            for(int j2 = 0; j2 < GameData.globals.length; j2++)
                GameData.globals[j2] = datainputstream.readInt();

            for(int k2 = 0; k2 < GameData.levelRewardClaimed.length; k2++)
                GameData.levelRewardClaimed[k2] = datainputstream.readInt();

            for(int l2 = 0; l2 < GameData.taskRewardClaimed.length; l2++)
                GameData.taskRewardClaimed[l2] = datainputstream.readInt();

        }
        catch(IOException _ex) { }
    }

    public void recruitMember(int i)
    {
        for(int j = 0; j < memberCount; j++)
            if(members[j].tier == i)
                return;

        int k = i;
        if(i != members[memberCount].tier)
        {
            for(int l = memberCount; l < members.length; l++)
            {
                if(i != members[l].tier)
                    continue;
                k = (byte)l;
                break;
            }

            Hero herogameunit = members[memberCount];
            members[memberCount] = members[k];
            members[k] = herogameunit;
        }
        memberCount++;
        // The member's flag is set only while at most three fighting members exist, counting the
        // new one.
        if(getActiveMembers(false).length <= 3)
            GameData.units[i].flag = true;
        else
            GameData.units[i].flag = false;
    }

    public void dismissMember(int i)
    {
        int j = indexOfMember(i);
        if(j < 0)
            return;
        Hero herogameunit = members[j];
        for(int k = j; k < memberCount - 1; k++)
            members[k] = members[k + 1];

        members[memberCount - 1] = herogameunit;
        memberCount--;
        refresh();
    }

    public int indexOfMember(int i)
    {
        int j = -1;
        for(int k = 0; k < memberCount; k++)
        {
            if(members[k].tier != i)
                continue;
            j = k;
            break;
        }

        return j;
    }

    public Item[] getOwnedItems()
    {
        Vector vector = new Vector();
        for(int i = 0; i < GameData.ownedItemTable.length; i++)
        {
            int j = GameData.ownedItemTable[i][0];
            int k = MathUtil.indexOf(j, equipIds);
            if(k >= 0)
            {
                Item item = UnitDataLoader.createUnit(0, j);
                item.count = equipCounts[k];
                vector.addElement(item);
            }
        }

        return UnitDataLoader.toUnitArray(vector);
    }

    public Item[] getAllItems()
    {
        return getItemsByType(new int[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8
        });
    }

    public Item[] getItemsByType(int ai[])
    {
        Vector vector = new Vector();
        for(int i = 0; i < equipIds.length; i++)
            if(MathUtil.containsValue((short)UnitDataLoader.getCategoryFirstByte(0, equipIds[i]), ai))
            {
                Item item = UnitDataLoader.createUnit(0, equipIds[i]);
                item.count = equipCounts[i];
                vector.addElement(item);
            }

        return UnitDataLoader.toUnitArray(vector);
    }

    public Item[] getItemsByKind(int ai[], boolean flag)
    {
        Vector vector = new Vector();
        for(int i = 0; i < itemIds.length; i++)
            if(MathUtil.containsValue(UnitDataLoader.getCategoryFirstByte(1, itemIds[i]), ai))
            {
                Item item = UnitDataLoader.createUnit(1, itemIds[i]);
                if(flag || item.kind != 0 && item.kind != 2 || !item.hidden)
                {
                    item.count = itemCounts[i];
                    vector.addElement(item);
                }
            }

        return UnitDataLoader.toUnitArray(vector);
    }

    public Item[] getAffordableItems(int ai[], boolean flag)
    {
        Vector vector = new Vector();
        for(int i = 0; i < itemIds.length; i++)
            if(MathUtil.containsValue(UnitDataLoader.getCategoryFirstByte(1, itemIds[i]), ai))
            {
                Item item = UnitDataLoader.createUnit(1, itemIds[i]);
                // This is the same filter as getItemsByKind, but it also keeps only item ids below
                // 120.
                if((flag || item.kind != 0 && item.kind != 2 || !item.hidden) && item.itemId < 120)
                {
                    item.count = itemCounts[i];
                    vector.addElement(item);
                }
            }

        return UnitDataLoader.toUnitArray(vector);
    }

    public static boolean isPotionItem(Item item)
    {
        if(item.itemId >= 107 && item.itemId <= 112)
            return true;
        return false;
    }

    private int[] getMedicineTable(Item item, Hero hero)
    {
        int ai[] = {
            0, 0, 0, 0, 0, 0, 0
        };
        byte byte0 = 107;
        // Potion ids start at 107, matching isPotionItem. Index 0 of a bonus row fills both result
        // slots 0 and 1; any other index k fills slot k+1, so k must stay at 5 or below for the 7
        // slots.
        int ai1[][] = GameData.equipBonusTable[item.itemId - byte0];
        for(int i = 0; i < ai1.length; i++)
            if(ai1[i][0] == 0)
            {
                ai[ai1[i][0]] = ai1[i][1];
                ai[ai1[i][0] + 1] = ai1[i][1];
            } else
            {
                ai[ai1[i][0] + 1] = ai1[i][1];
            }

        return ai;
    }

    private boolean useMedicine(Item item)
    {
        boolean flag = false;
        Hero herogameunit = GameMenu.chooseTarget();
        if(herogameunit == null)
            return false;
        if(herogameunit.getSpriteOffset() != 1)
        {
            GameMenu.showMessage((new StringBuffer()).append(item.name).append("\u836F\u6027\u81F3\u9634\u4E0D\u9002\u4E8E\u7537\u6027\u4F53\u8D28").toString());
            flag = false;
            return false;
        }
        // The stats preview must be confirmed and 1 destiny must be spent before the bonus is
        // applied and the item is taken.
        if(!GameMenu.showCharacterStats(herogameunit, getMedicineTable(item, herogameunit), true, true) || !GameData.party.spendDestiny(1))
        {
            return flag;
        } else
        {
            GameMenu.applyBonusSet(item.itemId, herogameunit);
            GameData.party.removeItem(item.itemId, 1);
            GameMenu.showMessageTimed("\u6D88\u8017\u4E861\u4E2A\u4ED9\u7F18", 5);
            return true;
        }
    }

    public boolean useItemInBattle(Item item)
    {
        if(isPotionItem(item))
        {
            return useMedicine(item);
        }
        if(item.isKeyItem || item.isQuestItem || item.isEventItem || item.hidden)
        {
            GameMenu.showMessage("\u6218\u6597\u4E2D\u4F7F\u7528\u7684\u7269\u54C1\uFF0C\u6B64\u5904\u4E0D\u53EF\u7528");
            return false;
        }
        Hero aherogameunit[] = null;
        if(item.targetMode == 2)
        {
            aherogameunit = GameMenu.filterAvailable(GameData.party.getAllMembers());
        } else
        {
            Hero herogameunit1 = GameMenu.chooseTarget();
            if(herogameunit1 != null)
                aherogameunit = (new Hero[] {
                    herogameunit1
                });
        }
        if(aherogameunit == null || aherogameunit.length <= 0)
            return false;
        int ai[] = new int[aherogameunit.length];
        int ai1[] = new int[aherogameunit.length];
        boolean flag1 = false;
        for(int i = 0; i < aherogameunit.length; i++)
        {
            // hp and mp are recorded before useItem so that showGrowthBars can show the
            // change. One item is used up if any target accepts it, and the fail message is taken
            // from the first target.
            ai[i] = aherogameunit[i].hp;
            ai1[i] = ((BattleUnit)aherogameunit[i]).mp;
            if(aherogameunit[i].useItem(item))
                flag1 = true;
        }

        if(!flag1)
        {
            GameMenu.showMessageTimed(aherogameunit[0].failReason, -1);
            return false;
        }
        GameMenu.showGrowthBars(aherogameunit, ai, ai1);
        GameData.party.removeItem(item.itemId, 1);
        return true;
    }

    public boolean useTool(Item item)
    {
        Hero herogameunit = GameMenu.chooseTarget();
        if(herogameunit == null)
            return false;
        if(!herogameunit.useItem(item))
        {
            GameMenu.showMessageTimed(herogameunit.failReason, -1);
            return false;
        } else
        {
            GameData.party.removeItem(item.itemId, 1);
            return true;
        }
    }

}
