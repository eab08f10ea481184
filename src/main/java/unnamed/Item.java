package unnamed;

/**
 * Holds one item's stats and display fields. The static tables describe the single panel built for
 * selected.
 */
public class Item {
   public short level;
   public byte rank;
   public int maxHp;
   public boolean visible;
   public static String[][] skillNames;
   public static String[][] skillDescs;
   public static int[][] skillCodes;
   public static int visibleRows;
   public static int cursorRow;
   public static int cursorCol;
   public static Item selected;
   public byte tier;
   public String title;
   public String subtitle;
   public short cost;
   public byte category;
   public byte layer;
   public byte price;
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
   public byte delay;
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
   public short strengthBonus;
   public short qiBonus;
   public short hpRegen;
   public short dodgeRate;
   public short critRate;
   public short critDamage;
   public short defenseBonus;
   public short resistBonus;
   public byte dodgeMode;
   public byte skillCountA;
   public short attackBase;
   public short attackBonus;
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
   public byte strengthBase;
   public byte qiBase;
   public byte comboCount;
   public byte defenseBase;

   public Item() {
      // Every field starts at zero, false or null, except visible, which starts true.
      this.level = 0;
      this.rank = 0;
      this.maxHp = 0;
      this.visible = true;
      this.tier = 0;
      this.title = null;
      this.subtitle = null;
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
      this.delay = 0;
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
      this.strengthBonus = 0;
      this.qiBonus = 0;
      this.hpRegen = 0;
      this.dodgeRate = 0;
      this.critRate = 0;
      this.critDamage = 0;
      this.defenseBonus = 0;
      this.resistBonus = 0;
      this.dodgeMode = 0;
      this.skillCountA = 0;
      this.attackBase = 0;
      this.attackBonus = 0;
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
      this.strengthBase = 0;
      this.qiBase = 0;
      this.comboCount = 0;
      this.defenseBase = 0;
   }

   public String toString() {
      return this.title;
   }

   public static void resetStatTables() {
      // Also clears selected, so the next showPanel call rebuilds even for the same item. The -1
      // values mean no panel is built.
      MathUtil.clearArray((Object[])skillNames);
      MathUtil.clearArray((Object[])skillDescs);
      skillCodes = (int[][])null;
      cursorCol = cursorRow = visibleRows = -1;
      selected = null;
   }

   /**
    * Returns at once if this item's panel is already built; call resetStatTables to force a
    * rebuild. subtitle must not be null.
    */
   public void showPanel(int rowSpacing, int maxHeight) {
      if (selected == this) {
         return;
      }

      cursorRow = rowSpacing;
      selected = this;
      Collision collision = GameData.canvas;
      int lineHeight = 14;
      // Header height: one lineGap for the title, another if there is a subtitle, then 14 per
      // fixed line. delay and the two skill counts each can add a line.
      int height = Collision.lineHeight;
      if (this.subtitle.length() > 0) {
         height += Collision.lineHeight;
      }

      height += 14;
      if (this.delay != 0) {
         height += 14;
      }

      if (this.skillCountA > 0 && this.skillCountB > 0) {
         height += 14;
      }

      // The number of 14-pixel rows that fit below the header; buildRows then replaces it with its
      // own count. maxHeight must be at least the header height, or the array sizes go negative.
      visibleRows = (maxHeight - height) / 14;
      visibleRows = buildRows(visibleRows);
      Object rowData = null;
      int filled = 0;

      // Counts names, not rows, so a row holding two stats adds 28 pixels. With a header of 40 and
      // rows holding one and two stats, cursorCol is 40 + 42 = 82.
      for(int row = 0; row < visibleRows; ++row) {
         String[] names = skillNames[row];

         for(int col = 0; col < names.length; ++col) {
            if (names[col] != null) {
               ++filled;
            }
         }
      }

      cursorCol = height + 14 * filled;
   }

   /**
    * Fills the static tables; rowCount must cover every row written. Each stat entry is {code,
    * base, bonus}. statCode also sets how many stats share a paired row, so changing it changes
    * the layout.
    */
   public int buildRows(int rowCount) {
      byte hpCode = 2;
      byte qiCode = 2;
      int statCode = 2;
      skillNames = new String[rowCount][];
      skillDescs = new String[rowCount][];
      skillCodes = new int[rowCount][];
      String[] labels = new String[]{"体力", "真气", "攻击", "防御", "怒气", "躲闪", "会心", "速度", "抗性"};
      // The attack entry's fourth element marks it as a range. dodgeRate and critRate are divided
      // by 100, so 1500 shows as 15%.
      int[][] stats = new int[][]{{hpCode, this.strengthBase, this.strengthBonus}, {qiCode, this.qiBase, this.qiBonus}, {statCode, this.attackBase, this.attackBonus, -1}, {statCode, this.defenseBase, this.defenseBonus}, {statCode, 0, this.rageBonus}, {statCode, 1, this.dodgeRate / 100}, {statCode, 1, this.critRate / 100}, {statCode, 0, this.hpRegen}, {statCode, 0, this.resistBonus}};
      byte column = 0;
      int row = 0;

      for(int index = 0; index < labels.length; ++index) {
         // The first four stats take a full row each; the rest are paired two per row.
         if (index < 4) {
            // A full-row stat is skipped only when both base and bonus are zero.
            if (stats[index][1] == 0 && stats[index][2] == 0) {
               continue;
            }

            skillCodes[row] = new int[]{stats[index][0]};
            skillNames[row] = new String[]{labels[index]};
            String text = null;
            int[] stat = stats[index];
            // Attack with base 10 and bonus 15 reads "10 - 15". The others read "20% + 5", "20%"
            // or "5"; if neither part is positive, the text stays null.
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

            skillDescs[row] = new String[]{text};
            ++row;
         } else {
            // A paired stat is skipped when its bonus is zero. A base of 1 adds a percent sign.
            if (stats[index][2] == 0) {
               continue;
            }

            if (skillCodes[row] == null) {
               skillCodes[row] = new int[statCode];
               skillNames[row] = new String[statCode];
               skillDescs[row] = new String[statCode];
            }

            skillCodes[row][column] = stats[index][0];
            skillNames[row][column] = labels[index];
            if (stats[index][1] == 1) {
               skillDescs[row][column] = "" + stats[index][2] + "%";
            } else {
               skillDescs[row][column] = "" + stats[index][2];
            }

            // Wraps to the next row after the second column.
            if (column == statCode - 1) {
               column = 0;
               ++row;
            } else {
               ++column;
            }
         }

         if (row >= 4 && column == statCode - 1) {
            ++column;
         }
      }

      return row;
   }
}
