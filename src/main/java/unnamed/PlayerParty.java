/*
 * Keeps the player's side of a battle board: item and equipment inventories held as parallel
 * id/count arrays, the gold, destiny and realm counters, and a members array whose first
 * memberCount entries form the party. load sets a starting state from GameData. save and
 * loadDetails write and read the same field order, so a saved state loads back. In a battle, init
 * clears the pending rewards, grantBattleReward adds gold, destiny, loot ids and per-hero
 * experience for each defeated enemy, and settleBattle pays them out and shows summaries. Shop,
 * item-use and membership methods change the same arrays and counters, mostly through
 * GameData.party.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Uses the inherited GameBoard fields unitCount, unitTypes, units, tileIds, mapHeight, teamId and
 * averageLevel for the player side.
 */
public class PlayerParty extends GameBoard
{

    /**
     * spendGold subtracts from this only when it covers the cost, while setGold and loadDetails
     * assign it directly.
     */
    private int gold;
    private int destiny;
    private int realm;
    /**
     * Index k holds an item id and itemCounts[k] its count. addItem and removeItem rebuild both
     * arrays together so they stay the same length, and addItem appends an id only when it is
     * absent.
     */
    public short itemIds[];
    public short itemCounts[];
    /**
     * Equipment (category 0) counterpart of itemIds, kept parallel with equipCounts by addLoot and
     * removeLoot.
     */
    public short equipIds[];
    public short equipCounts[];
    /**
     * Gold gathered by grantBattleReward during a battle and paid out by settleBattle, then reset
     * by init. Because it is a short, each += narrows the sum to 16 bits.
     */
    public short pendingGold;
    /**
     * One entry per dropped item, so repeated ids are allowed. It is null after init until the
     * first grantBattleReward.
     */
    public short lootItemIds[];
    public short lootEquipIds[];
    public short pendingExp;
    public short pendingDestiny;
    /**
     * Slots past memberCount hold heroes outside the party, which recruitMember swaps in and
     * dismissMember moves back to.
     */
    public Hero members[];
    public int memberCount;
    /**
     * Static, so every instance shares it. save and loadDetails write and read it along with the
     * party state.
     */
    public static int sharedTally = 0;

    /**
     * The inventory arrays and members stay null until load or loadDetails sets them.
     */
    public PlayerParty()
    {
        gold = 0;
        destiny = 0;
        realm = 0;
    }

    public String toString()
    {
        return "\u6211\u65B9\u961F\u4F0D";
    }

    /**
     * Builds the starting state without reading the stream: teamId -1, four unit slots with types
     * 0 to 3, inventories from GameData's start tables, and a party of one. The start arrays are
     * assigned, not copied, so in-place count changes by addItem or addLoot show in those tables
     * too.
     */
    public void load(DataInputStream dis)
    {
        teamId = -1;
        super.unitCount = 4;
        unitTypes = new short[super.unitCount];
        for(byte i = 0; i < super.unitCount; i++)
            unitTypes[i] = i;

        itemIds = GameData.startItemIds;
        itemCounts = GameData.startItemCounts;
        equipIds = GameData.startEquipIds;
        equipCounts = GameData.startEquipCounts;
        memberCount = 1;
        tileIds = GameData.startTileIds;
        mapHeight = tileIds[0];
    }

    public int getRealm()
    {
        return realm;
    }

    public void raiseRealm()
    {
        realm++;
    }

    public void setRealm(int value)
    {
        realm = value;
    }

    /**
     * Sums curSpeed over every unit and divides with integer division, so 10, 11 and 13 give 34/3
     * = 11. units must be set and non-empty first.
     */
    public void computeAverageLevel()
    {
        int total = 0;
        for(int j = 0; j < super.units.length; j++)
            total += ((Hero)super.units[j]).curSpeed;

        super.averageLevel = total / super.units.length;
    }

    /**
     * averageLevel is computed before super.init runs. Then every pending reward and loot list is
     * cleared so grantBattleReward starts fresh.
     */
    public void init(int formation[][], GameBoard opponent)
    {
        computeAverageLevel();
        super.init(formation, opponent);
        pendingGold = 0;
        lootItemIds = null;
        lootEquipIds = null;
        pendingExp = 0;
        pendingDestiny = 0;
    }

    public void addGold(int amount)
    {
        gold += amount;
    }

    public void addDestiny(int amount)
    {
        destiny += amount;
    }

    /**
     * If gold is short, a timed message is shown and false is returned, with tryBuySpecial called
     * first when global 55 equals 1. Otherwise the cost is deducted and true is returned: 120 gold
     * and a cost of 100 leave 20.
     */
    public boolean spendGold(int cost)
    {
        boolean paid = false;
        if(gold < cost)
        {
            GameMenu.showMessageTimed("\u91D1\u94B1\u4E0D\u8DB3!", 3);
            if(GameData.globals[55] != 1)
                return false;
            GameMenu.tryBuySpecial();
            return false;
        }
        while(gold < cost && GameData.requestPurchase(8))
        {
            if(gold < cost)
                GameMenu.showMessageTimed("\u91D1\u94B1\u8FD8\u662F\u4E0D\u8DB3!", 10);
        }
        if(gold >= cost)
        {
            gold -= cost;
            paid = true;
        }
        return paid;
    }

    /**
     * Destiny counterpart of spendGold. A shortfall shows a timed message and returns false unless
     * global 55 equals 1. Enough destiny is deducted and the method returns true.
     */
    public boolean spendDestiny(int cost)
    {
        boolean paid = false;
        if(destiny < cost)
        {
            GameMenu.showMessageTimed("\u4ED9\u7F18\u4E0D\u8DB3!", 3);
            if(GameData.globals[55] != 1)
                return false;
        }
        // Unlike spendGold, this falls through into the loop when flag 55 is set, letting
        // requestPurchase repeat while destiny stays short; the method returns false if the player
        // declines.
        while(destiny < cost && GameData.requestPurchase(2))
        {
            if(destiny < cost)
                GameMenu.showMessageTimed("\u4ED9\u7F18\u4F9D\u7136\u4E0D\u8DB3!", 10);
        }
        if(destiny >= cost)
        {
            destiny -= cost;
            paid = true;
        }
        return paid;
    }

    public int getGold()
    {
        return gold;
    }

    public int getDestiny()
    {
        return destiny;
    }

    public void setGold(int amount)
    {
        gold = amount;
    }

    /**
     * Called once per defeated enemy between init and settleBattle. Each drop is rolled on its
     * own: buffIds gives item ids with passiveIds as percent chances, and debuffIds gives
     * equipment ids with counterIds as chances. Each chance array is indexed alongside its id
     * array, so it must be at least as long.
     */
    public void grantBattleReward(Enemy enemy, Hero hero)
    {
        if(lootItemIds == null)
            lootItemIds = new short[0];
        // Scratch array sized for the worst case where every drop succeeds; it is trimmed to the
        // real number of hits afterwards. For example, with 3 earlier drops and an enemy with 4
        // possible drops, it holds 7 slots, and 2 hits leave lootItemIds with 5 entries.
        short drops[] = new short[lootItemIds.length + enemy.buffIds.length];
        MathUtil.copyArray(lootItemIds, 0, drops, 0, lootItemIds.length);
        short hits = 0;
        for(int i = 0; i < enemy.buffIds.length; i++)
            if(MathUtil.randomInt(99) < enemy.passiveIds[i])
            {
                drops[lootItemIds.length + hits] = enemy.buffIds[i];
                hits++;
            }

        lootItemIds = new short[lootItemIds.length + hits];
        MathUtil.copyArray(drops, 0, lootItemIds, 0, lootItemIds.length);
        if(lootEquipIds == null)
            lootEquipIds = new short[0];
        // lootEquipIds is filled with equipment ids by the same grow, fill and
        // trim pattern as lootItemIds; settleBattle later tallies repeated ids into counts.
        drops = new short[lootEquipIds.length + enemy.debuffIds.length];
        MathUtil.copyArray(lootEquipIds, 0, drops, 0, lootEquipIds.length);
        hits = 0;
        for(int j = 0; j < enemy.debuffIds.length; j++)
            if(MathUtil.randomInt(99) < enemy.counterIds[j])
            {
                drops[lootEquipIds.length + hits] = enemy.debuffIds[j];
                hits++;
            }

        lootEquipIds = new short[lootEquipIds.length + hits];
        MathUtil.copyArray(drops, 0, lootEquipIds, 0, lootEquipIds.length);
        int reward = enemy.goldReward;
        // When averageLevel is above the enemy level, the gold is reduced by penaltyPercent for
        // each level of difference. For example, a reward of 50 with a gap of 2 and 10 percent
        // leaves 50 - 50*2*10/100 = 40 before goldRate. A large gap can push the result below
        // zero.
        if(averageLevel > enemy.level)
            reward -= (enemy.goldReward * (averageLevel - enemy.level) * GameData.penaltyPercent) / 100;
        // With goldRate 2, the reduced reward of 40 adds 80 to pendingGold. settleBattle later
        // turns a negative total into 1.
        int goldGain = reward * GameData.goldRate;
        pendingGold += goldGain;
        pendingDestiny += enemy.destinyReward;
        // Destiny takes the same level-gap penalty as gold, but without a rate multiplier. The
        // penalty is subtracted after the full reward has been added.
        if(averageLevel > enemy.level)
            pendingDestiny -= (enemy.destinyReward * (averageLevel - enemy.level) * GameData.penaltyPercent) / 100;
        // This call also resets unitCount to the number of living active members.
        Hero living[] = getActiveMembers(true);
        // turnCount serves as the per-hero experience buffer that settleBattle reads. With a hero
        // given, leaderShareRate percent goes to that hero first: exp 100 and a rate of 20 give
        // the hero 20 and leave 80 to split.
        int exp = enemy.expReward * GameData.expRate;
        if(hero != null)
        {
            int leaderShare = (exp * GameData.leaderShareRate) / 100;
            hero.turnCount += leaderShare;
            exp -= leaderShare;
        }
        // Integer division drops the remainder: 80 among 3 living members gives 26 each, and 2 are
        // lost. At least one living member is needed here.
        int share = exp / living.length;
        for(int i = 0; i < living.length; i++)
            living[i].turnCount += share;

    }

    /**
     * Pays out what grantBattleReward gathered. It first lists and applies each living member's
     * experience through levelUp, then adds gold, destiny, equipment and items while building one
     * message list. The pending fields and loot arrays are not cleared here; init does that before
     * the next battle.
     */
    public void settleBattle()
    {
        if(lootEquipIds == null)
            lootEquipIds = new short[0];
        if(lootItemIds == null)
            lootItemIds = new short[0];
        Hero living[] = getActiveMembers(true);
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < living.length; i++)
        {
            sb.append(living[i].name);
            sb.append("\u83B7\u5F97:");
            sb.append(living[i].turnCount);
            sb.append('|');
        }

        GameMenu.showInfoList("\u6218\u6597\u83B7\u5F97\u7ECF\u9A8C", sb.toString(), false);
        GameMenu.repeatDraw(1);
        GameMenu.repeatDraw(1);
        for(int j = 0; j < living.length; j++)
        {
            // turnCount is zeroed after levelUp so this battle's experience does not carry into
            // the next one.
            living[j].levelUp(living[j].turnCount, true);
            living[j].turnCount = 0;
        }

        sb = new StringBuffer();
        // A negative total, from a large level-gap penalty or from short overflow, is replaced by
        // 1, so the gold line still appears.
        if(pendingGold < 0)
            pendingGold = 1;
        if(pendingGold > 0)
        {
            gold += pendingGold;
            sb.append("\u83B7\u5F97\u91D1\u94B1:");
            sb.append(pendingGold);
            sb.append('|');
        }
        if(pendingDestiny > 0)
        {
            destiny += pendingDestiny;
            sb.append("\u83B7\u5F97\u4ED9\u7F18:");
            sb.append(pendingDestiny);
            sb.append('|');
        }
        // The copy made with true is the list of ids to report. Each id in the full copy
        // increments the count of every equal entry in it. If it holds 5 and 9 for loot 5,5,9, the
        // counts are 2 and 1.
        short ids[] = MathUtil.copyShorts(lootEquipIds, false);
        short distinct[] = MathUtil.copyShorts(lootEquipIds, true);
        short counts[] = new short[distinct.length];
        for(int i = 0; i < ids.length; i++)
        {
            for(int j = 0; j < distinct.length; j++)
                if(ids[i] == distinct[j])
                    counts[j]++;

        }

        for(int i = 0; i < distinct.length; i++)
        {
            sb.append("\u83B7\u5F97:");
            // The first string stored for the equipment id is the text shown before the count.
            sb.append(UnitDataLoader.equipStrings[distinct[i]][0]);
            sb.append('X');
            sb.append(counts[i]);
            sb.append('|');
            // addLoot clamps the held count at 99, so surplus drops are not stored.
            addLoot(distinct[i], counts[i]);
        }

        ids = MathUtil.copyShorts(lootItemIds, false);
        distinct = MathUtil.copyShorts(lootItemIds, true);
        counts = new short[distinct.length];
        for(int i = 0; i < ids.length; i++)
        {
            for(int j = 0; j < distinct.length; j++)
                if(ids[i] == distinct[j])
                    counts[j]++;

        }

        for(int i = 0; i < distinct.length; i++)
        {
            sb.append("\u83B7\u5F97:");
            sb.append(UnitDataLoader.itemStrings[distinct[i]][0]);
            sb.append('X');
            sb.append(counts[i]);
            sb.append('|');
            addItem(distinct[i], counts[i]);
        }

        if(sb.length() > 0)
            GameMenu.showInfoList("\u6218\u6597\u5956\u52B1", sb.toString(), false);
        GameMenu.repeatDraw(1);
    }

    /**
     * Reads GameData.party, not this instance, and returns a new array of its first memberCount
     * heroes, so reordering the result leaves members untouched.
     */
    public Hero[] getAllMembers()
    {
        Hero copy[] = new Hero[GameData.party.memberCount];
        for(int i = 0; i < copy.length; i++)
            copy[i] = GameData.party.members[i];

        return copy;
    }

    /**
     * Only members with maxAtk above zero are counted. When livingOnly is true, members that are not
     * alive are also left out. As a side effect, unitCount is set to the size of the result.
     */
    public Hero[] getActiveMembers(boolean livingOnly)
    {
        // Members are read from GameData.party, but unitCount is written on this instance.
        Vector active = new Vector(4);
        for(int i = 0; i < memberCount; i++)
            if(GameData.party.members[i].maxAtk > 0 && (!livingOnly || GameData.party.members[i].alive))
                active.addElement(GameData.party.members[i]);

        Hero result[] = new Hero[active.size()];
        active.copyInto(result);
        super.unitCount = (short)result.length;
        return result;
    }

    /**
     * units becomes every member with maxAtk above zero, alive or not, and getActiveMembers sets
     * unitCount to match.
     */
    public void refreshActiveMembers()
    {
        super.units = getActiveMembers(false);
    }

    /**
     * Returns an existing unit chosen by the player. Candidates are units that have not acted and
     * pass isActionAllowed for flags. The result is null when there are no candidates or when the
     * selection is cancelled or empty.
     */
    public BattleUnit createUnit(int flags)
    {
        Vector ready = new Vector(3);
        for(int j = 0; j < super.units.length; j++)
            if(!super.units[j].actionDone && super.units[j].isActionAllowed(flags))
                ready.addElement(super.units[j]);

        if(ready.size() <= 0)
            return null;
        GameEngine.setCaption("\u9009\u62E9\u51FA\u624B\u4EBA\u7269");
        BattleUnit choices[] = new BattleUnit[ready.size()];
        ready.copyInto(choices);
        choices = GameMenu.selectTargets(null, choices, 1, false);
        if(choices == null || choices.length <= 0)
            return null;
        else
            return choices[0];
    }

    /**
     * Category 0 removes one from the equipment list and any other category removes one from the
     * item list, choosing the entry by item.itemId.
     */
    public void dropItem(Item item, int itemId)
    {
        if(item.category == 0)
            removeLoot(item.itemId, 1);
        else
            removeItem(item.itemId, 1);
    }

    /**
     * Non-positive counts are ignored. itemTotals records the full count even when the stored
     * count is clamped: holding 95 and adding 10 adds 10 to itemTotals but leaves 99 held. A new
     * id is appended to both arrays and clamped the same way.
     */
    public void addItem(int itemId, int count)
    {
        if(count <= 0)
            return;
        GameData.itemTotals[itemId] += count;
        for(int k = 0; k < itemIds.length; k++)
            if(itemId == itemIds[k])
            {
                itemCounts[k] += count;
                itemCounts[k] = (short)MathUtil.clamp(itemCounts[k], 0, 99);
                return;
            }

        short ids[] = new short[itemIds.length + 1];
        short counts[] = new short[ids.length];
        MathUtil.copyArray(itemCounts, 0, counts, 0, itemCounts.length);
        counts[ids.length - 1] = (short)count;
        counts[ids.length - 1] = (short)MathUtil.clamp(counts[ids.length - 1], 0, 99);
        MathUtil.copyArray(itemIds, 0, ids, 0, itemIds.length);
        ids[ids.length - 1] = (short)itemId;
        itemIds = ids;
        itemCounts = counts;
    }

    /**
     * An unknown id does nothing. When the count drops to zero or below, later entries shift down
     * and both arrays are rebuilt one shorter: ids 3,7,9 with 7 removed become 3,9. Removing 5
     * when 2 are held deletes the entry.
     */
    public void removeItem(int itemId, int count)
    {
        for(int k = 0; k < itemIds.length; k++)
            if(itemId == itemIds[k])
            {
                itemCounts[k] -= count;
                if(itemCounts[k] <= 0)
                {
                    for(int l = k; l < itemIds.length - 1; l++)
                    {
                        itemIds[l] = itemIds[l + 1];
                        itemCounts[l] = itemCounts[l + 1];
                    }

                    short ids[] = new short[itemIds.length - 1];
                    short counts[] = new short[ids.length];
                    MathUtil.copyArray(itemCounts, 0, counts, 0, counts.length);
                    MathUtil.copyArray(itemIds, 0, ids, 0, ids.length);
                    itemCounts = counts;
                    itemIds = ids;
                }
                return;
            }

    }

    /**
     * Same as addItem for equipment, except that negative ids are also ignored and totals go to
     * equipTotals.
     */
    public void addLoot(int equipId, int count)
    {
        if(count <= 0 || equipId < 0)
            return;
        GameData.equipTotals[equipId] += count;
        for(int k = 0; k < equipIds.length; k++)
            if(equipId == equipIds[k])
            {
                equipCounts[k] += count;
                equipCounts[k] = (short)MathUtil.clamp(equipCounts[k], 0, 99);
                return;
            }

        short ids[] = new short[equipIds.length + 1];
        short counts[] = new short[ids.length];
        MathUtil.copyArray(equipCounts, 0, counts, 0, equipCounts.length);
        counts[ids.length - 1] = (short)count;
        counts[ids.length - 1] = (short)MathUtil.clamp(counts[ids.length - 1], 0, 99);
        MathUtil.copyArray(equipIds, 0, ids, 0, equipIds.length);
        ids[ids.length - 1] = (short)equipId;
        equipIds = ids;
        equipCounts = counts;
    }

    /**
     * Equipment counterpart of removeItem, with the same shift-down and shrink once the count
     * reaches zero or below.
     */
    public void removeLoot(short equipId, int count)
    {
        for(int j = 0; j < equipIds.length; j++)
            if(equipId == equipIds[j])
            {
                equipCounts[j] -= count;
                if(equipCounts[j] <= 0)
                {
                    for(int k = j; k < equipIds.length - 1; k++)
                    {
                        equipIds[k] = equipIds[k + 1];
                        equipCounts[k] = equipCounts[k + 1];
                    }

                    short counts[] = new short[equipIds.length - 1];
                    short ids[] = new short[counts.length];
                    MathUtil.copyArray(equipCounts, 0, counts, 0, counts.length);
                    MathUtil.copyArray(equipIds, 0, ids, 0, ids.length);
                    equipCounts = counts;
                    equipIds = ids;
                }
                return;
            }

    }

    /**
     * Category 0 searches equipment and category 1 searches items. Any other category, or an
     * absent id, gives 0.
     */
    public int getCount(int category, int id)
    {
        if(category == 0)
        {
            for(int k = 0; k < equipIds.length; k++)
                if(equipIds[k] == id)
                    return equipCounts[k];

        } else
        if(category == 1)
        {
            for(int l = 0; l < itemIds.length; l++)
                if(itemIds[l] == id)
                    return itemCounts[l];

        }
        return 0;
    }

    /**
     * With selling true this returns the count held; otherwise it returns how many more fit under
     * 99. So 40 held gives 59, and an absent id or unknown category gives 99.
     */
    public int getAmount(int id, int category, boolean selling)
    {
        short count = 0;
        switch(category)
        {
        case 0:
            for(int k = 0; k < equipIds.length; k++)
                if(id == equipIds[k])
                {
                    count = equipCounts[k];
                    return selling ? count : 99 - count;
                }

            break;

        case 1:
            for(int l = 0; l < itemIds.length; l++)
                if(id == itemIds[l])
                {
                    count = itemCounts[l];
                    return selling ? count : 99 - count;
                }

            break;
        }
        return selling ? count : 99 - count;
    }

    public boolean trade(Item item, boolean selling, int quantity)
    {
        // When selling, the item is valued at price; when buying, at cost / priceDivisor. The
        // total is the unit value times the quantity. Selling adds gold without checking how
        // many are held.
        int unitPrice = selling ? item.price : item.cost / GameData.priceDivisor;
        byte category = item.category;
        PlayerParty party = GameData.party;
        if(selling)
        {
            party.addGold(unitPrice * quantity);
            if(category == 0)
                party.removeLoot(item.itemId, quantity);
            else
                party.removeItem(item.itemId, quantity);
            GameMenu.showMessageTimed((new StringBuffer()).append("\u552E\u51FA#ff0000").append(item.name).append("#0000ff").append(quantity).append("@\u4E2A!|\u83B7\u5F97#0000ff").append(unitPrice * quantity).append("@\u94B1!").toString(), 10);
        } else
        {
            // If spendGold fails, the method stops with false before anything is added to the
            // inventory.
            if(!party.spendGold(unitPrice * quantity))
                return false;
            if(category == 0)
                party.addLoot(item.itemId, quantity);
            else
                party.addItem(item.itemId, quantity);
            GameMenu.showMessageTimed((new StringBuffer()).append("\u83B7\u5F97#ff0000").append(item.name).append("#0000ff").append(quantity).append("@\u4E2A!").toString(), 10);
        }
        return true;
    }

    /**
     * Write order: item entry count then id/count pairs, equipment the same way, gold, memberCount
     * as a byte, destiny, realm, sharedTally, each member's tier, each member's own data, then
     * itemAtlas column 1, monsterAtlas column 1, globals, levelRewardClaimed and
     * taskRewardClaimed. An IOException ends writing silently.
     */
    public void save(DataOutputStream dos)
    {
        try
        {
            dos.writeShort(itemIds.length);
            for(int i = 0; i < itemIds.length; i++)
            {
                dos.writeShort(itemIds[i]);
                dos.writeShort(itemCounts[i]);
            }

            dos.writeShort(equipIds.length);
            for(int j = 0; j < equipIds.length; j++)
            {
                dos.writeShort(equipIds[j]);
                dos.writeShort(equipCounts[j]);
            }

            dos.writeInt(gold);
            dos.writeByte(memberCount);
            dos.writeInt(destiny);
            dos.writeInt(realm);
            dos.writeInt(sharedTally);
            // Tiers are written for every slot, not just the first memberCount. loadDetails reads
            // back exactly four, so members must have four entries.
            for(int i = 0; i < members.length; i++)
                dos.writeByte(members[i].tier);

            for(int i = 0; i < members.length; i++)
                members[i].save(dos);

            for(int i = 0; i < GameData.itemAtlas.length; i++)
                dos.writeInt(GameData.itemAtlas[i][1]);

            for(int i = 0; i < GameData.monsterAtlas.length; i++)
                dos.writeInt(GameData.monsterAtlas[i][1]);

            for(int i = 0; i < GameData.globals.length; i++)
                dos.writeInt(GameData.globals[i]);

            for(int i = 0; i < GameData.levelRewardClaimed.length; i++)
                dos.writeInt(GameData.levelRewardClaimed[i]);

            for(int i = 0; i < GameData.taskRewardClaimed.length; i++)
                dos.writeInt(GameData.taskRewardClaimed[i]);

        }
        catch(IOException _ex) { }
    }

    /**
     * Reads the layout written by save in the same order. The atlas, globals and reward arrays
     * must already have their saved lengths, because those lengths are not stored.
     */
    public void loadDetails(DataInputStream dis)
    {
        try
        {
            itemIds = new short[dis.readShort()];
            itemCounts = new short[itemIds.length];
            for(int i = 0; i < itemIds.length; i++)
            {
                itemIds[i] = dis.readShort();
                itemCounts[i] = dis.readShort();
            }

            equipIds = new short[dis.readShort()];
            equipCounts = new short[equipIds.length];
            for(int j = 0; j < equipIds.length; j++)
            {
                equipIds[j] = dis.readShort();
                equipCounts[j] = dis.readShort();
            }

            gold = dis.readInt();
            memberCount = dis.readByte();
            destiny = dis.readInt();
            realm = dis.readInt();
            sharedTally = dis.readInt();
            short tiers[] = new short[4];
            for(int i = 0; i < tiers.length; i++)
                tiers[i] = dis.readByte();

            members = new Hero[4];
            for(int i = 0; i < members.length; i++)
            {
                // Each slot is bound to the shared GameData.heroes entry for its tier, and that
                // hero reads its own data from the stream, so hero state lives in GameData.heroes.
                members[i] = GameData.heroes[tiers[i]];
                members[i].loadDetails(dis);
            }

            for(int i = 0; i < GameData.itemAtlas.length; i++)
                GameData.itemAtlas[i][1] = dis.readInt();

            for(int i = 0; i < GameData.monsterAtlas.length; i++)
                GameData.monsterAtlas[i][1] = dis.readInt();

            for(int i = 0; i < GameData.globals.length; i++)
                GameData.globals[i] = dis.readInt();

            for(int i = 0; i < GameData.levelRewardClaimed.length; i++)
                GameData.levelRewardClaimed[i] = dis.readInt();

            for(int i = 0; i < GameData.taskRewardClaimed.length; i++)
                GameData.taskRewardClaimed[i] = dis.readInt();

        }
        catch(IOException _ex) { }
    }

    /**
     * Does nothing if the tier is already in the party. Otherwise the matching hero is swapped
     * into slot memberCount and the party grows by one. With memberCount 1 and tiers 0,2,1,3,
     * recruiting 1 swaps slots 1 and 2, giving 0,1,2,3 with memberCount 2. memberCount must be
     * below members.length.
     */
    public void recruitMember(int tier)
    {
        for(int j = 0; j < memberCount; j++)
            if(members[j].tier == tier)
                return;

        // The tier value itself is used as the swap index when no slot from memberCount onward has
        // that tier.
        int slot = tier;
        if(tier != members[memberCount].tier)
        {
            for(int l = memberCount; l < members.length; l++)
            {
                if(tier != members[l].tier)
                    continue;
                slot = (byte)l;
                break;
            }

            Hero displaced = members[memberCount];
            members[memberCount] = members[slot];
            members[slot] = displaced;
        }
        memberCount++;
        // The recruited hero's flag is true when at most three members have maxAtk above zero.
        // This call also resets unitCount.
        if(getActiveMembers(false).length <= 3)
            GameData.heroes[tier].flag = true;
        else
            GameData.heroes[tier].flag = false;
    }

    /**
     * Later members shift left and the dismissed hero moves to slot memberCount-1, just past the
     * smaller party, where recruitMember can find it. For tiers 0,1,2, dismissing 1 gives 0,2
     * followed by 1.
     */
    public void dismissMember(int tier)
    {
        int index = indexOfMember(tier);
        if(index < 0)
            return;
        Hero leaving = members[index];
        for(int k = index; k < memberCount - 1; k++)
            members[k] = members[k + 1];

        members[memberCount - 1] = leaving;
        memberCount--;
        refresh();
    }

    /**
     * Only the first memberCount slots are searched. It returns the first match, or -1 when there
     * is none.
     */
    public int indexOfMember(int tier)
    {
        int index = -1;
        for(int k = 0; k < memberCount; k++)
        {
            if(members[k].tier != tier)
                continue;
            index = k;
            break;
        }

        return index;
    }

    /**
     * Walks GameData.forgeableEquip in order, using column 0 as an equipment id. Each id present
     * in equipIds becomes an Item carrying the held count.
     */
    public Item[] getOwnedItems()
    {
        Vector items = new Vector();
        for(int i = 0; i < GameData.forgeableEquip.length; i++)
        {
            int itemId = GameData.forgeableEquip[i][0];
            int index = MathUtil.indexOf(itemId, equipIds);
            if(index >= 0)
            {
                Item item = UnitDataLoader.createItem(0, itemId);
                item.count = equipCounts[index];
                items.addElement(item);
            }
        }

        return UnitDataLoader.toItemArray(items);
    }

    public Item[] getAllItems()
    {
        return getItemsByType(new int[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8
        });
    }

    /**
     * Keeps equipment whose kind from UnitDataLoader.getKind(0, id) is in categories, in inventory
     * order, with the held count on each Item.
     */
    public Item[] getItemsByType(int categories[])
    {
        Vector items = new Vector();
        for(int i = 0; i < equipIds.length; i++)
            if(MathUtil.containsValue((short)UnitDataLoader.getKind(0, equipIds[i]), categories))
            {
                Item item = UnitDataLoader.createItem(0, equipIds[i]);
                item.count = equipCounts[i];
                items.addElement(item);
            }

        return UnitDataLoader.toItemArray(items);
    }

    /**
     * Item-list counterpart. Because && binds tighter than ||, an item is skipped only when
     * includeHidden is false, its kind is 0 or 2, and it is hidden.
     */
    public Item[] getItemsByKind(int categories[], boolean includeHidden)
    {
        Vector items = new Vector();
        for(int i = 0; i < itemIds.length; i++)
            if(MathUtil.containsValue(UnitDataLoader.getKind(1, itemIds[i]), categories))
            {
                Item item = UnitDataLoader.createItem(1, itemIds[i]);
                if(includeHidden || item.kind != 0 && item.kind != 2 || !item.hidden)
                {
                    item.count = itemCounts[i];
                    items.addElement(item);
                }
            }

        return UnitDataLoader.toItemArray(items);
    }

    /**
     * Uses the same hidden filter as getItemsByKind and also requires itemId below 120.
     */
    public Item[] getAffordableItems(int categories[], boolean includeHidden)
    {
        Vector items = new Vector();
        for(int i = 0; i < itemIds.length; i++)
            if(MathUtil.containsValue(UnitDataLoader.getKind(1, itemIds[i]), categories))
            {
                Item item = UnitDataLoader.createItem(1, itemIds[i]);
                if((includeHidden || item.kind != 0 && item.kind != 2 || !item.hidden) && item.itemId < 120)
                {
                    item.count = itemCounts[i];
                    items.addElement(item);
                }
            }

        return UnitDataLoader.toItemArray(items);
    }

    /**
     * True for ids 107 through 112 inclusive. getMedicineTable relies on this range to index
     * medicineBonuses from zero.
     */
    public static boolean isPotionItem(Item item)
    {
        if(item.itemId >= 107 && item.itemId <= 112)
            return true;
        return false;
    }

    /**
     * Fills a seven-slot array from the item's rows. A row whose column 0 is 0 writes its value
     * into slots 0 and 1, and a row with column 0 equal to n writes slot n+1. Rows {0,5} and {2,3}
     * give 5,5,0,3,0,0,0. Column 0 must stay within 0 to 5.
     */
    private int[] getMedicineTable(Item item, Hero hero)
    {
        int bonus[] = {
            0, 0, 0, 0, 0, 0, 0
        };
        int rows[][] = GameData.medicineBonuses[item.itemId - 107];
        for(int i = 0; i < rows.length; i++)
            if(rows[i][0] == 0)
            {
                bonus[rows[i][0]] = rows[i][1];
                bonus[rows[i][0] + 1] = rows[i][1];
            } else
            {
                bonus[rows[i][0] + 1] = rows[i][1];
            }

        return bonus;
    }

    /**
     * Returns false if no target is chosen, the faction is not 1 (with a message), the stats
     * preview is declined, or spendDestiny fails. Because the preview comes before the charge,
     * declining costs no destiny. On success the bonus set is applied and one item is removed.
     */
    private boolean useMedicine(Item item)
    {
        Hero target = GameMenu.chooseTarget();
        if(target == null)
            return false;
        if(target.getFaction() != 1)
        {
            GameMenu.showMessage((new StringBuffer()).append(item.name).append("\u836F\u6027\u81F3\u9634\u4E0D\u9002\u4E8E\u7537\u6027\u4F53\u8D28").toString());
            return false;
        }
        if(!GameMenu.showCharacterStats(target, getMedicineTable(item, target), true, true) || !GameData.party.spendDestiny(1))
        {
            return false;
        } else
        {
            GameMenu.applyBonusSet(item.itemId, target);
            GameData.party.removeItem(item.itemId, 1);
            GameMenu.showMessageTimed("\u6D88\u8017\u4E861\u4E2A\u4ED9\u7F18", 5);
            return true;
        }
    }

    /**
     * Potions go through useMedicine, and key, quest, event or hidden items are refused with a
     * message. Target mode 2 applies the item to every available party member; any other mode
     * applies it to one chosen hero.
     */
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
        Hero targets[] = null;
        if(item.targetMode == 2)
        {
            targets = GameMenu.filterAvailable(GameData.party.getAllMembers());
        } else
        {
            Hero target = GameMenu.chooseTarget();
            if(target != null)
                targets = (new Hero[] {
                    target
                });
        }
        if(targets == null || targets.length <= 0)
            return false;
        int oldHp[] = new int[targets.length];
        int oldMp[] = new int[targets.length];
        boolean used = false;
        for(int i = 0; i < targets.length; i++)
        {
            // hp and mp are recorded before useItem so that showGrowthBars can show the
            // change. One item is used up if any target accepts it, and the fail message is taken
            // from the first target.
            oldHp[i] = targets[i].hp;
            oldMp[i] = targets[i].mp;
            if(targets[i].useItem(item))
                used = true;
        }

        if(!used)
        {
            GameMenu.showMessageTimed(targets[0].failReason, -1);
            return false;
        }
        GameMenu.showGrowthBars(targets, oldHp, oldMp);
        GameData.party.removeItem(item.itemId, 1);
        return true;
    }

    /**
     * Single target only, without useItemInBattle's category checks. One item is removed only when
     * useItem succeeds; otherwise the hero's failReason is shown.
     */
    public boolean useTool(Item item)
    {
        Hero target = GameMenu.chooseTarget();
        if(target == null)
            return false;
        if(!target.useItem(item))
        {
            GameMenu.showMessageTimed(target.failReason, -1);
            return false;
        } else
        {
            GameData.party.removeItem(item.itemId, 1);
            return true;
        }
    }

}
