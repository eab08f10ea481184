/*
 * Checks that UnitDataLoader builds Items from the three category resources, and that a Hero
 * checks skill costs and skill books against them. Before each test, loadItemFiles reads /i0, /i1
 * and /i2 into categories 0 to 2 and gives GameData.unitGroupIds a fresh array, so createItem and
 * canUse have data to read. The hero() helper builds a Hero from an all-zero record and sets its
 * base stats before the tests change its MP, rage or skills.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class ItemTest {

    @Before
    public void loadItemFiles() {
        // As GameData does at start.
        for (int c = 0; c < 3; c++) {
            // The absolute path reads the resources at the classpath root, and c is passed so each
            // file's records are filed under its own category.
            UnitDataLoader.loadFromStream(new DataInputStream("".getClass().getResourceAsStream("/i" + c)), c);
        }
        // A new zeroed array each time, so no group ids set in one test carry into the next.
        GameData.unitGroupIds = new byte[7];
    }

    /** A hero with no "/h" record: zero stats, six empty equipment slots. */
    static Hero hero() {
        Hero hero = new Hero();
        // The base stats are set after load so the zeros it reads don't stay in them; recalcStats
        // and resetTurn run last, after every base value is in place.
        hero.load(new DataInputStream(new ByteArrayInputStream(new byte[256])));
        hero.level = 1;
        hero.baseMinAtk = 10;
        hero.baseMaxAtk = 20;
        hero.baseDef = 40;
        hero.baseMaxHp = 200;
        hero.baseMaxMp = 50;
        hero.baseMaxRage = 100;
        hero.recalcStats();
        hero.resetTurn();
        return hero;
    }

    @Test
    public void createUnitFillsEachCategorysFieldsFromItsFile() {
        Item sword = UnitDataLoader.createItem(0, 6);
        assertEquals(0, sword.category);
        assertEquals(2, sword.kind);
        assertEquals(12, sword.minAtkBonus);
        assertEquals(20, sword.maxAtkBonus);
        assertEquals(500, sword.critBonus);
        assertEquals(5, sword.atkPercent);
        assertEquals(3, sword.level);
        assertEquals(80, sword.price);
        assertEquals(400, sword.cost);
        assertEquals(107, sword.value);

        Item revive = UnitDataLoader.createItem(1, 1);
        assertEquals(1, revive.category);
        assertTrue(revive.revive);
        assertEquals(30, revive.hpPercent);
        assertEquals(100, revive.cost);
        assertEquals(137, revive.value);
        assertEquals(4, UnitDataLoader.createItem(1, 2).skillId);

        Item slash = UnitDataLoader.createItem(2, 0);
        // Costs are stored as negative amounts: -10 here is the 10 MP checkCost asks for.
        assertEquals(-10, slash.mpCostFlat);
        assertEquals(3, slash.targetMode);
        assertEquals(20, slash.atkPercent);
        assertEquals(10, slash.atkFlat);
        assertEquals(2, slash.statusType);
        assertEquals(2, slash.statusTurns);
        assertEquals(-1, slash.prereqId);
        assertEquals(-50, UnitDataLoader.createItem(2, 3).rageCostFlat);
    }

    @Test
    public void aSkillIsRefusedWithoutTheMpOrRageItCosts() {
        Hero hero = hero();
        Item slash = UnitDataLoader.createItem(2, 0); // 10 MP
        Item thunder = UnitDataLoader.createItem(2, 3); // 50 rage
        // Boundary on both sides: an MP equal to the cost passes, one less fails and sets
        // failReason.
        hero.mp = 10;
        assertTrue(hero.checkCost(slash));
        hero.mp = 9;
        assertFalse(hero.checkCost(slash));
        assertEquals("\u771f\u6c14\u4e0d\u8db3", hero.failReason);
        // The same rule for rage: 49 fails against a cost of 50, and exactly 50 passes.
        hero.rage = 49;
        assertFalse(hero.checkCost(thunder));
        assertEquals("\u6012\u6c14\u4e0d\u8db3", hero.failReason);
        hero.rage = 50;
        assertTrue(hero.checkCost(thunder));
    }

    @Test
    public void fourFullRowsAndThreePairedStatsTakeSixRows() {
        Item item = UnitDataLoader.createItem(0, 0);
        item.mpBonus = 10;
        item.minAtkBonus = 5;
        item.critBonus = 200;
        item.speedBonus = 2;
        item.resistBonus = 5;
        // The label table pairs two stats on row 4, so the paired bonuses take fewer rows than one
        // each.
        assertEquals(6, item.buildRows(7));
        assertEquals("\u4f1a\u5fc3", Item.bonusLabels[4][0]);
        assertEquals("\u901f\u5ea6", Item.bonusLabels[4][1]);
    }

    @Test
    public void aBookOfALowerSkillOfAKnownGroupIsRefused() {
        Hero hero = hero();
        hero.skillIds = new short[] {4}; // 剑气斩二重, the upgrade of 剑气斩 (0)
        Item book = UnitDataLoader.createItem(1, 2);
        // The book is pointed at skill 0, below the known skill 4 of the same group, so canUse
        // refuses it.
        book.skillId = 0;
        assertFalse(hero.canUse(book, false));
        assertEquals("\u4e0d\u53ef\u964d\u7ea7\u5b66\u4e60", hero.failReason);
    }
}
