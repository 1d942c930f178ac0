/*
 * Checks the GameUtils helpers in the emulator: text tables for six languages, save data and the
 * high-score table written to and read back from the record store, scrolling of wrapped text
 * boxes, and the fixed-point trigonometry and random range. Tests that need resources call
 * Emu.boot first, and the trigonometry test needs none. The tests change shared static state
 * (language, saveData, highScores) and set language 0 and saveData[4] back to 0 before they
 * return.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class GameUtilsTest {
    /**
     * Text ids shown as menu entries; within one language their strings must all differ, while the
     * ids in OTHER_TEXTS only need non-empty strings.
     */
    private static final int[] MENU_ITEMS = {0, 17, 20, 21, 24, 32, 39, 40, 43, 45, 46, 47, 48, 49, 50, 51, 68, 69, 71, 77, 82, 107, 108, 109, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 128, 129, 130};
    private static final int[] OTHER_TEXTS = {3, 6, 7, 8, 9, 10, 11, 12, 13, 18, 19, 28, 30, 31, 33, 35, 42, 44, 52, 59, 60, 62, 64, 66, 67, 73, 74, 76, 79, 81, 86, 92, 95, 96, 99, 100, 102, 122, 123, 125, 127, 135, 141};

    @Test
    public void everyLanguageHasEveryTextAndDistinctMenuTexts() throws Exception {
        Emu.boot();
        for(int language = 0; language < 6; ++language) {
            GameUtils.setLanguage(language);
            // A fresh table for each language, so duplicates are only checked within one language.
            Hashtable seen = new Hashtable();
            for(int k = 0; k < MENU_ITEMS.length; ++k) {
                String text = GameUtils.getText(MENU_ITEMS[k]);
                assertTrue(language + ":" + MENU_ITEMS[k], text.length() > 0 && !seen.containsKey(text));
                seen.put(text, text);
            }
            for(int k = 0; k < OTHER_TEXTS.length; ++k) {
                assertTrue(language + ":" + OTHER_TEXTS[k], GameUtils.getText(OTHER_TEXTS[k]).length() > 0);
            }
        }
        // The last language of the loop is still set here; the text must hold a line break
        // somewhere after its first character.
        assertTrue(GameUtils.getText(141).indexOf('\n') > 0);
        // The language is kept statically, so tests that run afterwards would otherwise read the
        // strings of the last language.
        GameUtils.setLanguage(0);
    }

    @Test
    public void saveAndHighScoresRoundTripThroughTheRecordStore() throws Exception {
        Emu.boot();
        GameUtils.saveData[4] = 3;
        GameUtils.saveData[8] = 1234;
        String[] second = GameUtils.highScores[1];
        int lowest = Integer.parseInt(GameUtils.highScores[5][1]);
        // One below the second-place score ranks third, so it goes in at index 2 and row 1 stays
        // the very same array object.
        int score = Integer.parseInt(second[1]) - 1;
        GameUtils.saveHighScore("NEW", new int[]{score}, false);
        assertEquals("NEW", GameUtils.highScores[2][0]);
        assertTrue(second == GameUtils.highScores[1]);
        // Below the lowest entry, so it must not enter the table at all.
        GameUtils.saveHighScore("LOW", new int[]{lowest - 1}, false);
        assertFalse("LOW".equals(GameUtils.highScores[5][0]));
        // These are cleared in memory before loadSave, so the asserts prove that saveHighScore
        // stored saveData along with the table and that loadSave restored them, score included.
        GameUtils.saveData[4] = 0;
        GameUtils.highScores[2] = new String[]{"", "0"};
        GameUtils.loadSave();
        assertEquals(3, GameUtils.saveData[4]);
        assertEquals(1234, GameUtils.score);
        assertEquals(String.valueOf(score), GameUtils.highScores[2][1]);
        // Stores 0 again so the value set here does not carry into later tests.
        GameUtils.saveData[4] = 0;
        GameUtils.saveSettings();
    }

    @Test
    public void wrappedTextScrollsToItsEnd() throws Exception {
        Emu.boot();
        GameUtils.setFont(GameUtils.menuFont);
        String text = "Wide words\nwrap";
        // Four pixels wider than "Wide", so "Wide words" cannot share a line; the box is one line
        // tall.
        int width = GameUtils.stringWidth("Wide") + 4;
        int height = GameUtils.fontHeight;
        // "Wide", "words" and "wrap" take three lines.
        assertFalse(GameUtils.drawTextBox(text, 0, 0, width, height, 0, 0));
        // One pixel short of 3*height, the height of all three lines, drawTextBox still returns
        // false; past it, it returns true.
        assertFalse(GameUtils.drawTextBox(text, 0, 0, width, height, 3 * height - 1, 0));
        assertTrue(GameUtils.drawTextBox(text, 0, 0, width, height, 3 * height + 1, 0));
    }

    @Test
    public void anglesFollowTheScreenConvention() {
        // Angles are in degrees and 1.0 scales to 1024; 540 wraps to 180, so cos gives -1024.
        assertEquals(-1024, GameUtils.sin(-90));
        assertEquals(-1024, GameUtils.cos(540));
        // atan2 takes the x part first and returns radians times 1024: (0, 5) gives pi/2 * 1024 =
        // 1608.5 and (-5, -5) gives -3pi/4 * 1024 = -2412.7, each checked within 8.
        assertEquals(0, GameUtils.atan2(5, 0));
        assertEquals(1608, GameUtils.atan2(0, 5), 8);
        assertEquals(-2413, GameUtils.atan2(-5, -5), 8);
        for(int k = 0; k < 200; ++k) {
            // Both bounds are inclusive in the range this checks.
            int value = GameUtils.random(-2, 2);
            assertTrue(value >= -2 && value <= 2);
        }
    }
}
