package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Runs the frame loop and passes keys and drawing to the menu (UiPanels) or the game (GameScreen). */
public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics graphics;
    public static int lastKey;
    public static int keyState;
    private static int pressedKeys;
    private static int pressedKey;
    private static int pressedKeyCode;
    private final GameMidlet midlet;
    private final Image buffer;
    private UiPanels menu;
    private GameScreen game;
    /**
     * Written by exit() on the event thread and read by the frame loop on its own thread.
     */
    volatile boolean running = true;

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        GameUtils.init(midlet, this.getWidth(), this.getHeight());
        this.buffer = Image.createImage(GameUtils.screenWidth, GameUtils.screenHeight);
        graphics = this.buffer.getGraphics();
        UiPanels.panelSprite = new Sprite("MENU", 0);
        this.menu = new UiPanels(this);
        GameUtils.playMusic(1, true);
    }

    public void run() {
        long last = System.currentTimeMillis();
        while(this.running) {
            long now = System.currentTimeMillis();
            int delta = (int)(now - last);
            last = now;
            // A long stall, such as a return from the background, counts as at most 100 ms, so
            // units cannot jump across the screen in one step.
            this.frame(delta > 100? 100 : delta);
            this.repaint();
            this.serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            try {
                // Aims for 40 ms a frame: a frame that took 12 ms sleeps 28. A frame of 35 ms or
                // more still sleeps 5 ms so other threads get a turn.
                Thread.sleep(spent < 35L? 40L - spent : 5L);
            } catch(InterruptedException e) {
                // An interrupt ends the loop for good.
                return;
            }
        }
    }

    /** One frame: the newly pressed key goes to the menu, then the current screen updates and paints. */
    synchronized void frame(int delta) {
        // Taken again each frame so a translate or clip left by the last frame does not carry
        // over.
        graphics = this.buffer.getGraphics();
        if(this.menu != null) {
            // Only the menu is handed the press. The game reads presses through isKeyPressed.
            if(pressedKey != 0) {
                this.menu.handleKey(pressedKey, pressedKeyCode);
            }
            this.menu.paint(graphics, delta);
        } else {
            this.game.update(delta);
            this.game.render(graphics);
        }
        // Presses not consumed during this frame are dropped. Held keys stay in keyState.
        pressedKeys = 0;
        pressedKey = 0;
    }

    protected void paint(Graphics g) {
        g.drawImage(this.buffer, 0, 0, 0);
    }

    protected synchronized void keyPressed(int keyCode) {
        int key = this.keyBit(keyCode);
        keyState |= key;
        pressedKeys |= key;
        // Holds only the last key of the frame, while pressedKeys collects every press.
        pressedKey = key;
        pressedKeyCode = keyCode;
        lastKey = key;
        // The star key jumps to state 254 only with cheats on and the game in state 0.
        if(keyCode == KEY_STAR && GameUtils.cheatsEnabled && this.game != null && GameScreen.state == 0) {
            GameScreen.setState(254);
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        keyState &= ~this.keyBit(keyCode);
    }

    protected void hideNotify() {
        int state = GameScreen.state;
        // Pauses only from states 0, 7, 8 and 9; other states are left as they are.
        if(this.game != null && (state == 0 || state == 7 || state == 8 || state == 9)) {
            GameScreen.pause(0);
        }
    }

    /** Soft keys are -6 and -7; arrows, 2/4/6/8 and 5 are game actions; 0 is the held slow-scroll key; any other key is 1. */
    private int keyBit(int keyCode) {
        // The soft keys and 0 are tested before getGameAction, so they never map to a game action.
        if(keyCode == -6) {
            return 64;
        }
        if(keyCode == -7) {
            return 128;
        }
        if(keyCode == KEY_NUM0) {
            return 256;
        }
        int action = 0;
        try {
            // Invalid key codes throw here; the action then stays 0, which maps to 1.
            action = this.getGameAction(keyCode);
        } catch(IllegalArgumentException e) {
        }
        switch(action) {
        case UP:
            return 2;
        case DOWN:
            return 4;
        case RIGHT:
            return 8;
        case LEFT:
            return 16;
        case FIRE:
            return 32;
        default:
            return 1;
        }
    }

    /** Whether a key of the mask was pressed since the last frame; the press is used up, so update and render do not both act on it. */
    public static boolean isKeyPressed(int mask) {
        boolean pressed = (pressedKeys & mask) != 0;
        // Consumes the press, so a second call in the same frame returns false.
        pressedKeys &= ~mask;
        return pressed;
    }

    public static boolean isKeyDown(int mask) {
        return (keyState & mask) != 0;
    }

    public static void resetKeys(int mask) {
        keyState &= ~mask;
        pressedKeys &= ~mask;
    }

    /** Soft-key icons: 3 fast scroll, 4 back, 5 confirm, 7 pause; -1 draws nothing. */
    public static void drawSoftKeys(Graphics g, int left, int right) {
        // Clears any clip left by the screen so the icons are never cut off.
        GameUtils.resetClip();
        drawSoftKey(g, left, 4);
        drawSoftKey(g, right, GameUtils.screenWidth - 20);
    }

    private static void drawSoftKey(Graphics g, int id, int x) {
        if(id < 0) {
            return;
        }
        // Boxes are 16 px square and 4 px above the bottom edge; the right box starts 20 px from
        // the right edge.
        int y = GameUtils.screenHeight - 20;
        g.setColor(0);
        g.fillRect(x, y, 16, 16);
        g.setColor(16777215);
        g.drawRect(x, y, 15, 15);
        switch(id) {
        case 3:
            g.fillTriangle(x + 4, y + 3, x + 12, y + 3, x + 8, y + 7);
            g.fillTriangle(x + 4, y + 8, x + 12, y + 8, x + 8, y + 12);
            break;
        case 4:
            g.fillTriangle(x + 3, y + 8, x + 8, y + 3, x + 8, y + 13);
            g.fillRect(x + 8, y + 6, 5, 4);
            break;
        case 5:
            g.drawLine(x + 3, y + 8, x + 6, y + 12);
            g.drawLine(x + 6, y + 12, x + 12, y + 3);
            g.drawLine(x + 4, y + 8, x + 7, y + 12);
            break;
        case 7:
            g.fillRect(x + 4, y + 4, 3, 8);
            g.fillRect(x + 9, y + 4, 3, 8);
            break;
        default:
            break;
        }
    }

    /** 16 starts the game and 32 returns to the menu, on name entry when the score made the high-score table. */
    public void setScreen(int screen) {
        if(screen == 16) {
            // The menu is released before the game screen is fetched.
            this.menu.release();
            this.menu = null;
            this.game = GameScreen.getInstance(this);
        } else {
            this.game = null;
            this.menu = new UiPanels(this);
            GameUtils.playMusic(1, true);
            // Row 5 is the lowest entry of the table, kept sorted highest first. A score equal to
            // it does not count.
            boolean highScore = GameUtils.score > Integer.parseInt(GameUtils.highScores[5][1]);
            this.menu.setState(highScore? 7 : 1);
            // The name entry has no panel to resize, so it takes keys at once.
            this.menu.animating &= !highScore;
        }
        // Clears keys so the press that switched screens does not act on the new screen.
        keyState = 0;
        pressedKeys = 0;
        pressedKey = 0;
    }

    public void exit() {
        GameUtils.stopMusic();
        this.running = false;
        this.midlet.notifyDestroyed();
    }
}
