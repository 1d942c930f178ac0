/*
 * Runs the game in the shared headless emulator and checks how it moves between menus, game
 * states, save data and music. Tests seed GameUtils.saveData and store it before opening a fresh
 * menu, pick menu items by id, then step 40 ms frames until GameScreen.state reaches a wanted
 * value. They skip play by writing static fields of GameScreen, GameWorld and GameUtils directly,
 * and they use loadSave to read storage back and check what was written.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class GameFlowTest {
    /**
     * Emu.boot returns the same canvas once booted, so every test drives one game and static state
     * carries over from test to test.
     */
    private static GameCanvas canvas;

    /** Runs frames until GameScreen is in the state. */
    private static void until(int state, int ms) {
        for(int time = 0; time < ms && GameScreen.state != state; time += 40) {
            canvas.frame(40);
        }
        // The check comes after the loop, so running out of time fails with the state last
        // reached; 5000 ms allows at most 125 frames.
        assertEquals(state, GameScreen.state);
    }

    /** Loading, hero select with fire, the level intro, then play. */
    private static void toPlay() {
        until(13, 5000);
        Emu.press(-5);
        until(0, 8000);
    }

    private static UiPanels menu(int savedLevel, int highestLevel) throws Exception {
        canvas = Emu.boot();
        GameUtils.saveData[4] = savedLevel;
        GameUtils.saveData[5] = highestLevel;
        GameUtils.saveData[13] = 2;
        GameUtils.saveSettings();
        return Emu.menu();
    }

    private static int selected(UiPanels menu) throws Exception {
        return ((int[])Emu.get(menu, "selected"))[0];
    }

    /** Every event spawned and no unit left. */
    private static void finishLevel() throws Exception {
        Object screen = Emu.get(canvas, "game");
        Field index = GameScreen.class.getDeclaredField("eventIndex");
        index.setAccessible(true);
        // Moving the index to the array length leaves no event to spawn; the loop below then
        // clears enemies 1 to 127 and leaves slot 0 as it is.
        index.setInt(screen, ((long[])Emu.get(screen, "events")).length);
        for(int k = 1; k < 128; ++k) {
            GameWorld.enemies[k].active = 0;
        }
        until(8, 3000);
    }

    private static void newGame() throws Exception {
        menu(0, 0);
        Emu.choose(82);
        Emu.choose(71);
        toPlay();
    }

    @Test
    public void newGameWarnsOverTheSavedGameThenPlaysLevelZero() throws Exception {
        UiPanels menu = menu(2, 2);
        Emu.choose(82);
        // With level 2 saved, item 82 leads to a menu whose cursor is on 17, and choosing 68 then
        // 21 reaches 71; newGame, with level 0 saved, chooses 71 straight after 82.
        assertEquals(17, selected(menu));
        Emu.choose(68);
        assertEquals(20, selected(menu));
        Emu.choose(21);
        assertEquals(71, selected(menu));
        Emu.choose(71);
        toPlay();
        assertEquals(0, GameScreen.level);
        assertEquals(GameUtils.startLives[1], GameWorld.lives);
        GameUtils.loadSave();
        // Reading storage back shows that the saved level 2 was replaced with 0.
        assertEquals(0, GameUtils.saveData[4]);
        int position = GameScreen.scrollPos;
        Emu.run(400);
        // While playing, the scroll position falls, so a smaller value shows the level is running.
        assertTrue(GameScreen.scrollPos < position);
    }

    @Test
    public void continueLoadsLevelLivesPowersAndScore() throws Exception {
        canvas = Emu.boot();
        int[] saved = {3, 700, 4, 8, 1, 1, 2, 2};
        int[] slots = {4, 8, 9, 10, 11, 12, 13, 14};
        for(int k = 0; k < slots.length; ++k) {
            GameUtils.saveData[slots[k]] = saved[k];
        }
        GameUtils.saveData[5] = 3;
        GameUtils.saveSettings();
        UiPanels menu = Emu.menu();
        Emu.choose(82);
        Emu.choose(17);
        until(13, 5000);
        assertEquals(3, GameScreen.level);
        assertEquals(700, GameUtils.score);
        assertEquals(2, GameWorld.lives);
        assertEquals(8, GameWorld.powerSide);
        assertEquals(1, GameWorld.powerLaser);
    }

    @Test
    public void levelSelectSavesNothingAndEndsPastTheHighestLevel() throws Exception {
        UiPanels menu = menu(0, 2);
        Emu.choose(82);
        Emu.choose(120);
        Emu.choose(112);
        Emu.choose(71);
        toPlay();
        assertEquals(1, GameScreen.level);
        // Lowering slot 5 to 1 makes the level being played the highest allowed, and finishing it
        // is expected to reach state 12.
        GameUtils.saveData[5] = 1;
        finishLevel();
        Emu.run(8200);
        Emu.press('1');
        assertEquals(12, GameScreen.state);
        GameUtils.loadSave();
        // Level select leaves the stored slot 4 at the 0 written before.
        assertEquals(0, GameUtils.saveData[4]);
        Emu.run(2100);
        Emu.press('1');
        assertNotNull(Emu.get(canvas, "menu"));
    }

    @Test
    public void pauseResumesTogglesSoundShowsHelpAndQuitsWithProgressSaved() throws Exception {
        newGame();
        Emu.press(-7);
        assertEquals(1, GameScreen.state);
        Emu.press(-2);
        Emu.press(-5);
        // Each fire on this item flips slot 1: the first press leaves it at 0, the second makes it
        // 1.
        assertEquals(0, GameUtils.saveData[1]);
        Emu.press(-5);
        assertEquals(1, GameUtils.saveData[1]);
        Emu.press(-2);
        Emu.press(-5);
        assertEquals(2, GameScreen.state);
        Emu.press(-7);
        assertEquals(1, GameScreen.state);
        Emu.press(-6);
        assertEquals(0, GameScreen.state);
        Emu.press(-7);
        Emu.press(-1);
        Emu.press(-5);
        assertEquals(3, GameScreen.state);
        Emu.press(-2);
        // The 5 goes into memory only, so reading back 0 shows that storage still holds level 0
        // and not this value.
        GameUtils.saveData[4] = 5;
        Emu.press(-5);
        assertNotNull(Emu.get(canvas, "menu"));
        GameUtils.loadSave();
        assertEquals(0, GameUtils.saveData[4]);
    }

    @Test
    public void gameOverRetriesWithAContinueOrReturnsToTheMenu() throws Exception {
        newGame();
        GameScreen.setState(5);
        until(6, 8000);
        Emu.press(-5);
        // Fire in state 6 retries, and slot 13 falls from the 2 that menu() stored to 1.
        assertEquals(1, GameUtils.saveData[13]);
        toPlay();
        GameScreen.setState(5);
        until(6, 8000);
        Emu.press(-2);
        Emu.press(-5);
        // Choosing the next item down returns to the menu, and slot 13 is 0 afterwards.
        assertEquals(0, GameUtils.saveData[13]);
        assertNotNull(Emu.get(canvas, "menu"));
        newGame();
        // With slot 13 at 0 there is no choice: state 5 reaches the menu within 5200 ms without a
        // key.
        GameUtils.saveData[13] = 0;
        GameScreen.setState(5);
        Emu.run(5200);
        assertNotNull(Emu.get(canvas, "menu"));
    }

    @Test
    public void levelEndShowsResultsSavesAndAfterTheNinthTheEnding() throws Exception {
        newGame();
        finishLevel();
        assertEquals(7, GameUtils.currentTrack);
        Emu.run(8200);
        Emu.press('1');
        until(7, 5000);
        assertEquals(1, GameScreen.level);
        GameUtils.loadSave();
        assertEquals(1, GameUtils.saveData[4]);
        until(0, 8000);
        // Levels count from 0, so level 8 is the ninth; once its results are over it leads to
        // state 9 and track 9.
        GameScreen.level = 8;
        finishLevel();
        Emu.run(8200);
        Emu.press('1');
        assertEquals(9, GameScreen.state);
        assertEquals(9, GameUtils.currentTrack);
        // The key is held without release while frames run for up to 120 seconds, until the menu
        // returns.
        canvas.keyPressed(-6);
        for(int time = 0; time < 120000 && Emu.get(canvas, "menu") == null; time += 40) {
            canvas.frame(40);
        }
        assertNotNull(Emu.get(canvas, "menu"));
    }

    @Test
    public void cheatsOpenTheDebugScreenAndSlowTheScroll() throws Exception {
        newGame();
        GameUtils.cheatsEnabled = true;
        canvas.keyPressed('0');
        Emu.run(80);
        // With cheats on, holding '0' for two 40 ms frames sets this scroll speed target.
        assertEquals(409600, GameScreen.scrollSpeedTarget);
        canvas.keyReleased('0');
        Emu.press('*');
        assertEquals(254, GameScreen.state);
        Emu.press(-2);
        Emu.press(-2);
        Emu.press(-5);
        assertEquals(11, GameWorld.powerSide);
        Emu.press(-7);
        assertEquals(0, GameScreen.state);
        // The flag is static, so it is reset here to keep it from staying on for later tests on
        // the shared canvas.
        GameUtils.cheatsEnabled = false;
    }

    @Test
    public void losingTheScreenOrPausingTheMidletPausesTheGame() throws Exception {
        newGame();
        canvas.hideNotify();
        assertEquals(1, GameScreen.state);
        Emu.press(-6);
        assertEquals(0, GameScreen.state);
        ((GameMidlet)Emu.get(canvas, "midlet")).pauseApp();
        assertEquals(1, GameScreen.state);
    }
}
