/*
 * Holds one item, skill or piece of equipment as UnitDataLoader fills it, and builds the stat
 * panel shown for it. layoutInfo works out the header height and asks buildRows to lay out the
 * bonus stats into the static bonusLabels, bonusValues and bonusCodes tables. It then stores the
 * panel size in infoWidth and infoHeight. Those tables are shared by all items and describe only
 * the item held in selected, and clearCache empties them.
 */
package unnamed;

public class Item {
   public short level;
   public byte rank;
   /**
    * Enemy.chooseAction sets this to 0 on the skill items it builds before their cost check.
    */
   public int maxHp;
   public boolean visible;
   /**
    * Tables filled by buildRows, indexed by row and then column. A row holds one or two entries,
    * and the three tables share the same positions.
    */
   public static String[][] bonusLabels;
   public static String[][] bonusValues;
   public static int[][] bonusCodes;
   /**
    * The number of rows filled by the last buildRows call, or -1 after clearCache.
    */
   public static int bonusGroupCount;
   public static int infoWidth;
   public static int infoHeight;
   /**
    * The item whose panel the static tables currently describe.
    */
   public static Item selected;
   public byte tier;
   public String name;
   public String description;
   public int cost;
   public byte category;
   public byte layer;
   public short price;
   public byte durability;
   public byte weight;
   public byte slot;
   public short width;
   public short height;
   public short posX;
   public short posY;
   public short targetX;
   public short targetY;
   public int experience;
   public boolean hidden;
   public boolean locked;
   public byte iconId;
   public byte frameId;
   public byte colorId;
   public byte paletteId;
   public short duration;
   public byte repeat;
   public short ownerId;
   public boolean looping;
   public boolean flipped;
   public boolean active;
   public boolean selectable;
   public byte alignment;
   public boolean dirty;
   public short[] frameStarts;
   public short[] frameEnds;
   public short[] frameTimes;
   public short[] hitBoxes;
   public short[] bounds;
   public short originX;
   public short originY;
   public short offsetX;
   public short offsetY;
   public byte zOrder;
   public short scale;
   public short[] attackIds;
   public short[] defenseIds;
   public short[] statusIds;
   public short[] tagIds;
   /**
    * Flat bonuses shown by buildRows. dodgeBonus and critBonus are stored at 100 times their
    * displayed percent.
    */
   public short hpBonus;
   public short mpBonus;
   public short speedBonus;
   public short dodgeBonus;
   public short critBonus;
   public short critDamage;
   public short defBonus;
   public short resistBonus;
   public byte dodgeMode;
   /**
    * layoutInfo adds a header line only when both skill counts are above 0.
    */
   public byte skillCountA;
   public short minAtkBonus;
   public short maxAtkBonus;
   public byte skillCountB;
   public short rageBonus;
   public short rageRegen;
   public short moveRange;
   public short attackRange;
   public byte blockChance;
   public byte counterChance;
   public byte stunChance;
   public byte poisonChance;
   public byte burnChance;
   public byte freezeChance;
   public byte silenceChance;
   public short healPower;
   public short shieldValue;
   public short thornValue;
   public short lifeSteal;
   public short spiritValue;
   public boolean canMove;
   public boolean canAttack;
   public boolean canHeal;
   public boolean canSkill;
   public boolean canDefend;
   public short[] buffCodes;
   public short[] debuffCodes;
   public short[] soundIds;
   public short[] effectIds;
   public String iconName;
   public String effectName;
   public byte reserveA;
   public byte reserveB;
   public byte reserveC;
   public byte reserveD;
   public byte reserveE;
   public byte reserveF;
   public byte reserveG;
   public byte rarity;
   public short dropWeight;
   public byte dropRate;
   /**
    * hpPercent, mpPercent and defPercent give the percent part that buildRows shows before the
    * matching flat bonus.
    */
   public byte hpPercent;
   public byte mpPercent;
   public byte comboCount;
   public byte defPercent;
   // Record header: kind byte, id, and the category and group set by UnitDataLoader.createItem.
   // value is the icon index in /tubiao.png (aux byte plus a per-kind base).
   public byte kind;
   public short itemId;
   public int groupId;
   public short value;
   // Equipment and skill books: 1-based faction and hero (0 = anyone), and the weapon/skill
   // attack percent.
   public byte requiredFaction;
   public byte atkPercent;
   public short skillId;
   public short prereqId;
   // Use: effectType 0 restores or damages, 1 buffs, 2 cures; targetMode 0-2 allies, 3-5 enemies.
   public byte effectType;
   public byte targetMode;
   public byte targetCount;
   public short hpFlat;
   public short mpFlat;
   public short rageFlat;
   public byte ragePercent;
   public boolean revive;
   public boolean freeAction;
   public boolean curesIce;
   public boolean curesBurn;
   public boolean curesConfuse;
   public boolean flee;
   public boolean isKeyItem;
   public boolean isQuestItem;
   public boolean isEventItem;
   // Skill cost: negative deltas added to the user's pools; costType 0 shows MP, else rage.
   public byte costType;
   public byte hpCostPercent;
   public byte mpCostPercent;
   public byte rageCostPercent;
   public short hpCostFlat;
   public short mpCostFlat;
   public short rageCostFlat;
   public boolean swapPlaces;
   public boolean musicOn;
   public boolean hidesAllies;
   public boolean hidesEnemies;
   public byte animMode;
   public byte soundId;
   public byte soundIdAlt;
   public byte effectAnim;
   public byte statusType;
   public byte statusTurns;
   public byte statusChance;
   public short atkFlat;
   public byte shiftType;
   public byte shiftTurns;
   public byte shiftPercent;
   public short shiftFlat;
   // Set at run time: the party's count and the skill's first hit frame. score has no slot.
   public short count;
   public byte hitFrame;
   public int score;
   // Slots the loader reads that nothing else reads.
   public byte primary;
   public byte tertiary;
   public byte power;
   public byte defense;
   public byte speed;
   public byte stat8;
   public byte stat13;
   public short stat10;
   public short stat11;
   public short stat12;
   public short stat28;
   public boolean flagP;
   public String text1;
   public String text2;
   public byte lenA;
   public byte lenB;
   public boolean attrs1;
   public short[] attrs2;
   public short[] attrs3;
   public short[] attrs4;
   public short[] attrs5;
   public short[] attrs6;
   public short[] attrs7;
   public short[] attrs8;
   public short[] attrs9;
   public short[] attrs10;
   public short[] attrs11;
   public short[] attrs12;
   public short[] attrs13;
   public short[] attrs14;
   public short lvA;
   public short lvB;
   public short lvC;
   public short lvD;
   public short lvE;
   public byte lvF;

   /**
    * Sets only the fields declared up to defPercent. kind and every field after it keep Java's
    * defaults of 0, false or null.
    */
   public Item() {
      this.level = 0;
      this.rank = 0;
      this.maxHp = 0;
      this.visible = true;
      this.tier = 0;
      this.name = null;
      this.description = null;
      this.cost = 0;
      this.category = 0;
      this.layer = 0;
      this.price = 0;
      this.durability = 0;
      this.weight = 0;
      this.slot = 0;
      this.width = 0;
      this.height = 0;
      this.posX = 0;
      this.posY = 0;
      this.targetX = 0;
      this.targetY = 0;
      this.experience = 0;
      this.hidden = false;
      this.locked = false;
      this.iconId = 0;
      this.frameId = 0;
      this.colorId = 0;
      this.paletteId = 0;
      this.duration = 0;
      this.repeat = 0;
      this.ownerId = 0;
      this.looping = false;
      this.flipped = false;
      this.active = false;
      this.selectable = false;
      this.alignment = 0;
      this.dirty = false;
      this.frameStarts = null;
      this.frameEnds = null;
      this.frameTimes = null;
      this.hitBoxes = null;
      this.bounds = null;
      this.originX = 0;
      this.originY = 0;
      this.offsetX = 0;
      this.offsetY = 0;
      this.zOrder = 0;
      this.scale = 0;
      this.attackIds = null;
      this.defenseIds = null;
      this.statusIds = null;
      this.tagIds = null;
      this.hpBonus = 0;
      this.mpBonus = 0;
      this.speedBonus = 0;
      this.dodgeBonus = 0;
      this.critBonus = 0;
      this.critDamage = 0;
      this.defBonus = 0;
      this.resistBonus = 0;
      this.dodgeMode = 0;
      this.skillCountA = 0;
      this.minAtkBonus = 0;
      this.maxAtkBonus = 0;
      this.skillCountB = 0;
      this.rageBonus = 0;
      this.rageRegen = 0;
      this.moveRange = 0;
      this.attackRange = 0;
      this.blockChance = 0;
      this.counterChance = 0;
      this.stunChance = 0;
      this.poisonChance = 0;
      this.burnChance = 0;
      this.freezeChance = 0;
      this.silenceChance = 0;
      this.healPower = 0;
      this.shieldValue = 0;
      this.thornValue = 0;
      this.lifeSteal = 0;
      this.spiritValue = 0;
      this.canMove = false;
      this.canAttack = false;
      this.canHeal = false;
      this.canSkill = false;
      this.canDefend = false;
      this.buffCodes = null;
      this.debuffCodes = null;
      this.soundIds = null;
      this.effectIds = null;
      this.iconName = null;
      this.effectName = null;
      this.reserveA = 0;
      this.reserveB = 0;
      this.reserveC = 0;
      this.reserveD = 0;
      this.reserveE = 0;
      this.reserveF = 0;
      this.reserveG = 0;
      this.rarity = 0;
      this.dropWeight = 0;
      this.dropRate = 0;
      this.hpPercent = 0;
      this.mpPercent = 0;
      this.comboCount = 0;
      this.defPercent = 0;
   }

   /**
    * Returns null when no name has been set.
    */
   public String toString() {
      return this.name;
   }

   public static void clearCache() {
      // Also clears selected, so the next layoutInfo call rebuilds even for the same item. The -1
      // values mean no panel is built.
      MathUtil.clearArray(bonusLabels);
      MathUtil.clearArray(bonusValues);
      bonusCodes = null;
      infoHeight = infoWidth = bonusGroupCount = -1;
      selected = null;
   }

   /**
    * Returns at once if this item's panel is already built; call clearCache to force a
    * rebuild. description must not be null.
    */
   public void layoutInfo(int panelWidth, int maxHeight) {
      if (selected == this) {
         return;
      }

      infoWidth = panelWidth;
      selected = this;
      // Header height: one Collision.lineHeight for the title, another if there is a description,
      // then 14 per fixed line. ownerId and the two skill counts each can add a line.
      int height = Collision.lineHeight;
      if (this.description.length() > 0) {
         height += Collision.lineHeight;
      }

      height += 14;
      if (this.ownerId != 0) {
         height += 14;
      }

      if (this.skillCountA > 0 && this.skillCountB > 0) {
         height += 14;
      }

      // Turns the space left under the header into a row count: maxHeight 140 with a header of 56
      // gives (140 - 56) / 14 = 6 rows. maxHeight must cover the header, since a negative count
      // makes buildRows' array allocation throw. The next line replaces the count with the rows
      // buildRows actually fills.
      bonusGroupCount = (maxHeight - height) / 14;
      bonusGroupCount = buildRows(bonusGroupCount);
      int filled = 0;

      // Counts names, not rows, so a row holding two stats adds 28 pixels. With a header of 40 and
      // rows holding one and two stats, infoHeight is 40 + 42 = 82.
      for(int row = 0; row < bonusGroupCount; ++row) {
         String[] names = bonusLabels[row];

         // A paired row whose second slot stayed empty has a null name there, and that slot is not
         // counted.
         for(int col = 0; col < names.length; ++col) {
            if (names[col] != null) {
               ++filled;
            }
         }
      }

      infoHeight = height + 14 * filled;
   }

   /**
    * rowCount sizes the three tables and must cover the rows used. HP, MP, attack and defense take
    * up to four single rows, and the other five stats go two per row, so at most seven rows are
    * needed. For an item with HP, attack, rage, dodge and crit bonuses, HP fills row 0 and attack
    * row 1. Rage and dodge share row 2 and crit sits alone in row 3, so it returns 4.
    */
   public int buildRows(int rowCount) {
      // All three codes are 2, and statCode also serves as the width of a paired row.
      byte hpCode = 2;
      byte qiCode = 2;
      int statCode = 2;
      bonusLabels = new String[rowCount][];
      bonusValues = new String[rowCount][];
      bonusCodes = new int[rowCount][];
      String[] labels = new String[]{"体力", "真气", "攻击", "防御", "怒气", "躲闪", "会心", "速度", "抗性"};
      // The attack entry's fourth element marks it as a range. dodgeBonus and critBonus are divided
      // by 100, so 1500 shows as 15%.
      int[][] stats = new int[][]{{hpCode, this.hpPercent, this.hpBonus}, {qiCode, this.mpPercent, this.mpBonus}, {statCode, this.minAtkBonus, this.maxAtkBonus, -1}, {statCode, this.defPercent, this.defBonus}, {statCode, 0, this.rageBonus}, {statCode, 1, this.dodgeBonus / 100}, {statCode, 1, this.critBonus / 100}, {statCode, 0, this.speedBonus}, {statCode, 0, this.resistBonus}};
      byte column = 0;
      int row = 0;

      for(int index = 0; index < labels.length; ++index) {
         // The first four stats take a full row each; the rest are paired two per row.
         if (index < 4) {
            // A single-row stat is skipped only when both its parts are zero.
            if (stats[index][1] == 0 && stats[index][2] == 0) {
               continue;
            }

            bonusCodes[row] = new int[]{stats[index][0]};
            bonusLabels[row] = new String[]{labels[index]};
            String text = null;
            int[] stat = stats[index];
            // Attack shows "min - max", such as "10 - 25", whenever either bound is non-zero. The
            // other single stats show "p% + flat", "p%" or "flat", depending on which parts are
            // positive. When no part is positive, the row keeps its label with a null value.
            if (stat.length >= 4) {
               if (stat[1] != 0 || stat[2] != 0) {
                  text = "" + stat[1] + " - " + stat[2];
               }
            } else if (stat[1] > 0 && stat[2] > 0) {
               text = "" + stat[1] + "% + " + stat[2];
            } else if (stat[1] > 0) {
               text = "" + stat[1] + "%";
            } else if (stat[2] > 0) {
               text = "" + stat[2];
            }

            bonusValues[row] = new String[]{text};
            ++row;
         } else {
            // A paired stat is skipped when its flat part is zero. A second element of 1 adds a
            // percent sign, so dodgeBonus 1500 shows as "15%".
            if (stats[index][2] == 0) {
               continue;
            }

            if (bonusCodes[row] == null) {
               bonusCodes[row] = new int[statCode];
               bonusLabels[row] = new String[statCode];
               bonusValues[row] = new String[statCode];
            }

            bonusCodes[row][column] = stats[index][0];
            bonusLabels[row][column] = labels[index];
            if (stats[index][1] == 1) {
               bonusValues[row][column] = "" + stats[index][2] + "%";
            } else {
               bonusValues[row][column] = "" + stats[index][2];
            }

            // After a row's second slot is filled, column goes back to 0 and row moves on.
            // Otherwise the next stat goes into the same row.
            if (column == statCode - 1) {
               column = 0;
               ++row;
            } else {
               ++column;
            }
         }

         if (row >= 4 && column == statCode) {
            ++column;
         }
      }

      // A last row with only its first slot filled still counts as a row.
      return column > 0 ? row + 1 : row;
   }
}
