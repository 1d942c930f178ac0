/*
 * Runs one level's units each frame. updateAll frees the previous frame's beams, moves and fires
 * for the player from held keys, updates every active enemy and power-up, then every bullet, and
 * finally re-arms beam bullets for owners that are charging or firing. Units sit in two fixed
 * pools of 128. alloc fills a free slot with a new object, and every enemy loop and enemy spawn
 * skips slot 0. Public statics hold the player-wide state (lives, hits taken, shield timer, weapon
 * powers, energy). Kills and pickups add to the score and counters in GameUtils and add effects
 * through GameScreen.
 */
package src;

import javax.microedition.lcdui.Graphics;

/**
 * The units of play (player, enemies, power-ups, shots) and the world's static state. Enemies and
 * power-ups live in enemies[] with x in world pixels and y in screen pixels; the player and shots in
 * screen pixels, except the ground shot (type 13) and the beams (12, 17), whose x is in world
 * pixels. Screen x = world x + GameScreen.cameraX. Positions are 10-bit fixed point, speeds in
 * fixed point per ms.
 */
public final class GameWorld {
    /**
     * Power-ups share this pool with enemies. clearEntities puts an inactive object in every slot,
     * so the loops never meet null.
     */
    public static GameWorld[] enemies = new GameWorld[128];
    /**
     * Player shots are types 0-6, enemy shots 7, 8, 9, 13 and 14, and beams 12 and 17. Beams are
     * armed after the bullet pass and freed before the next one, so updateBullet never runs on
     * them.
     */
    public static GameWorld[] bullets = new GameWorld[128];
    public static GameWorld player;
    public static GameWorld boss;
    public static int lives;
    /**
     * Hits taken since the last ship was lost; the fifth hit costs a life.
     */
    public static int damage;
    /**
     * Milliseconds of immunity: 600 after a hit and 3000 after a respawn. It may count below zero;
     * only values above zero block hits.
     */
    public static int invulnerableTime;
    /**
     * The weapon bar. While charging it equals chargeTime (up to 3000); while the beam fires it
     * drains 2 per ms, so a full charge lasts 1500 ms.
     */
    public static int energy;
    public static int powerMain;
    public static int powerSide;
    public static int powerMissile;
    public static int powerLaser;
    /**
     * Pixels per second. With delta 40 the step is 300*40*1024/1000 = 12288, which is 12 px.
     */
    public static int playerSpeed = 300;
    /**
     * While nonzero, posY changes by introOffset*delta*16 fixed units. The fly-in ends only when
     * posY reaches PLAYER_Y, so only a negative value lifts the ship; -64 moves it 1 px per ms.
     */
    public static int introOffset;
    /**
     * When false, a fighting player neither moves nor fires.
     */
    public static boolean inputEnabled = true;

    // Tables by unit type: 0 player, 1-23 map units (19, 20, 22, 23 bosses), 24 power-up.
    public static final int[] maxHp = {
        3, 2, 3, 12, 8, 4, 10, 12, 16, 6, 4, 3, 20, 16, 5, 10, 8, 20, 14, 800, 1000, 8, 1200, 400, 1
    };
    /**
     * Added to the score on a kill, and to maxScore when the unit spawns.
     */
    private static final int[] POINTS = {
        0, 100, 100, 300, 200, 150, 200, 250, 300, 250, 100, 50, 400, 300, 150, 250, 200, 400, 350,
        5000, 7500, 200, 10000, 2000, 0
    };
    // 1 air, 2 ground, 3 boss, 4 power-up
    private static final int[] KIND = {
        0, 1, 1, 1, 1, 1, 2, 2, 2, 1, 2, 1, 2, 2, 1, 2, 2, 2, 2, 3, 3, 2, 3, 3, 4
    };
    // pixels per second
    private static final int[] SPEED = {
        0, 150, 150, 60, 100, 100, 0, 0, 0, 100, 20, 0, 20, 0, 80, 0, 0, 0, 0, 60, 60, 30, 60, 60, 0
    };
    // 1 aimed, 2 three-way, 3 ring, 4 homing missile, 5 ground shot, 6 beam, 7 boss patterns
    private static final int[] FIRE = {
        0, 1, 1, 2, 1, 1, 1, 1, 2, 3, 5, 0, 5, 2, 3, 4, 4, 6, 2, 7, 7, 5, 7, 7, 0
    };
    /**
     * Milliseconds between shots at difficulty 1; see the scaling in updateUnit.
     */
    private static final int[] INTERVAL = {
        0, 1800, 1800, 1500, 1500, 2000, 1600, 1400, 1800, 2000, 2000, 0, 1800, 1800, 2200, 2600,
        2400, 3600, 3000, 900, 800, 2000, 700, 1000, 0
    };
    // Player shot damage by bullet type: 0-1 main, 2-3 side, 4-6 missiles.
    private static final int[] SHOT_DAMAGE = {1, 2, 1, 2, 3, 3, 3};

    /**
     * The start and respawn row: 256 px in fixed point.
     */
    private static final int PLAYER_Y = 256 << 10;
    /**
     * Reload of the main and side volley, set to 150 ms; missileTimer is set to 600 ms.
     */
    private static int shotTimer;
    private static int missileTimer;
    /**
     * Milliseconds of beam time not yet applied; the laser deals damage once per 40 ms.
     */
    private static int beamTick;
    /**
     * Only ever set, so the laser hint shows at most once while the class stays loaded.
     */
    private static boolean hintShown;

    public int active;
    public int type;
    public int hp;
    /**
     * alloc gives every unit 1. For the player, 1 means fighting and 2 the level-end flight.
     */
    public int mode;
    /**
     * Whole pixels taken from posX and posY by place(). For enemies and power-ups, adding cameraX
     * gives screen x.
     */
    public int screenX;
    public int screenY;
    public int posX;
    public int posY;
    /**
     * Degrees with 0 up and 90 right, since turn sets velX from sin and velY from -cos. Never
     * wrapped; sin and cos take any int.
     */
    public int angle;
    public int animation;
    public int frame;
    /**
     * Player: milliseconds held, up to 3000. Enemy: nonzero while a beam charges (up to 900) or
     * fires.
     */
    public int chargeTime;
    /**
     * 0 while idle. It grows by 3 per ms once a beam fires; an enemy beam ends past 2400.
     */
    public int beamLength;
    public int bonusType;
    public Sprite sprite;
    /**
     * For units, the low bit picks the sway or drift direction: even +1, odd -1. For power-ups it
     * is the kind.
     */
    private int variant;
    private int pattern;
    /**
     * Milliseconds before an air unit enters. While above zero the unit neither moves, counts
     * time, draws nor can be hit.
     */
    private int delay;
    /**
     * Milliseconds since the unit entered or the bullet was fired. It drives sways, boss phases,
     * the sub's cycle and animation frames.
     */
    private int time;
    private int hitTime;
    private int fireTimer;
    private int holdTime;
    /**
     * The spawn x that weaves and mine drifts swing about.
     */
    private int baseX;
    /**
     * Fixed-point units per ms, set by turn. Speed is in the same units, which is close to pixels
     * per second: 600 is about 586 px/s.
     */
    private int velX;
    private int velY;
    private int speed;
    private GameWorld target;

    static {
        clearEntities();
    }

    /**
     * Replaces every slot in both pools with a new inactive object. The player is created only
     * once, with hp 3.
     */
    public static void clearEntities() {
        for(int i = 128; --i >= 0;)
        {
            enemies[i] = new GameWorld();
            bullets[i] = new GameWorld();
        }
        if(player == null)
        {
            player = new GameWorld();
            player.hp = 3;
        }
    }

    /** Per-level state: no boss, an empty weapon bar, fire timers at rest. */
    public static void initWorld() {
        boss = null;
        energy = 0;
        shotTimer = 0;
        missileTimer = 0;
        beamTick = 0;
    }

    public static void resetWorld() {
        // Frees the pools first, then resets the per-level statics.
        clearEntities();
        initWorld();
    }

    /** Puts the player at its start place (below the screen while the fly-in runs) with a full shield. */
    public static void resetPlayerState() {
        GameWorld p = player;
        p.posX = GameUtils.centerX << 10;
        // 40 px below the bottom edge while the fly-in runs.
        p.posY = introOffset != 0 ? (GameUtils.screenHeight + 40) << 10 : PLAYER_Y;
        p.hp = 3;
        p.mode = 1;
        p.animation = 0;
        p.chargeTime = 0;
        p.beamLength = 0;
        // Five more hits are needed before a life is lost.
        damage = 0;
        energy = 0;
        // Keeps screenX and screenY in step with the new position before the first draw.
        p.place();
    }

    public static void spawnPlayer() {
        player.active = 1;
        player.type = 0;
        // Without the sprite cache the player keeps its old sprite, or none; draw skips a unit
        // with no sprite.
        if(GameScreen.spriteCache != null)
            player.sprite = GameScreen.spriteCache[0];
    }

    /** A unit of a map event; yFixed is a map row, turned here into a screen row. */
    public static GameWorld spawn(int type, int variant, int pattern, int delay, int xFixed, int yFixed) {
        // Type 0 is the player and 24 the power-up, so neither comes from a map event.
        if(type < 1 || type > 23)
            return null;
        GameWorld u = alloc(enemies, 1);
        if(u == null)
            return null;
        u.type = type;
        u.variant = variant;
        u.pattern = pattern;
        // Ground units and bosses belong to the map and cannot wait.
        u.delay = KIND[type] == 1 ? delay : 0;
        u.posX = u.baseX = xFixed;
        // Subtracts the scroll distance (scrollPos - worldHeight) from the map row.
        u.posY = yFixed - (GameScreen.scrollPos - GameScreen.worldHeight);
        u.hp = maxHp[type];
        // Type 23 uses type 22's sprite.
        u.sprite = cachedSprite(type == 23 ? 22 : type);
        // The first shot is half an interval in, plus 0-500 ms; type 1 fires first after 900-1400
        // ms.
        u.fireTimer = (INTERVAL[type] >> 1) + GameUtils.random(0, 500);
        GameUtils.maxScore += POINTS[type];
        // Type 23 is a boss by kind but does not become the tracked boss.
        if(type == 19 || type == 20 || type == 22)
            boss = u;
        u.place();
        return u;
    }

    /** kind 0-3: main, side, missile, laser; 4: medal. x, y in pixels. */
    public static void spawnPowerUp(int kind, int x, int y) {
        GameWorld u = alloc(enemies, 1);
        if(u == null)
            return;
        u.type = 24;
        u.variant = kind;
        // The kind doubles as the animation, so each kind has its own look.
        u.animation = kind;
        u.hp = 1;
        u.posX = x << 10;
        u.posY = y << 10;
        u.sprite = cachedSprite(24);
        u.place();
    }

    /** The level is won: enemy fire goes and the player stops fighting for the result screen. */
    public static void startLevelEnd() {
        // Type 7 and up covers enemy shots and both beam kinds; player shots fly on.
        for(int i = 128; --i >= 0;)
            if(bullets[i].type >= 7)
                bullets[i].active = 0;
        // Mode 2 makes updatePlayer glide out, and hitPlayer and enemy fire ignore the player.
        player.mode = 2;
        player.chargeTime = 0;
        player.beamLength = 0;
        energy = 0;
        invulnerableTime = 0;
    }

    public static void updateAll(int delta) {
        // Beams are drawn and freed by GameScreen; they are armed again below while they last.
        for(int i = 128; --i >= 0;)
            if(bullets[i].type == 12 || bullets[i].type == 17)
                bullets[i].active = 0;
        if(invulnerableTime > 0)
            invulnerableTime -= delta;
        if(powerLaser > 0 && !hintShown && GameScreen.hintsOn && GameScreen.state == 0)
        {
            hintShown = true;
            GameScreen.hintTimer = 4000;
        }
        // The player moves first, so units aim and collide against this frame's position.
        updatePlayer(delta);
        for(int i = 128; --i > 0;)
            if(enemies[i].active != 0)
                enemies[i].updateUnit(delta);
        for(int i = 128; --i >= 0;)
            if(bullets[i].active != 0)
                bullets[i].updateBullet(delta);
        GameWorld p = player;
        // The player's x is in screen pixels; subtracting cameraX gives the world x that beam
        // bullets use. Charges of 150 ms or less show no beam.
        if(p.active != 0 && (p.chargeTime > 150 || p.beamLength > 0))
            armBeam(p, 12, p.posX - (GameScreen.cameraX << 10));
        for(int i = 128; --i > 0;)
            if(enemies[i].active != 0 && enemies[i].chargeTime > 0)
                armBeam(enemies[i], 17, enemies[i].posX);
    }

    /**
     * Three cases in turn: the fly-in, the level-end flight, or control by keys while input is
     * enabled.
     */
    private static void updatePlayer(int delta) {
        GameWorld p = player;
        if(p.active == 0)
            return;
        p.time += delta;
        int anim = 0;
        if(introOffset != 0)
        {
            // fly in from below the screen
            p.posY += introOffset * delta << 4;
            if(p.posY <= PLAYER_Y)
            {
                p.posY = PLAYER_Y;
                introOffset = 0;
            }
        } else
        if(p.mode != 1)
        {
            // level over: glide to the middle and leave upward
            p.posX += ((GameUtils.centerX << 10) - p.posX) >> 3;
            if(p.posY > -(64 << 10))
                p.posY -= delta << 8;
        } else
        if(inputEnabled)
        {
            int step = (playerSpeed * delta << 10) / 1000;
            if(GameCanvas.isKeyDown(2))
                p.posY -= step;
            if(GameCanvas.isKeyDown(4))
                p.posY += step;
            if(GameCanvas.isKeyDown(16))
            {
                p.posX -= step;
                anim = 1;
            }
            if(GameCanvas.isKeyDown(8))
            {
                p.posX += step;
                anim = 2;
            }
            // Keeps the ship 16 px from the sides and top and 24 px from the bottom.
            p.posX = Math.max(16 << 10, Math.min((GameUtils.screenWidth - 16) << 10, p.posX));
            p.posY = Math.max(16 << 10, Math.min((GameUtils.screenHeight - 24) << 10, p.posY));
            playerFire(p, delta);
        }
        // 0 level, 1 left, 2 right; right wins when both are held.
        p.animation = anim;
        p.place();
    }

    private static void playerFire(GameWorld p, int delta) {
        // A press since the last frame also counts, so a tap shorter than a frame still fires.
        boolean held = GameCanvas.isKeyDown(32) || GameCanvas.isKeyPressed(32);
        shotTimer -= delta;
        missileTimer -= delta;
        if(held && shotTimer <= 0)
        {
            shotTimer = 150;
            // Powers 0-2 give one shot, 3-5 two, 6-7 three, spread 10 px apart: with three, at
            // -10, 0 and +10 px.
            int count = 1 + powerMain / 3;
            for(int k = 0; k < count; k++)
                playerShot(powerMain >= 4 ? 1 : 0, p.posX + ((k * 10 - (count - 1) * 5) << 10), 0, 600);
            // side shots: a pair from 4, two pairs from 8
            for(int k = powerSide >> 2; --k >= 0;)
            {
                playerShot(powerSide >= 10 ? 3 : 2, p.posX, 12 * (k + 1), 500);
                playerShot(powerSide >= 10 ? 3 : 2, p.posX, -12 * (k + 1), 500);
            }
        }
        if(held && powerMissile > 0 && missileTimer <= 0)
        {
            missileTimer = 600;
            // Sides alternate from the left, 12 px out. For k 0, 1, 2 the angles are -30, +40 and
            // -50, and the type is 3 + powerMissile, so 4 to 6.
            for(int k = 0; k < powerMissile; k++)
            {
                int side = (k & 1) == 0 ? -1 : 1;
                playerShot(3 + powerMissile, p.posX + (side * 12 << 10), side * (30 + k * 10), 350);
            }
        }
        if(powerLaser == 0)
            return;
        if(p.beamLength > 0)
        {
            // the fired beam runs on the charged energy
            p.beamLength += delta * 3;
            energy -= delta << 1;
            // Every 40 ms of beam time, each hittable enemy on the straight-up beam takes
            // powerLaser damage.
            for(beamTick += delta; beamTick >= 40; beamTick -= 40)
                for(int i = 128; --i > 0;)
                {
                    GameWorld u = enemies[i];
                    if(u.active != 0 && u.hittable() && onBeam(p.posX - (GameScreen.cameraX << 10), p.posY, 0, p.beamLength, u.posX, u.posY, u.halfWidth()))
                        u.hurt(powerLaser);
                }
            // The beam and its charge end together once energy runs out.
            if(energy <= 0)
            {
                energy = 0;
                p.beamLength = 0;
                p.chargeTime = 0;
            }
        } else
        if(held)
        {
            // Charging is capped at 3000 ms, and the bar shows the charge.
            p.chargeTime = Math.min(3000, p.chargeTime + delta);
            energy = p.chargeTime;
        } else
        if(p.chargeTime > 0)
        {
            // Letting go after 500 ms or more fires the beam; a shorter charge is lost.
            if(p.chargeTime >= 500)
            {
                p.beamLength = 1;
                beamTick = 0;
            } else
            {
                p.chargeTime = 0;
                energy = 0;
            }
        }
    }

    private static void playerShot(int type, int x, int angle, int speed) {
        GameWorld b = alloc(bullets, 0);
        if(b == null)
            return;
        b.posX = x;
        // Shots leave 12 px above the ship.
        b.posY = player.posY - (12 << 10);
        b.launch(type, angle, speed);
    }

    private void enemyShot(int type, int angle, int speed) {
        GameWorld b = alloc(bullets, 0);
        if(b == null)
            return;
        // The ground shot keeps a world x; other shots get a screen x by adding cameraX.
        b.posX = type == 13 ? posX : posX + (GameScreen.cameraX << 10);
        b.posY = posY;
        b.launch(type, angle, speed);
    }

    private void launch(int type, int angle, int speed) {
        this.type = type;
        animation = type;
        this.speed = speed;
        // A new object starts at angle 0, and with a limit of 360 the turn lands exactly on the
        // angle.
        turn(angle, 360);
        place();
    }

    /** Turns toward the angle by at most maxTurn degrees and sets the velocity. */
    private void turn(int toAngle, int maxTurn) {
        // The shortest signed turn, from -180 to 179. From 350 to 10: -340 % 360 = -340, +540 =
        // 200, % 360 = 200, -180 = 20.
        int d = ((toAngle - angle) % 360 + 540) % 360 - 180;
        angle += Math.max(-maxTurn, Math.min(maxTurn, d));
        velX = (GameUtils.sin(angle) * speed) >> 10;
        velY = -(GameUtils.cos(angle) * speed) >> 10;
    }

    /**
     * The beam bullet is a per-frame copy of the owner's angle, charge and length at the owner's
     * row.
     */
    private static void armBeam(GameWorld owner, int type, int worldX) {
        GameWorld b = alloc(bullets, 0);
        if(b == null)
            return;
        b.type = type;
        b.posX = worldX;
        b.posY = owner.posY;
        b.angle = owner.angle;
        b.chargeTime = owner.chargeTime;
        b.beamLength = owner.beamLength;
        b.place();
    }

    /** Whether a point (fixed point) lies within radius pixels of a beam from x, y along angle. */
    private static boolean onBeam(int x, int y, int angle, int length, int px, int py, int radius) {
        // The point is split into the distance along the beam and the distance across it. At angle
        // 0, along = -dy and across = |dx|. With length 100 the reach is 24 + 80 = 104 px, and a
        // unit of radius 12 that is 10 px to the side is hit, since 10 < 18.
        int dx = (px - x) >> 10;
        int dy = (py - y) >> 10;
        int along = (dx * GameUtils.sin(angle) - dy * GameUtils.cos(angle)) >> 10;
        int across = Math.abs(dx * GameUtils.cos(angle) + dy * GameUtils.sin(angle)) >> 10;
        // GameScreen draws the beam from 20 px out, 4 px per 5 units of length
        return along > 0 && along < 24 + length * 4 / 5 && across < radius + 6;
    }

    /** Direction in degrees (0 up) from screen point x, y to the player. */
    private static int aim(int x, int y) {
        // atan2 gives radians times 1024; times 180/3217 gives degrees, and +90 makes 0 point up.
        // A player straight below gives 1608, which is 89 degrees, and 179 after the shift: down.
        return GameUtils.atan2(player.screenX - x << 10, player.screenY - y << 10) * 180 / 3217 + 90;
    }

    private void updateUnit(int delta) {
        if(type == 24)
        {
            // Power-ups drift with the map's scroll.
            posY += GameScreen.scrollStep;
            place();
            // Picked up within 18 px on both axes.
            if(nearPlayer(10, 10))
            {
                active = 0;
                pickUp(variant, screenX, screenY);
            } else
            if(screenY > GameUtils.screenHeight + 32)
                active = 0;
            return;
        }
        if(delay > 0)
        {
            delay -= delta;
            return;
        }
        time += delta;
        hitTime -= delta;
        int kind = KIND[type];
        int v = SPEED[type];
        int dir = (variant & 1) == 0 ? 1 : -1;
        if(kind == 2)
        {
            // ground units ride the map; walkers and tanks move on it
            posY += GameScreen.scrollStep;
            // Types 10 and 12 also walk down the map.
            if(type == 12 || type == 10)
                posY += v * delta;
            if(type == 21)
            {
                // A new velocity is chosen when there is none or the tank passes an edge:
                // rightward left of 16 px, leftward past 120 px, otherwise along dir.
                if(velX == 0 || screenX < 16 || screenX > (GameScreen.worldWidth >> 10) + 8)
                    velX = screenX < 16 ? v : screenX > 120 ? -v : dir * v;
                posX += velX * delta;
            }
        } else
        if(kind == 3)
        {
            // bosses come down to their row and sway about the middle
            if(screenY < (type == 23 ? 60 : 80))
                posY += v * delta;
            // The target swings 50 px about the middle over a 9000 ms cycle (time/25 degrees), and
            // the boss closes a sixteenth of the gap each frame.
            int toX = (GameScreen.worldWidth >> 1) + dir * GameUtils.sin(time / 25) * 50;
            posX += (toX - posX) >> 4;
        } else
        if(type == 11)
        {
            // mines drift with the map
            posY += GameScreen.scrollStep;
            // Swings ±12 px over 2880 ms (time>>3 degrees).
            posX = baseX + dir * GameUtils.sin(time >> 3) * 12;
        } else
        {
            // Type 5 with no pattern weaves.
            int path = type == 5 && pattern == 0 ? 1 : pattern;
            if(path == 1)
            {
                // weave
                posY += v * delta;
                // Swings ±40 px over 2880 ms.
                posX = baseX + dir * GameUtils.sin(time >> 3) * 40;
            } else
            if(path == 2)
            {
                // dive at where the player was when it first moved
                if(speed == 0)
                {
                    speed = v;
                    angle = 0;
                    turn(aim(screenX + GameScreen.cameraX, screenY), 360);
                    if(velY < v >> 1)
                        velY = v >> 1;
                }
                posX += velX * delta;
                posY += velY * delta;
            } else
            if(path == 3)
            {
                // come down, hover, then leave sideways
                if(screenY < 70 && holdTime == 0)
                    posY += v * delta;
                else
                if((holdTime += delta) > 1500)
                {
                    posX += dir * v * delta;
                    posY += v * delta >> 1;
                }
            } else
            {
                posY += v * delta;
            }
        }
        place();
        // Fires only between the top and 80 px above the bottom, while hittable, and while the
        // player is alive and fighting.
        if(FIRE[type] != 0 && screenY > 0 && screenY < GameUtils.screenHeight - 80 && hittable() && player.active != 0 && player.mode == 1)
        {
            fireTimer -= delta;
            if(fireTimer <= 0)
            {
                // easy fires less often, hard more
                fireTimer = INTERVAL[type] * 4 / (3 + GameUtils.saveData[3]);
                fire();
            }
        }
        if(chargeTime > 0)
        {
            // enemy beam: charge, then fire along angle
            if(beamLength == 0)
            {
                // Charges for 900 ms, then fires for about 800 ms as the length grows 3 per ms
                // past 2400.
                chargeTime += delta;
                if(chargeTime >= 900)
                    beamLength = 1;
            } else
            if((beamLength += delta * 3) > 2400)
            {
                chargeTime = 0;
                beamLength = 0;
            } else
            if(onBeam(posX, posY, angle, beamLength, player.posX - (GameScreen.cameraX << 10), player.posY, 8))
                hitPlayer();
        }
        // Bosses stay however far they stray; other units are freed 64 px past the bottom or
        // sides.
        if(kind != 3 && (screenY > GameUtils.screenHeight + 64 || screenX < -64 || screenX > (GameScreen.worldWidth >> 10) + 88))
        {
            active = 0;
            return;
        }
        // Touching the player hurts it. Air units then take 4 damage, and a mine (type 11) takes
        // all its hp.
        if(kind != 2 && hittable() && nearPlayer(halfWidth(), halfHeight()))
        {
            hitPlayer();
            if(kind == 1)
                hurt(type == 11 ? hp : 4);
        }
    }

    private void fire() {
        // The unit's world x plus cameraX is its screen x.
        int a = aim(screenX + GameScreen.cameraX, screenY);
        switch(FIRE[type])
        {
        case 1:
            enemyShot(7, a, 160);
            break;
        case 2:
            for(int k = -15; k <= 15; k += 15)
                enemyShot(8, a + k, 140);
            break;
        case 3:
            // Eight shots 45 degrees apart, turned by time>>5 degrees so the ring rotates.
            for(int k = 0; k < 360; k += 45)
                enemyShot(9, k + (time >> 5), 120);
            break;
        case 4:
            enemyShot(14, a, 130);
            break;
        case 5:
            enemyShot(13, a, 110);
            break;
        case 6:
            startBeam(a);
            break;
        default:
            // bosses change attack every 3 seconds
            int phase = time / 3000 % 3;
            if(phase == 0)
                enemyShot(9, a, 200);
            else
            if(phase == 1)
                for(int k = -30; k <= 30; k += 15)
                    enemyShot(8, a + k, 150);
            else
            if(type == 20 || type == 22)
                startBeam(a);
            else
                for(int k = 0; k < 360; k += 30)
                    enemyShot(9, k, 120);
            break;
        }
    }

    private void startBeam(int a) {
        // A beam already charging keeps its angle; a new one locks the aim at its start.
        if(chargeTime == 0)
        {
            chargeTime = 1;
            angle = a;
        }
    }

    private void updateBullet(int delta) {
        time += delta;
        if(type >= 4 && type <= 6)
        {
            // player missiles home on the nearest unit and leave smoke
            if(target == null || target.active == 0 || !target.hittable())
                target = nearestUnit(screenX, screenY);
            if(target != null)
                turn(GameUtils.atan2(target.screenX + GameScreen.cameraX - screenX << 10, target.screenY - screenY << 10) * 180 / 3217 + 90, delta >> 2);
            // True once in each 80 ms window while frames are shorter than 80 ms.
            if(time % 80 < delta)
                GameScreen.addEffect(screenX - GameScreen.cameraX, screenY, 0, GameScreen.smokeSprite);
        } else
        if(type == 14 && time < 1500)
        {
            // The enemy homing missile steers for its first 1500 ms at delta/8 degrees a frame,
            // then flies straight.
            turn(aim(screenX, screenY), delta >> 3);
        }
        posX += velX * delta;
        posY += velY * delta;
        // the ground shot keeps to the map
        if(type == 13)
            posY += GameScreen.scrollStep;
        place();
        // Screen x for every type, so all shots share one bounds test and hit test.
        int x = type == 13 ? screenX + GameScreen.cameraX : screenX;
        if(x < -16 || x > GameUtils.screenWidth + 16 || screenY < -16 || screenY > GameUtils.screenHeight + 16)
        {
            active = 0;
            return;
        }
        // A player shot hits the first unit found from slot 127 down, and is spent on that one
        // hit.
        if(type < 7)
        {
            for(int i = 128; --i > 0;)
            {
                GameWorld u = enemies[i];
                // The box is the sprite's half-width across and its half-height plus 4 px down.
                if(u.active != 0 && u.hittable() && Math.abs(u.screenX + GameScreen.cameraX - x) < u.halfWidth() && Math.abs(u.screenY - screenY) < u.halfHeight() + 4)
                {
                    active = 0;
                    burst(GameScreen.unitStatsA, screenX - GameScreen.cameraX, screenY, GameScreen.efxSprite, 0, 1);
                    u.hurt(SHOT_DAMAGE[type]);
                    return;
                }
            }
        } else
        if(Math.abs(player.screenX - x) < 9 && Math.abs(player.screenY - screenY) < 11 && player.active != 0 && player.mode == 1)
        {
            active = 0;
            hitPlayer();
        }
    }

    /**
     * Compares squared pixel distances; on a tie the higher slot wins, since only a strictly
     * nearer unit replaces it.
     */
    private static GameWorld nearestUnit(int x, int y) {
        GameWorld best = null;
        int bestDistance = Integer.MAX_VALUE;
        for(int i = 128; --i > 0;)
        {
            GameWorld u = enemies[i];
            if(u.active == 0 || !u.hittable())
                continue;
            int dx = u.screenX + GameScreen.cameraX - x;
            int dy = u.screenY - y;
            if(dx * dx + dy * dy < bestDistance)
            {
                bestDistance = dx * dx + dy * dy;
                best = u;
            }
        }
        return best;
    }

    /** At no hp left the unit explodes, scores and drops its bonus. */
    private void hurt(int amount) {
        // hitTime starts the 60 ms flash in draw.
        hitTime = 60;
        hp -= amount;
        if(hp > 0)
            return;
        // Overkill is dropped, so hp ends at 0.
        hp = 0;
        active = 0;
        chargeTime = 0;
        beamLength = 0;
        if(KIND[type] == 3)
        {
            // A boss bursts at four times the spread; ground units also scatter ground debris.
            burst(GameScreen.unitStatsB, screenX, screenY, GameScreen.explosionSpriteB, 0, 4);
        } else
        {
            if(KIND[type] == 2)
                burst(GameScreen.unitStatsD, screenX, screenY, GameScreen.groundSprite, 0, 1);
            burst(GameScreen.unitStatsC, screenX, screenY, GameScreen.explosionSpriteA, 0, 1);
        }
        GameUtils.score += POINTS[type];
        GameUtils.killCount++;
        // showFloatingText adds cameraX and draws inside translate(cameraX): take it off once.
        GameScreen.showFloatingText(screenX - GameScreen.cameraX, screenY, String.valueOf(POINTS[type]));
        // bonus 1-3: power-up kinds 0-2, 4: medal, 5-7: laser
        if(bonusType > 0)
            spawnPowerUp(bonusType == 4 ? 4 : bonusType < 4 ? bonusType - 1 : 3, screenX, screenY);
    }

    private static void pickUp(int kind, int x, int y) {
        if(kind == 0 && powerMain < 7)
            powerMain++;
        if(kind == 1 && powerSide < 11)
            powerSide++;
        if(kind == 2 && powerMissile < 3)
            powerMissile++;
        if(kind == 3 && powerLaser < 3)
            powerLaser++;
        if(kind == 4)
        {
            // The medal is worth 250, 500 or 750 for difficulty 0, 1 and 2.
            int value = 250 * (GameUtils.saveData[3] + 1);
            GameUtils.score += value;
            GameScreen.showFloatingText(x - GameScreen.cameraX, y, String.valueOf(value));
        }
        GameUtils.pickupCount++;
        GameScreen.addEffect(x, y, 1, GameScreen.blueSprite);
    }

    /** A hit on the player: shield and hull take it; the fifth hit loses the ship. */
    private static void hitPlayer() {
        GameWorld p = player;
        // No damage while inactive, after the level ends, during immunity or during the fly-in.
        if(p.active == 0 || p.mode != 1 || invulnerableTime > 0 || introOffset != 0)
            return;
        int x = p.screenX - GameScreen.cameraX;
        GameScreen.flashTimer = 1000;
        // hp runs from 3 to 0 over the first three hits, and damage reaches 5 two hits later.
        if(p.hp > 0)
            p.hp--;
        if(++damage < 5)
        {
            invulnerableTime = 600;
            burst(GameScreen.unitStatsE, x, p.screenY, GameScreen.blueSprite, GameScreen.unitStatsE[5], 1);
            return;
        }
        burst(GameScreen.unitStatsB, x, p.screenY, GameScreen.explosionSpriteB, 0, 1);
        burst(GameScreen.unitStatsF, x, p.screenY, GameScreen.blueSprite, GameScreen.unitStatsF[5], 2);
        GameUtils.deathCount++;
        energy = 0;
        p.chargeTime = 0;
        p.beamLength = 0;
        // The last life ends the game in state 5 and leaves the player inactive.
        if(--lives <= 0)
        {
            lives = 0;
            p.active = 0;
            GameScreen.setState(5);
            return;
        }
        // A new ship starts at the start row with 3000 ms of immunity.
        damage = 0;
        p.hp = 3;
        invulnerableTime = 3000;
        p.posX = GameUtils.centerX << 10;
        p.posY = PLAYER_Y;
        p.place();
    }

    /** stats: [1] count, [11]..[14] x and y offset range (fixed point), scaled by scale. */
    private static void burst(int[] stats, int x, int y, Sprite sprite, int anim, int scale) {
        // Offsets are fixed point times scale, >>10 to pixels: a range of ±8192 at scale 4 gives
        // ±32 px.
        for(int k = stats[1]; --k >= 0;)
            GameScreen.addEffect(x + (GameUtils.random(stats[11], stats[13]) * scale >> 10), y + (GameUtils.random(stats[12], stats[14]) * scale >> 10), anim, sprite);
    }

    private boolean nearPlayer(int reachX, int reachY) {
        // Adds cameraX to turn the unit's world x into screen x, with 8 px of slack each way.
        return player.active != 0 && Math.abs(screenX + GameScreen.cameraX - player.screenX) < reachX + 8 && Math.abs(screenY - player.screenY) < reachY + 8;
    }

    private boolean hittable() {
        // the sub is out of reach while under water, two seconds in four
        return type != 24 && delay <= 0 && screenY > -halfHeight() && (type != 18 || time % 4000 >= 2000);
    }

    private int halfWidth() {
        // 12 px when the unit has no sprite.
        return sprite != null ? sprite.frameWidths[0] >> 1 : 12;
    }

    private int halfHeight() {
        return sprite != null ? sprite.frameHeights[0] >> 1 : 12;
    }

    /**
     * The shift rounds down, so -1 in fixed point is -1 px, not 0.
     */
    private void place() {
        screenX = posX >> 10;
        screenY = posY >> 10;
    }

    /**
     * null until GameScreen has built the cache.
     */
    private static Sprite cachedSprite(int slot) {
        return GameScreen.spriteCache != null ? GameScreen.spriteCache[slot] : null;
    }

    /** A free slot from index first on, holding a new unit. */
    private static GameWorld alloc(GameWorld[] list, int first) {
        // A new object per slot, so no field of the old unit carries over. With the pool full it
        // returns null, and callers drop the spawn or shot.
        for(int i = first; i < 128; i++)
            if(list[i].active == 0)
            {
                GameWorld u = new GameWorld();
                u.active = 1;
                u.mode = 1;
                list[i] = u;
                return u;
            }
        return null;
    }

    public void draw(Graphics g) {
        // The sub is not drawn while it cannot be hit.
        if(active == 0 || sprite == null || delay > 0 || (type == 18 && !hittable()))
            return;
        int anim = animation;
        // the hit flash
        if(hitTime > 0 && type != 0 && type != 24 && sprite.animations.length > 1)
            anim = 1;
        int length = sprite.animationLengths[anim];
        // The frame follows time modulo the animation length; a length of 0 shows frame 0's time.
        frame = sprite.frameAt(anim, length > 0 ? time % length : 0);
        sprite.drawAnimation(g, screenX, screenY, anim, frame);
    }
}
