/*
 * Runs the play screen of a vertically scrolling game as a state machine. update advances the
 * scroll, the world, map-driven spawning and a loader that performs one step per call, while
 * render draws tiles, enemies, bullets, beam weapons, the HUD and the overlay screen of the
 * current state. Almost all of its state is static and shared with GameWorld and GameUtils.
 * setState clears the state timer, and pause stores state and timer so resumeFromMenu can restore
 * them. Loading (state 10) runs loadStep 0 to 14 and repeats step 10 once per needed enemy sprite;
 * hero selection (13) then leads to the intro banner (7) and to play (0).
 */
package src;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * getInstance replaces the single live instance, and static helpers such as renderFrame draw
 * through that latest instance.
 */
public final class GameScreen implements GameConstants {
    /**
     * Set when a level was picked directly rather than continued; while true, saveProgress is
     * skipped on retry, quit and at the end of the game.
     */
    private boolean practiceMode = false;
    private static GameScreen instance;
    private GameCanvas canvas;
    /**
     * Delta of the current update call. render reads it to age effects, floating text and the hit
     * flash; renderFrame sets it to zero so that redrawing a frame does not advance them.
     */
    public static int frameDelta;
    /**
     * Running total of all deltas, used for menu-arrow wobble and for blinking text.
     */
    private static int elapsedTime;
    /**
     * Vertical position of the game-over title: it opens outward from the centre in state 5 and
     * then slides back up to one font height in states 5 and 6.
     */
    private static int titleY = 0;
    /**
     * Compared against positions that carry 10 fractional bits (pixel << 10), so the world size is
     * in the same fixed-point units, as are all values derived from it here.
     */
    public static int worldWidth;
    public static int worldHeight;
    public static final int[] unitStatsA;
    public static final int[] unitStatsB;
    public static final int[] unitStatsC;
    public static final int[] unitStatsD;
    public static final int[] unitStatsE;
    public static final int[] unitStatsF;
    /**
     * Resource names of every sprite. The loader picks entries by fixed index, and enemy sprites
     * are reached through spriteIndexTable.
     */
    public static final String[] spriteNames;
    /**
     * Maps a spriteCache slot (enemy type + 1) to an index into spriteNames; slots 0 and 24 hold
     * -1 because they are filled separately.
     */
    private static final int[] spriteIndexTable;
    /**
     * spriteCache slots needed by the current map's events, built at load step 3 and walked at
     * load step 10.
     */
    private static int[] neededSprites;
    /**
     * Position in neededSprites during the repeated load step 10; it also feeds the loading-bar
     * width.
     */
    private static int spriteLoadIndex;
    /**
     * Two variants of the chosen hero's life-counter sprite, created when hero selection ends; the
     * HUD picks one by damage and alternates them while flashTimer runs.
     */
    private static Sprite lifeSpriteA;
    private static Sprite lifeSpriteB;
    /**
     * Ground tiles for the current level group; load step 7 replaces the sprite on every load, so
     * moving to a new group picks up the new tiles.
     */
    private static Sprite tileSprite;
    public static Sprite bulletSprite;
    public static Sprite arrowSprite;
    public static Sprite explosionSpriteA;
    public static Sprite explosionSpriteB;
    public static Sprite groundSprite;
    public static Sprite efxSprite;
    public static Sprite smokeSprite;
    public static Sprite blueSprite;
    /**
     * Hero candidates on the selection screen. The rejected one is set to null after the choice,
     * and load step 5 creates it again before the next selection.
     */
    private static Sprite heroSpriteA;
    private static Sprite heroSpriteB;
    public static Sprite debrisSprite;
    private static Sprite stampSprite;
    /**
     * Forty-one sprite slots: slot 0 receives the chosen hero, slot 24 holds the HUD weapon
     * frames, and slots 1 and up hold enemy sprites by type + 1.
     */
    public static Sprite[] spriteCache;
    /**
     * Option flags that drawOptions toggles.
     */
    public static boolean musicOn;
    public static boolean sfxOn;
    public static boolean hintsOn;
    /**
     * Screen state: 0 play, 1 pause menu, 2 scrolling help text, 3 quit confirmation, 5 death
     * sequence, 6 continue prompt, 7 intro banner, 8 level results, 9 ending, 10 loading, 12
     * locked-level message, 13 hero selection, 254 options.
     */
    public static int state = -1;
    /**
     * Sum of deltas since the last setState or pause; the time gates in update and render are
     * measured against it.
     */
    private static int stateTime;
    /**
     * Snapshot taken by pause and restored by resumeFromMenu.
     */
    private static int savedState;
    private static int savedStateTime;
    /**
     * Accumulates delta after the level's last enemy is gone; results start once it passes 1000.
     */
    private int levelEndTimer = 0;
    /**
     * Packed map events, one long each, consumed in array order by spawnDueEntities; the bit
     * layout is described there.
     */
    private long[] events;
    /**
     * Index of the next unspawned event. Only this one event is tested for its row, so the map
     * must list events in spawn order.
     */
    private int eventIndex = 0;
    /**
     * Chooses what load step 1 does: 1 restores from the save, 2 saves progress, 3 starts a
     * practice level, 0 does neither. It is reset to 0 after use.
     */
    private static int loadMode;
    /**
     * Current loader step; load step 10 decrements it so that the increment at the end of the call
     * lands on 10 again.
     */
    private static int loadStep;
    private static int loadProgress;
    /**
     * Music track for the level group, chosen when hero selection ends.
     */
    private static int zoneIndex;
    public static int zoneLimit;
    /**
     * 0 or 1 for the hero highlighted on the selection screen.
     */
    private static int selectedHero = 0;
    public static boolean showTutorial = true;
    /**
     * Vertical offsets of the two hero previews; reaching -500 marks the hero that has flown off
     * and ends the selection.
     */
    private static int heroOffsetA;
    private static int heroOffsetB;
    private int heroFrameA = 4;
    private int heroFrameB = 4;
    /**
     * Set once the player confirms a hero; from then on the chosen preview climbs 15 per frame and
     * the highlight can no longer change.
     */
    private boolean heroChosen = false;
    /**
     * Non-zero once the results stamp's explosions were added, so they fire once per results
     * screen; cleared when the next level is entered.
     */
    private int stampShown = 0;
    /**
     * Counts down by delta; while positive the hint text blinks on screen.
     */
    public static int hintTimer = 0;
    /**
     * Ending artwork, loaded on the first ending frame and dropped when the game returns to screen
     * 32.
     */
    private Image endImage;
    /**
     * Soft-key labels for GameCanvas.drawSoftKeys, where -1 means no label; each state sets them
     * while it draws.
     */
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    /**
     * Cleared by renderFrame so that a background redraw does not draw soft keys under a menu.
     */
    private static boolean softKeysVisible = true;
    /**
     * Horizontal parallax of 0 to -24 pixels, derived from the player's screen x; tiles, enemies,
     * effects and beams are shifted by it.
     */
    public static int cameraX = 0;
    private static int tileScrollOffset = 0;
    /**
     * Once the map runs out, every further row is drawn from frozenRow. Load step 1 clears it.
     */
    private static boolean mapEnded = false;
    private static int frozenRow = 0;
    /**
     * Sixty-four falling particles in fixed point; a speed of 0 marks a free slot for
     * spawnParticle.
     */
    private static int[] particleX = new int[64];
    private static int[] particleY = new int[64];
    private static int[] particleSpeed = new int[64];
    private static int[] particleFrame = new int[64];
    /**
     * Sixteen floating-text slots, each with a remaining time of up to 1000.
     */
    private static int[] floatTextX = new int[16];
    private static int[] floatTextY = new int[16];
    private static int[] floatTextTime = new int[16];
    private static String[] floatText = new String[16];
    /**
     * Up to 256 one-shot effects as {x, y, elapsed, animation or -1 when free, creation number},
     * with their sprites in effectSprites.
     */
    private static final int[][] effects = new int[256][5];
    private static final Sprite[] effectSprites = new Sprite[256];
    /**
     * Creation number given to the next effect, used to order drawing.
     */
    private static int effectCounter;
    /**
     * Pause-menu panel rectangle, computed by buildMenu(false) and reused by the quit
     * confirmation.
     */
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    /**
     * Text ids of the visible menu entries; menuItemCount says how many are valid.
     */
    private static int[] menuItems = new int[6];
    private static int menuSelection;
    private static int menuItemCount;
    /**
     * State of the orb ring that updateOrbit emits around a damaged player: per-orb angles and
     * speeds, ring radii in pixels and fixed point, and a phase that twists the ring.
     */
    private int[] orbitAngles = new int[5];
    private int[] orbitSpeeds = new int[5];
    private int orbitRadiusX;
    private int orbitRadiusY;
    private int orbitRadius;
    private int orbitPhase;
    /**
     * Five-colour beam palettes: colours 0 to 2 fill the three beam layers, colour 2 also draws
     * sparks, rings and lightning, and beamColors points to the palette in use.
     */
    private static int[] beamColorsLevel1 = {14153727, 5943022, 8310781, 15068660, 11588304};
    private static int[] enemyBeamColors = {16352347, 16759163, 16771282, 15466485, 11588304};
    private static int[] beamColorsLevel2 = {9930495, 8148991, 14343679, 15466485, 11588304};
    private static int[] beamColorsLevel3 = {16746155, 16342144, 16767724, 15466485, 11588304};
    private static int[] beamColors = {10933229, 8831702, 15066612, 15068660, 11588304};
    /**
     * Twenty spark trails in fixed point that fly toward the beam tip while it charges; an
     * inactive slot can be reused by addTrail.
     */
    private int[] sparkX = new int[20];
    private int[] sparkY = new int[20];
    private int[] sparkTargetX = new int[20];
    private int[] sparkTargetY = new int[20];
    private boolean[] sparkActive = new boolean[20];
    /**
     * Boss health bar size in pixels, taken from screen metrics at class load.
     */
    private static final int bossBarWidth = GameUtils.centerX;
    private static final int bossBarHeight = GameUtils.hudUnit / 3;
    /**
     * Counts down by frameDelta while the life icon alternates between its two sprites.
     */
    public static int flashTimer = 0;
    private static boolean showWeaponBar = false;
    /**
     * When true the lives display slides on screen. The intro banner sets it after 4000, and the
     * death and results screens clear it.
     */
    public static boolean fadeOut = false;
    /**
     * Slide offsets of the HUD parts in fixed point; 102400 (100 pixels) keeps a part fully off
     * screen, and 0 shows it in place.
     */
    private static int weaponBarOffset = 102400;
    private static int livesOffset = 102400;
    private static int bossBarOffset = 102400;
    private String scoreText;
    /**
     * Tile frames indexed [column][row], read row by row from the map file.
     */
    private byte[][] tileMap;
    /**
     * Level index 0 to 8; it selects the map, the tile set, the music group and the sprite
     * variants.
     */
    public static int level;
    /**
     * Level whose map is in memory; load step 2 reloads the file only when it differs from level.
     */
    public static int previousLevel;
    private int mapRows;
    private int mapColumns;
    /**
     * Scroll speeds in fixed point per delta unit: scrollSpeed eases toward scrollSpeedTarget, and
     * baseScrollSpeed is the level's normal target that map events set.
     */
    private static int endScrollSpeed = 307200;
    public static int scrollSpeedTarget = 614400;
    public static int scrollSpeed = 614400;
    public static int baseScrollSpeed = scrollSpeedTarget;
    /**
     * Distance scrolled this frame in fixed point, e.g. speed 614400 with delta 16 gives (600 *
     * 16) = 9600, about 9 pixels.
     */
    public static int scrollStep;
    /**
     * Fixed-point height of the map minus one tile row; scrollPos is pushed back up by this amount
     * when it falls below worldHeight.
     */
    private static int scrollWrap;
    /**
     * Map position of the view bottom, decreasing as the game scrolls; scrollRow is the same value
     * in whole pixels.
     */
    public static int scrollPos;
    private static int scrollRow;

    /**
     * Makes a fresh screen and binds the canvas used for setScreen calls.
     */
    public static final GameScreen getInstance(GameCanvas canvas) {
        instance = new GameScreen();
        instance.canvas = canvas;
        return instance;
    }

    /**
     * Chooses how the loader restores the game and starts loading immediately.
     */
    private GameScreen() {
        GameUtils.screenMode = 1;
        this.practiceMode = false;
        // A continue restores from the save and a chosen level starts practice; otherwise loadMode
        // keeps whatever value it last held.
        if(GameUtils.continueGame)
            loadMode = 1;
        else
        if(GameUtils.selectedLevel >= 0)
        {
            this.practiceMode = true;
            loadMode = 3;
        }
        loadStep = 0;
        setState(10);
    }

    /**
     * Switches state and restarts its timer; two states also reset their menu selection on entry.
     */
    public static final void setState(int newState)
    {
        state = newState;
        stateTime = 0;
        // The options screen reuses menuItemCount as its level chooser, starting at the current
        // level, and clears held keys so the key that opened it is not read again.
        if(newState == 254)
        {
            menuSelection = 0;
            menuItemCount = level;
            GameCanvas.keyState = 0;
        } else
        if(newState == 1)
            buildMenu(false);
    }

    /**
     * Stops music, builds the pause menu and moves to state 1, keeping state and timer for
     * resumeFromMenu. The source argument is not read.
     */
    public static final void pause(int source) {
        GameUtils.stopMusic();
        buildMenu(false);
        savedState = state;
        savedStateTime = stateTime;
        state = 1;
        stateTime = 0;
    }

    /**
     * Restores the state saved by pause. Music restarts only for tracks below 7, so results,
     * selection and ending tunes are not resumed.
     */
    private static void resumeFromMenu() {
        if(state == 1) {
            GameUtils.stopMusic();
            if(GameUtils.currentTrack < 7)
                GameUtils.playMusic(GameUtils.currentTrack, true);
        }
        state = savedState;
        stateTime = savedStateTime;
    }

    /**
     * Advances one frame. Play-like states move the scroll, the world, spawns and the level end;
     * state 10 performs one loader step. Exceptions are printed and the frame goes on.
     */
    public final void update(int delta)
    {
        try
        {
        frameDelta = delta;
        elapsedTime += delta;
        stateTime += delta;
        // Play, results, intro banner, death and ending all keep the world scrolling and updating
        // underneath their overlays.
        if(state == 0 || state == 8 || state == 7 || state == 5 || state == 9)
        {
            // Key 128 pauses, except during the death sequence.
            if(GameCanvas.isKeyPressed(128) && state != 5)
                pause(1);
            if(scrollSpeedTarget > scrollSpeed)
            {
                // Because + binds tighter than >>, the step reduces to (scrollSpeed + 1024) >> 4,
                // so speeding up is proportional to the current speed: 204800 with delta 16 gains
                // 12864, and the result is clamped at the target.
                int step = scrollSpeedTarget - (scrollSpeedTarget - scrollSpeed) + 1024 >> 4;
                scrollSpeed += (step * delta) >> 4;
                if(scrollSpeed > scrollSpeedTarget)
                {
                        scrollSpeed = scrollSpeedTarget;
                }
            } else
            {
                // Slowing (or holding) closes 1/32 of the gap per 16 delta units; the arithmetic
                // shift keeps a negative gap moving, e.g. 614400 toward 307200 drops by 9600 with
                // delta 16.
                int step = (scrollSpeedTarget - scrollSpeed) >> 5;
                scrollSpeed += (step * delta) >> 4;
            }

            // The speed is truncated to whole fixed-point units before scaling by delta, so
            // scrollStep is always a multiple of delta.
            scrollStep = (scrollSpeed >> 10) * delta;
            scrollPos -= scrollStep;
            // Wrapping by scrollWrap makes the map loop while events are still pending.
            if(scrollPos < worldHeight)
                scrollPos += scrollWrap;
            scrollRow = scrollPos >> 10;
            // With cheats on, holding key 256 forces a higher target and releasing it returns to
            // the level's base speed.
            if(GameUtils.cheatsEnabled && GameCanvas.isKeyDown(256))
                scrollSpeedTarget = 409600;
            else
            if(GameUtils.cheatsEnabled)
                scrollSpeedTarget = baseScrollSpeed;
            // The world moves before new entities are spawned, so entities created this frame are
            // first updated on the next call.
            GameWorld.updateAll(delta);
            boolean allSpawned = spawnDueEntities();
            GameUtils.tick(delta, 0, 0);
            // Falling particles are only used from level 6 on, matching the debris background
            // drawn in render.
            if(level >= 6)
                updateParticles();
            if(hintTimer > 0)
                hintTimer -= delta;
            // The return inside the enemy scan below also skips the results-key and ending-scroll
            // checks for this frame.
            if(allSpawned && state == 0)
            {
                // the level ends once every event is spawned and no enemy is left
                for(int i = 128; --i > 0;)
                    if(GameWorld.enemies[i].active != 0)
                        return;

                // The scroll slows to the end speed while the level-end sequence runs.
                baseScrollSpeed = scrollSpeedTarget = endScrollSpeed;
                // levelEndTimer is 0 only on the first frame of the ending, so startLevelEnd is
                // called once per level.
                if(levelEndTimer == 0)
                    GameWorld.startLevelEnd();
                levelEndTimer += delta;
                // After 1000 the results screen (state 8) starts with track 7 and a reset text
                // scroll.
                if(levelEndTimer > 1000)
                {
                    levelEndTimer = 0;
                    GameUtils.scrollOffset = 0;
                    GameUtils.stopMusic();
                    GameUtils.playMusic(7, true);
                    setState(8);
                }
            }
            // Any key in mask 0x1ffff after 8000 leaves the results screen.
            if(state == 8 && stateTime > 8000 && GameCanvas.isKeyDown(0x1ffff))
            {
                // Levels 0 to 8 exist; past level 8 the ending (state 9) plays and level is put
                // back to 8.
                level++;
                if(level <= 8)
                {
                    stampShown = 0;
                    GameUtils.selectedLevel = -1;
                    GameUtils.stopMusic();
                    enterLevel(level);
                } else
                {
                    GameUtils.scrollOffset = 0;
                    state = 9;
                    GameUtils.stopMusic();
                    GameUtils.playMusic(9, true);
                    level--;
                }
            }
            if(state == 9)
                GameUtils.updateScroll(delta);
        } else
        if(state == 10)
        {
            // loading runs one step per frame
            leftSoftKey = -1;
            rightSoftKey = -1;
            // Step 0 resets the world, the orb ring and the scroll speed, and makes the sprite
            // cache on first use. The 300 ms sleep blocks the calling thread.
            if(loadStep == 0)
            {
                GameUtils.stopMusic();
                try
                {
                    Thread.sleep(300L);
                }
                catch(Exception ignored) { }
                orbitRadiusX = 48;
                orbitRadiusY = 48;
                orbitRadius = 0;
                int angle = 0;
                // Orb angles become 0, 90, 180, 270 and 0 (360 wraps) with speed 15 each.
                for(int k = 0; k < 5; k++)
                {
                    angle %= 360;
                    orbitAngles[k] = angle;
                    angle += 90;
                    orbitSpeeds[k] = 15;
                }

                GameUtils.resetState();
                GameWorld.clearEntities();
                GameWorld.initWorld();
                GameWorld.boss = null;
                // Loading starts slow; map events of type 31 later set the level's real speed.
                scrollSpeedTarget = 204800;
                scrollSpeed = 204800;
                baseScrollSpeed = 204800;
                GameUtils.screenMode = 2;
                // Levels from 6 on scatter particles across the whole world before the first
                // frame.
                if(level >= 6)
                    initParticles();
                if(spriteCache == null)
                    spriteCache = new Sprite[41];
            } else
            if(loadStep == 5)
            {
                // Hero sprites are only created when missing, so sprites kept from an earlier
                // level are reused.
                if(heroSpriteA == null)
                    heroSpriteA = new Sprite(spriteNames[0]);
                if(heroSpriteB == null)
                    heroSpriteB = new Sprite(spriteNames[36]);
            } else
            if(loadStep == 6)
            {
                if(bulletSprite == null)
                    bulletSprite = new Sprite(spriteNames[1]);
            } else
            if(loadStep == 7)
            {
                // Levels 0 to 2 use tiles index 2, levels 3 to 5 use 33, and levels 6 to 8 use 34.
                int tileIndex = 2;
                if(level <= 2)
                    tileIndex = 2;
                else
                if(level <= 5)
                    tileIndex = 33;
                else
                if(level <= 8)
                    tileIndex = 34;
                // Every entry of spriteNames is non-null, so an existing tile sprite is replaced
                // on each load.
                if(tileSprite == null)
                    tileSprite = new Sprite(spriteNames[tileIndex]);
                else
                if(null != spriteNames[tileIndex])
                    tileSprite = new Sprite(spriteNames[tileIndex]);
            } else
            if(loadStep == 8)
            {
                // Shared effect sprites, created once and kept across levels.
                if(groundSprite == null)
                    groundSprite = new Sprite(spriteNames[5]);
                if(efxSprite == null)
                    efxSprite = new Sprite(spriteNames[6]);
                if(smokeSprite == null)
                    smokeSprite = new Sprite(spriteNames[8]);
                if(blueSprite == null)
                    blueSprite = new Sprite(spriteNames[7]);
            } else
            if(loadStep == 3)
            {
                // collect the distinct enemy types used by this map's events
                long[] eventsCopy = new long[events.length];
                int count = 0;
                System.arraycopy(events, 0, eventsCopy, 0, events.length);
                int outer = eventsCopy.length;
                // Walking backwards, each surviving event of type 22 or less erases every earlier
                // event with the same type, and any event above 22, so one event per type remains;
                // zero longs count as erased.
                while(--outer >= 0)
                {
                    if(eventsCopy[outer] == 0L)
                        continue;
                    int type;
                    if((type = (int)(eventsCopy[outer] & 31L)) > 22)
                    {
                        // Types above 22 are modifiers and commands with no sprite of their own.
                        eventsCopy[outer] = 0L;
                        continue;
                    }
                    int inner = outer;
                    while(--inner >= 0)
                    {
                        int otherType = (int)(eventsCopy[inner] & 31L);
                        if(type != otherType && otherType <= 22)
                            continue;
                        eventsCopy[inner] = 0L;
                    }
                }

                // Counts the survivors first so that neededSprites can be allocated at its exact
                // size.
                for(int k = eventsCopy.length; --k >= 0;)
                    if(eventsCopy[k] != 0L)
                        count++;

                neededSprites = new int[count];
                int filled = 0;
                for(int k = eventsCopy.length; --k >= 0;)
                {
                    if(eventsCopy[k] == 0L)
                        continue;
                    int type;
                    if((type = (int)(eventsCopy[k] & 31L)) > 22)
                        continue;
                    // Types 21 and 22 share cache slot 22, e.g. surviving types {1, 5, 22} give
                    // slots {2, 6, 23} mapped as 2, 6 and 22.
                    if(type == 22)
                        type = 21;
                    // Slots are type + 1, which keeps slot 0 free for the hero sprite.
                    neededSprites[filled] = type + 1;
                    filled++;
                }

                spriteLoadIndex = 0;
            } else
            if(loadStep == 10)
            {
                // Loads one needed enemy sprite per call unless it is already cached.
                if(spriteCache[neededSprites[spriteLoadIndex]] == null)
                {
                    int variant = 0;
                    // Some slots switch to their second variant from a given level on: slot 3 from
                    // level 6, slot 4 from 5 and slot 6 from 3.
                    if(neededSprites[spriteLoadIndex] == 3 && level >= 6)
                        variant = 1;
                    if(neededSprites[spriteLoadIndex] == 4 && level >= 5)
                        variant = 1;
                    if(neededSprites[spriteLoadIndex] == 6 && level >= 3)
                        variant = 1;
                    spriteCache[neededSprites[spriteLoadIndex]] = new Sprite(spriteNames[spriteIndexTable[neededSprites[spriteLoadIndex]]], variant);
                }
                spriteLoadIndex++;
                // Decrementing here cancels the increment at the end of update, so step 10 repeats
                // until every needed slot is handled.
                if(spriteLoadIndex < neededSprites.length)
                    loadStep--;
            } else
            if(loadStep == 4)
            {
                // Step 4 runs before the enemy sprites are loaded and frees slots 1 to 40 that
                // this map does not need; slot 0 is not visited.
                for(int slot = spriteCache.length; --slot >= 1;)
                {
                    boolean keep = false;
                    for(int k = neededSprites.length; --k >= 0;)
                        if(neededSprites[k] == slot)
                            keep = true;

                    // Slots 6, 4 and 3 are also dropped at the first level of their variant change
                    // and on practice, continue or level 0 starts, so step 10 reloads them with
                    // the variant that fits the level.
                    if(slot == 6 && level == 3)
                        keep = false;
                    if(slot == 6 && GameUtils.selectedLevel >= 0)
                        keep = false;
                    if(slot == 6 && GameUtils.continueGame)
                        keep = false;
                    if(slot == 6 && level == 0)
                        keep = false;
                    if(slot == 4 && level == 5)
                        keep = false;
                    if(slot == 4 && GameUtils.selectedLevel >= 0)
                        keep = false;
                    if(slot == 4 && GameUtils.continueGame)
                        keep = false;
                    if(slot == 4 && level == 0)
                        keep = false;
                    if(slot == 3 && level == 6)
                        keep = false;
                    if(slot == 3 && GameUtils.selectedLevel >= 0)
                        keep = false;
                    if(slot == 3 && GameUtils.continueGame)
                        keep = false;
                    if(slot == 3 && level == 0)
                        keep = false;
                    // Slot 24 holds the HUD weapon frames and is kept across levels.
                    if(!keep && spriteCache[slot] != null && slot != 24)
                        spriteCache[slot] = null;
                }

                // Freed sprites are reclaimed before the next steps allocate new ones.
                System.gc();
            }
            else
            if(loadStep == 12)
            {
                // Slot 24 comes from spriteNames[9] rather than spriteIndexTable, whose entry for
                // it is -1.
                if(spriteCache[24] == null)
                    spriteCache[24] = new Sprite(spriteNames[9]);
            }
            else
            if(loadStep == 11)
            {
                if(explosionSpriteA == null)
                    explosionSpriteA = new Sprite(spriteNames[3]);
                if(explosionSpriteB == null)
                    explosionSpriteB = new Sprite(spriteNames[4]);
            }
            else
            if(loadStep == 13)
            {
                if(arrowSprite == null)
                    arrowSprite = new Sprite(spriteNames[10]);
            }
            else
            if(loadStep == 9)
            {
                if(stampSprite == null)
                    stampSprite = new Sprite(spriteNames[39], 0);
            }
            else
            if(loadStep == 14)
            {
                // Last step: places the player, clears the boss and moves to hero selection.
                GameWorld.resetPlayerState();
                GameWorld.spawnPlayer();
                GameWorld.boss = null;
                // The loader counter is cleared here; enterLevel sets it to 0 again before the
                // next load.
                loadStep = 0;
                // Practice starts above level 0 drop two random power-ups per earlier level, at
                // the screen centre ±96 and stacked 48 pixels apart upward; for level 2 the rows
                // sit at screenHeight - 240 and screenHeight - 288.
                if(GameUtils.selectedLevel > 0)
                {
                    for(int k = 0; k < level; k++)
                    {
                        GameWorld.spawnPowerUp(GameUtils.random(0, 3), GameUtils.centerX - 96, (GameUtils.screenHeight - 48 * (k + 1)) - 192);
                        GameWorld.spawnPowerUp(GameUtils.random(0, 3), GameUtils.centerX + 96, (GameUtils.screenHeight - 48 * (k + 1)) - 192);
                    }

                }
                GameCanvas.keyState = 0;
                GameUtils.stopMusic();
                // Track 8 plays only when the hero selection is shown in full.
                if(showTutorial)
                    GameUtils.playMusic(8, true);
                setState(13);
            } else
            if(loadStep == 1)
            {
                // Step 1 clears effects, floating text and per-level flags, then applies loadMode.
                buildMenu(false);
                GameUtils.prepareLevel();
                // An animation of -1 marks an effect slot free for addEffect.
                for(int i = 256; --i >= 0;)
                    effects[i][3] = -1;

                for(int k = 16; --k >= 0;)
                    floatTextTime[k] = 0;

                GameWorld.resetWorld();
                eventIndex = 0;
                GameWorld.inputEnabled = true;
                mapEnded = false;
                GameCanvas.resetKeys(-1);
                if(loadMode == 1)
                {
                    // The current sound setting is kept across loadSave so that the saved one does
                    // not override it.
                    int soundSetting = GameUtils.saveData[1];
                    GameUtils.loadSave();
                    GameUtils.saveData[1] = soundSetting;
                    level = GameUtils.saveData[4];
                    GameWorld.lives = GameUtils.saveData[14];
                    GameWorld.powerMain = GameUtils.saveData[9];
                    GameWorld.powerSide = GameUtils.saveData[10];
                    GameWorld.powerMissile = GameUtils.saveData[11];
                    GameWorld.powerLaser = GameUtils.saveData[12];
                } else
                if(loadMode == 2)
                {
                    // Mode 2, set by enterLevel when continueGame is set, stores progress before
                    // the next level loads.
                    if(!practiceMode)
                        saveProgress();
                } else
                if(loadMode == 3)
                {
                    level = GameUtils.selectedLevel;
                    // Lives and continues come from per-difficulty tables indexed by saveData[3].
                    GameWorld.lives = GameUtils.startLives[GameUtils.saveData[3]];
                    GameWorld.powerMain = 2;
                    GameWorld.powerSide = 7;
                    GameWorld.powerMissile = 0;
                    GameWorld.powerLaser = 0;
                    GameUtils.saveData[13] = GameUtils.startContinues[GameUtils.saveData[3]];
                }
                // The mode is consumed once per load.
                loadMode = 0;
                System.gc();
            } else
            if(loadStep == 2)
            {
                // The map file is read again only when the level changes or this screen holds no
                // map yet; retrying the same level keeps the events already in memory.
                if(previousLevel != level || events == null)
                {
                    loadMap(level);
                }
                // For a map of 100 rows, scrollWrap is (4800 - 48) << 10 = 4866048 and the view
                // starts one unit below it, at the last map row.
                scrollWrap = 48 * mapRows - 48 << 10;
                scrollPos = scrollWrap - 1;
                scrollRow = scrollPos >> 10;
            }
            // Before step 4 neededSprites may not exist yet, so the bar stays at 2 pixels; later,
            // e.g. width 240, 4 sprites, step 10 and index 2 give 190 * 12 / 19 = 120.
            if(loadStep > 3)
                loadProgress = ((GameUtils.screenWidth - 50) * (spriteLoadIndex + loadStep)) / (neededSprites.length + 15);
            else
                loadProgress = 2;
            loadStep++;
        }
        }
        catch(Exception e) {
            // A failing step is printed and the loader still advances on the next call.
            e.printStackTrace();
        }
    }

    /**
     * Spawns the next event once the scroll reaches its row, along with later events on the same
     * row, and returns true only when no events remain.
     */
    private boolean spawnDueEntities() {
        if(eventIndex >= events.length)
            return true;
        // event bits: 0-4 type, 5-8 variant, 9-10 pattern, 11-18 delay, 19-31 parameter, 32-40 column, 41-63 row
        long event = events[eventIndex];
        // Map rows and columns are in units of 32 and scaled to 48-pixel tiles, e.g. stored row 64
        // becomes 96.
        int row = (int)(event >> 41 & 0x7fffffL) * 48 / 32;
        // An event waits until its row lies within screenHeight + 96 pixels of the view bottom.
        if(scrollRow - GameUtils.screenHeight - 96 > row)
            return false;
        // rowOffset is zero or negative, and adding it makes every spawn start at the same height:
        // scrollRow - screenHeight - 96.
        int rowOffset = scrollRow - GameUtils.screenHeight - 96 - row;
        // Types are stored minus one, so the five bits yield 1 to 32.
        int type = (int)(event & 31L) + 1;
        int variant = (int)(event >> 5 & 15L);
        int pattern = (int)(event >> 9 & 3L);
        // The stored delay counts 15-unit steps, e.g. 20 gives 300.
        int delay = (int)(event >> 11 & 255L) * 15;
        int param = (int)(event >> 19 & 8191L);
        int column = (int)(event >> 32 & 511L);
        int bonus = 0;
        // Type 31 changes the level speed instead of spawning: param * 3072 in fixed point, e.g.
        // param 200 gives 614400.
        if(type == 31)
        {
            baseScrollSpeed = scrollSpeedTarget = (param << 1 << 10) * 48 / 32;
            eventIndex++;
            return false;
        }
        // Other types above 23 alone are skipped, and the next event is handled at once.
        if(type > 23 && eventIndex + 1 < events.length)
        {
            eventIndex++;
            spawnDueEntities();
            return false;
        }
        // A modifier event directly after this one gives the spawned entity bonusType = type - 23
        // and is consumed with it.
        eventIndex++;
        if(eventIndex < events.length)
        {
            int nextType;
            if((nextType = (int)(events[eventIndex] & 31L) + 1) > 23 && nextType != 31)
            {
                bonus = nextType - 23;
                eventIndex++;
            }
            // Events sharing this row spawn in the same call through recursion, before this
            // event's own entity is created.
            if(eventIndex < events.length && row == (int)(events[eventIndex] >> 41 & 0x7fffffL) * 48 / 32)
                spawnDueEntities();
        }
        // Column to pixels, then to fixed point for the spawn x.
        int x = (column * 48) / 32;
        int y = (row + rowOffset) << 10;
        int xFixed = x << 10;
        GameWorld spawned = null;
        // Types 2, 10 and 4 consume their event without spawning anything here.
        if(type == 2)
        {
            ;
        } else
        if(type == 10)
        {
            ;
        } else
        if(type == 4)
        {
            ;
        } else
        if(type == 1)
        {
            // Patterns 1 and 3 spawn param - 1 copies at the event column, 400 apart in delay, so
            // param 4 gives delays 1200, 800 and 400; param 1 or less spawns none.
            if(pattern != 0 && pattern != 2)
            {
                for(int k = param; --k > 0;)
                    spawned = GameWorld.spawn(type, variant, pattern, delay + k * 400, xFixed, y);

            } else
            switch(param)
            {
            // Patterns 0 and 2 use param as a formation id; cases 1 to 4 place five copies at 1/7
            // to 5/7 of the world width plus 24 pixels.
            case 0:
                spawned = GameWorld.spawn(type, variant, pattern, delay, xFixed, y);
                break;

            // Centre first, then its neighbours 200 later and the outer pair 400 later.
            case 1:
                GameWorld.spawn(type, variant, pattern, delay + 400, (worldWidth / 7) + 24576, y);
                GameWorld.spawn(type, variant, pattern, delay + 200, ((worldWidth / 7) << 1) + 24576, y);
                spawned = GameWorld.spawn(type, variant, pattern, delay, (worldWidth / 7) * 3 + 24576, y);
                GameWorld.spawn(type, variant, pattern, delay + 200, ((worldWidth / 7) << 2) + 24576, y);
                GameWorld.spawn(type, variant, pattern, delay + 400, (worldWidth / 7) * 5 + 24576, y);
                break;

            // All five copies start together in a row.
            case 2:
                GameWorld.spawn(type, variant, pattern, delay, (worldWidth / 7) + 24576, y);
                GameWorld.spawn(type, variant, pattern, delay, ((worldWidth / 7) << 1) + 24576, y);
                spawned = GameWorld.spawn(type, variant, pattern, delay, (worldWidth / 7) * 3 + 24576, y);
                GameWorld.spawn(type, variant, pattern, delay, ((worldWidth / 7) << 2) + 24576, y);
                GameWorld.spawn(type, variant, pattern, delay, (worldWidth / 7) * 5 + 24576, y);
                break;

            // The rightmost copy leads and each one to its left follows 200 later.
            case 3:
                GameWorld.spawn(type, variant, pattern, delay + 800, (worldWidth / 7) + 24576, y);
                GameWorld.spawn(type, variant, pattern, delay + 600, ((worldWidth / 7) << 1) + 24576, y);
                GameWorld.spawn(type, variant, pattern, delay + 400, (worldWidth / 7) * 3 + 24576, y);
                GameWorld.spawn(type, variant, pattern, delay + 200, ((worldWidth / 7) << 2) + 24576, y);
                spawned = GameWorld.spawn(type, variant, pattern, delay, (worldWidth / 7) * 5 + 24576, y);
                break;

            // The leftmost copy leads and the others follow 200 apart to the right.
            case 4:
                spawned = GameWorld.spawn(type, variant, pattern, delay, (worldWidth / 7) + 24576, y);
                GameWorld.spawn(type, variant, pattern, delay + 200, ((worldWidth / 7) << 1) + 24576, y);
                GameWorld.spawn(type, variant, pattern, delay + 400, (worldWidth / 7) * 3 + 24576, y);
                GameWorld.spawn(type, variant, pattern, delay + 600, ((worldWidth / 7) << 2) + 24576, y);
                GameWorld.spawn(type, variant, pattern, delay + 800, (worldWidth / 7) * 5 + 24576, y);
                break;

            // Five copies in single file at the event column, 400 apart.
            case 5:
                spawned = GameWorld.spawn(type, variant, pattern, delay, xFixed, y);
                GameWorld.spawn(type, variant, pattern, delay + 400, xFixed, y);
                GameWorld.spawn(type, variant, pattern, delay + 800, xFixed, y);
                GameWorld.spawn(type, variant, pattern, delay + 1200, xFixed, y);
                GameWorld.spawn(type, variant, pattern, delay + 1600, xFixed, y);
                break;

            default:
                break;
            }
        } else
        {
            spawned = GameWorld.spawn(type, variant, pattern, delay, xFixed, y);
        }
        // Only the copy held in spawned receives the bonus.
        if(spawned != null)
        {
            spawned.bonusType = bonus;
            // Bonus 4 raises the best reachable score by 250 per difficulty step, which the
            // results rank divides by.
            if(bonus == 4)
                GameUtils.maxScore += 250 * (GameUtils.saveData[3] + 1);
        }
        return false;
    }

    /**
     * Draws the frame for the current state: the scrolling scene with HUD and overlays for
     * play-like states, or the menu, loading, selection and message screens. Exceptions are
     * printed.
     */
    public final void render(Graphics g)
    {
        try {
        if(state == 0 || state == 8 || state == 7 || state == 5 || state == 9)
        {
            // From level 6 the background is cleared and debris drawn under the tiles, except on
            // the results screen of level 8.
            if(level >= 6 && (level != 8 || state != 8))
            {
                GameUtils.resetClip();
                GameUtils.clearScreen(0);
                drawDebris(g);
            }
            // 49152 is one 48-pixel row in fixed point: e.g. scrollPos - worldHeight = 100000
            // gives first row 2 and a 1-pixel shift.
            int firstRow = (scrollPos - worldHeight) / 49152;
            int lastRow = scrollPos / 49152 + 1;
            tileScrollOffset = (scrollPos - worldHeight) % 49152;
            int rowShift = tileScrollOffset >> 10;
            int tileY = 0;
            // cameraX runs from 0 at the left edge to -24 at the right, e.g. screenX 120 of 240
            // gives -12.
            cameraX = -((GameWorld.player.screenX * 24) / GameUtils.screenWidth);
            // Once every event is spawned, or the first column of the top row is tile 0, the map
            // stops and that row repeats.
            if((eventIndex >= events.length || tileMap[0][firstRow] == 0) && !mapEnded)
            {
                mapEnded = true;
                frozenRow = firstRow;
            }
            // Tile columns are 48 pixels wide and are drawn from x 0 plus the parallax.
            for(int row = firstRow; row < lastRow; row++)
            {
                int tileX = 0;
                for(int col = 0; col < mapColumns; col++)
                {
                    if(mapEnded)
                        tileSprite.drawFrame(g, tileX + cameraX, tileY - rowShift, tileMap[col][frozenRow]);
                    else
                        tileSprite.drawFrame(g, tileX + cameraX, tileY - rowShift, tileMap[col][row]);
                    tileX += 48;
                }

                tileY += 48;
            }

            // Enemies share the tile parallax; slot 0 is not drawn.
            g.translate(cameraX, 0);
            for(int e = 128; --e > 0;)
                if(GameWorld.enemies[e].active != 0)
                    GameWorld.enemies[e].draw(g);

            g.translate(-cameraX, 0);
            // While invulnerable the player is drawn for 63 of every 128 units of the remaining
            // time.
            if(GameWorld.invulnerableTime <= 0 || (GameWorld.invulnerableTime & 127) > 64)
                GameWorld.player.draw(g);
            // Plain bullets are drawn in screen space, type 13 with parallax; types 12 and 17 are
            // beams and use the long path below.
            for(int b = 128; --b >= 0; ) {
                if(GameWorld.bullets[b].active != 0)
                {
                    GameWorld bullet = GameWorld.bullets[b];
                    if(bullet.type != 12 && bullet.type != 17)
                    {
                        if(bullet.type == 13)
                        {
                            bulletSprite.drawAnimation(g, bullet.screenX + cameraX, bullet.screenY, bullet.animation, bullet.frame);
                            continue;
                        }
                        bulletSprite.drawAnimation(g, bullet.screenX, bullet.screenY, bullet.animation, bullet.frame);
                        continue;
                    }
                    // Type 12 takes its palette from the laser level 1 to 3, and type 17 uses the
                    // enemy palette.
                    if(bullet.type == 12)
                    {
                        if(GameWorld.powerLaser == 1)
                            beamColors = beamColorsLevel1;
                        else
                        if(GameWorld.powerLaser == 2)
                            beamColors = beamColorsLevel2;
                        else
                        if(GameWorld.powerLaser >= 3)
                            beamColors = beamColorsLevel3;
                    } else
                    {
                        beamColors = enemyBeamColors;
                    }
                    g.translate(cameraX, 0);
                    GameUtils.resetClip();
                    // beamLength 0 means charging: size grows from 0 to 10 over 3000 of charge; a
                    // fired beam sizes as length / 20, e.g. 200 gives 10, and is capped at 13.
                    int charge = bullet.chargeTime;
                    int length;
                    int size;
                    if((length = bullet.beamLength) == 0)
                        size = charge < 3000 ? (charge * 10) / 3000 : 10;
                    else
                        size = (length * 20) / 400;
                    if(size > 13)
                        size = 13;
                    // sin and cos return 1024 at full scale, so << 4 puts the tip 16 pixels ahead
                    // of the bullet in fixed point.
                    int tipX = bullet.posX + (GameUtils.sin(bullet.angle) << 4);
                    int tipY = bullet.posY - (GameUtils.cos(bullet.angle) << 4);
                    // Moving each spark and its target by the tip's motion keeps the trails
                    // attached to a moving weapon.
                    for(int s = 20; --s >= 0;)
                    {
                        sparkX[s] += tipX - sparkTargetX[s];
                        sparkY[s] += tipY - sparkTargetY[s];
                        sparkTargetX[s] = tipX;
                        sparkTargetY[s] = tipY;
                    }
                    // While charging, six sparks start at random offsets up to spread, which grows
                    // from about 1 to 60 pixels over 3000, and fly toward the tip.
                    if(length == 0)
                    {
                        int spread;
                        if(charge < 3000)
                            spread = (charge * 61440) / 3000 + 1000;
                        else
                            spread = 61440;
                        addTrail(tipX + GameUtils.random(-spread, spread), tipY + GameUtils.random(-spread, spread), tipX, tipY);
                        addTrail(tipX + GameUtils.random(-spread, spread), tipY + GameUtils.random(-spread, spread), tipX, tipY);
                        addTrail(tipX + GameUtils.random(-spread, spread), tipY + GameUtils.random(-spread, spread), tipX, tipY);
                        addTrail(tipX + GameUtils.random(-spread, spread), tipY + GameUtils.random(-spread, spread), tipX, tipY);
                        addTrail(tipX + GameUtils.random(-spread, spread), tipY + GameUtils.random(-spread, spread), tipX, tipY);
                        addTrail(tipX + GameUtils.random(-spread, spread), tipY + GameUtils.random(-spread, spread), tipX, tipY);
                    }
                    // Each spark closes a quarter of its gap per frame and stops when the summed x
                    // and y gap is under about 10 pixels.
                    for(int s = 20; --s >= 0;)
                    {
                        sparkX[s] += sparkTargetX[s] - sparkX[s] >> 2;
                        sparkY[s] += sparkTargetY[s] - sparkY[s] >> 2;
                        if(Math.abs((sparkTargetX[s] - sparkX[s]) + (sparkTargetY[s] - sparkY[s])) < 10000)
                            sparkActive[s] = false;
                    }

                    GameUtils.resetClip();
                    // A spark is drawn as five lines from its position toward the target, a
                    // quarter of the gap long, offset by one pixel to thicken it.
                    for(int s = 20; --s >= 0;)
                    {
                        if(!sparkActive[s])
                            continue;
                        int sparkLength = Math.abs((sparkTargetX[s] - sparkX[s]) + (sparkTargetY[s] - sparkY[s])) >> 10;
                        int fromX = sparkX[s] >> 10;
                        int fromY = sparkY[s] >> 10;
                        int direction = (GameUtils.atan2(sparkTargetX[s] - sparkX[s], sparkTargetY[s] - sparkY[s]) * 180) / 3217 + 90;
                        int toX = fromX + ((GameUtils.sin(direction) * (sparkLength >> 2)) >> 10);
                        int toY = fromY - ((GameUtils.cos(direction) * (sparkLength >> 2)) >> 10);
                        g.setColor(beamColors[2]);
                        g.drawLine(fromX, fromY, toX + 1, toY);
                        g.drawLine(fromX, fromY, toX - 1, toY);
                        g.drawLine(fromX, fromY, toX, toY + 1);
                        g.drawLine(fromX, fromY, toX, toY - 1);
                        g.drawLine(fromX, fromY, toX, toY);
                    }

                    // The beam radius flickers by ±2 with the clock's millisecond parity.
                    int radius = size + (System.currentTimeMillis() % 2L == 0L ? 2 : -2);
                    // For a length of 1 the ring is 37 pixels wide and 10 thick; from length 2 its
                    // thickness is 0, so drawRing draws nothing.
                    if(length > 0 && length < 2048 && charge < 5000)
                    {
                        int ringSize = length * 75 << 10 >> 11;
                        int ringWidth = 20480 - (length * 20 << 10 >> 11);
                        g.setColor(beamColors[2]);
                        drawRing(g, tipX >> 10, tipY >> 10, ringSize >> 10, ringWidth >> 10);
                    }
                    // Three passes draw the beam from its widest outer colour to its narrow core,
                    // the radius losing a third each time: 12, 8, 6.
                    for(int layer = 0; layer < 3; layer++)
                    {
                        g.setColor(beamColors[layer]);
                        int dot = radius;
                        g.fillArc(((bullet.posX + (GameUtils.sin(bullet.angle) << 4)) >> 10) - ((dot + 5) >> 1), ((bullet.posY - (GameUtils.cos(bullet.angle) << 4)) >> 10) - ((dot + 5) >> 1), dot + 5, dot + 5, 0, 360);
                        int px = bullet.posX + GameUtils.sin(bullet.angle) * 20;
                        int py = bullet.posY - GameUtils.cos(bullet.angle) * 20;
                        int travelled = 0;
                        // Dots step 4 pixels along the beam from 20 pixels ahead, counting 5 per
                        // step until beamLength, and stop 48 pixels outside the world.
                        while(px > -49152 && px < worldWidth + 49152 && py > -49152 && py < worldHeight + 49152)
                        {
                            px += GameUtils.sin(bullet.angle) << 2;
                            py -= GameUtils.cos(bullet.angle) << 2;
                            travelled += 5;
                            if(travelled > length)
                                break;
                            // The last 9 units taper each dot by an eighth per step.
                            if(travelled > length - 9)
                                dot -= dot >> 3;
                            g.fillArc((px >> 10) - (dot >> 1), (py >> 10) - (dot >> 1), dot, dot, 0, 360);
                        }
                        radius -= radius / 3;
                    }

                    // When random(0, 10) returns 0, three jagged lightning lines are drawn along
                    // the beam.
                    if(GameUtils.random(0, 10) == 0)
                    {
                        // occasional lightning along the beam
                        GameUtils.resetClip();
                        int endX = bullet.screenX + ((GameUtils.sin(bullet.angle) * 480) >> 10);
                        int endY = bullet.screenY - ((GameUtils.cos(bullet.angle) * 480) >> 10);
                        int startX = bullet.screenX;
                        int startY = bullet.screenY;
                        int jitterX = GameUtils.sin(bullet.angle + 90);
                        int jitterY = GameUtils.sin(bullet.angle + 180);
                        // The path is split into 32 segments toward a point 480 pixels away and
                        // stops once the summed segment length passes beamLength.
                        int stepX = (endX - startX) / 32;
                        int stepY = (endY - startY) / 32;
                        int baseX = startX + stepX;
                        int baseY = startY + stepY;
                        for(int bolt = 0; bolt < 3; bolt++)
                        {
                            g.setColor(beamColors[2]);
                            int lastX = baseX;
                            int lastY = baseY;
                            int curX = baseX;
                            int curY = baseY;
                            int distance = 0;
                            for(int seg = 0; seg < 32; seg++)
                            {
                                curX += stepX;
                                curY += stepY;
                                distance += GameUtils.sqrt(stepX * stepX + stepY * stepY);
                                if(distance > bullet.beamLength)
                                    break;
                                int nextX = curX + ((jitterX * GameUtils.random(-24, 24)) >> 10);
                                int nextY = curY - ((jitterY * GameUtils.random(-24, 24)) >> 10);
                                g.drawLine(lastX, lastY, nextX, nextY);
                                lastX = nextX;
                                lastY = nextY;
                            }

                        }

                    }
                    g.translate(-cameraX, 0);
                    // The beam is marked inactive after drawing, so it is shown again only if it
                    // is activated again before the next frame.
                    bullet.active = 0;
                }
            }

            GameUtils.resetOffset(0, 0);
            // From 7500 on, the results and ending screens draw effects themselves with the scroll
            // and parallax zeroed.
            if((state != 8 && state != 9) || stateTime < 7500)
                drawEffects(g);
            // Floating text shows for 78 of every 128 ms, and its timers and rise only advance on
            // frames where it is drawn.
            if((System.currentTimeMillis() & 127L) >= 50L)
            {
                g.translate(cameraX, -scrollRow);
                GameUtils.setFont(GameUtils.menuFont);
                for(int k = 16; --k >= 0;)
                    if(floatTextTime[k] > 0)
                    {
                        if(floatText[k] != null)
                            GameUtils.drawString(floatText[k], floatTextX[k], floatTextY[k], 1);
                        floatTextTime[k] -= frameDelta;
                        floatTextY[k] -= 2;
                    }

                g.translate(-cameraX, scrollRow);
            }
            // The HUD line sits 36 pixels above the screen bottom.
            int hudY = GameUtils.screenHeight - 24 - 12;
            // The boss bar eases in from above while the boss has health and slides out once its
            // health reaches 0 or the boss is gone.
            if(GameWorld.boss != null)
            {
                if(GameWorld.boss.hp > 0)
                {
                    if(bossBarOffset > 0)
                        bossBarOffset -= bossBarOffset >> 4;
                    else
                        bossBarOffset = 0;
                } else
                if(bossBarOffset < 102400)
                    bossBarOffset += (102400 - (102400 - bossBarOffset)) + 1024 >> 4;
                else
                    bossBarOffset = 102400;
                int labelX = GameUtils.centerX - bossBarWidth / 3;
                int labelY = 10 - (bossBarOffset >> 10);
                GameUtils.setFont(GameUtils.menuFont);
                GameUtils.setTextHighlight(0);
                GameUtils.drawString(GameUtils.getText(3), labelX, labelY, 2);
                int barX = labelX + (GameUtils.charWidth + 1);
                int barY = labelY + (GameUtils.fontHeight >> 2);
                GameUtils.resetClip();
                g.setColor(0);
                g.fillRect(barX - 1, barY - 3, bossBarWidth + 2, 1);
                g.fillRect(barX - 1, (barY + bossBarHeight) + 2, bossBarWidth + 2, 1);
                g.fillRect(barX - 3, barY - 2, 1, bossBarHeight + 3);
                g.fillRect((barX + bossBarWidth) + 2, barY - 2, 1, bossBarHeight + 3);
                g.setColor(7182052);
                g.drawRect(barX - 2, barY - 2, bossBarWidth + 3, bossBarHeight + 3);
                g.setColor(11455231);
                g.drawRect(barX - 1, barY - 1, bossBarWidth + 1, bossBarHeight + 1);
                // Fill width is proportional to health, e.g. a 120-pixel bar at 30 of 100 gives
                // 36.
                int filled = (bossBarWidth * GameWorld.boss.hp) / GameWorld.maxHp[GameWorld.boss.type];
                g.setClip(barX, barY, filled, bossBarHeight);
                GameUtils.fillGradient(false, barX, barY, filled, bossBarHeight, 15371319, 16757872);
                GameUtils.resetClip();
                g.setColor(3890592);
                g.fillRect(barX + filled, barY, bossBarWidth - filled, bossBarHeight);
            } else
            if(bossBarOffset < 102400)
                bossBarOffset += 1024 + (bossBarOffset - 10240 >> 4);
            // The weapon bar eases in by a sixteenth of its offset per frame while a laser is held
            // outside the results and intro states.
            if(showWeaponBar)
            {
                if(weaponBarOffset > 0)
                    weaponBarOffset -= weaponBarOffset >> 4;
                else
                if(weaponBarOffset <= 2048)
                    weaponBarOffset = 0;
            } else
            if(weaponBarOffset < 102400)
                weaponBarOffset += 1024 + (weaponBarOffset >> 4);
            // The lives display eases in while fadeOut is set and slides back out otherwise.
            if(fadeOut)
            {
                if(livesOffset > 0)
                    livesOffset -= livesOffset / 16;
                else
                if(livesOffset <= 2048)
                    livesOffset = 0;
            } else
            if(livesOffset < 102400)
                livesOffset += 1024 + (livesOffset >> 4);
            // During the flash the icon switches sprite every 256 units of the remaining time.
            if(flashTimer > 0)
            {
                flashTimer -= frameDelta;
                if((flashTimer & 511) > 255)
                    lifeSpriteA.drawFrame(g, 12, hudY + (livesOffset >> 10), 0);
                else
                    lifeSpriteB.drawFrame(g, 12, hudY + (livesOffset >> 10), 0);
            } else
            {
                // Damage 0 to 4 picks frame damage of the first sprite, and damage above 0 adds
                // frame 5 + damage of the second.
                if(GameWorld.damage < 5)
                    lifeSpriteA.drawFrame(g, 12, hudY + (livesOffset >> 10), GameWorld.damage);
                if(GameWorld.damage > 0)
                    lifeSpriteB.drawFrame(g, 12, hudY + (livesOffset >> 10), 5 + GameWorld.damage);
            }
            // The lives count and score are placed after the width of the second life sprite's
            // first frame.
            int livesX = 12 + lifeSpriteB.frameWidths[lifeSpriteB.animations[0][0][0]];
            int livesY = hudY + (lifeSpriteB.frameHeights[lifeSpriteB.animations[0][0][0]] >> 1) + (livesOffset >> 10) - 3;
            GameUtils.setFont(GameUtils.scoreFont);
            GameUtils.drawString(new StringBuffer().append("x").append(GameWorld.lives).toString(), livesX, livesY - 5, 0);
            // The shown score closes a quarter of the gap each frame and snaps to the real score
            // within 10.
            GameUtils.displayedScore += (GameUtils.score - GameUtils.displayedScore) >> 2;
            if(GameUtils.score - GameUtils.displayedScore < 10)
                GameUtils.displayedScore = GameUtils.score;
            // Adding 100000000 and dropping the first digit pads to eight digits, e.g. 1234
            // becomes "00001234".
            scoreText = String.valueOf(GameUtils.displayedScore + 100000000).substring(1);
            // The shift applies to the sum, placing the score midway between livesX and
            // screenWidth - 96.
            GameUtils.drawString(scoreText, livesX + (GameUtils.screenWidth - 96) >> 1, livesY - 5, 17);
            // The weapon bar is wanted only with a laser and outside the results and intro states.
            if(GameWorld.powerLaser != 0 && state != 8 && state != 7)
                showWeaponBar = true;
            else
                showWeaponBar = false;
            int weaponX = GameUtils.screenWidth - 96 - 12;
            GameUtils.resetClip();
            int weaponY = hudY + 12 + (weaponBarOffset >> 10) - 3;
            int weaponWidth = spriteCache[24].frameWidths[24];
            int weaponHeight = spriteCache[24].frameHeights[24];
            // Energy fills the bar proportionally, with 3000 as full, e.g. 1500 fills half the
            // width.
            int energyWidth = weaponWidth * GameWorld.energy / 3000;
            spriteCache[24].drawFrame(g, weaponX, weaponY, 23);
            g.setColor(11452384);
            g.fillRect(weaponX + energyWidth, weaponY, weaponWidth - energyWidth, weaponHeight);
            g.setColor(16755200);
            g.fillRect(weaponX, weaponY, energyWidth, weaponHeight);
            GameUtils.resetClip();
            // During play the right soft key gets label 7 and the left one is hidden.
            rightSoftKey = 7;
            leftSoftKey = -1;
            // Runs every frame and may add orb effects around a damaged player.
            updateOrbit();
            // The hint blinks with the low 8 bits of the state timer.
            if(hintTimer > 0 && (stateTime & 255) < 128)
            {
                GameUtils.setFont(GameUtils.hintFont);
                GameUtils.drawTextArea(GameUtils.getText(66), 0, GameUtils.hintY, GameUtils.hintWidth, 96, 1);
            }
            // Intro banner: HUD parts are pushed off screen, a panel band opens to 40 pixels after
            // 1000 and closes after 4000, and play starts at 5000.
            if(state == 7)
            {
                weaponBarOffset = 102400;
                livesOffset = 102400;
                g.setClip(0, 0, 0, 0);
                // The empty clip keeps the title invisible until the band opens; the band reaches
                // full height at 1160.
                if(stateTime > 1000 && stateTime < 4000)
                {
                    int bandHeight = (stateTime - 1000) >> 2 < 40 ? (stateTime - 1000) >> 2 : 40;
                    g.setClip(0, GameUtils.centerY - (bandHeight >> 1), GameUtils.screenWidth, bandHeight);
                    UiPanels.drawPanelBox(UiPanels.panelSprite, -48, GameUtils.centerY - (bandHeight >> 1), GameUtils.screenWidth + 96, bandHeight);
                } else
                if(stateTime >= 4000)
                {
                    int bandHeight = 40 - ((stateTime - 4000) >> 2 < 40 ? (stateTime - 4000) >> 2 : 40);
                    g.setClip(0, GameUtils.centerY - (bandHeight >> 1), GameUtils.screenWidth, bandHeight);
                    UiPanels.drawPanelBox(UiPanels.panelSprite, -48, GameUtils.centerY - (bandHeight >> 1), GameUtils.screenWidth + 96, bandHeight);
                    fadeOut = true;
                }
                GameUtils.setFont(GameUtils.titleFont);
                GameUtils.drawString(GameUtils.getText(52), GameUtils.centerX, GameUtils.centerY - (GameUtils.fontHeight >> 1), 5);
                if(stateTime > 5000)
                    setState(0);
            }
            // Death sequence: after 2000 a black band opens from the centre; after 5000 it ends
            // the game or moves on to the continue prompt.
            if(state == 5)
            {
                fadeOut = false;
                showWeaponBar = false;
                leftSoftKey = -1;
                rightSoftKey = -1;
                if(stateTime > 5000)
                {
                    // With no continues left outside practice, the saved level is reset to 0 and
                    // the screen switches to 32.
                    if(GameUtils.saveData[13] == 0 && GameUtils.selectedLevel < 0)
                    {
                        GameUtils.resetClip();
                        GameUtils.clearScreen(0);
                        GameUtils.setFont(GameUtils.titleFont);
                        GameUtils.drawString(GameUtils.getText(35), GameUtils.centerX, GameUtils.centerY - 10, 5);
                        GameUtils.saveData[4] = 0;
                        canvas.setScreen(32);
                    } else
                    {
                        GameUtils.resetClip();
                        GameUtils.clearScreen(0);
                        GameUtils.setFont(GameUtils.titleFont);
                        int step = titleY >> 4;
                        if(step < 1)
                            step = 1;
                        titleY -= step;
                        if(titleY < GameUtils.fontHeight)
                            titleY = GameUtils.fontHeight;
                        GameUtils.drawString(GameUtils.getText(35), GameUtils.centerX, titleY, 1);
                        // The continue prompt (state 6) starts once the title has slid up to one
                        // font height.
                        if(titleY == GameUtils.fontHeight)
                            setState(6);
                    }
                } else
                if(stateTime > 2000)
                {
                    g.setClip(0, 0, 0, 0);
                    int step = titleY >> 4;
                    if(step < 1)
                        step = 1;
                    titleY += step;
                    if(titleY > GameUtils.centerY)
                        titleY = GameUtils.centerY;
                    g.setClip(0, GameUtils.centerY - titleY, GameUtils.screenWidth, titleY << 1);
                    GameUtils.clearScreen(0);
                    GameUtils.setFont(GameUtils.titleFont);
                    GameUtils.drawString(GameUtils.getText(35), GameUtils.centerX, GameUtils.centerY - 10, 5);
                    menuSelection = 0;
                }
            } else
            if(state == 8 || state == 9)
            {
                fadeOut = false;
                showWeaponBar = false;
                GameUtils.resetClip();
                // Before the final level a black strip widens up to 96 pixels from the left; after
                // level 8 the screen is cleared.
                if(level < 8)
                {
                    int fadeWidth = stateTime >> 1;
                    g.setColor(0);
                    g.fillRect(0, 0, fadeWidth < 96 ? fadeWidth : 96, GameUtils.screenHeight);
                } else
                {
                    GameUtils.clearScreen(0);
                }
                g.translate(0, -(GameUtils.scrollOffset >> 10));
                GameUtils.setFont(GameUtils.titleFont);
                // Heading, level name and statistics appear one by one at 1500, 3000, 4000, 5000
                // and 6000.
                GameUtils.drawTextBox(GameUtils.getText(59), stateTime - 24 < 24 ? stateTime - 24 : 24, 24, GameUtils.screenWidth, GameUtils.fontHeight << 1, 0, 0);
                if(stateTime > 1500)
                {
                    GameUtils.setFont(GameUtils.menuFont);
                    GameUtils.setTextMargin(9);
                    GameUtils.setTextAlign(-1);
                    GameUtils.drawTextBox(GameUtils.getText(GameConstants.LEVEL_NAMES[level]), 48, 60, GameUtils.screenWidth, GameUtils.fontHeight << 1, 0, 0);
                }
                // The rank is the score as a percentage of maxScore minus 10 per death, e.g. 850
                // of 1000 with two deaths gives 65 and rank 2; above 90 is rank 0.
                int rankScore = (GameUtils.score * 100) / GameUtils.maxScore - 10 * GameUtils.deathCount;
                GameUtils.setTextAlign(-1);
                int rank;
                if(rankScore > 90)
                    rank = 0;
                else
                if(rankScore > 75)
                    rank = 1;
                else
                if(rankScore > 60)
                    rank = 2;
                else
                    rank = 3;
                if(stateTime > 3000)
                    GameUtils.drawString(new StringBuffer().append(GameUtils.getText(28)).append(GameUtils.killCount).toString(), 60, 96, 0);
                if(stateTime > 4000)
                    GameUtils.drawString(new StringBuffer().append(GameUtils.getText(44)).append(GameUtils.pickupCount).toString(), 60, 108, 0);
                if(stateTime > 5000)
                    GameUtils.drawString(new StringBuffer().append(GameUtils.getText(60)).append(GameUtils.deathCount).toString(), 60, 120, 0);
                if(stateTime > 6000)
                    GameUtils.drawString(GameUtils.getText(79), 60, 144, 0);
                // From 7500 the rank stamp is drawn, and five explosions are added around it once.
                if(stateTime >= 7500)
                {
                    int stampY = 192 + stampSprite.animationHeight(0) - 12;
                    stampSprite.drawAnimation(g, 120, stampY, rank, 0);
                    if(stampShown == 0)
                    {
                        stampShown = 5;
                        addEffect(120, stampY, 0, explosionSpriteA);
                        addEffect(168, stampY + 48, 0, explosionSpriteA);
                        addEffect(72, stampY + 48, 0, explosionSpriteA);
                        addEffect(168, stampY - 48, 0, explosionSpriteA);
                        addEffect(72, stampY - 48, 0, explosionSpriteA);
                    }
                    // Effects are drawn here with scrollStep at 0 so that the explosions do not
                    // drift with the scroll.
                    int savedStep = scrollStep;
                    scrollStep = 0;
                    cameraX = 0;
                    drawEffects(g);
                    scrollStep = savedStep;
                    cameraX = savedStep;
                }
                // The continue prompt blinks after 8000, near the bottom on larger screens and at
                // the top otherwise.
                if(stateTime > 8000 && (stateTime & 255) < 128)
                    GameUtils.drawString(GameUtils.getText(86), GameUtils.centerX, (GameUtils.screenHeight > 128 && GameUtils.screenWidth != 320) ? GameUtils.screenHeight - 48 : 1, 1);
                GameUtils.setTextAlign(0);
                GameWorld.player.mode = 2;
                g.translate(0, GameUtils.scrollOffset >> 10);
                // The ending draws its image and scrolls the credits; once drawTextBox returns
                // true, progress is saved, the level reset and the screen left.
                if(state == 9)
                {
                    GameWorld.inputEnabled = false;
                    GameUtils.resetClip();
                    if(endImage == null)
                        endImage = GameUtils.loadImage("END0", 0);
                    g.drawImage(endImage, 0, 0, 0);
                    leftSoftKey = GameUtils.scrollSoftKeys;
                    rightSoftKey = 7;
                    if(GameUtils.drawTextBox(new StringBuffer().append(GameUtils.getText(123)).append(UiPanels.creditsText).append(GameUtils.getText(122)).toString(), 0, 0, GameUtils.screenWidth, GameUtils.screenHeight, GameUtils.scrollOffset >> 10, 1))
                    {
                        GameUtils.saveData[4] = 0;
                        if(!practiceMode)
                            saveProgress();
                        GameUtils.stopMusic();
                        canvas.setScreen(32);
                        endImage = null;
                        return;
                    }
                }
            }
        } else
        if(state == 12)
        {
            GameUtils.resetClip();
            GameUtils.clearScreen(0);
            GameUtils.setFont(GameUtils.titleFont);
            GameUtils.setTextHighlight(0);
            GameUtils.drawTextBox(GameUtils.getText(125), 0, GameUtils.headerY, GameUtils.screenWidth, GameUtils.fontHeight << 2, 0, 17);
            if(stateTime > 2000)
            {
                if((elapsedTime & 1023) > 512)
                {
                    GameUtils.setFont(GameUtils.menuFont);
                    GameUtils.setTextHighlight(1);
                    GameUtils.drawTextArea(GameUtils.getText(86), 0, GameUtils.centerY + GameUtils.fontHeight, GameUtils.screenWidth, GameUtils.fontHeight << 1, 17);
                }
                if(GameCanvas.keyState != 0)
                {
                    GameCanvas.keyState = 0;
                    canvas.setScreen(32);
                }
            }
        } else
        if(state != 1 && state != 2 && state != 3)
        {
            // Continue prompt: up and down keys 2 and 4 toggle between the entry to retry the
            // level and the entry to give up, and the arrows wobble by up to 6 pixels.
            if(state == 6)
            {
                GameUtils.resetClip();
                GameUtils.clearScreen(0);
                rightSoftKey = -1;
                leftSoftKey = 5;
                GameUtils.setFont(GameUtils.titleFont);
                int step = titleY >> 4;
                if(step < 1)
                    step = 1;
                titleY -= step;
                if(titleY < GameUtils.fontHeight)
                    titleY = GameUtils.fontHeight;
                GameUtils.drawString(GameUtils.getText(35), GameUtils.centerX, titleY, 1);
                int textY = GameUtils.centerY - (GameUtils.fontHeight << 1);
                GameUtils.drawString(GameUtils.getText(92), GameUtils.centerX, textY, 1);
                textY += GameUtils.fontHeight;
                GameUtils.setFont(GameUtils.menuFont);
                GameUtils.setTextHighlight(1);
                GameUtils.drawString(new StringBuffer().append(GameUtils.getText(18)).append(GameUtils.saveData[13]).toString(), GameUtils.centerX, textY, 1);
                textY += GameUtils.fontHeight << 1;
                GameUtils.setFont(GameUtils.menuFont);
                // Centres the arrow frame vertically on a text line.
                int arrowOffset = GameUtils.fontHeight - UiPanels.panelSprite.frameWidths[32] >> 1;
                if(menuSelection == 0)
                {
                    GameUtils.setTextHighlight(1);
                    GameUtils.drawString(GameUtils.getText(130), GameUtils.centerX, textY, 1);
                    int arrowX = (GameUtils.stringWidth(GameUtils.getText(130)) >> 1) + 12 + ((GameUtils.sin(elapsedTime % 360) * 6) >> 10);
                    UiPanels.panelSprite.drawFrame(g, (GameUtils.centerX - arrowX) - UiPanels.panelSprite.frameWidths[32] - (GameUtils.charWidth >> 1), textY + arrowOffset, 32);
                    UiPanels.panelSprite.drawFrame(g, GameUtils.centerX + arrowX, textY + arrowOffset, 33);
                    int nextY = textY + (GameUtils.fontHeight + 2);
                    GameUtils.setTextHighlight(0);
                    GameUtils.drawString(GameUtils.getText(69), GameUtils.centerX, nextY, 1);
                } else
                {
                    GameUtils.setTextHighlight(0);
                    GameUtils.drawString(GameUtils.getText(130), GameUtils.centerX, textY, 1);
                    int nextY = textY + (GameUtils.fontHeight + 2);
                    GameUtils.setTextHighlight(1);
                    GameUtils.drawString(GameUtils.getText(69), GameUtils.centerX, nextY, 1);
                    int arrowX = (GameUtils.stringWidth(GameUtils.getText(69)) >> 1) + 12 + ((GameUtils.sin(elapsedTime % 360) * 6) >> 10);
                    UiPanels.panelSprite.drawFrame(g, (GameUtils.centerX - arrowX) - UiPanels.panelSprite.frameWidths[32] - (GameUtils.charWidth >> 1), nextY + arrowOffset, 32);
                    UiPanels.panelSprite.drawFrame(g, GameUtils.centerX + arrowX, nextY + arrowOffset, 33);
                }
                if(GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(4))
                    menuSelection = 1 - menuSelection;
                // Retry saves progress and restarts the level through retryLevel; giving up spends
                // a continue, saves and leaves.
                if(GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(32))
                    if(menuSelection == 0)
                    {
                        if(!this.practiceMode)
                            saveProgress();
                        retryLevel();
                    } else
                    {
                        GameUtils.saveData[13]--;
                        if(!this.practiceMode)
                            saveProgress();
                        this.canvas.setScreen(32);
                    }
            } else
            if(state == 10)
            {
                GameUtils.resetClip();
                GameUtils.clearScreen(0);
                GameUtils.resetClip();
                GameUtils.fillFrame(0, GameUtils.screenHeight - 60, GameUtils.screenWidth, 13, UiPanels.panelSprite, 4);
                GameUtils.resetClip();
                GameUtils.fillGradient(true, 0, (GameUtils.screenHeight - 60) + 4, GameUtils.screenWidth, GameUtils.screenHeight - (GameUtils.screenHeight - 60), 2368822, 0);
                UiPanels.panelSprite.drawFrame(g, 48, GameUtils.screenHeight - 60, 34);
                GameUtils.setFont(GameUtils.titleFont);
                GameUtils.drawString(GameUtils.getText(62), 48, GameUtils.screenHeight - 50, 0);
                GameUtils.resetClip();
                g.setColor(0);
                g.fillRect(48, GameUtils.screenHeight - 30, GameUtils.screenWidth - 50, 2);
                g.setColor(12042183);
                g.fillRect(48, GameUtils.screenHeight - 30, loadProgress, 2);
            } else
            if(state == 13)
            {
                // The first hero selection waits for key 32, the menus' confirm key; later ones
                // launch the current hero at once by placing it at -500.
                if(GameCanvas.isKeyPressed(32) || !showTutorial)
                {
                    if(!showTutorial)
                    {
                        if(selectedHero == 0)
                            heroOffsetA = -500;
                        else
                            heroOffsetB = -500;
                    }
                    heroChosen = true;
                    GameCanvas.keyState = 0;
                }
                // The chosen preview climbs 15 pixels per frame until it reaches -500.
                if(heroChosen)
                    if(selectedHero == 0)
                        heroOffsetA -= 15;
                    else
                        heroOffsetB -= 15;
                // The selection screen stays up while both previews are above -500.
                if(heroOffsetA > -500 && heroOffsetB > -500)
                {
                    if(UiPanels.iconSprite == null)
                        UiPanels.iconSprite = new Sprite("MENU", 1);
                    GameUtils.resetClip();
                    GameUtils.clearScreen(3619395);
                    // Keys 2 and 4 switch heroes only before the choice is confirmed.
                    if((GameCanvas.isKeyPressed(2) || GameCanvas.isKeyPressed(4)) && !heroChosen)
                        if(selectedHero == 0)
                            selectedHero = 1;
                        else
                            selectedHero = 0;
                    GameUtils.resetClip();
                    GameUtils.fillGradient(true, 0, 40, GameUtils.screenWidth, GameUtils.screenHeight, 2368822, 0);
                    GameUtils.resetClip();
                    GameUtils.fillFrame(0, 40, GameUtils.screenWidth, 13, UiPanels.panelSprite, 4);
                    UiPanels.panelSprite.drawFrame(g, GameUtils.centerX, 40, 34);
                    GameUtils.setFont(GameUtils.titleFont);
                    GameUtils.setTextAlign(-1);
                    GameUtils.drawString(GameUtils.getText(99), GameUtils.centerX + 4, 60, 17);
                    GameUtils.resetClip();
                    if(selectedHero == 0)
                    {
                        UiPanels.drawPanel(UiPanels.iconSprite, 6, GameConstants.PANEL_BOTTOM_Y, GameConstants.PANEL_BOTTOM_WIDTH, GameConstants.PANEL_BOTTOM_HEIGHT);
                        if(heroChosen && System.currentTimeMillis() % 30L >= 15L)
                            UiPanels.drawPanel(UiPanels.iconSprite, 6, 51, GameConstants.PANEL_TOP_WIDTH, GameConstants.PANEL_TOP_HEIGHT);
                        else
                            UiPanels.drawPanel(UiPanels.panelSprite, 6, 51, GameConstants.PANEL_TOP_WIDTH, GameConstants.PANEL_TOP_HEIGHT);
                    }
                    if(selectedHero == 1)
                    {
                        UiPanels.drawPanel(UiPanels.iconSprite, 6, 51, GameConstants.PANEL_TOP_WIDTH, GameConstants.PANEL_TOP_HEIGHT);
                        if(heroChosen && System.currentTimeMillis() % 30L >= 15L)
                            UiPanels.drawPanel(UiPanels.iconSprite, 6, GameConstants.PANEL_BOTTOM_Y, GameConstants.PANEL_BOTTOM_WIDTH, GameConstants.PANEL_BOTTOM_HEIGHT);
                        else
                            UiPanels.drawPanel(UiPanels.panelSprite, 6, GameConstants.PANEL_BOTTOM_Y, GameConstants.PANEL_BOTTOM_WIDTH, GameConstants.PANEL_BOTTOM_HEIGHT);
                    }
                    GameUtils.setFont(GameUtils.menuFont);
                    GameUtils.setTextHighlight(0);
                    GameUtils.setTextMargin(11);
                    GameUtils.setTextAlign(1);
                    GameUtils.drawTextArea(GameUtils.getText(100), -48, 57, GameConstants.TEXT_TOP_WIDTH, 100, 2);
                    GameUtils.setTextMargin(11);
                    GameUtils.setTextAlign(-1);
                    GameUtils.drawTextArea(GameUtils.getText(102), GameConstants.TEXT_BOTTOM_X, GameConstants.TEXT_BOTTOM_Y, GameConstants.TEXT_BOTTOM_WIDTH, 100, 0);
                    GameUtils.setTextAlign(0);

                    // The other preview eases toward offset 24 while the selected one settles
                    // toward 0, and the selected hero's frames alternate every frame.
                    if(selectedHero == 0)
                    {
                        heroOffsetB += (24 - heroOffsetB) / 5;
                        if(!heroChosen)
                            heroOffsetA /= 3;
                        if(heroFrameA == 3)
                            heroFrameA = 2;
                        else
                            heroFrameA = 3;
                        heroFrameB = 4;
                    }
                    if(selectedHero == 1)
                    {
                        heroOffsetA += (24 - heroOffsetA) >> 2;
                        if(!heroChosen)
                            heroOffsetB /= 5;
                        if(heroFrameB == 4)
                            heroFrameB = 3;
                        else
                            heroFrameB = 4;
                        heroFrameA = 4;
                    }
                    // Each preview box is clipped to itself so that its streaks stay inside.
                    g.setClip(GameConstants.BOX_TOP_X, 63, GameConstants.BOX_TOP_WIDTH, GameConstants.BOX_TOP_HEIGHT);
                    g.setColor(64);
                    g.fillRoundRect(GameConstants.BOX_TOP_X, 63, GameConstants.BOX_TOP_WIDTH, GameConstants.BOX_TOP_HEIGHT, 10, 10);
                    heroSpriteA.drawFrameAligned(g, GameConstants.BOX_TOP_X + (GameConstants.BOX_TOP_WIDTH >> 1), 63 + (GameConstants.BOX_TOP_HEIGHT >> 1) + heroOffsetA, heroFrameA, 2);
                    g.setClip(GameConstants.BOX_TOP_X, 63, GameConstants.BOX_TOP_WIDTH, GameConstants.BOX_TOP_HEIGHT);
                    drawStreaks(g);
                    g.setClip(18, GameConstants.BOX_BOTTOM_Y, GameConstants.BOX_BOTTOM_WIDTH, GameConstants.BOX_BOTTOM_HEIGHT);
                    g.setColor(64);
                    g.fillRoundRect(18, GameConstants.BOX_BOTTOM_Y, GameConstants.BOX_BOTTOM_WIDTH, GameConstants.BOX_BOTTOM_HEIGHT, 10, 10);
                    heroSpriteB.drawFrameAligned(g, 18 + (GameConstants.BOX_BOTTOM_WIDTH >> 1), GameConstants.BOX_BOTTOM_Y + (GameConstants.BOX_BOTTOM_HEIGHT >> 1) + heroOffsetB, heroFrameB, 2);
                    g.setClip(18, GameConstants.BOX_BOTTOM_Y, GameConstants.BOX_BOTTOM_WIDTH, GameConstants.BOX_BOTTOM_HEIGHT);
                    drawStreaks(g);
                    rightSoftKey = 4;
                    leftSoftKey = -1;
                    // Key 128 leaves the selection for screen 32.
                    if(GameCanvas.isKeyPressed(128))
                    {
                        GameUtils.screenMode = 0;
                        canvas.setScreen(32);
                    }
                } else
                {
                    // This branch runs once one preview has reached -500, fixing the player speed
                    // (300 or 337), sprite and life icons and dropping the other hero.
                    if(heroOffsetA <= -500)
                    {
                        GameWorld.playerSpeed = 300;
                        spriteCache[0] = heroSpriteA;
                        heroSpriteB = null;
                        lifeSpriteA = new Sprite(spriteNames[32], 0);
                        lifeSpriteB = new Sprite(spriteNames[32], 1);
                    } else
                    if(heroOffsetB <= -500)
                    {
                        GameWorld.playerSpeed = 337;
                        spriteCache[0] = heroSpriteB;
                        heroSpriteA = null;
                        lifeSpriteA = new Sprite(spriteNames[37], 0);
                        lifeSpriteB = new Sprite(spriteNames[37], 1);
                    }
                    showTutorial = false;
                    heroChosen = false;
                    heroOffsetA = 0;
                    heroOffsetB = 0;
                    GameWorld.introOffset = -10;
                    UiPanels.iconSprite = null;
                    GameWorld.player.sprite = spriteCache[0];
                    GameWorld.resetPlayerState();
                    if(level >= 6)
                    {
                        GameUtils.resetClip();
                        initParticles();
                    }
                    // Music and zone follow the level groups 0-2, 3-5 and 6-8.
                    if(level <= 2)
                    {
                        zoneIndex = 2;
                        zoneLimit = 5;
                    } else
                    if(level <= 5)
                    {
                        zoneIndex = 3;
                        zoneLimit = 5;
                    } else
                    if(level <= 8)
                    {
                        zoneIndex = 4;
                        zoneLimit = 6;
                    }
                    GameUtils.stopMusic();
                    GameUtils.playMusic(zoneIndex, true);
                    // Moves on to the intro banner.
                    setState(7);
                }
            } else
            if(state == 254)
                drawOptions(g);
        } else
        {
            // Draws the game underneath once, on a frame where the state timer is still 0; later
            // frames leave that image and draw only the menu on top.
            if(stateTime == 0)
                renderFrame(g, 0);
            drawMenus(g);
        }
        // renderFrame clears this flag, so its nested render draws no soft keys.
        if(softKeysVisible)
            GameCanvas.drawSoftKeys(g, leftSoftKey, rightSoftKey);
          }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Options screen: moves the selection, adjusts the level chooser and applies the chosen entry;
     * back or entry 0 returns to play.
     */
    private final void drawOptions(Graphics g)
    {
        GameUtils.resetClip();
        // On entry 1, keys 16 and 8 move the level chooser between 0 and 8.
        if(menuSelection == 1)
            if(GameCanvas.isKeyPressed(16) && menuItemCount > 0)
                menuItemCount--;
            else
            if(GameCanvas.isKeyPressed(8) && menuItemCount < 8)
                menuItemCount++;
        if(GameCanvas.isKeyPressed(2))
            menuSelection--;
        else
        if(GameCanvas.isKeyPressed(4))
            menuSelection++;
        // The selection wraps between 0 and 6.
        if(menuSelection < 0)
            menuSelection = 6;
        if(menuSelection > 6)
            menuSelection = 0;
        UiPanels.drawPanel(UiPanels.panelSprite, 24, 48, GameUtils.screenWidth - 48, GameUtils.screenHeight - 96);
        UiPanels.panelSprite.drawFrame(g, 24 + ((GameUtils.screenWidth - 48) >> 1), 48, 34);
        GameUtils.setFont(GameUtils.titleFont);
        GameUtils.drawString(GameUtils.getText(11), GameUtils.centerX, 58, 1);
        int top = 58 + GameUtils.fontHeight;
        GameUtils.setFont(GameUtils.menuFont);
        GameUtils.setTextHighlight(1);
        String on = GameUtils.getText(76);
        String off = GameUtils.getText(74);
        int lineHeight = GameUtils.fontHeight - 2;
        String[] items = new String[8];
        items[0] = GameUtils.getText(17);
        items[1] = new StringBuffer().append(GameUtils.getText(9)).append(menuItemCount).toString();
        items[2] = GameUtils.getText(6);
        items[3] = new StringBuffer().append(GameUtils.getText(12)).append(hintsOn ? on : off).toString();
        items[4] = new StringBuffer().append(GameUtils.getText(8)).append(musicOn ? on : off).toString();
        items[5] = new StringBuffer().append(GameUtils.getText(13)).append(sfxOn ? on : off).toString();
        // Difficulty 0, 1 and 2 each show their own text.
        if(GameUtils.saveData[3] == 0)
            items[6] = new StringBuffer().append(GameUtils.getText(7)).append(GameUtils.getText(24)).toString();
        else
        if(GameUtils.saveData[3] == 1)
            items[6] = new StringBuffer().append(GameUtils.getText(7)).append(GameUtils.getText(71)).toString();
        else
            items[6] = new StringBuffer().append(GameUtils.getText(7)).append(GameUtils.getText(39)).toString();
        items[7] = GameUtils.getText(10);
        for(int i = 0; i < 8; i++)
        {
            if(menuSelection == i)
                GameUtils.setTextHighlight(1);
            else
                GameUtils.setTextHighlight(0);
            GameUtils.drawString(items[i], GameUtils.centerX, top + lineHeight * i, 1);
        }

        if(GameCanvas.isKeyPressed(128))
        {
            setState(0);
        }
        if(GameCanvas.isKeyPressed(32) || GameCanvas.isKeyPressed(64))
        {
            if(menuSelection == 0)
            {
                setState(0);
                return;
            }
            // Entry 1 goes through enterLevel, which shows the locked message when the chosen
            // level is beyond the highest reached.
            if(menuSelection == 1)
            {
                enterLevel(menuItemCount);
                return;
            }
            // Entry 2 sets every weapon to the top power used here.
            if(menuSelection == 2)
            {
                GameWorld.powerMain = 7;
                GameWorld.powerSide = 11;
                GameWorld.powerMissile = 3;
                GameWorld.powerLaser = 3;
                return;
            }
            if(menuSelection == 3)
            {
                hintsOn = !hintsOn;
                return;
            }
            if(menuSelection == 4)
            {
                musicOn = !musicOn;
                return;
            }
            if(menuSelection == 5)
            {
                sfxOn = !sfxOn;
                return;
            }
            // Entry 6 cycles the difficulty 0, 1, 2, 0.
            if(menuSelection == 6)
            {
                GameUtils.saveData[3]++;
                if(GameUtils.saveData[3] == 3)
                    GameUtils.saveData[3] = 0;
            }
        }
    }

    /**
     * Draws a plain play frame by forcing state 0 with zero delta and no soft keys, then restores
     * state and delta; the mode argument is not read.
     */
    public static final void renderFrame(Graphics g, int mode)
    {
        int savedDelta = frameDelta;
        int previousState = state;
        state = 0;
        frameDelta = 0;
        softKeysVisible = false;
        instance.render(g);
        softKeysVisible = true;
        state = previousState;
        frameDelta = savedDelta;
    }

    /**
     * Restarts the first free slot found from the top with a random x, frame and speed and stops
     * there; nothing spawns when all 64 are moving.
     */
    private static void spawnParticle() {
        for(int i = 64; --i >= 0;)
        {
            if(particleSpeed[i] == 0)
            {
                particleX[i] = GameUtils.random(0, worldWidth);
                particleFrame[i] = GameUtils.random(0, 5);
                particleSpeed[i] = GameUtils.random(256, 1024);
                // The start lies above the top by 32 times the speed, e.g. speed 512 starts 16
                // pixels up.
                particleY[i] = -(particleSpeed[i] << 5);
                return;
            }
        }
    }

    /**
     * Scatters all 64 particles over the whole world so that the background is full at once.
     */
    public static final void initParticles() {
        for(int i = 64; --i >= 0; ) {
            particleX[i] = GameUtils.random(0, worldWidth);
            particleY[i] = GameUtils.random(0, worldHeight);
            particleFrame[i] = GameUtils.random(0, 5);
            particleSpeed[i] = GameUtils.random(256, 1024);
        }
    }

    /**
     * Moves only slots 0 to 31 down by their speed, recycling any that pass 12 pixels below the
     * world.
     */
    public static final void updateParticles()
    {
        for(int i = 32; --i >= 0;)
            if(particleY[i] >= worldHeight + 12288 && particleSpeed[i] > 0)
            {
                particleSpeed[i] = 0;
                spawnParticle();
            } else
            {
                particleY[i] += particleSpeed[i];
            }

    }

    /**
     * Draws the same 32 slots that updateParticles moves.
     */
    public static final void drawDebris(Graphics g)
    {
        for(int i = 32; --i >= 0;)
            debrisSprite.drawAnimation(g, particleX[i] >> 10, particleY[i] >> 10, 0, particleFrame[i]);

    }

    /**
     * Hero-selection streaks: adds a particle when random(0, 2) returns 0, then draws and moves
     * all 64, freeing those past the bottom.
     */
    private static void drawStreaks(Graphics g)
    {
        if(GameUtils.random(0, 2) == 0)
            spawnParticle();
        for(int i = 64; --i >= 0;)
            if(particleY[i] >= worldHeight + 12288 && particleSpeed[i] > 0)
                particleSpeed[i] = 0;
            else
            {
                // faster streaks are drawn brighter
                int shade = ((particleSpeed[i] << 7) >> 10) + 64;
                // Speeds 256 to 1024 give grey levels 96 to 192, e.g. 512 gives 128.
                g.setColor(shade | shade << 8 | shade << 16);
                // Each streak is speed / 16 pixels long and moves 16 times its speed per call.
                g.drawLine(particleX[i] >> 10, particleY[i] >> 10, particleX[i] >> 10, (particleY[i] + (particleSpeed[i] << 6)) >> 10);
                particleY[i] += particleSpeed[i] << 4;
            }

    }

    /**
     * Puts text in the slot with the least time left, taking a free slot at once, so the oldest
     * text is replaced when all 16 are busy.
     */
    public static final void showFloatingText(int x, int y, String s)
    {
        int lowest = 16777215;
        int slot = 0;
        for(int k = 16; --k >= 0;)
        {
            if(floatTextTime[k] < lowest)
            {
                lowest = floatTextTime[k];
                slot = k;
                if(lowest == 0)
                    break;
            }
        }

        // The y is stored with the current scroll, and drawing subtracts the scroll, so the text
        // moves with the map.
        floatTextX[slot] = x + cameraX;
        floatTextY[slot] = y + scrollRow;
        floatText[slot] = s;
        floatTextTime[slot] = 1000;
    }

    /**
     * Takes the first free slot from the top; the effect is dropped when all 256 are in use.
     */
    public static final void addEffect(int x, int y, int animation, Sprite sprite) {
        for(int i = 256; --i >= 0;) {
            if(effects[i][3] >= 0)
                continue;
            effects[i][3] = animation;
            effects[i][0] = x;
            effects[i][1] = y;
            effects[i][2] = 0;
            effectSprites[i] = sprite;
            // The creation number orders drawing in drawEffects.
            effects[i][4] = effectCounter++;
            break;
        }

    }

    /**
     * Reorders slots by creation number, then draws and ages every active effect and frees those
     * past their animation length.
     */
    private static void drawEffects(Graphics graphics)
    {
        // order active effects by creation counter
        for(int i = 256; --i >= 0;)
        {
            // Moves active effects with higher creation numbers toward lower indices; drawing runs
            // from the highest index down, so newer effects tend to be drawn last.
            int j = i;
            while(--j >= 0)
            {
                if(effects[i][3] >= 0 && effects[i][4] > effects[j][4])
                {
                    int[] swapEffect = effects[i];
                    effects[i] = effects[j];
                    effects[j] = swapEffect;
                    Sprite swapSprite = effectSprites[i];
                    effectSprites[i] = effectSprites[j];
                    effectSprites[j] = swapSprite;
                }
            }
        }

        // Effects share the tile parallax.
        graphics.translate(cameraX, 0);
        for(int i = 256; --i >= 0;)
        {
            int[] effect = effects[i];
            if(effectSprites[i] == null)
                effect[3] = -1;
            if(effect[3] < 0)
                continue;
            // Effects other than smoke drift down with the scroll so that they stay on the ground.
            if(effectSprites[i] != smokeSprite)
                effects[i][1] += scrollStep >> 10;
            effectSprites[i].drawAnimation(graphics, effect[0], effect[1], effect[3], effectSprites[i].frameAt(effect[3], effect[2]));
            effect[2] += frameDelta;
            // An effect is freed once its elapsed time passes its animation length; a slot without
            // a sprite is freed at once.
            if(effect[2] > effectSprites[i].animationLengths[effect[3]])
                effect[3] = -1;
        }

        graphics.translate(-cameraX, 0);
    }

    /**
     * Fills menuItems with either the pause menu or the quit confirmation; only the pause menu
     * recomputes the panel size, and the confirmation reuses it.
     */
    private static void buildMenu(boolean confirmQuit)
    {
        menuSelection = 0;
        menuItemCount = 0;
        if(confirmQuit)
        {
            menuItems[menuItemCount++] = 69;
            menuItems[menuItemCount++] = 130;
        } else
        {
            // Resume, sound on or off (according to saveData[1]), help, quit.
            menuItems[menuItemCount++] = 17;
            menuItems[menuItemCount++] = GameUtils.saveData[1] != 0 ? 109 : 108;
            menuItems[menuItemCount++] = 40;
            menuItems[menuItemCount++] = 33;
        }
        if(confirmQuit)
            return;
        GameUtils.setFont(GameUtils.titleFont);
        int titleHeight = GameUtils.fontHeight << 1;
        GameUtils.setFont(GameUtils.menuFont);
        int widest = 0;
        for(int k = 0; k < menuItemCount; k++)
        {
            int width = GameUtils.stringWidth(GameUtils.getText(menuItems[k]));
            if(width > widest)
                widest = width;
        }

        // Widest item plus four characters and 48 pixels, e.g. 80 + 24 + 48 = 152 with 6-pixel
        // characters.
        menuWidth = widest + (GameUtils.charWidth << 2) + 48;
        menuHeight = (GameUtils.fontHeight + 2) * menuItemCount + titleHeight + GameUtils.fontHeight;
        menuX = GameUtils.screenWidth - menuWidth >> 1;
        menuY = GameUtils.screenHeight - menuHeight >> 1;
    }

    /**
     * Handles input and drawing for the help text (2), the pause menu (1) and the quit
     * confirmation (3).
     */
    private final void drawMenus(Graphics graphics)
    {
        // Help text scrolls; back or the end of the text redraws the game and returns to the pause
        // menu.
        if(state == 2)
        {
            GameUtils.resetClip();
            UiPanels.drawPanel(UiPanels.panelSprite, 36, 36, GameUtils.screenWidth - 72, GameUtils.screenHeight - 72);
            UiPanels.drawPanelBox(UiPanels.panelSprite, -48, GameUtils.screenHeight - 13 - 3, GameUtils.screenWidth + 96, 51);
            GameUtils.resetClip();
            GameUtils.setFont(GameUtils.menuFont);
            GameUtils.updateScroll(frameDelta);
            leftSoftKey = GameUtils.scrollSoftKeys;
            rightSoftKey = 4;
            if(GameCanvas.isKeyPressed(128))
            {
                GameUtils.scrolling = false;
                GameUtils.scrollOffset = 0;
                renderFrame(graphics, 0);
                setState(1);
                GameUtils.stopMusic();
                return;
            }
            if(GameUtils.drawTextBox(GameUtils.getText(141), 48, 48, GameUtils.screenWidth - 96, GameUtils.screenHeight - 96, GameUtils.scrollOffset >> 10, 5))
            {
                GameUtils.scrolling = false;
                GameUtils.scrollOffset = 0;
                renderFrame(graphics, 0);
                setState(1);
                GameUtils.stopMusic();
                return;
            }
            return;
        }
        // Pause menu: the selection wraps at both ends, and back resumes the game.
        if(state == 1)
        {
            if(GameCanvas.isKeyPressed(2))
                menuSelection--;
            else
            if(GameCanvas.isKeyPressed(4))
                menuSelection++;
            if(menuSelection < 0)
                menuSelection = menuItemCount - 1;
            if(menuSelection >= menuItemCount)
                menuSelection = 0;
            if(GameCanvas.isKeyPressed(128))
            {
                if(GameUtils.saveData[1] == 1)
                {
                    GameUtils.stopMusic();
                    if(GameUtils.currentTrack < 7)
                        GameUtils.playMusic(GameUtils.currentTrack, true);
                }
                resumeFromMenu();
                return;
            }
            // Resume restarts music if sound is on, the sound entry flips and saves its setting,
            // help opens with its text starting below the view, and quit opens the confirmation.
            if(GameCanvas.isKeyPressed(32) || GameCanvas.isKeyPressed(64))
                if(menuItems[menuSelection] == 17)
                {
                    if(GameUtils.saveData[1] == 1 && GameUtils.currentTrack < 7)
                        GameUtils.playMusic(GameUtils.currentTrack, true);
                    resumeFromMenu();
                    return;
                } else
                if(menuItems[menuSelection] == 108 || menuItems[menuSelection] == 109)
                {
                    GameUtils.saveData[1] = 1 - GameUtils.saveData[1];
                    menuItems[menuSelection] = GameUtils.saveData[1] != 0 ? 109 : 108;
                    GameUtils.saveSettings();
                } else
                if(menuItems[menuSelection] == 128 || menuItems[menuSelection] == 129)
                {
                    GameUtils.saveData[2] = 1 - GameUtils.saveData[2];
                    menuItems[menuSelection] = GameUtils.saveData[2] != 0 ? 129 : 128;
                    GameUtils.saveSettings();
                } else
                if(menuItems[menuSelection] == 40)
                {
                    GameUtils.scrollOffset = -(GameUtils.screenHeight - 96) << 10;
                    setState(2);
                    return;
                } else
                if(menuItems[menuSelection] == 33)
                {
                    buildMenu(true);
                    setState(3);
                    return;
                }
        } else
        if(state == 3)
        {
            if(GameCanvas.isKeyPressed(2))
                menuSelection--;
            else
            if(GameCanvas.isKeyPressed(4))
                menuSelection++;
            if(menuSelection > 0)
                menuSelection = menuItemCount - 1;
            if(menuSelection < menuItemCount - 1)
                menuSelection = 0;
            if(GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(32))
            {
                if(menuItems[menuSelection] == 130)
                {
                    if(!practiceMode)
                        saveProgress();
                    canvas.setScreen(32);
                    GameUtils.stopMusic();
                    return;
                }
                buildMenu(false);
                setState(1);
                return;
            }
            if(GameCanvas.isKeyPressed(128))
            {
                buildMenu(false);
                setState(1);
                return;
            }
        }
        // Shared panel for both menus: title 81 for pause and 31 for the confirmation, with
        // wobbling arrows beside the selected item.
        GameUtils.resetClip();
        UiPanels.drawPanel(UiPanels.panelSprite, menuX, menuY, menuWidth, menuHeight);
        UiPanels.panelSprite.drawFrame(graphics, menuX + (menuWidth >> 1), menuY, 34);
        int centerLine = menuX + (menuWidth >> 1);
        GameUtils.setFont(GameUtils.titleFont);
        int offsetY = GameUtils.fontHeight >> 1;
        if(state == 1)
            GameUtils.drawString(GameUtils.getText(81), centerLine, menuY + offsetY, 1);
        else
            GameUtils.drawString(GameUtils.getText(31), centerLine, menuY + offsetY, 1);
        offsetY += GameUtils.fontHeight + (GameUtils.fontHeight >> 1);
        GameUtils.setFont(GameUtils.menuFont);
        for(int i = 0; i < menuItemCount; i++)
        {
            GameUtils.resetClip();
            if(i != menuSelection)
            {
                GameUtils.setTextHighlight(0);
            } else
            {
                GameUtils.setTextHighlight(1);
                int arrowX = (GameUtils.stringWidth(GameUtils.getText(menuItems[i])) >> 1) + 12 + ((GameUtils.sin(elapsedTime % 360) * 6) >> 10);
                UiPanels.panelSprite.drawFrame(graphics, (centerLine - arrowX) - UiPanels.panelSprite.frameWidths[32] - (GameUtils.charWidth >> 1), menuY + offsetY + (GameUtils.fontHeight >> 1) - (UiPanels.panelSprite.frameWidths[33] >> 1), 32);
                UiPanels.panelSprite.drawFrame(graphics, centerLine + arrowX, menuY + offsetY + (GameUtils.fontHeight >> 1) - (UiPanels.panelSprite.frameWidths[33] >> 1), 33);
            }
            GameUtils.drawString(GameUtils.getText(menuItems[i]), centerLine, menuY + offsetY, 1);
            offsetY += GameUtils.fontHeight + 2;
        }

    }

    /**
     * Emits the orb ring as blue effects around the player while the player has 2 health or less;
     * at 3 or more the ring radius returns to 48.
     */
    private final void updateOrbit()
    {
        GameUtils.resetClip();
        int angle = 0;
        orbitPhase += 2;
        int delta = frameDelta;
        if(GameWorld.player.hp >= 3 && orbitRadius != 0)
        {
            orbitRadiusX = 48;
            orbitRadiusY = 48;
            orbitRadius = 0;
        } else
        if(GameWorld.player.hp <= 2)
        {
            // The fixed-point radius closes delta/1024 of its gap to centerX each frame, e.g. from
            // 0 to 120 pixels with delta 16 the step is 1920.
            int step = ((GameUtils.centerX << 10) - orbitRadius) * delta >> 10;
            orbitRadius += step;
            // Once the step falls under 300 the ring has settled and nothing more is emitted.
            if(step < 300)
                return;
            orbitRadiusX = orbitRadius >> 10;
            orbitRadiusY = orbitRadius >> 10;
        }
        // Orb 0 turns by speed * delta / 32 degrees, and the others follow 90 degrees apart.
        orbitAngles[0] += orbitSpeeds[0] * delta >> 5;
        for(int k = 5; --k >= 0;)
        {
            if(k != 0)
            {
                orbitAngles[k] = (orbitAngles[0] + k * 90) % 360;
            }
            if(orbitAngles[k] > 360)
            {
                orbitAngles[k] = 0;
                orbitSpeeds[k] = 15;
            }
            if(orbitAngles[k] < 0)
            {
                orbitAngles[k] = 360;
                orbitSpeeds[k] = 15;
            }
            // cos of each orb's angle scales its distance from the player, so orbs sweep through
            // the centre.
            int radial = GameUtils.cos(orbitAngles[k]);
            // Even and odd orbs twist the placement angle in opposite directions by the growing
            // phase.
            if((k & 1) == 0)
                angle += 36 - orbitPhase;
            else
                angle += 36 + orbitPhase;
            // Only orbs with depth 1 or 2, clamped negatives included, are emitted, using
            // animation depth + 1.
            int depth = (GameUtils.cos(orbitAngles[k] + 90) << 2) >> 10;
            if(depth < 1)
                depth = 1;
            if(depth < 3)
                addEffect((((radial * orbitRadiusX * GameUtils.sin(angle)) >> 10) >> 10) + GameWorld.player.screenX - cameraX, (((radial * orbitRadiusY * GameUtils.cos(angle)) >> 10) >> 10) + GameWorld.player.screenY + 5, depth + 1, blueSprite);
        }

    }

    /**
     * Draws width concentric white circles around the size diameter; a width of 1 or less draws
     * nothing.
     */
    public static final void drawRing(Graphics g, int x, int y, int size, int width) {
        for(int k = -(width >> 1); k < (width >> 1); k++) {
            g.setColor(16777215);
            g.drawArc(x - ((size + k) >> 1), y - ((size + k) >> 1), size + k, size + k, 0, 360);
        }

    }

    /**
     * Starts a spark in the first free slot from the top; the spark is dropped when all 20 are
     * busy.
     */
    private void addTrail(int x, int y, int targetX, int targetY)
    {
        for(int k = 20; --k >= 0;)
            if(!sparkActive[k])
            {
                sparkActive[k] = true;
                sparkX[k] = x;
                sparkY[k] = y;
                sparkTargetX[k] = targetX;
                sparkTargetY[k] = targetY;
                return;
            }

    }

    /**
     * Stores level, highest level reached, weapon levels, lives and score in saveData, then writes
     * the settings.
     */
    private static void saveProgress()
    {
        GameUtils.saveData[4] = level;
        // saveData[5] only grows, and enterLevel uses it to lock levels not yet reached.
        if(GameUtils.saveData[4] >= GameUtils.saveData[5])
            GameUtils.saveData[5] = GameUtils.saveData[4];
        GameUtils.saveData[9] = GameWorld.powerMain;
        GameUtils.saveData[10] = GameWorld.powerSide;
        GameUtils.saveData[11] = GameWorld.powerMissile;
        GameUtils.saveData[12] = GameWorld.powerLaser;
        GameUtils.saveData[14] = GameWorld.lives;
        GameUtils.saveData[8] = GameUtils.score;
        GameUtils.saveSettings();
    }

    /**
     * Restarts the current level after a continue with the last saved weapons, fresh statistics,
     * starting lives and 4000 of invulnerability.
     */
    private void retryLevel()
    {
        GameWorld.invulnerableTime = 4000;
        GameWorld.player.mode = 1;
        GameWorld.damage = 0;
        GameWorld.lives = GameUtils.startLives[GameUtils.saveData[3]];
        GameWorld.player.hp = 3;
        GameUtils.score = 0;
        GameUtils.maxScore = 0;
        GameUtils.displayedScore = 0;
        GameUtils.killCount = 0;
        GameUtils.deathCount = 0;
        GameUtils.pickupCount = 0;
        // Shows hero selection again with its full confirm step.
        showTutorial = true;
        GameWorld.powerMain = GameUtils.saveData[9];
        GameWorld.powerSide = GameUtils.saveData[10];
        GameWorld.powerMissile = GameUtils.saveData[11];
        GameWorld.powerLaser = GameUtils.saveData[12];
        // Spends one continue.
        GameUtils.saveData[13]--;
        // Clears enemy slots 1 to 127, the same range the level-end check scans.
        for(int i = 128; --i > 0;)
            GameWorld.enemies[i].active = 0;

        enterLevel(level);
    }

    /**
     * Starts loading levelIndex, or shows the locked message instead.
     */
    private void enterLevel(int levelIndex) {
        level = levelIndex;
        GameUtils.screenMode = 2;
        // When continueGame is set, the load saves progress first (mode 2) and the lock check is
        // skipped.
        if(GameUtils.continueGame)
        {
            loadMode = 2;
        } else
        {
            // E.g. choosing level 5 with saveData[5] at 3 shows state 12.
            if(levelIndex > GameUtils.saveData[5]) {
                setState(12);
                return;
            }
        }
        loadStep = 0;
        setState(10);
    }

    /**
     * Reads one map from the "/MAPZ" resource into tileMap, mapColumns, mapRows and events;
     * previousLevel is set to the current level before level changes.
     */
    private void loadMap(int mapIdx)
    {
        // The file starts with one int per map; each gives that map's distance from the end of its
        // own entry.
        InputStream stream = getClass().getResourceAsStream("/MAPZ");
        try
        {
            DataInputStream in = new DataInputStream(stream);
            previousLevel = level;
            level = mapIdx;
            // an offset table precedes the maps
            in.skipBytes(mapIdx << 2);
            // E.g. map 2 skips 8 bytes, reads the int at bytes 8 to 11 and skips that many bytes
            // from byte 12.
            in.skipBytes(in.readInt());
            // Width and height are unsigned 16-bit values.
            mapColumns = in.readUnsignedShort();
            mapRows = in.readUnsignedShort();
            // Tiles are stored row by row but kept in [column][row] order.
            tileMap = new byte[mapColumns][mapRows];
            for(int row = 0; row < mapRows; row++)
            {
                for(int col = 0; col < mapColumns; col++)
                    tileMap[col][row] = in.readByte();

            }

            // An unsigned 16-bit count is followed by that many big-endian longs, as
            // DataInputStream reads them.
            int eventCount = in.readUnsignedShort();
            events = new long[eventCount];
            for(int k = 0; k < eventCount; k++)
                events[k] = in.readLong();
        }
        catch(Exception e)
        {
        }
        finally
        {
            try { stream.close(); } catch(Exception e) { }
        }
    }

    /**
     * Builds the constant tables once at class load.
     */
    static
    {
        unitStatsA = new int[] {
            0, 3, 0, 0, 500, 0, -1, 0, 0, 0,
            0, -2500, -2500, 2500, 2500, 400, 600, 0, 0, 950,
            0, 0
        };
        unitStatsB = new int[] {
            0, 32, 0, 0, 1000, 6, -1, 0, 0, 0,
            0, -13000, -20000, 13000, 5000, 750, 1000, 0, 800, 960,
            0, 0
        };
        unitStatsC = new int[] {
            0, 5, 0, 0, 500, 0, -1, 0, 0, 0,
            0, -4000, -4000, 4000, 4000, 400, 500, 0, 0, 950,
            0, 0
        };
        unitStatsD = new int[] {
            32, 3, 0, 0, 600, 0, -1, 0, 0, 0,
            0, -10000, -10000, 10000, 10000, 600, 600, 0, 0, 950,
            0, 0
        };
        unitStatsE = new int[] {
            32, 3, 0, 0, 600, 2, -1, 0, 0, 0,
            0, -10000, -10000, 10000, 10000, 600, 600, 0, 0, 950,
            0, 0
        };
        unitStatsF = new int[] {
            32, 3, 0, 0, 600, 3, -1, 0, 0, 0,
            0, -10000, -10000, 10000, 10000, 600, 600, 0, 0, 950,
            0, 0
        };
        // Indices used directly elsewhere include 0 and 36 (heroes), 32 and 37 (life icons), 2, 33
        // and 34 (tiles) and 39 (stamp).
        spriteNames = new String[] {
            "HERO", "BULL", "GND0", "EXP2", "EXP3", "EFX0", "EFX1", "BLUE", "SMOK", "PWUP",
            "ARRW", "ENM0", "ENM1", "ENM2", "ENM3", "UFO_", "HELI", "MINE", "BUN0", "BUN1",
            "BUN2", "ROTT", "SAMS", "CRIC", "BUN3", "SILO", "MECH", "FACT", "SUB_", "HAND", "CRAB",
            "TANK", "LIF0", "GND1", "GND2", "SAM2", "HER1", "LIF1", "STAR", "STMP"
        };
        // Entry n is the spriteNames index for cache slot n, e.g. slot 1 (enemy type 0) loads
        // spriteNames[11].
        spriteIndexTable = new int[] {
            -1, 11, 12, 14, 16, 13, 18, 19, 20, 15,
            23, 17, 26, 24, 21, 35, 22, 25, 28, 27,
            30, 31, 29, 29, -1, -1
        };
    }
}
