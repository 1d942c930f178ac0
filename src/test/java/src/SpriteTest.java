/*
 * Checks that Sprite loads its frame and animation data and that frameAt follows the frame timing,
 * then that each of nine level maps loads through GameScreen with its events in spawn order and
 * levels 2, 5 and 8 ending on a boss entry.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {
    @Test
    public void aSpriteLoadsItsFramesAndFrameAtFollowsTheTiming() throws Exception {
        Emu.boot();
        Sprite sprite = new Sprite("EXP2", 0);
        assertEquals(5, sprite.animations[0].length);
        int[] first = sprite.animations[0][0];
        // Element 0 of a frame entry is the image frame, 1 its x offset, which centers the image
        // on its width, and 3 its duration.
        assertEquals(-sprite.frameWidths[first[0]] / 2, first[1]);
        int length = sprite.animationLengths[0];
        assertEquals(5 * first[3], length);
        assertEquals(0, sprite.frameAt(0, 0));
        // frameAt holds each frame for its duration and stays on the last one past the end: with a
        // duration of 80 and length 400, times 0 and 79 give frame 0, 80 gives 1 and 500 gives 4.
        assertEquals(0, sprite.frameAt(0, first[3] - 1));
        assertEquals(1, sprite.frameAt(0, first[3]));
        assertEquals(4, sprite.frameAt(0, length + 100));
        assertEquals(sprite.frameHeights[sprite.animations[0][4][0]], sprite.animationHeight(0));
        assertEquals(13, new Sprite("MENU", 1).frameWidths[7]);
    }

    @Test
    public void eachLevelMapLoadsThroughGameScreenWithItsEventsInSpawnOrder() throws Exception {
        GameCanvas canvas = Emu.boot();
        for(int level = 0; level < 9; ++level) {
            Emu.menu();
            GameUtils.continueGame = false;
            GameUtils.selectedLevel = level;
            canvas.setScreen(16);
            for(int time = 0; time < 5000 && GameScreen.state != 13; time += 40) {
                canvas.frame(40);
            }
            assertEquals(level, GameScreen.level);
            long[] events = (long[])Emu.get(Emu.get(canvas, "game"), "events");
            assertTrue(events.length > 10);
            for(int k = 1; k < events.length; ++k) {
                // The field above bit 41 must never rise from one event to the next, so events are
                // sorted in descending order of it.
                assertTrue(level + ":" + k, (events[k] >>> 41) <= (events[k - 1] >>> 41));
            }
            // Levels 2, 5 and 8 end with their boss.
            int last = (int)(events[events.length - 1] & 31L) + 1;
            // The low five bits plus one give a value from 1 to 32, and only boss levels may end
            // on 19, 20 or 22.
            assertEquals(level % 3 == 2, last == 19 || last == 20 || last == 22);
        }
    }
}
