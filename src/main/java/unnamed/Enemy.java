/*
 * A battle unit that acts without player input. load reads its rewards, skill rolls and id lists
 * from a unit record, and the copy constructor clones a loaded template for each battle slot.
 * chooseAction picks its move at random and chooseSkill hands back the skill it picked.
 * checkDefeated handles its death and the party's reward. Flag 64 in GameEngine.flags raises its
 * attack on load and lets its last skill win without a roll.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Enemy extends BattleUnit {
   /**
    * Set by chooseAction when it picks a skill and read back by chooseSkill.
    */
   public short skillId;
   public int goldReward;
   public short skillChance;
   public short[] buffIds;
   public short[] debuffIds;
   public short[] passiveIds;
   public short[] counterIds;
   public short[] skillChances;
   public short dropRate;
   public short destinyReward;

   public Enemy() {
      this.skillId = 0;
   }

   /**
    * skillId is not copied here, so each copy holds 0 until chooseAction sets it.
    */
   public Enemy(Enemy template) {
      super(template);
      this.goldReward = template.goldReward;
      this.skillChance = template.skillChance;
      this.buffIds = MathUtil.copyShorts(template.buffIds);
      this.passiveIds = MathUtil.copyShorts(template.passiveIds);
      this.debuffIds = MathUtil.copyShorts(template.debuffIds);
      this.counterIds = MathUtil.copyShorts(template.counterIds);
      this.skillChances = MathUtil.copyShorts(template.skillChances);
      this.dropRate = template.dropRate;
      this.destinyReward = template.destinyReward;
   }

   /**
    * Returns false while hp is above 0. At 0 or below it marks the unit dead, hides its sprite,
    * plays effect 6, clears its status and returns true. It reads GameEngine.instance, so it needs
    * a battle in progress.
    */
   public boolean checkDefeated(BattleUnit attacker) {
      if (this.hp > 0) {
         return false;
      } else {
         // If formationSlot matches the engine's current turn, that turn is reset to 0.
         if (this.formationSlot == GameEngine.instance.turn) {
            GameEngine.instance.turn = 0;
         }

         this.alive = false;
         if (this.sprite != null) {
            this.sprite.setActive(false);
         }

         this.setEffectAnim(6);
         this.clearStatus();
         // Rewards are granted only when this unit's opposing team is the party. The killer is
         // passed on only if it is a Hero; any other attacker passes null.
         if (this.enemies == GameData.party) {
            if (attacker instanceof Hero) {
               GameData.party.grantBattleReward(this, (Hero)attacker);
            } else {
               GameData.party.grantBattleReward(this, null);
            }
         }

         return true;
      }
   }

   public void load(DataInputStream stream) {
      super.load(stream);
      // Flag 64 multiplies both attack bounds by 10, so a 12 to 20 range loads as 120 to 200.
      if ((GameEngine.flags & 64) != 0) {
         this.baseMaxAtk *= 10;
         this.baseMinAtk *= 10;
      }

      // The MP and rage caps are fixed at 999999999 whatever the record holds, and updateStats
      // then fills both pools to them.
      this.baseMaxMp = 999999999;
      this.baseMaxRage = 999999999;

      // Reads must follow the record order: goldReward, skillChance, five counted arrays, destinyReward,
      // dropRate, then one short that is discarded. An IOException leaves the remaining fields as
      // they were.
      try {
         this.goldReward = stream.readShort();
         this.skillChance = stream.readShort();
         this.buffIds = new short[stream.readShort()];

         int i;
         for(i = 0; i < this.buffIds.length; ++i) {
            this.buffIds[i] = stream.readShort();
         }

         this.passiveIds = new short[stream.readShort()];

         for(i = 0; i < this.passiveIds.length; ++i) {
            this.passiveIds[i] = stream.readShort();
         }

         this.debuffIds = new short[stream.readShort()];

         for(i = 0; i < this.debuffIds.length; ++i) {
            this.debuffIds[i] = stream.readShort();
         }

         this.counterIds = new short[stream.readShort()];

         for(i = 0; i < this.counterIds.length; ++i) {
            this.counterIds[i] = stream.readShort();
         }

         this.skillChances = new short[stream.readShort()];

         for(i = 0; i < this.skillChances.length; ++i) {
            this.skillChances[i] = stream.readShort();
         }

         this.destinyReward = stream.readShort();
         this.dropRate = stream.readShort();
         stream.readShort();
      } catch (IOException e) {
      }

   }

   /**
    * Runs super.updateStats first so the maxima are current, then refills hp, mp and rage to them.
    */
   public void updateStats() {
      super.updateStats();
      this.hp = this.maxHp;
      this.mp = this.maxMp;
      this.rage = this.maxRage;
   }

   /**
    * Returns 1 to use the skill now stored in skillId and 2 otherwise; it also returns 2 when auto
    * is false or statusType is 3. One roll against skillChance gates all skills. Then each entry
    * of skillChances gets its own roll in order, and the first skill that wins its roll and passes
    * checkCost is chosen. skillIds must be at least as long as skillChances.
    */
   public int chooseAction(boolean auto) {
      Item skill;
      if (auto) {
         if (this.statusType == 3) {
            return 2;
         }

         if (MathUtil.nextRandom(99) < this.skillChance && this.skillIds.length > 0) {
            for(int i = 0; i < this.skillChances.length; ++i) {
               skill = UnitDataLoader.createItem(2, this.skillIds[i]);
               skill.maxHp = 0;
               // With flag 64 the last entry needs only checkCost. For skillChances {30, 50}, once
               // the skillChance roll passes, the second skill is taken whenever the first fails
               // its roll or cost, as long as the second passes its own cost check.
               if ((MathUtil.nextRandom(99) < this.skillChances[i] || (GameEngine.flags & 64) != 0 && i + 1 == this.skillChances.length) && this.checkCost(skill)) {
                  this.skillId = this.skillIds[i];
                  return 1;
               }
            }
         }
      }

      return 2;
   }

   /**
    * Negative values are ignored. 0 and 3 both play animation 0 with the fourth flag set, 1 plays
    * animation 3, 5 plays 0 without that flag, and any other number is played as given.
    * pendingAnim then takes the sprite's frame index.
    */
   public void playAnimation(int anim) {
      if (anim >= 0) {
         switch(anim) {
         case 0:
         case 3:
            this.sprite.reset(0, true, false, true, false, this.sprite.posX, this.sprite.posY);
            break;
         case 1:
            this.sprite.reset(3, true, false, false, false, this.sprite.posX, this.sprite.posY);
            break;
         case 5:
            this.sprite.reset(0, true, false, false, false, this.sprite.posX, this.sprite.posY);
            break;
         default:
            this.sprite.reset(anim, true, false, false, false, this.sprite.posX, this.sprite.posY);
         }

         this.pendingAnim = this.sprite.frameIndex;
      }
   }

   public Item chooseSkill(boolean auto) {
      return UnitDataLoader.createItem(2, this.skillId);
   }

   /**
    * Enemies never use items, so this always returns null.
    */
   public Item chooseItem(boolean auto) {
      return null;
   }
}
