/*
 * Tests multi-tap entry in TextInput directly, then name entry through the menu for a score that
 * beats the top of the table, which has to store the name and score.
 */
package src;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextInputTest {
    @Test
    public void multiTapCyclesCommitsOnTimeOutOrAnotherKeyAndDeletes() {
        TextInput input = new TextInput();
        input.handleKey('2');
        // A second press of the same key moves on in its letter cycle, from A to B; caret mode 0
        // means a letter is still open.
        input.handleKey('2');
        assertEquals("B", input.getText());
        assertEquals(0, input.getCaretMode());
        // A time 2000 ms ahead commits the open letter, and caret mode 1 follows.
        input.update(System.currentTimeMillis() + 2000);
        assertEquals(1, input.getCaretMode());
        input.handleKey('2');
        // '3' first commits the open A; its four presses cycle through D, E and F to the digit 3.
        input.handleKey('3');
        input.handleKey('3');
        input.handleKey('3');
        input.handleKey('3');
        assertEquals("BA3", input.getText());
        input.handleKey('7');
        // deleteLast drops the open letter from the 7 key, not the committed 3.
        input.deleteLast();
        assertEquals("BA3", input.getText());
        assertEquals(1, input.getCaretMode());
    }

    @Test
    public void aScoreThatMakesTheTableAsksForTheNameAndSavesIt() throws Exception {
        GameCanvas canvas = Emu.boot();
        // Ten above the best score, so it ranks first and the menu asks for a name in state 7.
        int score = Integer.parseInt(GameUtils.highScores[0][1]) + 10;
        GameUtils.score = score;
        canvas.setScreen(32);
        UiPanels menu = (UiPanels)Emu.get(canvas, "menu");
        Emu.run(200);
        assertEquals(7, ((Integer)Emu.get(menu, "state")).intValue());
        // Three presses of '4' give I, '6' commits it and opens M, -7 deletes that M, '6' enters
        // it again and -6 confirms, saving "IM".
        Emu.press('4');
        Emu.press('4');
        Emu.press('4');
        Emu.press('6');
        Emu.press(-7);
        Emu.press('6');
        Emu.press(-6);
        assertEquals(8, ((Integer)Emu.get(menu, "state")).intValue());
        GameUtils.highScores[0] = new String[]{"", "0"};
        GameUtils.loadSave();
        assertEquals("IM", GameUtils.highScores[0][0]);
        assertEquals(String.valueOf(score), GameUtils.highScores[0][1]);
        Emu.press(-6);
        Emu.run(1200);
        assertEquals(1, ((Integer)Emu.get(menu, "state")).intValue());
        // Entry 43 from the ring menu opens the same state 8.
        Emu.choose(43);
        assertEquals(8, ((Integer)Emu.get(menu, "state")).intValue());
    }
}
