/*
 * Plays levels in the emulator, started along the level-select path, and checks world rules:
 * events spawning units, player shots killing and scoring, power-up pickups, losing the last life,
 * and finishing a level. Each test calls startLevel, which reboots and waits for play state 0,
 * then sets static GameWorld, GameScreen and GameUtils fields directly and advances time with
 * canvas.frame or Emu.run. Units are found by scanning the static enemies pool.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play through GameScreen in the emulator: levels started as the level select does. */
public class GameWorldTest {
    private static GameCanvas canvas;

    /** Starts a level from the level select in a new GameScreen and runs it to play (state 0). */
    private static void startLevel(int level) throws Exception {
        canvas = Emu.boot();
        canvas.setScreen(32);
        GameUtils.continueGame = false;
        // These are set before switching to screen 16 so they are in place when the new GameScreen
        // starts.
        GameUtils.selectedLevel = level;
        GameScreen.showTutorial = false;
        canvas.setScreen(16);
        // Gives the level up to 400 frames of 40 ms to reach state 0.
        for(int k = 0; k < 400 && GameScreen.state != 0; k++)
            canvas.frame(40);
        assertEquals(0, GameScreen.state);
    }

    /** A unit spawned at the player's column, y screen pixels down. */
    private static GameWorld spawnAbovePlayer(int type, int pattern, int y) {
        GameWorld p = GameWorld.player;
        // Shift binds looser than minus, so x is (screenX - cameraX) << 10, e.g. 120 - 20 gives
        // 102400; y turns screen pixels into the same 1024-per-pixel units and offsets them by
        // scrollPos - worldHeight.
        return GameWorld.spawn(type, 0, pattern, 0, p.screenX - GameScreen.cameraX << 10, (y << 10) + GameScreen.scrollPos - GameScreen.worldHeight);
    }

    private static GameWorld firstUnit() {
        // Slot 0 is skipped; only active entries with type below 24 count as units, and null means
        // there are none.
        for(int i = 1; i < 128; i++)
            if(GameWorld.enemies[i].active != 0 && GameWorld.enemies[i].type < 24)
                return GameWorld.enemies[i];
        return null;
    }

    @Test
    public void anEventSpawnsItsUnit() throws Exception {
        startLevel(0);
        GameWorld unit = null;
        for(int k = 0; k < 250 && unit == null; k++)
        {
            canvas.frame(40);
            unit = firstUnit();
        }
        assertNotNull(unit);
        // The spawned unit draws with the sprite cached for its type.
        assertSame(GameScreen.spriteCache[unit.type], unit.sprite);
        assertTrue(GameUtils.maxScore > 0);
    }

    @Test
    public void aPlayerShotKillsAUnitAndScores() throws Exception {
        startLevel(0);
        GameWorld.resetWorld();
        // A long invulnerability keeps the player from being hurt during the up to 50 frames
        // below.
        GameWorld.invulnerableTime = 1 << 20;
        int score = GameUtils.score;
        int kills = GameUtils.killCount;
        // pattern 3 comes down to row 70 and hovers there, out of the player's way
        GameWorld unit = spawnAbovePlayer(1, 3, 0);
        // Key -5 stays held for up to 50 frames, stopping early once the unit goes inactive.
        canvas.keyPressed(-5);
        for(int k = 0; k < 50 && unit.active != 0; k++)
            canvas.frame(40);
        canvas.keyReleased(-5);
        assertEquals(0, unit.active);
        assertTrue(unit.hp <= 0);
        // The kill has to happen more than 60 pixels above the player.
        assertTrue(unit.screenY < GameWorld.player.screenY - 60);
        assertTrue(GameUtils.killCount > kills);
        assertTrue(GameUtils.score >= score + 100);
    }

    @Test
    public void aPowerUpRaisesItsPower() throws Exception {
        startLevel(0);
        GameWorld.powerLaser = 0;
        // hintShown is private and static; clearing it by reflection lets the hint appear again
        // even if an earlier test already showed it.
        java.lang.reflect.Field shown = GameWorld.class.getDeclaredField("hintShown");
        shown.setAccessible(true);
        shown.setBoolean(null, false);
        int pickups = GameUtils.pickupCount;
        GameWorld p = GameWorld.player;
        // Placed at the player's own position so it is picked up within the 200 ms run.
        GameWorld.spawnPowerUp(3, p.screenX - GameScreen.cameraX, p.screenY);
        Emu.run(200);
        assertEquals(1, GameWorld.powerLaser);
        assertEquals(pickups + 1, GameUtils.pickupCount);
        // the beam hint shows once the laser is there
        assertTrue(GameScreen.hintTimer > 0);
    }

    @Test
    public void losingTheLastLifeEndsTheGame() throws Exception {
        startLevel(0);
        // With one life left and invulnerability off, the type-11 unit spawned on the player's row
        // must end the game within 400 ms: state 5, no lives and one more death counted.
        GameWorld.lives = 1;
        GameWorld.damage = 4;
        GameWorld.invulnerableTime = 0;
        int deaths = GameUtils.deathCount;
        spawnAbovePlayer(11, 0, GameWorld.player.screenY);
        Emu.run(400);
        assertEquals(5, GameScreen.state);
        assertEquals(0, GameWorld.lives);
        assertEquals(deaths + 1, GameUtils.deathCount);
    }

    @Test
    public void theLevelEndsOnceEventsAreDoneAndNoUnitIsLeft() throws Exception {
        startLevel(0);
        // Keeps the player from dying while up to 3000 frames of 40 ms run; the level must then be
        // in state 8 with no unit left and the player in mode 2.
        GameWorld.invulnerableTime = 1 << 24;
        for(int k = 0; k < 3000 && GameScreen.state == 0; k++)
            canvas.frame(40);
        assertEquals(8, GameScreen.state);
        assertEquals(null, firstUnit());
        assertEquals(2, GameWorld.player.mode);
    }
}
