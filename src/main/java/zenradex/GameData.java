package zenradex;

/**
 * The help pages and the level tables.
 */
public class GameData {

    /** The help page shown, 0 to 2. */
    public static int helpPage = 0;

    /**
     * There is one title for each of the three pages. helpText holds ten lines a page, so page p
     * starts at index p*10, and a page with fewer lines would shift every later page.
     */
    public static final String[] helpTitles = {"遊戲目標", "操作方式", "計分方式"};

    /** Ten lines a page; line 0 of each page is left for its title. */
    public static final String[] helpText = {
        "",
        "連接四個以上",
        "同色的方塊",
        "就會消除。",
        "方塊留在最上",
        "一列時，",
        "遊戲結束。",
        "消除時相鄰的",
        "灰色干擾方塊",
        "也會消除。",

        "",
        "上或2：旋轉",
        "左或4：左移",
        "右或6：右移",
        "下、5或8：",
        "    加速落下",
        "中鍵或*：",
        "    暫停選單",
        "#：關閉選單",
        "",

        "",
        "四個方塊：50",
        "每多一個：20",
        "連鎖消除：",
        "  每次加100",
        "干擾方塊：30",
        "升級：1000",
        "",
        "",
        "",
    };

    /**
     * One row a level: colour count, frames per 2-px gravity step, percent chance that both cells
     * of a pair share a colour, garbage countdown in frames, most garbage blocks at once.
     */
    public static final int[][] levelTable = {
        {3, 12, 10, 0, 0},
        {3, 10, 10, 0, 0},
        {4, 10, 10, 0, 0},
        {4, 8, 10, 800, 2},
        {4, 7, 10, 700, 3},
        {4, 6, 5, 600, 3},
        {5, 6, 5, 600, 4},
        {5, 5, 5, 500, 4},
        {5, 4, 5, 400, 5},
        {5, 3, 5, 400, 6},
        {5, 2, 0, 300, 6},
    };

    /** The score at which each level goes up. */
    public static final int[] thresholdTable = {
        2000, 4000, 7000, 11000, 16000, 21000, 27000, 31000, 35000, 40000
    };
}
