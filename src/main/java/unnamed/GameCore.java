package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Static hooks returning fixed screen sizes, shop settings and frame pacing.
 */
public class GameCore {

    /**
     * initData sets this to 2 before addMdoData reads it, so that order must be kept.
     */
    public static int shopTier = 1;

    public static int shopVersion = 2;

    static long lastFrameTime = 0;

    public static int getOffsetX() {
        return 0;
    }

    public static int getBaseHeight() {
        return 290;
    }

    /**
     * Always 0 + 290 = 290.
     */
    public static int getTotalHeight() {
        return getOffsetX() + getBaseHeight();
    }

    public static int getPanelWidth() {
        return 210;
    }

    public static int getOffsetY() {
        return 0;
    }

    static MIDlet getMidlet() {
        return GameMIDlet.instance;
    }

    public static void showMessage(String text1, String text2, int x, int y) {
        GameScreen.drawCornerButtons(GameData.graphics, 0, 0, 240, 320, (byte) 10, (byte) 12);
    }

    public static void drawBackground() {
        int x, y, width, height;
        width = 240;
        height = 320;
        x = 0;
        y = 0;
        GameData.canvas.fillStriped(GameData.graphics, x, y, width, height, true, GameScreen.statColors);
        GameData.graphics.setClip(0, 0, 240, 320);
    }

    public static boolean isTrial() {
        return false;
    }

    /**
     * Indexed by item id 1..7; slot 0 is a -1 placeholder.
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
     * Each entry matches the second argument passed to addItem for the same item id.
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

    static String[] getDialogButtons() {
        return new String[]
                {
                        "确认",
                        "取消"
                };
    }

    static int getConfigValue() {
        return MathUtil.configValue;
    }

    static int getLevelLimit() {
        return MathUtil.levelLimit;
    }

    static int getMaxCount() {
        return 100;
    }

    static String getPromptText() {
        return "";
    }

    static String getPromptTitle() {
        return "";
    }

    static String getPromptHint() {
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


    static void initData() {
        // resetState must run first, because addMdoData passes shopTier into each item.
        resetState();
        addMdoData();

    }

    private static void resetState() {
        shopTier = 2;
        shopVersion = 2;
    }

    private static void addMdoData() {
        Menu taskArray = GameData.menu;
        System.out.println("***********************addmdodata  mdo? " + MathUtil.mdoEnabled);
        // The two branches pass the same items; they differ only in the tier argument (fixed 2
        // here, shopTier below) and in item 7's fifth argument.
        if (MathUtil.mdoEnabled) {
            taskArray.addItem(1, 13, new String[]{"开启双倍经验。附赠妙手空空，附赠3000金钱。"}, new String[]{"获取两倍经验成功，该功能已储存。"}, 1, 2, 2, "已经达到上限|不能重复购买");
            taskArray.addItem(2, 3, new String[]{"打开仙缘礼包，获50个仙缘，3000金钱。"}, new String[]{"获得了50仙缘，3000金钱，| 请注意及时存档。"}, 0, 2, 2, "");
            taskArray.addItem(3, 10, new String[]{"习得白虎召唤、驭兽飞行无视一切障碍物。附赠1000金钱。"}, new String[]{"习得白虎召唤。该功能已储存，重新游戏时无需再次购买。"}, 1, 2, 2, "脚踏实地也很好");
            taskArray.addItem(4, 15, new String[]{"立刻让全体成员连升三级。附赠3000金钱。"}, new String[]{"角色均已升级并获得3000金钱,请到状态菜单中查看，| 请注意及时存档。"}, 0, 2, 2, "角色均升级封顶|不必购买");
            taskArray.addItem(5, 10, new String[]{"侍剑之力，如灭天轮回，瞬间秒杀全部敌人！仅限本次，推荐仅对强力怪使用。附赠2000金钱。"}, new String[]{"剑灵召唤，灭天轮回！|获得2000金钱，请注意及时存档。"}, 0, 2, 2, "当前操作不可用");
            taskArray.addItem(6, 2, new String[]{"复活全体队友，体气全满，附赠1000金钱。"}, new String[]{"队友全部复活并获得1000金钱，|请注意及时存档。"}, 0, 2, 2, "");
            taskArray.addItem(7, 1, new String[]{"开启后续所有剧情，决心获得力量，逆天改命，成为霸主傲视苍生？"}, new String[]{"决心成为霸主！"}, 1, 4, 4, "");
        } else {
            taskArray.addItem(1, 13, new String[]{"开启双倍经验。附赠妙手空空，附赠3000金钱。"}, new String[]{"获取两倍经验成功，该功能已储存。"}, 1, 2, shopTier, "已经达到上限|不能重复购买");
            taskArray.addItem(2, 3, new String[]{"打开仙缘礼包，获50个仙缘，3000金钱。"}, new String[]{"获得了50仙缘，3000金钱，| 请注意及时存档。"}, 0, 2, shopTier, "");
            taskArray.addItem(3, 10, new String[]{"习得白虎召唤、驭兽飞行无视一切障碍物。附赠1000金钱。"}, new String[]{"习得白虎召唤。该功能已储存，重新游戏时无需再次购买。"}, 1, 2, shopTier, "脚踏实地也很好");
            taskArray.addItem(4, 15, new String[]{"立刻让全体成员连升三级。附赠3000金钱。"}, new String[]{"角色均已升级并获得3000金钱,请到状态菜单中查看，| 请注意及时存档。"}, 0, 2, shopTier, "角色均升级封顶|不必购买");
            taskArray.addItem(5, 10, new String[]{"侍剑之力，如灭天轮回，瞬间秒杀全部敌人！仅限本次，推荐仅对强力怪使用。附赠2000金钱。"}, new String[]{"剑灵召唤，灭天轮回！|获得2000金钱，请注意及时存档。"}, 0, 2, shopTier, "当前操作不可用");
            taskArray.addItem(6, 2, new String[]{"复活全体队友，体气全满，附赠1000金钱。"}, new String[]{"队友全部复活并获得1000金钱，|请注意及时存档。"}, 0, 2, shopTier, "");
            taskArray.addItem(7, 1, new String[]{"开启后续所有剧情，决心获得力量，逆天改命，成为霸主傲视苍生？"}, new String[]{"决心成为霸主！"}, 2, 4, shopTier, "");
        }
    }

    static String[] splitText(String s1, char la, int ray) {
        String list[] = MathUtil.splitText(s1, la, ray);
        return list;
    }

    /**
     * Fixed at 240x320, matching the screen constants in Animation.draw.
     */
    static int getScreenHeight() {
        Collision screen = GameData.canvas;
        return 320;
    }

    static int getScreenWidth() {
        Collision screen = GameData.canvas;
        return 240;
    }

    static Graphics getGraphics() {
        return GameData.graphics;
    }

    static Graphics beginFrame() {
        lastFrameTime = System.currentTimeMillis();
        Collision.pollInput();
        return getGraphics();
    }

    static void endFrame() {
        Collision.endInput();
        GameData.canvas.flush();
        long nowMillis = System.currentTimeMillis();
        // Frames take at least 70 ms. For example, a frame that took 25 ms sleeps for 45 ms.
        if (nowMillis - lastFrameTime < 70) {
            GameData.sleep(70 + lastFrameTime - nowMillis);
        }
    }

    static int getMode() {
        return Collision.mode;
    }

    static boolean isFlagSet() {
        return Collision.isKeyDown(4096);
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

    static void setFullScreen(boolean b) {
        ((Canvas) GameData.canvas).setFullScreenMode(b);
    }

    static int getDeviceType() {
        return 1;
    }

    static int getColorDepth() {
        return 16;
    }

    static int getStartIndex() {
        return 0;
    }

    static void loadConfig() {
        // purchaseCounts is indexed by item id. With no purchase of item 1 the multiplier is 1;
        // after one purchase it is 2.
        GameData.expMultiplier = GameData.menu.purchaseCounts[1] + 1;
        GameData.tigerUnlocked = GameData.menu.purchaseCounts[3] > 0;
        GameData.doubleExpEnabled = GameData.menu.purchaseCounts[1] > 0;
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

    static int getCostById(int cardIndex) {
        System.out.println("////////////////////costId " + cardIndex);
        // Valid ids are 0..7; any other value throws ArrayIndexOutOfBoundsException.
        return costTable[cardIndex];
    }


}
