/*
 * Static glue between the game and the outside shop layer. It covers fixed screen geometry, the
 * save name, the seven shop items registered into GameData.menu, frame pacing, input queries
 * through Collision, and read-only getters over GameData's party, stage and reward state. initData
 * must run before items are bought, and loadConfig turns the menu's purchase counts into game
 * flags. getCanvas and render bracket each frame: the first records the start and polls input, the
 * second ends input, flushes and pads the frame to 70 ms.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCore {

    /**
     * Last addItem argument on the path without mdo; resetState sets it to 2 before items are
     * added.
     */
    public static int shopTier = 1;

    public static int shopVersion = 2;

    /**
     * Set by getCanvas at frame start; render and getTime read it.
     */
    static long lastFrameTime = 0;

    public static int getX() {
        return 0;
    }

    public static int getBaseHeight() {
        return 290;
    }

    /**
     * 0 + 290 = 290.
     */
    public static int getTotalHeight() {
        return getX() + getBaseHeight();
    }

    public static int getPanelWidth() {
        return 210;
    }

    public static int getY() {
        return 0;
    }

    static MIDlet getApp() {
        return GameMIDlet.instance;
    }

    /**
     * All parameters are ignored; only the corner buttons are drawn over the full screen.
     */
    public static void showMessage(String text, String title, int duration, int style) {
        GameScreen.drawCornerButtons(GameData.screen, 0, 0, 240, 320, (byte) 10, (byte) 12);
    }

    public static void refresh() {
        GameData.canvas.fillStriped(GameData.screen, 0, 0, 240, 320, true, GameScreen.statColors);
        GameData.screen.setClip(0, 0, 240, 320);
    }

    public static boolean isTrial() {
        return false;
    }

    /**
     * Indexed by shop item id 1-7, with -1 at index 0; getAt reads it.
     */
    static int[] costTable =
            {
                    -1,
                    2,
                    1,
                    3,
                    2,
                    3,
                    1,
                    4
            };

    /**
     * Per item id 1-7; entries match the second addItem argument used for each item in addMdoData.
     */
    static int[] itemIds =
            {
                    -1,
                    13,
                    3,
                    10,
                    15,
                    10,
                    2,
                    1
            };

    static String getSaveName() {
        return "Save52_SMS_RS";
    }

    static String[] getTexts() {
        return new String[]
                {
                        "确认",
                        "取消"
                };
    }

    static int getValue() {
        return MathUtil.configValue;
    }

    static int getLevelLimit() {
        return MathUtil.levelLimit;
    }

    static int getMaxCount() {
        return 100;
    }

    static String getText() {
        return "";
    }

    static String getCaption() {
        return "";
    }

    static String getDescription() {
        return "";
    }

    static String getSmsPrefix() {
        return MathUtil.smsPrefix;
    }

    static String getSmsNumber() {
        return "10000000";
    }

    static int getPrice(int id) {
        return GameData.menu.prices[id];
    }


    /**
     * resetState runs first so shopTier is already 2 when items are registered.
     */
    static void initData() {
        resetState();
        addMdoData();

    }

    private static void resetState() {
        shopTier = 2;
        shopVersion = 2;
    }

    /**
     * Registers item ids 1-7. Besides the last argument (fixed 2 versus shopTier), the branches
     * differ in item 7's fifth argument (1 versus 2).
     */
    private static void addMdoData() {
        Menu menu = GameData.menu;
        System.out.println("***********************addmdodata  mdo? " + MathUtil.mdoEnabled);
        if (MathUtil.mdoEnabled) {
            menu.addItem(1, 13, new String[]{"开启双倍经验。附赠妙手空空，附赠3000金钱。"}, new String[]{"获取两倍经验成功，该功能已储存。"}, 1, 2, 2, "已经达到上限|不能重复购买");
            menu.addItem(2, 3, new String[]{"打开仙缘礼包，获50个仙缘，3000金钱。"}, new String[]{"获得了50仙缘，3000金钱，| 请注意及时存档。"}, 0, 2, 2, "");
            menu.addItem(3, 10, new String[]{"习得白虎召唤、驭兽飞行无视一切障碍物。附赠1000金钱。"}, new String[]{"习得白虎召唤。该功能已储存，重新游戏时无需再次购买。"}, 1, 2, 2, "脚踏实地也很好");
            menu.addItem(4, 15, new String[]{"立刻让全体成员连升三级。附赠3000金钱。"}, new String[]{"角色均已升级并获得3000金钱,请到状态菜单中查看，| 请注意及时存档。"}, 0, 2, 2, "角色均升级封顶|不必购买");
            menu.addItem(5, 10, new String[]{"侍剑之力，如灭天轮回，瞬间秒杀全部敌人！仅限本次，推荐仅对强力怪使用。附赠2000金钱。"}, new String[]{"剑灵召唤，灭天轮回！|获得2000金钱，请注意及时存档。"}, 0, 2, 2, "当前操作不可用");
            menu.addItem(6, 2, new String[]{"复活全体队友，体气全满，附赠1000金钱。"}, new String[]{"队友全部复活并获得1000金钱，|请注意及时存档。"}, 0, 2, 2, "");
            menu.addItem(7, 1, new String[]{"开启后续所有剧情，决心获得力量，逆天改命，成为霸主傲视苍生？"}, new String[]{"决心成为霸主！"}, 1, 4, 4, "");
        } else {
            menu.addItem(1, 13, new String[]{"开启双倍经验。附赠妙手空空，附赠3000金钱。"}, new String[]{"获取两倍经验成功，该功能已储存。"}, 1, 2, shopTier, "已经达到上限|不能重复购买");
            menu.addItem(2, 3, new String[]{"打开仙缘礼包，获50个仙缘，3000金钱。"}, new String[]{"获得了50仙缘，3000金钱，| 请注意及时存档。"}, 0, 2, shopTier, "");
            menu.addItem(3, 10, new String[]{"习得白虎召唤、驭兽飞行无视一切障碍物。附赠1000金钱。"}, new String[]{"习得白虎召唤。该功能已储存，重新游戏时无需再次购买。"}, 1, 2, shopTier, "脚踏实地也很好");
            menu.addItem(4, 15, new String[]{"立刻让全体成员连升三级。附赠3000金钱。"}, new String[]{"角色均已升级并获得3000金钱,请到状态菜单中查看，| 请注意及时存档。"}, 0, 2, shopTier, "角色均升级封顶|不必购买");
            menu.addItem(5, 10, new String[]{"侍剑之力，如灭天轮回，瞬间秒杀全部敌人！仅限本次，推荐仅对强力怪使用。附赠2000金钱。"}, new String[]{"剑灵召唤，灭天轮回！|获得2000金钱，请注意及时存档。"}, 0, 2, shopTier, "当前操作不可用");
            menu.addItem(6, 2, new String[]{"复活全体队友，体气全满，附赠1000金钱。"}, new String[]{"队友全部复活并获得1000金钱，|请注意及时存档。"}, 0, 2, shopTier, "");
            menu.addItem(7, 1, new String[]{"开启后续所有剧情，决心获得力量，逆天改命，成为霸主傲视苍生？"}, new String[]{"决心成为霸主！"}, 2, 4, shopTier, "");
        }
    }

    static String[] splitText(String text, char sep, int chars) {
        return MathUtil.splitText(text, sep, chars);
    }

    static int getHeight() {
        return 320;
    }

    static int getWidth() {
        return 240;
    }

    static Graphics getGraphics() {
        return GameData.screen;
    }

    /**
     * Call once at frame start; render closes the frame.
     */
    static Graphics getCanvas() {
        lastFrameTime = System.currentTimeMillis();
        Collision.pollInput();
        return getGraphics();
    }

    /**
     * Example: if 25 ms passed since getCanvas, it delays 45 ms; a frame of 70 ms or more gets no
     * delay.
     */
    static void render() {
        Collision.endInput();
        GameData.canvas.flush();
        long nowMillis = System.currentTimeMillis();
        if (nowMillis - lastFrameTime < 70) {
            GameData.delay(70 + lastFrameTime - nowMillis);
        }
    }

    static int getMode() {
        return Collision.mode;
    }

    static boolean isLeftSoftKeyPressed() {
        // Key mask 4096 is checked through Collision.
        return Collision.isKeyPressed(4096);
    }

    static boolean isReady() {
        return Collision.anyKeyPressed();
    }

    static boolean checkFlag(int id) {
        return Collision.isKeyPressed(id);
    }

    static boolean isDemo() {
        return false;
    }

    static void setFullScreen(boolean fullScreen) {
        GameData.canvas.setFullScreenMode(fullScreen);
    }

    static int getDeviceType() {
        return 1;
    }

    static int getColorDepth() {
        return 16;
    }

    static int getIndex() {
        return 0;
    }

    /**
     * purchaseCounts is indexed by item id. Item 1 sets expRate (0 bought gives 1, 1 gives 2) and
     * hasKey, item 3 sets flyUnlocked, and item 7 sets storyUnlocked.
     */
    static void loadConfig() {
        GameData.expRate = GameData.menu.purchaseCounts[1] + 1;
        GameData.flyUnlocked = GameData.menu.purchaseCounts[3] > 0;
        GameData.hasKey = GameData.menu.purchaseCounts[1] > 0;
        GameData.storyUnlocked = (GameData.menu.purchaseCounts[7] > 0) ? 1 : 0;
    }

    static int getDefaultLevel() {
        return 0;
    }

    static int getAppId() {
        return 1586213;
    }

    static int getDefaultCount() {
        return 0;
    }

    static boolean isLoaded() {
        return Collision.isLoaded();
    }

    static int getAt(int itemId) {
        // Valid ids are 0-7; id 0 returns -1 and others throw ArrayIndexOutOfBoundsException.
        System.out.println("////////////////////costId " + itemId);
        return costTable[itemId];
    }


    // The game's state as the billing service (GameFacade) reads it.

    private static Hero getLead() {
        // Slot 0 of the party is the lead; there is none without a party or members array.
        if (GameData.party == null || GameData.party.members == null) {
            return null;
        }
        return GameData.party.members[0];
    }

    static String getName() {
        Hero lead = getLead();
        return lead != null ? lead.name : "";
    }

    static String getLabel() {
        return GameData.stage != null ? GameData.stage.name : "";
    }

    static String getSummary() {
        int realm = getRank();
        // Realm n maps to realmNames[n-1]; realm 0 gives "".
        return realm > 0 ? GameData.realmNames[realm - 1] : "";
    }

    static int getCount() {
        return GameData.party != null ? GameData.party.memberCount : 0;
    }

    static int getLevel() {
        Hero lead = getLead();
        return lead != null ? lead.level : 0;
    }

    static int getScore() {
        // GameScreen.calculateScore is called only when a lead exists.
        return getLead() != null ? GameScreen.calculateScore() : 0;
    }

    static int getGold() {
        return GameData.party != null ? GameData.party.getGold() : 0;
    }

    static int getHealth() {
        Hero lead = getLead();
        return lead != null ? lead.hp : 0;
    }

    static int getMana() {
        Hero lead = getLead();
        return lead != null ? lead.mp : 0;
    }

    /**
     * Living members of the party.
     */
    static int getLives() {
        // getCount is 0 without a party, so party is read only when it exists.
        int lives = 0;
        for (int i = 0; i < getCount(); i++) {
            if (GameData.party.members[i].alive) {
                lives++;
            }
        }
        return lives;
    }

    static int getStage() {
        return GameData.mapId;
    }

    static int getSpeed() {
        return Collision.gameSpeed;
    }

    /**
     * The party's realm (0 = none, up to 10).
     */
    static int getRank() {
        return GameData.party != null ? GameData.party.getRealm() : 0;
    }

    /**
     * Start time of the current frame in seconds.
     */
    static int getTime() {
        // Example: 125500 ms gives 125.
        return (int) (lastFrameTime / 1000);
    }

    static boolean isActive() {
        return GameData.stage != null;
    }

    /**
     * True while a reward waits to be granted on the next map entry.
     */
    static boolean hasPending() {
        for (int i = 0; i < GameData.rewardStates.length; i++) {
            // Only the value 1 counts as pending.
            if (GameData.rewardStates[i] == 1) {
                return true;
            }
        }
        return false;
    }

    static boolean isPaused() {
        return Collision.inSubMenu;
    }

    static boolean isOver() {
        // True only when stopRequest equals 1.
        return GameData.stopRequest == 1;
    }

    /**
     * Shows the game canvas again.
     */
    static void startGame() {
        Display.getDisplay(getApp()).setCurrent(GameData.canvas);
    }

    static void stopGame() {
        GameData.exitGame();
    }

    static void setSound(boolean enabled) {
        if (enabled) {
            MathUtil.startMusic();
        } else {
            MathUtil.stopMusic();
        }
        // Stored after music is started or stopped.
        MathUtil.musicOn = enabled;
    }

}
