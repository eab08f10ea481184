/*
 * Runs a single battle from loading to cleanup and owns the battle camera. runBattle loads the
 * background and the enemy team and gathers both teams' units into units. It then gives them
 * sprites and formation places, and runTurnLoop alternates team turns until the static result
 * becomes non-zero. finishBattle records that result and frees everything. Result 1 is a win, 2 a
 * wiped-out party, 3 a party flight and 4 an enemy flight, as checkWinner sets them. instance
 * points at the running engine from construction until finishBattle, and the camera helpers work
 * only on the static cameraX and cameraY.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine {
   /**
    * Set by the constructor and cleared at the end of finishBattle, so it is null between battles.
    */
   public static GameEngine instance;
   private Graphics g;
   public GameBoard ownTeam;
   public GameBoard enemyTeam;
   /**
    * Bit flags for the current battle. 2 makes the party act automatically and 4 rules out the
    * pre-battle enemy flee. 16 and 32 copy roundLimit into the teams' selected field, 64 or 1024
    * refresh the party afterwards, and 128 ends the fight as a win once the party's turn count
    * reaches roundLimit. Bit 64 also changes how Enemy loads and picks skills.
    */
   public static int flags;
   public static int roundLimit;
   public BattleUnit[] units;
   /**
    * Starts at 1. Enemy.checkDefeated resets it to 0 when the defeated enemy's formationSlot
    * equals it.
    */
   public int turn;
   public boolean enemyMayFlee;
   public static boolean paused;
   public static int frame;
   /**
    * Each entry is a pair of numbers for one formation slot: formationMain has 3 slots for the
    * party, formationWide 5 and formationNarrow 4 for enemies.
    */
   public static final int[][] formationMain;
   public static final int[][] formationWide;
   public static final int[][] formationNarrow;
   /**
    * Holds the enemy team id while runBattle runs and -1 otherwise.
    */
   public static int teamId;
   public static int backgroundIndex;
   public static int backgroundColor;
   public static Image backgroundImage;
   public static Image spriteImage;
   public static String currentCaption;
   /**
    * Both evaluate to 60 in the static block, and they bound the X value in setCamera and
    * panCamera.
    */
   public static final int offsetMax;
   public static final int offsetMin;
   public static int cameraX;
   public static int cameraY;
   public Sprite helmFrame;
   public static int result;

   public GameEngine() {
      this.g = GameData.screen;
      this.turn = 1;
      this.enemyMayFlee = true;
      instance = this;
   }

   /**
    * Passes false as the last argument, which leaves enemyMayFlee off and so rules out the
    * pre-battle enemy flee in runTurnLoop.
    */
   public int runBattle(int teamId, int flags, int roundMax) {
      return this.runBattle(teamId, flags, roundMax, null, 0, 0, null, false);
   }

   /**
    * Steps must stay in this order: old textures are released
    * before the background and sprites load, both teams must exist before collectUnits, and
    * sprites before placement. teamId goes back to -1 afterwards, the value it holds before any
    * battle.
    */
   public int runBattle(int enemyId, int flags, int roundMax, String title, int language, int intro, String dialog, boolean enemyMayFlee) {
      teamId = enemyId;
      this.enemyMayFlee = enemyMayFlee;
      // Writes the static flags field through this.
      this.flags = flags;
      roundLimit = roundMax;
      GameMenu.drawAndPause(7);
      GameData.stage.releaseTextures();
      GameData.delay(200);
      GameMenu.drawAndPause(8);
      GameMenu.drawAndPause(10);
      // Uses backgroundIndex as loadBackground last left it, with the index appended to the name,
      // such as /b_bat2.png for index 2.
      backgroundImage = MathUtil.loadImage("/b_bat" + backgroundIndex + ".png");
      GameMenu.drawAndPause(20);
      // Only the enemy team is built fresh. The party is the persistent GameData.party, whose
      // members refreshActiveMembers updates first.
      CavalryUnit enemies = new CavalryUnit(enemyId);
      GameMenu.drawAndPause(30);
      enemies.loadTeam();
      GameMenu.drawAndPause(40);
      GameData.party.refreshActiveMembers();
      this.ownTeam = GameData.party;
      this.enemyTeam = enemies;
      GameMenu.markSeenMonsters(this.enemyTeam);
      GameMenu.drawAndPause(50);
      this.collectUnits();
      this.loadUnitSprites();
      GameMenu.drawAndPause(80);
      this.placeTeam(this.enemyTeam);
      this.ownTeam.init(formationMain, enemies);
      GameMenu.drawAndPause(100);
      this.beginBattle(title, language, intro, dialog);
      this.runTurnLoop();
      this.finishBattle(result);
      GameData.stage.loadResources(false);
      teamId = -1;
      return result;
   }

   /**
    * Teams of 2 or 4 use the four-slot narrow formation, and every other size uses the five-slot
    * wide one.
    */
   private void placeTeam(GameBoard enemies) {
      if (enemies.unitCount != 2 && enemies.unitCount != 4) {
         enemies.init(formationWide, this.ownTeam);
      } else {
         enemies.init(formationNarrow, this.ownTeam);
      }

   }

   /**
    * Only a name of the form /b_<number>.png changes backgroundIndex. "/b_3.png" sets 3, while
    * "/b_bat3.png" fails the digit test and keeps the old index. The color table has four entries,
    * so backgroundIndex must stay between 0 and 3.
    */
   public static void loadBackground(String path) {
      if (path.startsWith("/b_")) {
         String suffix = path.substring(3, path.indexOf(".png"));
         if (Character.isDigit(suffix.charAt(0))) {
            backgroundIndex = Integer.parseInt(suffix);
         }
      }

      int[] colors = new int[]{0, 5777943, 5600906, 14734686};
      backgroundColor = colors[backgroundIndex];
   }

   public static void setCaption(String path) {
      // Compares references, not text, so an equal string held in a different object still causes
      // a redraw. Passing null clears the caption and redraws once.
      if (currentCaption != path) {
         currentCaption = path;
         GameScreen.drawCaptionBar(GameData.screen);
      }

   }

   public static void setCamera(int x, int y) {
      setCamera(x, y, true);
   }

   public static void setCamera(int x, int y, boolean clamp) {
      if (clamp) {
         x = MathUtil.clamp(x, offsetMax, offsetMin);
         y = MathUtil.clamp(y, 0, 40);
      }

      cameraX = x;
      cameraY = y;
   }

   public static void moveCamera(int dx, int dy) {
      setCamera(cameraX + dx, cameraY + dy);
   }

   /**
    * dx is used as both the horizontal and the vertical pan speed. A unit on the left side is
    * framed 88 pixels in from the left edge. A right-side unit at x 200 gives a target of 200 + 88
    * - 240 = 48.
    */
   public static void focusUnit(BattleUnit unit, int dx) {
      int margin = 88;
      int targetX;
      if (unit.onLeftSide) {
         targetX = unit.sprite.posX - margin;
      } else {
         targetX = unit.sprite.posX + margin - 240;
      }

      panCamera(targetX, dx, unit.sprite.posY, dx);
   }

   /**
    * Blocks until the camera reaches the clamped target, moving one step per drawn frame, and each
    * axis keeps the direction it had at the start. Example: cameraY 40, target 10 and speed 8 move
    * to 32, 24 and 16, then snap to 10 because 6 is less than 8. A speed of 0 leaves that axis
    * where it is.
    */
   public static void panCamera(int x, int xSpeed, int y, int ySpeed) {
      int targetX = MathUtil.clamp(x, offsetMax, offsetMin);
      int targetY = MathUtil.clamp(y, 0, 40);
      int stepX;
      if (cameraX == targetX) {
         stepX = 0;
      } else if (cameraX > targetX) {
         stepX = -xSpeed;
      } else {
         stepX = xSpeed;
      }

      int stepY;
      if (cameraY == targetY) {
         stepY = 0;
      } else if (cameraY > targetY) {
         stepY = -ySpeed;
      } else {
         stepY = ySpeed;
      }

      boolean moving = true;

      while(moving) {
         // Snap to the target once the remaining distance is shorter than one step.
         if (Math.abs(cameraX - targetX) < Math.abs(stepX)) {
            setCamera(targetX, targetY);
            stepX = 0;
         }

         if (Math.abs(cameraY - targetY) < Math.abs(stepY)) {
            setCamera(targetX, targetY);
            stepY = 0;
         }

         if (stepX == 0 && stepY == 0) {
            moving = false;
         } else {
            moveCamera(stepX, stepY);
            GameMenu.repeatDraw(1);
         }
      }

   }

   public void beginBattle(String title, int language, int intro, String dialog) {
      GameMenu.repeatDraw(3);
      if ((flags & 32) != 0) {
         this.ownTeam.selected = roundLimit;
      }

      if ((flags & 16) != 0) {
         this.enemyTeam.selected = roundLimit;
      }

      // Cleared here, after the teams exist, so a result left from the previous battle cannot end
      // this one at once.
      result = 0;
      // The optional dialog is drawn over the battle scene before the first turn. Afterwards the
      // canvas goes back to mode 2 and input is reset, as finishBattle also does.
      if (dialog != null && dialog.length() != 0) {
         setCaption(null);
         GameScreen.drawBattleScene(GameData.screen);
         GameMenu.showDialog(title, dialog, null, null, intro, true, false);
         GameData.canvas.setMode(2);
         Collision.initInput();
         GameMenu.repeatDraw(1);
      }
   }

   /**
    * Clears every party member's status, shift and popup state so none of it carries into the next
    * battle, then reports the result and releases the battle's resources. Only a win calls
    * settleBattle and counts toward wins; a party flight counts toward fleeCount. It must be the
    * last use of this engine, since it nulls instance, units and both teams.
    */
   private void finishBattle(int result) {
      GameData.battles += 1;
      GameData.lastTurn = this.ownTeam.turn;
      int i;
      BattleUnit member;
      for(i = 0; i < this.ownTeam.units.length; ++i) {
         member = this.ownTeam.units[i];
         member.statusSprite.setCollidable(false);
         member.statusTurns = 0;
         member.statusType = 0;
         member.shiftTurns = 0;
         member.shiftType = 0;
         member.popupTail = 0;
         member.popupHead = 0;
      }

      GameMenu.repeatDraw(6);
      switch(result) {
      case 1:
         ((PlayerParty)this.ownTeam).settleBattle();
         ++GameData.wins;
         break;
      case 2:
         GameMenu.showMessageTimed("我方战败", 10);
         break;
      case 3:
         ++GameData.fleeCount;
         GameMenu.showMessageTimed("我方逃跑", 10);
         break;
      case 4:
         GameMenu.showMessageTimed("敌人逃跑", 10);
      }

      if ((64 & flags) == 0 && (1024 & flags) == 0) {
         if ((64 & flags) != 0 && !GameData.stage.scriptDone) {
            GameData.stage.scriptDone = true;
         }
      } else {
         this.ownTeam.refresh();
      }

      MathUtil.freeImages(1);
      MathUtil.clearArray(this.units);
      this.helmFrame.release();
      this.helmFrame = null;
      this.units = null;
      this.ownTeam.release();
      this.enemyTeam.release();
      this.ownTeam = null;
      this.enemyTeam = null;
      backgroundImage = null;
      GameData.canvas.setMode(2);
      instance = null;
      Collision.initInput();
   }

   /**
    * Must run after collectUnits, because it walks units. Each unit gets its own effect, aura and
    * status sprites duplicated from shared templates, and its width and height come from its
    * sprite's current frame.
    */
   private void loadUnitSprites() {
      Hashtable animationCache = new Hashtable();
      this.helmFrame = new Sprite("f_helm", 0, true);
      Sprite effectTemplate = new Sprite("f_effect", 0, true);
      Sprite tipTemplate = new Sprite("f_tip", 0, true);
      Sprite debuffTemplate = new Sprite("f_debuff", 0, true);

      for(int i = 0; i < this.units.length; ++i) {
         GameMenu.drawAndPause(60 + i);
         BattleUnit unit = this.units[i];
         unit.sprite = new Sprite();
         String key = unit.iconPath + unit.camp;
         // Units with the same icon and camp share one animation.
         if (animationCache.containsKey(key)) {
            unit.sprite.animation = (Animation)animationCache.get(key);
         } else {
            // If the Animation constructor throws, nothing is cached: this unit's animation stays
            // unset and the next unit with the same key tries again.
            try {
               unit.sprite.animation = new Animation(unit.iconPath, unit.camp, true);
               animationCache.put(key, unit.sprite.animation);
            } catch (Exception e) {
            }
         }

         unit.effectSprite = effectTemplate.duplicate();
         unit.auraSprite = tipTemplate.duplicate();
         unit.statusSprite = debuffTemplate.duplicate();
         unit.width = (short)unit.sprite.currentWidth();
         unit.height = (short)unit.sprite.currentHeight();
      }

   }

   private void runTurnLoop() {
      // A clearly weaker enemy team may flee before the fight starts.
      if (this.enemyTeam.averageLevel + 10 >= this.ownTeam.averageLevel || (flags & 4) != 0 || !this.enemyMayFlee || MathUtil.nextRandom(99) >= this.ownTeam.averageLevel - this.enemyTeam.averageLevel - 10) {
         // Flag 2 makes the party's turns automatic; the enemy team's turns are always automatic.
         boolean autoTurn = (flags & 2) != 0;

         for(boolean running = true; running; ) {
            this.ownTeam.takeTurn(this.enemyTeam, autoTurn);
            // The round limit is checked right after the party's turn, so the enemy does not act
            // in that last round.
            if ((flags & 128) != 0 && this.ownTeam.turn >= roundLimit) {
               result = 1;
            } else if (result == 0) {
               this.enemyTeam.takeTurn(this.ownTeam, true);
            }

            if (result != 0) {
               running = false;
            } else {
               GameScreen.drawBattleScene(this.g);
               GameMenu.refreshScreen();
            }
         }

      } else {
         result = 4;
      }
   }

   /**
    * The checks run in order, so a wiped-out party counts as a loss even if the enemy is also
    * gone. A flight only counts while both sides still have active units.
    */
   private void checkWinner() {
      if (this.ownTeam.countActive() <= 0) {
         result = 2;
      } else if (this.enemyTeam.countActive() <= 0) {
         result = 1;
      } else if (this.ownTeam.finished) {
         result = 3;
      } else if (this.enemyTeam.finished) {
         result = 4;
      }

   }

   /**
    * Party units come first and are set unflipped, then the enemies fill the rest of the array.
    */
   private void collectUnits() {
      this.units = new BattleUnit[this.ownTeam.unitCount + this.enemyTeam.unitCount];
      int next = 0;

      int i;
      for(i = 0; i < this.ownTeam.unitCount; ++i) {
         this.ownTeam.units[i].flipped = false;
         this.units[next++] = this.ownTeam.units[i];
      }

      for(i = 0; i < this.enemyTeam.unitCount; ++i) {
         this.units[next++] = this.enemyTeam.units[i];
      }

   }

   /**
    * Reorders units in place on each call, so after the first draw their order no longer matches
    * collectUnits.
    */
   public void drawUnits() {
      int i;
      // Sort by vertical position so lower units are drawn on top.
      for(i = 0; i < this.units.length - 1; ++i) {
         for(int j = i + 1; j < this.units.length; ++j) {
            if (this.units[i].sprite.posY > this.units[j].sprite.posY) {
               BattleUnit swap = this.units[i];
               this.units[i] = this.units[j];
               this.units[j] = swap;
            }
         }
      }

      for(i = 0; i < this.units.length; ++i) {
         this.units[i].draw(this.g);
      }

   }

   /**
    * Makes each living unit's sprite active, plays animation 0 and moves the sprite back to the
    * unit's stored posX and posY. Dead units are skipped.
    */
   public void resetPositions() {
      for(int i = 0; i < this.units.length; ++i) {
         if (this.units[i].alive) {
            this.units[i].sprite.active = true;
            this.units[i].playAnimation(0);
            this.units[i].sprite.posX = this.units[i].posX;
            this.units[i].sprite.posY = this.units[i].posY;
         }
      }

   }

   /**
    * Sets every living unit to animation 0, lets checkWinner set result and clears the caption.
    */
   public void endTurn() {
      for(int i = 0; i < this.units.length; ++i) {
         if (this.units[i].alive) {
            this.units[i].playAnimation(0);
         }
      }

      this.checkWinner();
      setCaption(null);
   }

   static {
      formationMain = new int[][]{{73, 56}, {82, 35}, {82, 77}};
      formationWide = new int[][]{{20, 56}, {32, 35}, {32, 77}, {18, 32}, {18, 80}};
      formationNarrow = new int[][]{{32, 40}, {32, 72}, {15, 32}, {15, 80}};
      teamId = -1;
      backgroundIndex = 1;
      backgroundColor = 0;
      backgroundImage = null;
      spriteImage = null;
      currentCaption = null;
      // min(120, 60) and max(-120, 60) both give 60.
      offsetMax = Math.min(120, 60);
      offsetMin = Math.max(-120, 60);
      cameraX = offsetMax;
      cameraY = 40;
      result = 0;
   }
}
