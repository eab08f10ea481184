package unnamed;

/**
 * Stand-in for the SMS billing service's purchase catalogue, which the service's own library
 * provides on the phone. The game registers its items with addItem (GameCore.addMdoData and
 * GameData) and asks for a purchase with purchase(id). This stand-in sends nothing and charges
 * nothing: it answers every request unpaid, unless a test has called setPaid(true).
 */
public class Menu {

    /**
     * Item ids run from 1 to 10.
     */
    private static final int SIZE = 11;

    private static boolean paid = false;

    /**
     * Indexed by item id: the charging code given to addItem.
     */
    public int[] prices = new int[SIZE];

    /**
     * Indexed by item id: how many paid purchases of the item were made.
     */
    public int[] purchaseCounts = new int[SIZE];

    /**
     * Indexed by item id: what the item gives, and the text shown after a paid purchase.
     */
    public String[][] descriptions = new String[SIZE][];
    public String[][] successTexts = new String[SIZE][];

    /**
     * The service's own arguments (how the item is kept, message count, tier, refusal text) are
     * not used by this stand-in.
     */
    public void addItem(int id, int code, String[] description, String[] successText, int keep, int count, int tier, String limitText) {
        prices[id] = code;
        descriptions[id] = description;
        successTexts[id] = successText;
    }

    /**
     * Asks the service for item id. Returns true only for a paid purchase, which is counted in
     * purchaseCounts.
     */
    public boolean purchase(int id) {
        if (!paid) {
            return false;
        }
        purchaseCounts[id]++;
        return true;
    }

    /**
     * For tests only: true makes every following request answer paid, false restores the unpaid
     * answer.
     */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }
}
