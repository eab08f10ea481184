package unnamed;

import java.util.Vector;

/**
 * One side of a battle: the party (PlayerParty) or an enemy team (CavalryUnit). It holds the
 * side's units, places them on the field, runs the side's rounds and picks targets among them.
 */
public abstract class GameBoard {
    /** Team id of an enemy team; -1 for the party. */
    public short teamId;
    public short mapHeight;
    public short unitCount;
    /** Enemy type ids, or the hero ids 0 to 3 for the party. */
    public short[] unitTypes;
    public short[] tileIds;
    public BattleUnit[] units;
    /** Rounds this side has started in the current battle. */
    public int turn;
    public int selected;
    /** Average level of the units, set by init through computeAverageLevel. */
    public int averageLevel;
    /** Set when the side has left the battle. */
    public boolean finished;

    /**
     * Places the units on the formation slots and prepares them for the battle. Each formation
     * entry gives x and y as percentages of the 240x320 battle view at the default camera, so
     * entries below 50 stand on the left half. The slot number becomes the unit's formationSlot,
     * which the target picker sorts by.
     */
    public void init(int[][] formation, GameBoard opponent) {
        // A side can be set up for another battle; these start fresh each time.
        this.turn = 0;
        this.finished = false;
        for (int i = 0; i < this.units.length; i++) {
            BattleUnit unit = this.units[i];
            // release clears these links again after the battle.
            unit.allies = this;
            unit.enemies = opponent;
            unit.formationSlot = i;
            // The left side faces the right side; focusUnit and placeForBattle rely on this.
            unit.onLeftSide = formation[i][0] < 50;
            // x 25 gives GameEngine.offsetMax + 60, and y 50 gives 40 + 160 = 200. The division
            // truncates, so x 33 gives 79.
            unit.posX = (short)(GameEngine.offsetMax + formation[i][0] * 240 / 100);
            unit.posY = (short)(40 + formation[i][1] * 320 / 100);
            unit.sprite.solid = unit.flipped;
            unit.actionDone = false;
            unit.attacking = false;
            unit.recalcStats();
            unit.setPosition(unit.posX, unit.posY);
            unit.playAnimation(0);
        }
        this.computeAverageLevel();
    }

    /**
     * The units' average level; the party (PlayerParty) computes its own average instead.
     */
    public void computeAverageLevel() {
        int levels = 0;
        for (int i = 0; i < this.units.length; i++) {
            levels += this.units[i].level;
        }
        // A side with no units keeps its previous averageLevel instead of dividing by zero.
        if (this.units.length > 0) {
            this.averageLevel = levels / this.units.length;
        }
    }

    /**
     * Runs one round of this side. Every unit starts its turn, then units act one at a time
     * until each has acted or the battle result is set. The player picks the next unit through
     * createUnit; in auto mode the fastest unit that has not acted goes next.
     */
    public void takeTurn(GameBoard opponent, boolean auto) {
        // Counted before any unit acts, so turn is 1 during the first round.
        ++this.turn;
        for (int i = 0; i < this.units.length; i++) {
            this.units[i].startTurn();
        }

        while (GameEngine.result == 0) {
            BattleUnit actor;
            if (auto) {
                actor = null;
                for (int i = 0; i < this.units.length; i++) {
                    BattleUnit unit = this.units[i];
                    // The comparison is strict, so among equally fast units the one earlier in
                    // units goes first. Only units passing isActionAllowed(2) are picked.
                    if (!unit.actionDone && unit.isActionAllowed(2) && (actor == null || unit.curSpeed > actor.curSpeed)) {
                        actor = unit;
                    }
                }
            } else {
                actor = this.createUnit(2);
            }

            // When no unit is left to act, the round ends, even with the battle still undecided.
            if (actor == null) {
                return;
            }

            // 0 means the action was cancelled, so the unit may be picked again.
            if (actor.takeTurn(auto) != 0) {
                actor.actionDone = true;
            }
        }
    }

    /**
     * Lets the player pick the next unit to act among those allowed by flags; null when none is
     * left.
     */
    public abstract BattleUnit createUnit(int flags);

    public int countActive() {
        int count = 0;
        for (int i = 0; i < this.units.length; i++) {
            if (this.units[i].alive) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Picks up to count different units at random among those allowed by flags (see
     * BattleUnit.isActionAllowed). The result is empty when no unit qualifies.
     */
    public BattleUnit[] pickRandom(int flags, BattleUnit from, int count) {
        // listUnits builds a new array on each call, so the swaps below leave units untouched.
        BattleUnit[] candidates = this.listUnits(flags);
        BattleUnit[] picked = new BattleUnit[Math.min(count, candidates.length)];
        for (int i = 0; i < picked.length; i++) {
            // Each draw starts at position i, and the drawn slot takes candidates[i], so a unit
            // already picked is never drawn again. A count above the number of candidates gives
            // all of them, shuffled.
            int k = MathUtil.randomRange(i, candidates.length - 1);
            picked[i] = candidates[k];
            candidates[k] = candidates[i];
        }
        return picked;
    }

    /**
     * Lets the player choose up to count units among those allowed by flags. Returns null when
     * the choice is cancelled.
     */
    public BattleUnit[] findNearbyUnits(int flags, BattleUnit from, int count) {
        return GameMenu.selectTargets(from, this.listUnits(flags), count, true);
    }

    private BattleUnit[] listUnits(int flags) {
        Vector list = new Vector(this.units.length);
        for (int i = 0; i < this.units.length; i++) {
            if (this.units[i].isActionAllowed(flags)) {
                list.addElement(this.units[i]);
            }
        }
        BattleUnit[] result = new BattleUnit[list.size()];
        list.copyInto(result);
        return result;
    }

    /**
     * Revives and fully heals every unit and clears its status. It does not touch the sprites,
     * so it may run outside a battle.
     */
    public void refresh() {
        // A side that has no units yet is left alone.
        if (this.units == null) {
            return;
        }
        for (int i = 0; i < this.units.length; i++) {
            this.units[i].recalcStats();
            this.units[i].resetTurn();
        }
    }

    /**
     * Drops what the battle gave the units: their sprites and their links to the two sides. The
     * units themselves stay, since the party's heroes outlive the battle.
     */
    public void release() {
        for (int i = 0; i < this.units.length; i++) {
            BattleUnit unit = this.units[i];
            if (unit.sprite != null) {
                unit.sprite.release();
            }
            if (unit.effectSprite != null) {
                unit.effectSprite.release();
            }
            if (unit.auraSprite != null) {
                unit.auraSprite.release();
            }
            if (unit.statusSprite != null) {
                unit.statusSprite.release();
            }
            unit.sprite = null;
            unit.effectSprite = null;
            unit.auraSprite = null;
            unit.statusSprite = null;
            unit.allies = null;
            unit.enemies = null;
        }
    }

    /**
     * Kills every living unit at once, as the one-hit special does; each death is reported like
     * a normal one, so the party still gets its rewards.
     */
    public void killAll() {
        for (int i = 0; i < this.units.length; i++) {
            BattleUnit unit = this.units[i];
            // Only living units are set to 0 and reported, so a unit already dead is not reported
            // again.
            if (unit.alive) {
                unit.hp = 0;
                unit.checkDefeated(null);
            }
        }
    }
}
