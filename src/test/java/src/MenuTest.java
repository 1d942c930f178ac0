/*
 * Drives the menu in the emulator with simulated key presses and checks its private state: ring
 * navigation, help and credits scrolling, sound and language settings, and exit. state and
 * selected read private UiPanels fields by reflection, and selected holds the same text ids
 * GameUtils.getText takes, e.g. 51 reads "Language" or "Sprache". Emu.menu and Emu.choose bring up
 * the menu and pick an entry by id; settings are read again after loadSave to prove they were
 * stored.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
    private static int state(UiPanels menu) throws Exception {
        return ((Integer)Emu.get(menu, "state")).intValue();
    }

    private static int selected(UiPanels menu) throws Exception {
        // selected is an int array; only its first element is read.
        return ((int[])Emu.get(menu, "selected"))[0];
    }

    @Test
    public void titleOpensTheRingMenuWhichMovesSelectsAndGoesBack() throws Exception {
        GameCanvas canvas = Emu.boot();
        // A fresh UiPanels replaces the canvas's private menu field, so the test starts from title
        // state 0.
        UiPanels menu = new UiPanels(canvas);
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("menu");
        field.setAccessible(true);
        field.set(canvas, menu);
        Emu.run(400);
        assertEquals(0, state(menu));
        Emu.press('1');
        // Key '1' leaves the title; after 1200 ms the ring menu, state 1, has entry 82 selected.
        Emu.run(1200);
        assertEquals(1, state(menu));
        assertEquals(82, selected(menu));
        // Key -2 moves from 82 to 40; two presses of -1 then reach 32, which -5 opens to entry 69
        // and -7 leaves again.
        Emu.press(-2);
        Emu.run(400);
        assertEquals(40, selected(menu));
        Emu.press(-1);
        Emu.run(400);
        Emu.press(-1);
        Emu.run(400);
        assertEquals(32, selected(menu));
        Emu.press(-5);
        Emu.run(1200);
        assertEquals(69, selected(menu));
        Emu.press(-7);
        Emu.run(1200);
        assertEquals(32, selected(menu));
        // Back from a root entry asks to exit.
        Emu.press(-2);
        Emu.run(400);
        Emu.press(-7);
        Emu.run(1200);
        assertEquals(69, selected(menu));
    }

    @Test
    public void helpAndCreditsScrollAndBackReturns() throws Exception {
        UiPanels menu = Emu.menu();
        Emu.choose(40);
        assertEquals(5, state(menu));
        // Entry 40 shows text 141 as scroll text, and 1000 ms of running must move its offset.
        assertEquals(GameUtils.getText(141), GameUtils.scrollText);
        int offset = GameUtils.scrollOffset;
        Emu.run(1000);
        assertTrue(GameUtils.scrollOffset > offset);
        Emu.press(-7);
        Emu.run(1200);
        assertEquals(1, state(menu));
        Emu.choose(0);
        assertEquals(2, state(menu));
        // Entry 0 shows text holding the version on a line that ends in a line break, after the
        // start of the text.
        assertTrue(GameUtils.scrollText.indexOf("v" + GameUtils.version + "\n") > 0);
        Emu.press(-7);
        Emu.run(1200);
        assertEquals(1, state(menu));
    }

    @Test
    public void soundAndLanguageAreSavedAndRebuildTheMenus() throws Exception {
        UiPanels menu = Emu.menu();
        // Entries 108 and 109 under 107 set saveData[1] to 0 and to 1; 1 also sets track 1 as
        // current.
        Emu.choose(77);
        Emu.choose(107);
        Emu.choose(108);
        assertEquals(0, GameUtils.saveData[1]);
        Emu.choose(107);
        Emu.choose(109);
        assertEquals(1, GameUtils.saveData[1]);
        assertEquals(1, GameUtils.currentTrack);
        Emu.choose(51);
        // Entry 46 under 51 sets language 1 and returns with 51 selected; text 51 then reads in
        // German.
        Emu.choose(46);
        assertEquals(1, GameUtils.saveData[0]);
        assertEquals(51, selected(menu));
        assertEquals("Sprache", GameUtils.getText(51));
        // Cleared in memory so loadSave has to bring both values back from the store.
        GameUtils.saveData[1] = 0;
        GameUtils.saveData[0] = 0;
        GameUtils.loadSave();
        assertEquals(1, GameUtils.saveData[0]);
        assertEquals(1, GameUtils.saveData[1]);
        Emu.choose(51);
        // Entry 45 sets language 0 again so later tests read the default strings.
        Emu.choose(45);
        assertEquals("Language", GameUtils.getText(51));
    }

    @Test
    public void exitYesSavesAndEndsTheMidlet() throws Exception {
        Emu.menu();
        Emu.choose(32);
        // Entry 130 under 32 saves and ends: the "save" store then holds exactly one record and
        // the MIDlet's private destroyed flag is set.
        Emu.choose(130);
        RecordStore store = RecordStore.openRecordStore("save", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(Emu.get(Emu.boot(), "midlet")));
    }
}
