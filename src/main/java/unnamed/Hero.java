/*
 * Models a playable hero on top of BattleUnit: per-level stat growth, permanent bonuses, equipment
 * slots tied to the party inventory, and a growable skill list. load reads the hero's template
 * (base values and growth rates) and must run before loadDetails, which restores a record written
 * by save in exactly the same field order and then applies growth up to the saved level. Current
 * stats are rebuilt by resetStats from base values, bonuses, equipped items and passive skills.
 * levelUp, the equip methods and useItem change the underlying state and then recalculate. canUse
 * and learnSkill leave their refusal or result text in failReason for the menus to show.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Hero extends BattleUnit {

   /**
    * Permanent stat additions that save writes and loadDetails restores; resetStats adds them
    * right after the superclass base values.
    */
   public short bonusMaxHp = 0;
   public short bonusMaxMp = 0;
   public short bonusMaxRage = 0;
   public short bonusMinAtk = 0;
   public short bonusMaxAtk = 0;
   public short bonusDef = 0;
   public short bonusDodge = 0;
   public short bonusCrit = 0;
   /**
    * Stored as the last field of the save record and restored by loadDetails.
    */
   boolean flag;
   public short bonusSpeed = 0;
   public int reserved;
   /**
    * Reset to 0 by resetTurn.
    */
   public int turnCount = 0;
   /**
    * Item id per slot, -1 when empty. A slot's index equals the kind of item it holds (equipItem
    * and getEquipAt use item.kind). refreshSetBonus writes the set bonus id into the last slot.
    * load sizes this to 6 and loadDetails replaces it with the saved length.
    */
   private short[] equipSlots;
   /**
    * Kept between calls so the manual menu in chooseAction opens on the previous choice.
    */
   int lastChoice = 2;
   /**
    * Compared with item.requiredFaction - 1 in canUse.
    */
   private short faction;
   // per-level growth of the base stats
   private short growthMaxHp;
   private short growthMaxMp;
   private short growthMaxRage;
   private short growthMinAtk;
   private short growthMaxAtk;
   private short growthDef;
   private short growthDodge;
   private short growthCrit;

   /**
    * Only hp decides defeat. At 0 or below the hero is marked dead, plays animation 4 (the one
    * playAnimation forces for dead units) and has its status cleared. The argument is not read.
    */
   public boolean checkDefeated(BattleUnit u) {
		if (this.hp > 0) {
			return false;
		} else {
			this.alive = false;
			this.playAnimation(4);
			this.clearStatus();
			return true;
		}
	}

   /**
    * Does nothing for a dead hero or one already at the last expTable index. Otherwise gained exp
    * is added, and the loop below spends it one level at a time, learning each level's skill from
    * skillTable. Afterwards the stat gains are shown as new minus old getStats values, and a tier
    * 0 hero may get a one-off level warning.
    */
   public void levelUp(int exp, boolean showUI) {
      if(this.alive && this.level < GameData.expTable.length - 1) {
         this.expReward += exp;
         StringBuffer sb = new StringBuffer();
         int[] oldStats = this.getStats();
         short oldLevel = this.level;

         // Each pass spends one level's threshold. Suppose level 5 with expTable[5] = 100 and
         // expTable[6] = 200: expReward 230 becomes 130 at level 6, and the loop stops because 130
         // < 200.
         while(this.expReward >= GameData.expTable[this.level]) {
            // At the level cap, requestPurchase(9) is tried first. If it raises maxLevel, the loop
            // re-checks the same threshold; if not, a limit message is shown and the loop ends
            // with the exp kept.
            if(this.level >= GameData.maxLevel) {
               GameData.requestPurchase(9);
               if(this.level < GameData.maxLevel) {
                  continue;
               }

               GameMenu.showMessageTimed("等级限制无法升级", 0);
            } else {
               this.expReward -= GameData.expTable[this.level];
               ++this.level;
               if(this.level < GameData.expTable.length - 1) {
                  this.applyGrowth(1);
                  this.recalcStats();
                  this.resetTurn();
                  // skillTable is indexed by tier and the new level; -1 means no skill at that
                  // level. learnSkill's failReason text is collected for the level-up message,
                  // separated by '|'.
                  short skillId = GameData.skillTable[this.tier][this.level];
                  if(skillId != -1) {
                     this.learnSkill(skillId);
                     sb.append(this.failReason);
                     sb.append('|');
                  }
                  continue;
               }

               // Reaching the last table index skips growth, and expReward is pinned to the last
               // table entry, which the guard at the top then treats as the end.
               this.expReward = GameData.expTable[GameData.expTable.length - 1];
            }
            break;
         }

         if(this.level > oldLevel) {
            GameMenu.showInfoList((new StringBuffer()).append(this.name).append("升级了").toString(), (new StringBuffer()).append(oldLevel).append("级->").append(this.level).append("级|").append(sb.toString()).toString(), true);
            if(showUI) {
               GameMenu.repeatDraw(1);
            }

            int[] newStats = this.getStats();

            for(int i = 0; i < newStats.length; ++i) {
               newStats[i] -= oldStats[i];
            }

            GameMenu.showCharacterStats(this, newStats, true, false);
         }

         // The warning text is shown only when getLevelWarning returns a non-empty string.
         if(this.tier == 0) {
            String warnMsg = getLevelWarning(this.level);
            if(!warnMsg.equals("")) {
               GameMenu.showMessageTimed(warnMsg, 5);
            }
         }

         if(showUI) {
            GameMenu.repeatDraw(1);
         }

      }
   }

   public int getFaction() {
      return this.faction;
   }

   /**
    * Returns each band's warning (10-19, 20-29, ... 50-59) only the first time a level in that
    * band is passed in, because warnFlags records that it was given. Below 10, at 60 or above, or
    * once flagged, the result is "".
    */
   public static String getLevelWarning(int level) {
      String s = "";
      System.out.println("level == "+level);
      
      if (level >= 10 && level < 20 && GameData.warnFlags[0] == 0) {
          s = s + GameData.levelWarnings[0];
          System.out.println(GameData.levelWarnings[0] + "levelUpwarn调用了！！！");
          System.out.println("====="+s);
          GameData.warnFlags[0] = 1;
       } else if (level >= 20 && level < 30) {
          if (GameData.warnFlags[1] == 0) {
             s = s + GameData.levelWarnings[1];
             GameData.warnFlags[1] = 1;
          }
       } else if (level >= 30 && level < 40) {
          if (GameData.warnFlags[2] == 0) {
             s = s + GameData.levelWarnings[2];
             GameData.warnFlags[2] = 1;
          }
       } else if (level >= 40 && level < 50) {
          if (GameData.warnFlags[3] == 0) {
             s = s + GameData.levelWarnings[3];
             GameData.warnFlags[3] = 1;
          }
       } else if (level >= 50 && level < 60 && GameData.warnFlags[4] == 0) {
          s = s + GameData.levelWarnings[4];
          GameData.warnFlags[4] = 1;
       }

      return s;
   }

   /**
    * Adds levels times each growth rate to the base stats. Zero leaves them unchanged and a
    * negative count subtracts. Speed has no growth rate. For example, growthDef 3 with levels 4
    * adds 12 to baseDef.
    */
   public void applyGrowth(int levels) {
      super.baseMaxHp += levels * this.growthMaxHp;
      this.baseMaxMp += levels * this.growthMaxMp;
      this.baseMaxRage += levels * this.growthMaxRage;
      this.baseMinAtk += levels * this.growthMinAtk;
      this.baseMaxAtk += levels * this.growthMaxAtk;
      this.baseDef += levels * this.growthDef;
      this.baseDodge += levels * this.growthDodge;
      this.baseCrit += levels * this.growthCrit;
   }

   /**
    * Flat bonuses plus percentage bonuses of the base stat, using integer division. For example,
    * hpPercent 10 on baseMaxHp 250 adds 25.
    */
   private void addItemStats(Item item) {
      super.maxHp += item.hpBonus + item.hpPercent * super.baseMaxHp / 100;
      this.maxMp += item.mpBonus + item.mpPercent * this.baseMaxMp / 100;
      this.maxRage += item.rageBonus;
      this.minAtk += item.minAtkBonus + item.atkPercent * this.baseMinAtk / 100;
      this.maxAtk += item.maxAtkBonus + item.atkPercent * this.baseMaxAtk / 100;
      this.def += item.defBonus + item.defPercent * this.baseDef / 100;
      this.dodge += item.dodgeBonus;
      this.speed += item.speedBonus;
      this.crit += item.critBonus;
   }

   /**
    * Rebuilds current stats in a fixed order: base values from the superclass, then the saved
    * bonuses, then each equipped item, then passive skills. Note that bonusMaxHp is added to
    * maxHp.
    */
   public void resetStats() {
      // The superclass call runs first, and every addition below stacks on the values it sets.
      super.resetStats();
      super.maxHp += this.bonusMaxHp;
      this.maxMp += this.bonusMaxMp;
      this.maxRage += this.bonusMaxRage;
      this.minAtk += this.bonusMinAtk;
      this.maxAtk += this.bonusMaxAtk;
      this.def += this.bonusDef;
      this.dodge += this.bonusDodge;
      this.crit += this.bonusCrit;
      this.speed += this.bonusSpeed;

      int i;
      for(i = 0; i < this.equipSlots.length; ++i) {
         if(this.equipSlots[i] > -1) {
            this.addItemStats(UnitDataLoader.createItem(0, this.equipSlots[i]));
         }
      }

      // Only skills whose kind is 2 count as passive and add their stats like equipment, so the
      // bonus percentages apply to base stats here too.
      for(i = 0; i < this.skillIds.length; ++i) {
         if(this.skillIds[i] > -1 && UnitDataLoader.getKind(2, this.skillIds[i]) == 2) {
            this.addItemStats(UnitDataLoader.createItem(2, this.skillIds[i]));
         }
      }

   }

   public void resetTurn() {
      super.resetTurn();
      this.turnCount = 0;
   }

   /**
    * Reads the hero template after the superclass fields. The order is fixed by the data: values
    * read without being stored only advance the stream. The growth rates read here are what
    * applyGrowth later uses, so this must run before loadDetails.
    */
   public void load(DataInputStream dis) {
      super.load(dis);

      try {
         this.baseMaxMp = dis.readShort();
         this.baseMaxRage = dis.readShort();
         // Only the low byte is kept, sign-extended, so a stored 0x0102 gives faction 2.
         this.faction = (short)(byte)dis.readShort();
         dis.readShort();
         // Speed comes from the per-tier table, not from the stream.
         this.baseSpeed = GameData.baseSpeedTable[this.tier];
         this.growthMaxMp = dis.readShort();
         dis.readShort();
         this.growthMinAtk = dis.readShort();
         this.growthMaxAtk = dis.readShort();
         this.growthDef = dis.readShort();
         this.growthDodge = dis.readShort();
         this.growthCrit = dis.readShort();
         this.growthMaxHp = dis.readShort();
         // This count says how many shorts follow; they are read only to step past them.
         short equipOptions = dis.readShort();

         int j;
         for(j = 0; j < equipOptions; ++j) {
            dis.readShort();
         }

         // Every slot starts empty (-1). A later loadDetails replaces this array.
         this.equipSlots = new short[6];

         for(j = 0; j < this.equipSlots.length; ++j) {
            this.equipSlots[j] = -1;
         }

         short[] slotValues = new short[this.equipSlots.length];

         for(int i = 0; i < slotValues.length; ++i) {
            slotValues[i] = 0;
         }

         // A length-prefixed list of shorts, then a UTF string, close the record and are read so
         // the stream ends in the right place.
         int[] extraIds = new int[dis.readShort()];

         for(int i = 0; i < extraIds.length; ++i) {
            extraIds[i] = dis.readShort();
         }

         dis.readUTF();
      } catch (IOException e) {
      }

   }

   /**
    * Writes the record that loadDetails reads back. The two field orders must match exactly. Slot
    * and skill counts are written as single bytes, and so is the level.
    */
   public void save(DataOutputStream dos) {
      try {
         dos.writeByte(this.equipSlots.length);

         int i;
         for(i = 0; i < this.equipSlots.length; ++i) {
            dos.writeShort(this.equipSlots[i]);
         }

         dos.writeByte(this.skillIds.length);

         for(i = 0; i < this.skillIds.length; ++i) {
            dos.writeShort(this.skillIds[i]);
         }

         dos.writeByte(this.level);
         dos.writeInt(this.expReward);
         dos.writeShort(this.bonusMinAtk);
         dos.writeShort(this.bonusMaxAtk);
         dos.writeShort(this.bonusDef);
         dos.writeShort(this.bonusCrit);
         dos.writeShort(this.bonusDodge);
         dos.writeShort(this.bonusMaxHp);
         dos.writeShort(this.bonusMaxMp);
         dos.writeShort(this.bonusMaxRage);
         dos.writeShort(super.baseMaxHp);
         dos.writeShort(super.hp);
         dos.writeShort(super.mp);
         dos.writeShort(this.rage);
         dos.writeBoolean(this.flag);
      } catch (IOException e) {
      }

   }

   /**
    * Restores a record from save. The level is applied as growth from baseLevel before the bonuses
    * are read, so the growth rates from load must already be set.
    */
   public void loadDetails(DataInputStream dis) {
      try {
         this.equipSlots = new short[dis.readByte()];

         int i;
         for(i = 0; i < this.equipSlots.length; ++i) {
            this.equipSlots[i] = dis.readShort();
         }

         this.skillIds = new short[dis.readByte()];

         for(i = 0; i < this.skillIds.length; ++i) {
            this.skillIds[i] = dis.readShort();
         }

         this.level = dis.readByte();
         // For example, baseLevel 1 and saved level 8 apply 7 levels of growth.
         this.applyGrowth(this.level - this.baseLevel);
         this.expReward = dis.readInt();
         this.bonusMinAtk = dis.readShort();
         this.bonusMaxAtk = dis.readShort();
         this.bonusDef = dis.readShort();
         this.bonusCrit = dis.readShort();
         this.bonusDodge = dis.readShort();
         this.bonusMaxHp = dis.readShort();
         this.bonusMaxMp = dis.readShort();
         this.bonusMaxRage = dis.readShort();
         super.baseMaxHp = dis.readShort();
         this.recalcStats();
         this.resetTurn();
         // hp, mp and rage are assigned after recalcStats and resetTurn, so those calls cannot
         // replace the saved values. A non-positive hp is clamped to 0 and the hero is marked
         // dead.
         this.hp = dis.readShort();
         super.mp = dis.readShort();
         this.rage = dis.readShort();
         if(this.hp <= 0) {
            this.hp = 0;
            this.alive = false;
         }

         this.flag = dis.readBoolean();
      } catch (IOException e) {
      }

   }

   /**
    * The caption is set to the hero's name before choosing. In manual mode the menu is given the
    * previous choice and its answer becomes the new lastChoice.
    */
   public int chooseAction(boolean auto) {
      GameEngine.setCaption(super.name);
      if(auto) {
         int rnd = MathUtil.randomInt(99);
         if (rnd < 50) {
            this.lastChoice = 2;
         } else {
            this.lastChoice = 2;
         }
      } else {
         this.lastChoice = GameMenu.chooseSkillLevel(this, this.lastChoice);
      }

      return this.lastChoice;
   }

   /**
    * Negative actions are ignored, and a dead hero always plays action 4. pendingAnim records the
    * sprite frame index reached after the reset.
    */
   public void playAnimation(int action) {
      if(action < 0) {
         return;
      }

      if(!this.alive) {
         action = 4;
      }

      switch(action) {
      case 0:
         // Idle below a third of max hp switches to sequence 3. With maxHp 100 the cut is 33, so
         // hp 32 uses 3 and hp 33 uses 0.
         if(this.hp < super.maxHp / 3) {
            this.sprite.reset(3, true, false, true, false, this.sprite.posX, this.sprite.posY);
         } else {
            this.sprite.reset(action, true, false, true, false, this.sprite.posX, this.sprite.posY);
         }
         break;
      case 5:
         // Action 5 falls back to 0 when sprite.frameCount() is 5 or less or sequence 5 is empty.
         if(this.sprite.frameCount() <= 5 || this.sprite.animation.sequences[5].length <= 0) {
            action = 0;
         }

         this.sprite.reset(action, true, false, false, false, this.sprite.posX, this.sprite.posY);
         break;
      default:
         this.sprite.reset(action, true, false, false, false, this.sprite.posX, this.sprite.posY);
      }

      this.pendingAnim = this.sprite.frameIndex;
   }

   /**
    * Leaves its message in failReason on every path, which levelUp collects. An already known
    * skill is refused. A skill whose prereqId is held replaces it in place as an upgrade. Anything
    * else is appended. For example, skillIds [3, 7] learning 8 with prereq 7 become [3, 8], while
    * learning 20 gives [3, 7, 20].
    */
   public boolean learnSkill(int skillId) {
      Item newSkill = UnitDataLoader.createItem(2, skillId);
      if(MathUtil.containsId((short)skillId, this.skillIds)) {
         this.failReason = (new StringBuffer()).append("已经领悟").append(newSkill.name).toString();
         return false;
      } else {

         for(int i = 0; i < this.skillIds.length; ++i) {
            if(this.skillIds[i] == newSkill.prereqId) {
               this.failReason = (new StringBuffer()).append(newSkill.name).append("等级提升").toString();
               this.skillIds[i] = (short)skillId;
               return true;
            }
         }

         this.failReason = (new StringBuffer()).append("习得").append(newSkill.name).toString();
         short[] newSkillIds = new short[this.skillIds.length + 1];
         MathUtil.copyArray(this.skillIds, 0, newSkillIds, 0, this.skillIds.length);
         newSkillIds[this.skillIds.length] = (short)skillId;
         this.skillIds = newSkillIds;
         return true;
      }
   }

   /**
    * Returns false if the id is not held. Otherwise builds an array one shorter, with the entries
    * after the removed one shifted left: [3, 8, 9] without 8 becomes [3, 9].
    */
   public boolean forgetSkill(int skillId) {
      if(!MathUtil.containsId(skillId, this.skillIds)) {
         return false;
      } else {
         short[] newSkillIds = new short[this.skillIds.length - 1];
         boolean found = false;

         for(int i = 0; i < this.skillIds.length; ++i) {
            if(this.skillIds[i] == skillId) {
               found = true;
            } else if(found) {
               newSkillIds[i - 1] = this.skillIds[i];
            } else {
               newSkillIds[i] = this.skillIds[i];
            }
         }

         this.skillIds = newSkillIds;
         return true;
      }
   }

   /**
    * Auto mode picks a random skill from the filtered list, or returns null when none pass the
    * filter. Manual mode lets the menu choose.
    */
   public Item chooseSkill(boolean auto) {
      Item[] skills = UnitDataLoader.createItemsFiltered(2, this.skillIds, 6291456);
      if(auto) {
         return skills != null && skills.length > 0?skills[MathUtil.randomInt(skills.length)]:null;
      } else {
         return GameMenu.selectEquipSlot(skills, this);
      }
   }

   /**
    * Entries of -1 are skipped, so the result can be shorter than skillIds.
    */
   public Item[] getSkillItems() {
      Vector skills = new Vector();

      for(int i = 0; i < this.skillIds.length; ++i) {
         if(this.skillIds[i] != -1) {
            skills.addElement(UnitDataLoader.createItem(2, this.skillIds[i]));
         }
      }

      return UnitDataLoader.toItemArray(skills);
   }

   /**
    * Offers items of categories 0 and 2, hidden ones included. Auto mode picks one at random, or
    * null when there are none.
    */
   public Item chooseItem(boolean auto) {
      Item[] items = findItems(new int[]{0, 2}, true);
      if(auto) {
         return items.length > 0?items[MathUtil.randomRange(0, items.length - 1)]:null;
      } else {
         return GameMenu.selectEquipSlotAuto(items, this);
      }
   }

   /**
    * Lists party items whose kind is in categories, excluding potions, with quantity set from
    * the party's counts. With includeHidden false, hidden items of kind 0 or 2 are left out.
    */
   public static Item[] findItems(int[] categories, boolean includeHidden) {
      Vector matches = new Vector();

      // itemIds and itemCounts are read at the same index, so they are parallel arrays.
      for(int i = 0; i < GameData.party.itemIds.length; ++i) {
         if(MathUtil.containsValue(UnitDataLoader.getKind(1, GameData.party.itemIds[i]), categories)) {
            Item item = UnitDataLoader.createItem(1, GameData.party.itemIds[i]);
            if(includeHidden || item.kind != 0 && item.kind != 2 || !item.hidden) {
               if(!PlayerParty.isPotionItem(item)) {
                  item.count = GameData.party.itemCounts[i];
                  matches.addElement(item);
               }
            }
         }
      }

      return UnitDataLoader.toItemArray(matches);
   }

   public boolean useItem(Item item) {
      boolean used = false;
      // Kind 1 items are skill books. They teach item.skillId after passing checkCost; other
      // kinds go to the superclass.
      if(item.kind != 1) {
         used = super.useItem(item);
      } else {
         // A refused skill book returns here, before recalcStats.
         if(!this.checkCost(item)) {
            GameMenu.showMessage(this.failReason);
            return used;
         }

         used = this.learnSkill(item.skillId);
      }

      // Stats are recalculated after both branches, so a changed skill list or item effect shows
      // up at once.
      this.recalcStats();
      return used;
   }

   /**
    * The fixed order here (minAtk, maxAtk, maxHp, maxMp, def, crit, dodge) is what levelUp and
    * equipToSlot subtract element by element.
    */
   public int[] getStats() {
      int[] stats = new int[]{this.minAtk, this.maxAtk, super.maxHp, this.maxMp, this.def, this.crit, this.dodge};
      return stats;
   }

   public Item[] getEquipment() {
      Item[] equips = new Item[this.equipSlots.length];

      for(int i = 0; i < this.equipSlots.length; ++i) {
         equips[i] = this.getEquipAt(i);
      }

      return equips;
   }

   /**
    * Returns a freshly created Item for the slot's id, or null when the slot is empty.
    */
   public Item getEquipAt(int slot) {
      return this.equipSlots[slot] < 0?null:UnitDataLoader.createItem(0, this.equipSlots[slot]);
   }

   /**
    * Per-stat gain over the item currently in the same slot, in statDelta's order (dodge, then
    * crit, in 1/100 %). Returns null if the hero cannot use the item.
    */
   public int[] diffStats(Item item) {
      if(!this.checkCost(item)) {
         return null;
      } else {
         // getStats only supplies a seven-element array, and all seven entries are overwritten
         // below. An empty slot is compared against a blank Item.
         int[] diffs = this.getStats();
         Item oldItem = this.getEquipAt(item.kind);
         if(oldItem == null) {
            oldItem = new Item();
         }

         diffs[0] = item.minAtkBonus - oldItem.minAtkBonus;
         diffs[1] = item.maxAtkBonus - oldItem.maxAtkBonus;
         diffs[2] = item.hpBonus - oldItem.hpBonus;
         diffs[3] = item.mpBonus - oldItem.mpBonus;
         diffs[4] = item.defBonus - oldItem.defBonus;
         diffs[5] = item.dodgeBonus - oldItem.dodgeBonus;
         diffs[6] = item.critBonus - oldItem.critBonus;
         return diffs;
      }
   }

   /**
    * Lists party items of this category except the one already worn in that slot. Items are
    * checked with the level check skipped, so those still too high level appear.
    */
   public Item[] findItemsForSlot(int category) {
      Item[] equips = GameData.party.getItemsByType(new int[]{category});
      Vector matches = new Vector();
      Item oldItem = this.getEquipAt(category);

      for(int i = 0; i < equips.length; ++i) {
         if((oldItem == null || oldItem.itemId != equips[i].itemId) && this.canUse(equips[i], true)) {
            matches.addElement(equips[i]);
         }
      }

      return UnitDataLoader.toItemArray(matches);
   }

   public int[] equipById(int slot, int itemId) {
      Item item = UnitDataLoader.createItem(0, itemId);
      return this.equipToSlot(slot, item);
   }

   public int[] equipItem(Item item) {
      return this.equipToSlot(item.kind, item);
   }

   /**
    * A null item clears the slot. Otherwise the item must pass checkCost, or null is returned and
    * nothing changes. The worn item goes back to party loot and the new one is taken out of it.
    * The result is new minus old getStats values, e.g. maxAtk 40 to 46 gives +6 in entry 1.
    */
   public int[] equipToSlot(int slot, Item item) {
      if(item != null && !this.checkCost(item)) {
         return null;
      } else {
         int[] stats = this.getStats();
         short oldId = this.equipSlots[slot];
         if(oldId > -1) {
            GameData.party.addLoot(oldId, 1);
         }

         if(item == null) {
            this.equipSlots[slot] = -1;
         } else {
            this.equipSlots[slot] = item.itemId;
            GameData.party.removeLoot(item.itemId, 1);
         }

         // The set bonus is refreshed before recalcStats so that stat rebuild already counts a set
         // id written into the last slot.
         this.refreshSetBonus();
         this.recalcStats();
         int[] diffs = this.getStats();

         for(int i = 0; i < stats.length; ++i) {
            diffs[i] -= stats[i];
         }

         return diffs;
      }
   }

   /**
    * Returns equipped minus candidate for each stat, a null item counting as 0. For example,
    * minAtk 10 equipped and 15 offered gives -5. Index 5 is dodge and 6 is crit, unlike getStats.
    */
   public int[] statDelta(Item equipped, Item candidate) {
      int[] equippedValues = new int[7];
      int[] candidateValues = new int[7];
      int[] result = new int[7];
      if(equipped != null) {
         equippedValues[0] = equipped.minAtkBonus;
         equippedValues[1] = equipped.maxAtkBonus;
         equippedValues[2] = equipped.hpBonus;
         equippedValues[3] = equipped.mpBonus;
         equippedValues[4] = equipped.defBonus;
         equippedValues[5] = equipped.dodgeBonus;
         equippedValues[6] = equipped.critBonus;
      }

      if(candidate != null) {
         candidateValues[0] = candidate.minAtkBonus;
         candidateValues[1] = candidate.maxAtkBonus;
         candidateValues[2] = candidate.hpBonus;
         candidateValues[3] = candidate.mpBonus;
         candidateValues[4] = candidate.defBonus;
         candidateValues[5] = candidate.dodgeBonus;
         candidateValues[6] = candidate.critBonus;
      }

      for(int i = 0; i < 7; ++i) {
         result[i] = equippedValues[i] - candidateValues[i];
      }

      return result;
   }

   /**
    * For each set in setBonusTable, counts how many of its row-0 item ids are equipped. If the
    * count is 3 or more and matches an entry in row 1, the id at the same position in row 2 goes
    * into the last slot and the method returns.
    */
   public void refreshSetBonus() {
      if(this.equipSlots != null) {
         int count = 0;

         for(int i = 0; i < GameData.setBonusTable.length; ++i) {
            for(int j = 0; j < GameData.setBonusTable[i][0].length; ++j) {
               if(MathUtil.containsId((short)GameData.setBonusTable[i][0][j], this.equipSlots)) {
                  ++count;
               }
            }

            if(count >= 3) {
               for(int j = 0; j < GameData.setBonusTable[i][1].length; ++j) {
                  if(count == GameData.setBonusTable[i][1][j]) {
                     short setId = (short)GameData.setBonusTable[i][2][j];
                     this.equipSlots[this.equipSlots.length - 1] = setId;
                     return;
                  }
               }
            } else {
               // Below three pieces the bonus slot is cleared and the count restarts for the next
               // set.
               this.equipSlots[this.equipSlots.length - 1] = -1;
               count = 0;
            }
         }
      }

   }

   /**
    * The strict form of canUse, with the level check applied.
    */
   public boolean checkCost(Item item) {
      return this.canUse(item, false);
   }

   /**
    * ignoreLevel skips only the final level check. A skill book's own level is always
    * enforced. ownerId and requiredFaction are 1-based, with 0 meaning unrestricted.
    */
   public boolean canUse(Item item, boolean ignoreLevel) {
      if(!super.checkCost(item)) {
         return false;
      } else {
         // Equipment (category 0) checks owner tier and faction. Skill books (category 1, kind 1)
         // check owner, level, whether the skill is known, and the upgrade order within its group.
         if(item.category == 0) {
            if(item.ownerId != 0 && item.ownerId - 1 != this.tier) {
               this.failReason = (new StringBuffer()).append("此装备为").append(GameData.heroes[item.ownerId - 1].name).append("专用").toString();
               return false;
            }

            if(item.requiredFaction != 0 && this.faction != item.requiredFaction - 1) {
               this.failReason = "不能使用";
               return false;
            }
         } else if(item.category == 1 && item.kind == 1) {
            Item newSkill = UnitDataLoader.createItem(2, item.skillId);
            if(item.ownerId != 0 && item.ownerId - 1 != this.tier) {
               this.failReason = (new StringBuffer()).append("此技能书为").append(GameData.heroes[item.ownerId - 1].name).append("专用").toString();
               return false;
            }

            if(item.level > this.level) {
               this.failReason = "使用级别不够";
               return false;
            }

            if(MathUtil.containsId(item.skillId, this.skillIds)) {
               this.failReason = "已领悟此技能";
               return false;
            }

            // group[2] is the group's size: a higher skill of the group already known refuses the
            // book. Learning any skill past its group's base still requires its
            // prereqId to be known.
            int[] group = getSkillGroup(item.skillId);
            // For example, skill 9 lies in group 7-13 of size 7 with offset 2, so ids 10 to 13 are
            // checked for a higher known skill.
            int base = group[0];
            int offset = item.skillId - base;

            for(int i = offset + 1; i < group[2]; ++i) {
               if(MathUtil.containsId((short)(base + i), this.skillIds)) {
                  this.failReason = "不可降级学习";
                  return false;
               }
            }

            if(offset > 0 && !MathUtil.containsId(newSkill.prereqId, this.skillIds)) {
               this.failReason = "请学习上级技能";
               return false;
            }
         }

         // These checks apply to every category: a dead hero may use only items that revive.
         if(!this.alive && !item.revive) {
            this.failReason = "角色已经死亡";
            return false;
         } else if(!ignoreLevel && this.level < item.level) {
            this.failReason = "使用级别不够";
            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Maps a skill id to its group [first, last, size]. Ids 80-91 are each their own group. Ids
    * outside 0-91 give [0, 0, 0].
    */
   public static int[] getSkillGroup(int skillId) {
      int[] group = new int[3];
      // Ids 0-4 fall to the else branch below and form one group of size 5.
      if(skillId < 0 || skillId > 4) {
         if(skillId >= 5 && skillId <= 6) {
            group[0] = 5;
            group[1] = 6;
            group[2] = group[1] - group[0] + 1;
         } else if(skillId >= 7 && skillId <= 13) {
            group[0] = 7;
            group[1] = 13;
            group[2] = group[1] - group[0] + 1;
         } else if(skillId >= 14 && skillId <= 18) {
            group[0] = 14;
            group[1] = 18;
            group[2] = group[1] - group[0] + 1;
         } else if(skillId >= 19 && skillId <= 23) {
            group[0] = 19;
            group[1] = 23;
            group[2] = group[1] - group[0] + 1;
         } else if(skillId >= 24 && skillId <= 27) {
            group[0] = 24;
            group[1] = 27;
            group[2] = group[1] - group[0] + 1;
         } else if(skillId >= 28 && skillId <= 34) {
            group[0] = 28;
            group[1] = 34;
            group[2] = group[1] - group[0] + 1;
         } else if(skillId >= 35 && skillId <= 39) {
            group[0] = 35;
            group[1] = 39;
            group[2] = group[1] - group[0] + 1;
         } else if(skillId >= 40 && skillId <= 44) {
            group[0] = 40;
            group[1] = 44;
            group[2] = group[1] - group[0] + 1;
         } else if(skillId >= 45 && skillId <= 49) {
            group[0] = 45;
            group[1] = 49;
            group[2] = group[1] - group[0] + 1;
         } else if(skillId >= 50 && skillId <= 55) {
            group[0] = 50;
            group[1] = 55;
            group[2] = group[1] - group[0] + 1;
         } else if(skillId >= 56 && skillId <= 61) {
            group[0] = 56;
            group[1] = 61;
            group[2] = group[1] - group[0] + 1;
         } else if(skillId >= 62 && skillId <= 67) {
            group[0] = 62;
            group[1] = 67;
            group[2] = group[1] - group[0] + 1;
         } else if(skillId >= 68 && skillId <= 74) {
            group[0] = 68;
            group[1] = 74;
            group[2] = group[1] - group[0] + 1;
         } else if(skillId >= 75 && skillId <= 79) {
            group[0] = 75;
            group[1] = 79;
            group[2] = group[1] - group[0] + 1;
         } else if(skillId >= 80 && skillId <= 91) {
            group[0] = skillId;
            group[1] = skillId;
            group[2] = group[1] - group[0] + 1;
         }
      } else {
         group[0] = 0;
         group[1] = 4;
         group[2] = group[1] - group[0] + 1;
      }

      return group;
   }
}
