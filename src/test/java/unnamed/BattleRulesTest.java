package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class BattleRulesTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Image and resource loading need a current MIDlet, but the game itself is not run.
        EmptyMidlet.start();
        // The battle's message bar and panels draw into the canvas buffer, as in the game.
        GameData.canvas = new Collision();
        GameData.screen = GameData.canvas.getGraphics();
    }

    @Before
    public void startBattle() {
        // The engine's fields are static and shared by every test of this class, so each test
        // resets them; the constructor also sets GameEngine.instance, which the group attack
        // reads.
        new GameEngine();
        GameEngine.flags = 0;
        GameEngine.result = 0;
    }

    /** Hits for 200 against its like: 200 * (100 - 10 block - 50 def / 5) / 100 = 160. */
    private static Enemy unit() {
        Enemy unit = new Enemy();
        unit.name = "";
        unit.battleCry = "";
        unit.baseMinAtk = 200;
        unit.baseMaxAtk = 200;
        unit.baseMaxHp = 1000;
        unit.baseMaxRage = 100;
        unit.baseHitRate = 100;
        unit.baseDefRate = 10;
        unit.baseDef = 50;
        unit.armorScale = 5;
        unit.sprite = sprite();
        unit.effectSprite = sprite();
        unit.statusSprite = sprite();
        unit.recalcStats();
        // Set after recalcStats so every unit starts with no rage, which the rage asserts count
        // from.
        unit.rage = 0;
        return unit;
    }

    private static Sprite sprite() {
        Sprite sprite = new Sprite();
        sprite.animation = new Animation();
        sprite.animation.sequences = new short[8][1];
        return sprite;
    }

    /**
     * The hp a hit takes, before the attack's animation spreads it over its hit frames (which
     * needs the whole battle scene drawn).
     */
    private static int lastDamage(BattleUnit unit) throws Exception {
        // The field is private, so it is read by reflection.
        Field field = BattleUnit.class.getDeclaredField("lastDamage");
        field.setAccessible(true);
        return field.getInt(unit);
    }

    @Test
    public void damageIsCutByBlockRateAndDefenceAndNeverHeals() throws Exception {
        Enemy attacker = unit();
        Enemy victim = unit();
        attacker.resolveAttack(victim, 200, false);
        assertEquals(-160, lastDamage(victim));
        victim.curDefRate = 150;
        // A block rate of 150 would turn the hit into a heal: 200 * (100 - 150 - 10) / 100 = -120.
        // It takes 1 hp instead.
        attacker.resolveAttack(victim, 200, false);
        assertEquals(-1, lastDamage(victim));

        // Flag 0x40: a monster always hits, through any dodge, for more than the victim's hp.
        GameEngine.flags = 0x40;
        attacker.hitRate = 0;
        victim.curDodge = 10000;
        attacker.resolveAttack(victim, 200, false);
        // The victim's max hp of 1000 plus 9999.
        assertEquals(-(1000 + 9999), lastDamage(victim));
    }

    @Test
    public void aHitNeedsTheHitRollAndNoDodgeAndGivesBothSidesRage() throws Exception {
        Enemy attacker = unit();
        Enemy victim = unit();
        attacker.hitRate = 0;
        attacker.resolveAttack(victim, 200, false);
        // A missed hit takes nothing and gives no rage.
        assertEquals(0, lastDamage(victim));
        assertEquals(0, attacker.rage);

        // 300 levels give 300 / 3 = 100 on top of a hit rate of 0.
        attacker.level = 300; // every 3 levels above the victim add 1 to the hit rate
        attacker.resolveAttack(victim, 200, false);
        assertEquals(-160, lastDamage(victim));
        // Each hit adds 10 rage to the attacker and to the victim.
        assertEquals(10, attacker.rage);
        assertEquals(10, victim.rage);

        victim.curDodge = 10000; // dodge is rolled out of 10000
        attacker.resolveAttack(victim, 200, false);
        assertEquals(0, lastDamage(victim));
        // A dodged hit gives the victim no more rage: it stays at 10.
        assertEquals(10, victim.rage);
        victim.statusType = 1; // a frozen unit cannot dodge
        attacker.resolveAttack(victim, 200, false);
        assertEquals(-160, lastDamage(victim));
    }

    @Test
    public void aCriticalSkillHitAddsTheMaximumAttackOnce() throws Exception {
        Enemy attacker = unit();
        Enemy victim = unit();
        Item skill = new Item();
        skill.atkPercent = 20;
        skill.atkFlat = 10;
        // A skill's damage roll; a plain attack rolls its crit alike inside performGroupAttack.
        Method apply = BattleUnit.class.getDeclaredMethod("applySkillToAll", new Class[] {Item.class, BattleUnit[].class});
        apply.setAccessible(true);

        attacker.curCrit = 10000; // crit is rolled out of 10000
        apply.invoke(attacker, new Object[] {skill, new BattleUnit[] {victim}});
        // With a crit the max attack is added once: (200 + 200) * 120 / 100 + 10 = 490, then cut
        // to 80 %, giving 392.
        assertEquals(-((200 + 200) * 120 / 100 + 10) * 80 / 100, lastDamage(victim));
        attacker.curCrit = 0;
        apply.invoke(attacker, new Object[] {skill, new BattleUnit[] {victim}});
        // Without a crit: 200 * 120 / 100 + 10 = 250, cut to 80 %, giving 200.
        assertEquals(-(200 * 120 / 100 + 10) * 80 / 100, lastDamage(victim));
    }

    /** A healing skill's hp is applied over its hit frames, so it is only measured up front. */
    @Test
    public void aHealingSkillIsMeasuredUpToFullHpAndNotYetApplied() throws Exception {
        Enemy caster = unit();
        Enemy wounded = unit();
        Enemy nearlyWhole = unit();
        wounded.hp = 500;
        nearlyWhole.hp = 950;
        Item heal = new Item();
        heal.effectType = 1;
        heal.hpFlat = 80;
        heal.hpPercent = 10;
        Method apply = BattleUnit.class.getDeclaredMethod("applySkillToAll", new Class[] {Item.class, BattleUnit[].class});
        apply.setAccessible(true);
        apply.invoke(caster, new Object[] {heal, new BattleUnit[] {wounded, nearlyWhole}});
        // The heal is 80 + 10 % of 1000 = 180, and a positive value means hp gained.
        assertEquals(180, lastDamage(wounded));
        assertEquals(500, wounded.hp);
        // Capped at the missing hp: 1000 - 950 = 50.
        assertEquals(50, lastDamage(nearlyWhole));
        assertEquals(950, nearlyWhole.hp);
    }

    /** A buff replaces the one before it, including a stat the new one does not shift. */
    @Test
    public void aNewBuffDropsTheShiftOfTheOldOne() throws Exception {
        Enemy unit = unit();
        Method buff = BattleUnit.class.getDeclaredMethod("applyBuff", new Class[] {Item.class});
        buff.setAccessible(true);
        Item defence = new Item();
        defence.shiftType = 2;
        defence.shiftTurns = 3;
        defence.shiftPercent = 20;
        Item speed = new Item();
        speed.shiftType = 3;
        speed.shiftTurns = 3;
        speed.shiftFlat = 5;
        buff.invoke(unit, new Object[] {defence});
        // 50 def plus 20 % gives 60.
        assertEquals(60, unit.curDef);
        buff.invoke(unit, new Object[] {speed});
        // The speed buff puts def back to its base of 50.
        assertEquals(50, unit.curDef);
        assertEquals(unit.speed + 5, unit.curSpeed);
    }

    /** In a group attack a victim that dodges leaves the others their whole damage. */
    @Test
    public void aGroupAttackHitsInFullBesideAVictimThatDodges() throws Exception {
        Hero attacker = ItemTest.hero();
        attacker.sprite = sprite();
        attacker.sprite.animation.sequences[1] = new short[] {1 << 10, 1 << 10, 1 << 10, 1 << 10};
        attacker.effectSprite = sprite();
        attacker.statusSprite = sprite();
        attacker.auraSprite = sprite();
        attacker.hitRate = 100;
        attacker.curMinAtk = 100;
        attacker.curMaxAtk = 100;
        // 100 min and max attack with a crit make 200, cut by block and def to 200 * 80 / 100 =
        // 160.
        attacker.curCrit = 10000; // a critical hit, 200, lands over two hit frames
        Enemy hit = unit();
        Enemy dodger = unit();
        dodger.curDodge = 10000;
        hit.auraSprite = sprite();
        dodger.auraSprite = sprite();
        GameEngine.instance.units = new BattleUnit[] {attacker, dodger, hit};
        Field cells = Animation.class.getDeclaredField("cells");
        cells.setAccessible(true);
        for (int i = 0; i < 3; i++) { // on screen, so the popups run out, but with no parts to draw
            GameEngine.instance.units[i].sprite.collidable = true;
            GameEngine.instance.units[i].sprite.active = true;
            cells.set(GameEngine.instance.units[i].sprite.animation, new short[1][0]);
            cells.set(GameEngine.instance.units[i].effectSprite.animation, new short[1][0]);
        }
        GameScreen.blackout = true; // the battle draws with no backdrop loaded
        Method attack = BattleUnit.class.getDeclaredMethod("performGroupAttack", new Class[] {BattleUnit[].class});
        attack.setAccessible(true);
        attack.invoke(attacker, new Object[] {new BattleUnit[] {hit, dodger}});
        // Set back so the tests after this one draw with the backdrop again.
        GameScreen.blackout = false;
        assertEquals(1000 - 160, hit.hp);
        assertEquals(1000, dodger.hp);
    }

    @Test
    public void aFreezeHoldsForItsTurnsAndEachRoundEndsOnceEveryUnitHasActed() {
        Enemy a = unit();
        Enemy b = unit();
        Enemy dead = unit();
        CavalryUnit team = new CavalryUnit(0);
        team.units = new BattleUnit[] {a, b, dead};
        CavalryUnit other = new CavalryUnit(1);
        team.init(GameEngine.formationWide, other);

        dead.curFreezeRes = 100;
        // A freeze resistance of 100 blocks the freeze, and the unit keeps its status.
        assertFalse(dead.applyStatus(1, (short) 2, 100));
        assertEquals(0, dead.statusType);
        // Marked dead after its failed freeze, so the round passes over it: its actionDone stays
        // false.
        dead.alive = false;
        assertTrue(a.applyStatus(1, (short) 2, 100));
        // a is frozen for 2 turns and b for 3.
        assertTrue(b.applyStatus(1, (short) 3, 100));

        // Frozen units skip their action, but each still counts down once a round.
        team.takeTurn(other, true);
        assertEquals(1, team.turn);
        assertEquals(1, a.statusTurns);
        assertEquals(2, b.statusTurns);
        assertTrue(a.actionDone && b.actionDone);
        assertFalse(dead.actionDone);

        team.takeTurn(other, true);
        assertEquals(2, team.turn);
        // At 0 turns left the freeze ends and its status sprite is hidden.
        assertEquals(0, a.statusType);
        assertFalse(a.statusSprite.active);
        assertEquals(1, b.statusType);
        assertEquals(1, b.statusTurns);
    }

    /**
     * The flee check and the gold and destiny penalty read the party's own average (its heroes'
     * speed, PlayerParty.computeAverageLevel), not the level average that an enemy team keeps.
     */
    @Test
    public void thePartyKeepsItsOwnAverage() {
        BattleUnit[] heroes = {ItemTest.hero(), ItemTest.hero()};
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].sprite = sprite();
            heroes[i].effectSprite = sprite();
            heroes[i].statusSprite = sprite();
        }
        heroes[0].level = 5;
        heroes[0].baseSpeed = 4;
        heroes[1].baseSpeed = 10;
        PlayerParty party = new PlayerParty();
        party.units = heroes;
        party.init(GameEngine.formationMain, new CavalryUnit(0));
        // The average of the speeds, (4 + 10) / 2 = 7. The level of 5 plays no part.
        assertEquals(7, party.averageLevel);
    }

    @Test
    public void levelUpSpendsEachLevelsExperienceAndCarriesTheRest() throws Exception {
        final Hero hero = ItemTest.hero();
        hero.tier = 2; // learns no skill at levels 2 and 3

        // 20 experience is short of the first level, so it is only kept.
        hero.levelUp(20, false);
        assertEquals(1, hero.level);
        assertEquals(20, hero.expReward);

        // The level-up list and the stat panel each wait for a confirm.
        Thread thread = new Thread() {
            public void run() {
                hero.levelUp(80, false);
            }
        };
        thread.start();
        long end = System.currentTimeMillis() + 15000;
        while (thread.isAlive() && System.currentTimeMillis() < end) {
            GameData.canvas.keyPressed(Player.LEFT_SOFT);
            Thread.sleep(150);
            GameData.canvas.keyReleased(Player.LEFT_SOFT);
            Thread.sleep(150);
        }
        assertFalse("the level-up screens did not close", thread.isAlive());
        assertEquals(3, hero.level);
        // 20 + 80 = 100 experience, less what levels 2 and 3 cost.
        assertEquals(100 - GameData.expTable[1] - GameData.expTable[2], hero.expReward);
    }
}
