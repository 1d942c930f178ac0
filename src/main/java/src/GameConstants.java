package src;

/** Level name text ids and the hero-select layout on a 240x320 screen. */
public interface GameConstants {
    int[] LEVEL_NAMES = {111, 112, 113, 114, 115, 116, 117, 118, 119};
    // Two panels from x 6: the top one from y 51, the bottom one below it.
    int PANEL_TOP_WIDTH = 228;
    int PANEL_TOP_HEIGHT = 120;
    /**
     * 51 + 120 for the top panel, plus a 6 px gap, gives 177.
     */
    int PANEL_BOTTOM_Y = 177;
    int PANEL_BOTTOM_WIDTH = 228;
    int PANEL_BOTTOM_HEIGHT = 120;
    // Ship boxes: the top one on the right, the bottom one on the left at x 18.
    int BOX_TOP_X = 142;
    int BOX_TOP_WIDTH = 80;
    int BOX_TOP_HEIGHT = 96;
    /**
     * 12 px below the bottom panel's top (177 + 12).
     */
    int BOX_BOTTOM_Y = 189;
    int BOX_BOTTOM_WIDTH = 80;
    int BOX_BOTTOM_HEIGHT = 96;
    // Descriptions beside the boxes.
    int TEXT_TOP_WIDTH = 180;
    /**
     * Box x 18 plus width 80 plus 6 gives 104.
     */
    int TEXT_BOTTOM_X = 104;
    int TEXT_BOTTOM_Y = 183;
    int TEXT_BOTTOM_WIDTH = 124;
}
