package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Battles from the map, from New game: the wandering monster of map 1 (team 0: 野狼, 山猪), then on
 * map 2 the 陪练's scripted battle, which the party fights on its own (team 66: a lone 野狼), and
 * the 武师's (team 1: 山猪, 毒蛇). In battle the player picks who acts, then on the command wheel
 * skill (left), attack (centre), item (right), shop (down) or the special (up).
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {

    static Hero hero(int tier) {
        return GameData.party.members[tier];
    }

    static BattleUnit enemy(int slot) {
        return GameEngine.instance.enemyTeam.units[slot];
    }

    /** Waits for the "who acts" picker, or for the battle's end when end is true. */
    static boolean waitForPicker(boolean end) throws InterruptedException {
        // Gives up after three Player.TIMEOUT spans, and the assert below then fails the test.
        long until = System.currentTimeMillis() + 3 * Player.TIMEOUT;
        while (!(Player.onScreen("PlayerParty.createUnit") && Player.onScreen("selectTargets"))) {
            // The battle's end counts only when end is set; otherwise the loop keeps waiting and
            // fails on time.
            if (end && Player.onScreen("finishBattle")) {
                return false;
            }
            assertTrue("no battle screen came", System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
        return true;
    }

    /** Confirms the battle's end screens (experience, level-ups, rewards) until the map is back. */
    static void closeTheBattle() throws InterruptedException {
        Player.confirmWhile("GameEngine.runBattle");
    }

    /**
     * Picks an entry of the command wheel: up, then down, lands on the centre (attack) from any
     * entry the hero used last; then the given direction (0 for the centre) and confirm.
     */
    static void command(int gameAction) throws InterruptedException {
        Player.waitForScreen("chooseSkillLevel");
        Player.action(Canvas.UP);
        Player.action(Canvas.DOWN);
        if (gameAction != 0) {
            Player.action(gameAction);
        }
        Player.confirm();
    }

    /** Every hero attacks the first enemy until the battle is won; then its screens are closed. */
    static void winTheBattle() throws InterruptedException {
        while (waitForPicker(true)) {
            Player.confirm();
            command(0);
            Player.waitForScreen("findNearbyUnits");
            Player.confirm();
        }
        closeTheBattle();
    }

    /** Every attack of this battle lands, so a test can see who was hit. */
    static void sureHits() {
        BattleUnit[] units = GameEngine.instance.units;
        for (int i = 0; i < units.length; i++) {
            units[i].hitRate = 100;
            units[i].curDodge = 0;
        }
    }

    static void walk(int gameAction, int frames) throws InterruptedException {
        if (frames > 0) {
            Player.hold(Player.key(gameAction), frames);
        }
    }

    /** Holds fire for two frames, as the map reads it, next to an NPC. */
    static void talk() throws InterruptedException {
        Player.hold(Player.key(Canvas.FIRE), 2);
    }

    /** From the main menu: New game, the intro, and down to the monster's row. */
    static void newGame() throws InterruptedException {
        Player.confirm();
        Player.waitForScreen("showDialog");
        Player.confirm();
        Player.confirm();
        walk(Canvas.DOWN, 11);
    }

    /** Right to the monster's column, then down until it touches the hero and fights. */
    static void toTheMonster() throws InterruptedException {
        walk(Canvas.RIGHT, 12);
        // Steps down one frame at a time, at most 12 times, and stops early once hold returns
        // false.
        for (int i = 0; i < 12 && Player.hold(Player.key(Canvas.DOWN), 1, "GameEngine.runBattle", false); i++) {
        }
        waitForPicker(false);
    }

    @Test
    public void a_touchingTheWanderingMonsterStartsItsBattle() throws Exception {
        // Tests run in name order, and each one continues from the game state the one before it
        // left, so this one starts the game.
        Player.start();
        newGame();
        toTheMonster();
        assertEquals(0, GameEngine.teamId);
        assertEquals(2, GameEngine.instance.enemyTeam.units.length);
        assertEquals(3, GameEngine.instance.ownTeam.units.length);
    }

    @Test
    public void b_theChosenHeroAttacksTheChosenTarget() throws Exception {
        sureHits();
        Player.confirm();
        command(0);
        Player.waitForScreen("findNearbyUnits");
        // Up moves the target from the first enemy to the second, as the asserts below check.
        Player.action(Canvas.UP);
        Player.confirm();
        waitForPicker(false);
        assertTrue(hero(0).actionDone);
        assertEquals(enemy(0).maxHp, enemy(0).hp);
        assertTrue(enemy(1).hp < enemy(1).maxHp);
    }

    @Test
    public void c_aSkillCostsItsMana() throws Exception {
        Hero caster = hero(1);
        int mp = caster.mp;
        Item skill = UnitDataLoader.createItem(2, caster.skillIds[0]);
        Player.confirm();
        command(Canvas.LEFT);
        Player.waitForScreen("selectEquipSlot");
        Player.confirm();
        Player.waitForScreen("findNearbyUnits");
        Player.confirm();
        waitForPicker(false);
        assertTrue(caster.actionDone);
        // The cost is added, not subtracted, so mpCostFlat holds a negative change to mp.
        assertEquals(mp + skill.mpCostFlat, caster.mp);
    }

    @Test
    public void d_aRageSkillIsRefusedBeforeTheRageIsUp() throws Exception {
        // 石磊's one skill, 天雷诀, costs 50 rage; a hero starts with none.
        Player.confirm();
        command(Canvas.LEFT);
        Player.waitForScreen("selectEquipSlot");
        Player.confirm();
        Player.dismissMessage();
        assertEquals("\u6012\u6c14\u4e0d\u8db3", hero(2).failReason); // 怒气不足
        Player.back();                                  // the skill list
        Player.waitForScreen("chooseSkillLevel");
        Player.back();                                  // the command wheel: he has not acted
        waitForPicker(false);
        assertFalse(hero(2).actionDone);
    }

    /**
     * Name order runs d_aRageSkill... before this test, because 'R' sorts before 'n'.
     */
    @Test
    public void d_anItemIsUsedUp() throws Exception {
        int potions = GameData.party.getCount(1, 0);
        Player.confirm();
        command(Canvas.RIGHT);
        Player.waitForScreen("selectItemFromList");
        Player.confirm();
        Player.waitForScreen("findNearbyUnits");
        Player.confirm();
        assertEquals(potions - 1, GameData.party.getCount(1, 0));
    }

    @Test
    public void e_theEnemiesActWhenTheHeroesHaveActed() throws Exception {
        waitForPicker(false);
        // By now the enemies have had one turn and the heroes are on their second.
        assertEquals(1, GameEngine.instance.enemyTeam.turn);
        assertEquals(2, GameEngine.instance.ownTeam.turn);
        int hp = 0;
        int maxHp = 0;
        for (int i = 0; i < 3; i++) {
            hp += hero(i).hp;
            maxHp += hero(i).maxHp;
        }
        assertTrue(hp < maxHp);
    }

    @Test
    public void f_aWinPaysExperienceGoldDestinyAndDropsAndLevelsUp() throws Exception {
        for (int i = 0; i < 2; i++) {
            Enemy enemy = (Enemy) enemy(i);
            enemy.passiveIds = new short[] {100}; // item drop chance
            enemy.counterIds = new short[] {100}; // equipment drop chance
        }
        // This is one point short of the experience for levels 2 and 3 together; the battle's own
        // pay makes up the rest, so the hero ends at level 3.
        hero(0).expReward = GameData.expTable[1] + GameData.expTable[2] - 1;
        int gold = GameData.party.getGold();
        int destiny = GameData.party.getDestiny();
        int potions = GameData.party.getCount(1, 0);
        int ores = GameData.party.getCount(1, 4);
        int boots = GameData.party.getCount(0, 3);
        int helmets = GameData.party.getCount(0, 0);

        winTheBattle();
        assertEquals(1, GameEngine.result);
        assertEquals(1, GameData.wins);
        assertEquals(3, hero(0).level);
        // Level 3 teaches 回春术 (1), which upgrades nothing: 剑气斩 (0) stays.
        assertTrue(MathUtil.containsId(0, hero(0).skillIds) && MathUtil.containsId(1, hero(0).skillIds));
        assertTrue(hero(1).expReward > 0 && hero(2).expReward > 0);
        assertTrue(GameData.party.getGold() > gold);
        assertTrue(GameData.party.getDestiny() > destiny);
        assertEquals(potions + 1, GameData.party.getCount(1, 0));
        assertEquals(ores + 1, GameData.party.getCount(1, 4));
        assertEquals(boots + 1, GameData.party.getCount(0, 3));
        assertEquals(helmets + 1, GameData.party.getCount(0, 0));
        assertEquals(1, GameData.mapId);
    }

    @Test
    public void g_anAutoBattleIsFoughtByThePartyAlone() throws Exception {
        // To the east warp (y 128-175), then on map 2 east until the 陪练 at (208,152) stops the hero.
        int dy = 152 - Player.hero().posY;
        // The hero moves 8 px a frame, so from posY 64 this walks 88 / 8 = 11 frames down.
        walk(dy > 0 ? Canvas.DOWN : Canvas.UP, Math.abs(dy) / 8);
        // Up to 20 steps right, stopping once the warp has loaded map 2.
        for (int i = 0; i < 20 && GameData.mapId != 2; i++) {
            Player.action(Canvas.RIGHT);
        }
        walk(Canvas.RIGHT, 22);
        talk();
        Player.waitForScreen("showDialog");
        assertEquals(66, GameEngine.teamId);
        // The game polls no key until the battle's end, which must come within Player.TIMEOUT.
        sureHits();
        Player.confirm();
        // No picker waits for the player: the battle runs to its end by itself.
        assertFalse(waitForPicker(true));
        closeTheBattle();
        assertEquals(1, GameData.globals[11]);
        assertEquals(2, GameData.wins);
    }

    @Test
    public void h_theMastersScriptStartsHisBattle() throws Exception {
        walk(Canvas.LEFT, 19);
        walk(Canvas.UP, 12);
        talk();
        Player.waitForScreen("showDialog");
        assertTrue(Player.onScreen("GameEngine.runBattle"));
        assertEquals(1, GameEngine.teamId);
        Player.confirm();
        waitForPicker(false);
    }

    @Test
    public void i_theOneHitSpecialWaitsForAPaidPurchase() throws Exception {
        // The intro set the chapter that opens the special (11) and turned the purchases on.
        for (int paid = 0; paid < 2; paid++) {
            // Unpaid first, then paid; both tries are made in the same battle.
            Menu.setPaid(paid == 1);
            waitForPicker(false);
            Player.confirm();
            command(Canvas.UP);
            Player.waitForScreen("drawDialogBox");
            Player.confirm();
            if (paid == 0) {
                Player.dismissMessage();        // nothing was bought
                Player.waitForScreen("chooseSkillLevel");
                assertEquals(0, GameData.menu.purchaseCounts[5]);
                assertEquals(2, GameEngine.instance.enemyTeam.countActive());
                // Back to the picker, since the hero has not acted.
                Player.back();
            }
        }
        // Reset so that the later tests run unpaid.
        Menu.setPaid(false);
        closeTheBattle();
        assertEquals(1, GameData.menu.purchaseCounts[5]);
        assertEquals(1, GameData.globals[11]);
        assertEquals(3, GameData.wins);
    }

    @Test
    public void j_theFleeItemEndsTheBattleWhereFleeingIsAllowed() throws Exception {
        int gold = GameData.party.getGold();
        int charms = GameData.party.getCount(1, 5);
        talk();
        Player.waitForScreen("showDialog");
        Player.confirm();
        waitForPicker(false);
        // The in-battle shop (down on the wheel) sells 金创药, 还魂丹 and the flee item 遁地符.
        Player.confirm();
        command(Canvas.DOWN);
        Player.waitForScreen("runEquipEditor");
        // Two steps right select the third of the shop's items, 遁地符.
        Player.action(Canvas.RIGHT);
        Player.action(Canvas.RIGHT);
        Player.confirm();
        Player.waitForScreen("buyOrSellItem");
        Player.confirm();
        Player.dismissMessage();
        Player.back();
        assertEquals(charms + 1, GameData.party.getCount(1, 5));
        assertEquals(gold - UnitDataLoader.createItem(1, 5).cost, GameData.party.getGold());

        // Right on the wheel: the items, in the order the party holds them.
        Item[] items = Hero.findItems(new int[] {0, 2}, true);
        int charm = 0;
        // Finds the index of 遁地符 in the wheel's item list, so the loop below can step right that
        // many times.
        while (items[charm].itemId != 5) {
            charm++;
        }
        GameEngine.flags |= 4; // as a battle that forbids fleeing
        for (int allowed = 0; allowed < 2; allowed++) {
            command(Canvas.RIGHT);
            Player.waitForScreen("selectItemFromList");
            for (int i = 0; i < charm; i++) {
                Player.action(Canvas.RIGHT);
            }
            Player.confirm();
            if (allowed == 0) {
                Player.dismissMessage();
                assertEquals(charms + 1, GameData.party.getCount(1, 5));
                // Clears the bit so that the second round may flee.
                GameEngine.flags &= ~4;
            }
        }
        closeTheBattle();
        assertEquals(3, GameData.globals[11]);
        assertEquals(1, GameData.fleeCount);
        assertEquals(charms, GameData.party.getCount(1, 5));
    }

    @Test
    public void k_aPlainAttacksCritAddsTheMaximumAttackAndLandsInFull() throws Exception {
        talk();
        Player.waitForScreen("showDialog");
        Player.confirm();
        waitForPicker(false);
        sureHits();
        Hero attacker = hero(0);
        attacker.curCrit = 10000; // crit is rolled out of 10000
        attacker.curMinAtk = 20;
        attacker.curMaxAtk = 20;
        BattleUnit victim = enemy(0);
        Player.confirm();
        command(0);
        Player.waitForScreen("findNearbyUnits");
        Player.confirm();
        waitForPicker(true);
        // The crit's damage is spread over the attack's two hit frames; all of it lands.
        int damage = (20 + 20) * (100 - victim.curDefRate - victim.curDef / victim.armorScale) / 100;
        // With curDefRate 10, curDef 20 and armorScale 2 the hit takes 40 * 80 / 100 = 32 hp, and
        // integer division drops any fraction.
        assertEquals(victim.maxHp - damage, victim.hp);
    }
}
