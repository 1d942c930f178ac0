/*
 * Runs a MIDP game's front end as a state machine held in `state`: a press-any-key title, a tree
 * of ring-linked menus, two scrolling text pages, a high-score name entry and a high-score table.
 * buildMenus stores each menu entry as an int array in a hashtable keyed by the item's localized
 * text, so every lookup goes through GameUtils.getText, and a language change forces a rebuild.
 * handleKey follows an entry's target either to another entry, which opens a submenu, or to a
 * negative action code, then calls setState to start a panel resize. Each frame, paint eases the
 * panel height toward targetHeight, drains the static queue filled by fillQueue to draw the
 * selected entry and its neighbours, and then refills that queue.
 */
package src;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The layout fields below are static, so every instance shares them, and the constructor resets
 * the panel height and position.
 */
public final class UiPanels {
    /**
     * Used to leave the app (action -9) and to switch to screen 16 when play starts.
     */
    private GameCanvas canvas;
    // Menu entries keyed by item text: {itemId, enabled, target, menuId, previousItem, nextItem, unused}
    private Hashtable items = new Hashtable();
    /**
     * The table's own entry array, so writing to it changes the table; its slot 3 names the parent
     * item, whose text titles the panel.
     */
    private int[] selected;
    /**
     * Only slot 0, the logo, is loaded and drawn; release hands the array back to GameUtils.
     */
    private Image[] images;
    /**
     * Loaded on first entry to state 7 or 8 and dropped by release.
     */
    private Image highScoreImage;
    /**
     * 0 waits for a key, 1 shows the menu, 2 and 5 scroll text, 3 and 4 animate a step to the
     * previous or next entry, 6 starts play, 7 takes a name and 8 shows the score table.
     */
    private int state;
    /**
     * True while the panel height is easing; handleKey ignores every key until paint clears it.
     */
    public boolean animating;
    public static String creditsText;
    private TextInput textInput = new TextInput();
    /**
     * Sum of frame deltas in state 1, passed to GameUtils.sin to sway the cursor.
     */
    private int cursorTime;
    /**
     * Scratch buffers for the menu being built; they have 32 slots, so a menu with more entries
     * would overrun them in addItem.
     */
    private int[] itemIds;
    private int[] itemTargets;
    private boolean[] itemEnabled;
    private int itemCount;
    private int menuId;
    /**
     * Set when an activation passes through item 120; action -18 then returns to item 111 instead
     * of 71.
     */
    private boolean levelSelectChosen;
    private int panelWidth;
    private int panelX;
    /**
     * Height the panel grows to for the scrolling text pages.
     */
    private int scrollHeight;
    private static int titleFontHeight = 0;
    private static int menuFontHeight = 0;
    private static int panelHeight = 0;
    private static int panelY = 0;
    private static int startHeight = 0;
    private static int targetHeight = 0;
    private static int itemY = 0;
    private static int firstItem = 0;
    /**
     * In states 3 and 4 scrollTime gains delta*4 each frame, and the step ends once it passes
     * scrollDuration.
     */
    private int scrollTime;
    private int scrollDuration;
    /**
     * Up to 10 item ids to draw this frame, the selected entry first; -1 marks an empty slot.
     */
    private static int[] queue = new int[10];
    private static int queueSize = 0;
    /**
     * Set while a scroll page is shown, so the later shrink keeps the panel's bottom edge fixed;
     * cleared when a resize finishes.
     */
    private boolean expanded;
    public static Sprite iconSprite;
    public static Sprite panelSprite;
    private int displayMode;
    /**
     * Top of the logo in pixels; 0 means it has not been placed, so paint computes it on first
     * use.
     */
    private int logoY;
    /**
     * Counts frames drawn in the logo states and drives the prompt blink.
     */
    private int frameCounter;

    /**
     * The starting panel height is 26 px of border plus one title line; e.g. a 16 px title font
     * gives 42 px, centred 48 px below the canvas centre.
     */
    public UiPanels(GameCanvas canvas) {
        this.itemIds = new int[32];
        this.itemTargets = new int[32];
        this.itemEnabled = new boolean[32];
        this.levelSelectChosen = false;
        this.panelWidth = GameUtils.canvasWidth - GameUtils.panelMarginX;
        this.panelX = GameUtils.canvasCenterX - (this.panelWidth >> 1);
        // Scroll pages use at most 480 px of canvas; e.g. a 320 px canvas with a 40 px margin
        // gives 280, or 270 on screens under 140 px tall.
        this.scrollHeight = (GameUtils.canvasHeight > 480? 480 : GameUtils.canvasHeight) - GameUtils.panelMarginY - (GameUtils.screenHeight < 140? 10 : 0);
        this.scrollTime = 0;
        this.scrollDuration = 250;
        this.expanded = false;
        this.displayMode = 1;
        this.logoY = 0;
        this.frameCounter = 0;
        // World bounds are the screen size scaled by 1024, set before the particles are
        // initialised.
        GameScreen.worldWidth = GameUtils.screenWidth << 10;
        GameScreen.worldHeight = GameUtils.screenHeight << 10;
        GameScreen.initParticles();
        this.levelSelectChosen = false;
        this.canvas = canvas;
        this.buildMenus();
        this.animating = false;
        // select needs the table from buildMenus, so it must come after it; 82 is the first entry
        // of top menu 69.
        this.select(82);
        // Shown by state 2; built here so it includes GameUtils.version.
        creditsText = "Viper Wars\nv" + GameUtils.version + "\n\nMOBILE VERSION\ncontact@studio.example\nstudio.example\n\nORIGINAL VERSION\nTomas Keller\nOrchard Works\n\n\nPRODUCER\nPaul Mendes\n\nLEAD PROGRAMMER \nLeon Harte\n\nPROGRAMMING\nCarl Weston\n\nLEAD DESIGNER\nCarl Weston\n\nART DIRECTOR\nOscar Lind\n\nART \nFelix Moran\nHugo Brandt\nClara Jensen\n\nQA Analyst\nIvan Soler\nOmar Teller\n\nPORTING \nMarco Vell\nDario Pell\n\nCOMPOSER\nSimon\nAlvar";
        this.images = new Image[3];
        this.images[0] = GameUtils.loadImage("BACK", 0);
        // setFont updates GameUtils.fontHeight, so each height is read right after its font is
        // set.
        GameUtils.setFont(GameUtils.titleFont);
        titleFontHeight = GameUtils.fontHeight;
        GameUtils.setFont(GameUtils.menuFont);
        menuFontHeight = GameUtils.fontHeight;
        panelHeight = 26 + titleFontHeight;
        panelY = GameUtils.canvasCenterY - (panelHeight >> 1) + 48;
        if(GameUtils.screenHeight < 140) {
            panelY -= 10;
        }

        this.cursorTime = 0;
    }

    /**
     * Each beginMenu/addItem/endMenu group builds one menu, and the id passed to beginMenu is the
     * item that opens it, which becomes each entry's parent. A non-negative target selects that
     * item, usually in another menu, while a negative one is an action code handled in handleKey.
     * The enabled flag decides whether the entry is queued for drawing and whether navigation can
     * land on it.
     */
    private void buildMenus() {
        this.levelSelectChosen = false;
        this.beginMenu(69);
        // Target of item 82 comes from save slots 4, 5 and 6: slot 5 at 0 gives 71; slot 6 at 0
        // with slot 4 above 0 gives 17, otherwise 71 if slot 5 is at most 1, or 120 if it is
        // higher; a non-zero slot 6 gives 120.
        if(GameUtils.saveData[5] == 0) {
            this.addItem(82, 71, true);
        } else if(GameUtils.saveData[6] == 0) {
            if(GameUtils.saveData[4] > 0) {
                this.addItem(82, 17, true);
            } else if(GameUtils.saveData[5] <= 1) {
                this.addItem(82, 71, true);
            } else {
                this.addItem(82, 120, true);
            }
        } else {
            this.addItem(82, 120, true);
        }

        this.addItem(40, -10, true);
        this.addItem(0, -11, true);
        this.addItem(77, 107, true);
        this.addItem(43, -16, true);
        this.addItem(32, 69, true);
        this.endMenu();
        this.beginMenu(82);
        this.addItem(17, -15, GameUtils.saveData[4] > 0 && GameUtils.saveData[6] == 0);
        this.addItem(68, GameUtils.saveData[4] == 0? 71 : 20, true);
        this.addItem(120, 111, GameUtils.saveData[5] > 1);
        this.endMenu();
        this.beginMenu(120);
        // One entry per count in save slot 5, with ids from 111 upward, each leading to 71;
        // handleKey maps ids 111..119 to level indices 0..8.
        for(int level = 0; level < GameUtils.saveData[5]; ++level) {
            this.addItem(level + 111, 71, true);
        }

        this.endMenu();
        this.beginMenu(68);
        this.addItem(24, -12, true);
        this.addItem(71, -13, true);
        this.addItem(39, -14, true);
        this.endMenu();
        this.beginMenu(95);
        this.addItem(20, 82, true);
        this.addItem(21, -18, true);
        this.endMenu();
        this.beginMenu(77);
        this.addItem(107, 109, true);
        this.addItem(51, 45, true);
        this.endMenu();
        this.beginMenu(107);
        this.addItem(109, -5, true);
        this.addItem(108, -6, true);
        this.endMenu();
        this.beginMenu(127);
        this.addItem(129, -7, true);
        this.addItem(128, -8, true);
        this.endMenu();
        this.beginMenu(51);
        // Entries 45..50 all use action -17, which sets language index itemId - 45, so 0..5.
        this.addItem(45, -17, true);
        this.addItem(46, -17, true);
        this.addItem(47, -17, true);
        this.addItem(48, -17, true);
        this.addItem(49, -17, true);
        this.addItem(50, -17, true);
        this.endMenu();
        this.beginMenu(32);
        this.addItem(69, 32, true);
        this.addItem(130, -9, true);
        this.endMenu();
    }

    /**
     * Starts a new menu; the scratch arrays are overwritten from index 0, not cleared.
     */
    private final void beginMenu(int menuId) {
        this.menuId = menuId;
        this.itemCount = 0;
    }

    private final void addItem(int itemId, int target, boolean enabled) {
        this.itemIds[this.itemCount] = itemId;
        this.itemTargets[this.itemCount] = target;
        this.itemEnabled[this.itemCount] = enabled;
        ++this.itemCount;
    }

    /**
     * Links the collected entries into a ring and stores them; e.g. for ids 17, 68 and 120 the
     * previous of 17 is 120 and the next of 120 is 17. A one-entry menu links to itself.
     */
    private final void endMenu() {
        for(int index = 0; index < this.itemCount; ++index) {
            int itemId = this.itemIds[index];
            boolean enabled = this.itemEnabled[index];
            int target = this.itemTargets[index];
            int menu = this.menuId;
            int previous = this.itemIds[index == 0? this.itemCount - 1 : index - 1];
            int next = this.itemIds[index == this.itemCount - 1? 0 : index + 1];
            int[] entry = new int[7];
            entry[0] = itemId;
            entry[1] = enabled? 1 : 0;
            entry[2] = target;
            entry[3] = menu;
            entry[4] = previous;
            entry[5] = next;
            // Keyed by localized text, so two ids with the same text share one slot and the later
            // put wins.
            this.items.put(GameUtils.getText(itemId), entry);
        }

    }

    /**
     * Starts a move to newState from the current panel height, which paint then eases toward
     * targetHeight. Calling it with the current state is how the menu refreshes after the
     * selection changes.
     */
    public final void setState(int newState) {
        startHeight = panelHeight;
        switch(newState) {
        case 0:
            this.animating = false;
            GameCanvas.lastKey = 0;
            break;
        case 1: {
            // The panel shows at most 4 rows; e.g. 3 queued entries with a 16 px title font and a
            // 12 px menu font give 26+16+36 = 78 px.
            int rows = queueSize > 4? 4 : queueSize;
            targetHeight = 26 + titleFontHeight + rows * menuFontHeight;
            // The selection only steps when a state 3 or 4 move has just finished; item 139 has no
            // ring to step through.
            if(this.state != 3 && this.state != 4 || this.selected[0] == 139) {
                break;
            }

            // Skip disabled entries in the scroll direction
            int[] entry;
            // Walks the ring past disabled entries and stops on the first enabled one, so the ring
            // must hold at least one enabled entry.
            for(entry = this.getItem(this.selected[this.state == 3? 4 : 5]); entry[1] == 0; entry = this.getItem(entry[this.state == 3? 4 : 5])) {
                ;
            }

            this.select(entry[0]);
            break;
        }
        case 2:
            GameCanvas.lastKey = 0;
            GameUtils.scrollFinished = false;
            GameUtils.scrollText = creditsText;
            // The whole sum is shifted, because + and - bind tighter than <<, and the negative
            // start places the text below the visible box; e.g. a 16 px title and scrollHeight 280
            // give (16+26-280)<<10 = -243712, passed to drawTextBox as -238.
            GameUtils.scrollOffset = titleFontHeight + 26 - this.scrollHeight << 10;
            GameUtils.scrollSoftKeys = 3;
            targetHeight = this.scrollHeight;
            break;
        case 5:
            GameCanvas.lastKey = 0;
            GameUtils.scrollFinished = false;
            GameUtils.scrollText = GameUtils.getText(141);
            GameUtils.scrollOffset = titleFontHeight + 26 - this.scrollHeight << 10;
            GameUtils.scrollSoftKeys = 3;
            targetHeight = this.scrollHeight;
            break;
        case 7:
        case 8:
            GameCanvas.lastKey = 0;
            if(this.highScoreImage == null) {
                this.highScoreImage = GameUtils.loadImage("HIGH", 0);
            }

            this.textInput.setText("");
            break;
        default:
            break;
        }

        this.scrollTime = 0;
        // A same-state refresh uses 250, entering 3 or 4 uses 200, and any other change uses 1000;
        // only paint's handling of states 3 and 4 reads the value.
        if(this.state == newState) {
            this.scrollDuration = 250;
        } else if(newState != 3 && newState != 4) {
            this.scrollDuration = 1000;
        } else {
            this.scrollDuration = 200;
        }

        // States 0 and 8 never animate, nor does a change that keeps the height; 3 and 4 keep the
        // previous targetHeight, so they normally start without a resize.
        if(newState != 0 && startHeight != targetHeight && newState != 8) {
            this.animating = true;
        }

        this.state = newState;
    }

    /**
     * Drops the images and scroll text this panel holds, then requests a garbage collection.
     */
    public final void release() {
        this.highScoreImage = null;
        GameUtils.releaseImages(this.images);
        GameUtils.scrollText = null;
        System.gc();
    }

    /**
     * Keys 2 and 4 step through the ring, 32 and 64 activate the selected entry, and 128 goes
     * back.
     */
    public final void handleKey(int key, int keyCode) {
        // Input during a resize is dropped, not queued.
        if(!this.animating) {
            switch(this.state) {
            case 0:
                if(GameCanvas.lastKey != 0) {
                    this.setState(1);
                }
                break;
            case 1:
                switch(key) {
                case 2:
                case 4:
                    this.setState(key == 2? 3 : 4);
                    break;
                case 32:
                case 64:
                    // Activation follows target links until it lands on an enabled entry or
                    // reaches an action code; e.g. item 82 with target 71 finds entry 71 enabled,
                    // so it is selected and menu 68 opens on it.
                    if(this.selected[0] != 139) {
                        boolean done = false;
                        int[] entry = this.selected;
                        while(!done) {
                            if(entry[2] >= 0) {
                                // selectedLevel is rewritten at each hop, so the last entry
                                // followed before an action decides it: ids 111..119 give 0..8,
                                // any other id gives -1.
                                if(entry[0] >= 111 && entry[0] <= 119) {
                                    GameUtils.selectedLevel = entry[0] - 111;
                                } else {
                                    GameUtils.selectedLevel = -1;
                                }

                                if(entry[0] == 120) {
                                    this.levelSelectChosen = true;
                                }

                                // A disabled target cannot be shown, so its own target is followed
                                // instead.
                                entry = this.getItem(entry[2]);
                                if(entry[1] == 1) {
                                    this.select(entry[0]);
                                    // Re-entering state 1 recomputes targetHeight from the new
                                    // menu's queue and starts the resize.
                                    this.setState(this.state);
                                    done = true;
                                }
                                continue;
                            }

                            switch(entry[2]) {
                            case -512:
                                this.getItem(68)[1] = 1;
                                break;
                            case -18:
                                if(this.levelSelectChosen) {
                                    this.select(111);
                                    this.setState(this.state);
                                } else {
                                    this.select(71);
                                    this.setState(this.state);
                                }
                                break;
                            case -17:
                                // The table is keyed by text, so after the language changes it is
                                // emptied and rebuilt; the simulated back key then looks up parent
                                // item 51 in the new table and selects it, since selected still
                                // points at the old array.
                                GameUtils.setLanguage(entry[0] - 45);
                                GameUtils.saveSettings();
                                this.items.clear();
                                this.buildMenus();
                                this.handleKey(128, 0);
                                break;
                            case -16:
                                this.setState(8);
                                break;
                            case -15:
                                GameScreen.showTutorial = true;
                                GameUtils.continueGame = true;
                                this.setState(6);
                                break;
                            case -14:
                                GameScreen.showTutorial = true;
                                // Starting from a level entry (selectedLevel 0 or more) clears
                                // continueGame; other paths set it.
                                GameUtils.continueGame = GameUtils.selectedLevel < 0;
                                GameUtils.setGameMode(2);
                                this.setState(6);
                                break;
                            case -13:
                                GameScreen.showTutorial = true;
                                GameUtils.continueGame = GameUtils.selectedLevel < 0;
                                GameUtils.setGameMode(1);
                                this.setState(6);
                                break;
                            case -12:
                                GameScreen.showTutorial = true;
                                GameUtils.continueGame = GameUtils.selectedLevel < 0;
                                GameUtils.setGameMode(0);
                                this.setState(6);
                                break;
                            case -11:
                                this.setState(2);
                                break;
                            case -10:
                                this.setState(5);
                                break;
                            case -9:
                                GameUtils.saveSettings();
                                this.canvas.exit();
                                break;
                            case -8:
                                GameUtils.saveData[2] = 0;
                                GameUtils.saveSettings();
                                break;
                            case -7:
                                GameUtils.saveData[2] = 1;
                                GameUtils.saveSettings();
                                break;
                            case -6:
                                GameUtils.saveData[1] = 0;
                                GameUtils.saveSettings();
                                GameUtils.stopMusic();
                                break;
                            case -5:
                                GameUtils.saveData[1] = 1;
                                GameUtils.saveSettings();
                                GameUtils.playMusic(1, true);
                                break;
                            default:
                                break;
                            }

                            // After an option toggle (-5 to -8) the parent item is reselected,
                            // which returns to the menu that opened the options.
                            if(entry[2] >= -8 && entry[2] <= -3) {
                                this.select(entry[3]);
                                this.setState(this.state);
                            }

                            done = true;
                        }
                    }
                    break;
                case 128:
                    // Back does nothing for item 139 or for an entry whose parent is negative.
                    if(this.selected[0] != 139 && this.selected[3] >= 0) {
                        // Two fixed jumps: from menu 95 to item 68, and from menu 68 to item 82
                        // while save slot 5 is 0.
                        if(this.selected[3] == 95) {
                            this.select(68);
                            this.setState(this.state);
                        } else if(this.selected[3] == 68 && GameUtils.saveData[5] == 0) {
                            this.select(82);
                            this.setState(this.state);
                        } else {
                            // Go back to the first enabled parent entry
                            int[] entry;
                            // Otherwise it climbs parents until one is enabled; e.g. from item 24
                            // in menu 68 it lands on item 68 in menu 82, which is always enabled.
                            for(entry = this.getItem(this.selected[3]); entry[1] == 0; entry = this.getItem(entry[3])) {
                                ;
                            }

                            this.select(entry[0]);
                            this.setState(this.state);
                        }
                    }
                    break;
                default:
                    break;
                }
                break;
            case 2:
            case 5:
                if(key == 128) {
                    this.setState(1);
                }
                break;
            case 7:
                this.textInput.handleKey(keyCode);
                // Names are capped at 7 characters, and key 128 also removes the last one.
                if(this.textInput.getText().length() > 7 || GameCanvas.isKeyPressed(128)) {
                    this.textInput.deleteLast();
                }

                // Key 64 always saves; key 32 saves only when the name is full at 7 characters.
                if(GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(32) && this.textInput.getText().length() > 6) {
                    GameUtils.saveHighScore(this.textInput.getText(), new int[]{GameUtils.score}, false);
                    this.setState(8);
                }
                break;
            case 8:
                if(GameCanvas.isKeyPressed(64)) {
                    this.setState(1);
                }
                break;
            default:
                break;
            }

        }
    }

    /**
     * Appends while fewer than 10 ids are held; otherwise the id is dropped and false is returned,
     * which fillQueue ignores.
     */
    private static boolean enqueue(int itemId) {
        if(queueSize < 10) {
            queue[queueSize] = itemId;
            ++queueSize;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the head, shifts the rest left and sets the freed tail slot to -1; it returns -1
     * when empty, which ends the drawing loop in paint.
     */
    private static int dequeue() {
        if(queueSize > 0) {
            int itemId = queue[0];
            --queueSize;

            for(int index = 0; index < queueSize; ++index) {
                queue[index] = queue[index + 1];
            }

            queue[queueSize] = -1;
            return itemId;
        } else {
            return -1;
        }
    }

    /**
     * Draws one frame and advances the animations by delta. States 0 to 6 share the background,
     * logo and panel, and the labelled block can exit early; a second switch then adds
     * state-specific screens and soft keys.
     */
    public final void paint(Graphics graphics, int delta) {
        GameUtils.resetClip();
        panel: {
            if(this.state == 0 || this.state == 1 || this.state == 6 || this.state == 2 || this.state == 5 || this.state == 3 || this.state == 4) {
                GameUtils.clearScreen(0);
                if(GameScreen.debrisSprite == null) {
                    GameScreen.debrisSprite = new Sprite(GameScreen.spriteNames[38]);
                }

                GameScreen.drawDebris(graphics);
                GameScreen.updateParticles();
                if(this.logoY == 0) {
                    this.logoY = GameUtils.centerY - (this.images[0].getHeight() >> 1) - GameUtils.fontHeight;
                }

                int offset = 0;
                if(GameUtils.screenHeight < 140) {
                    offset = 10;
                }

                graphics.drawImage(this.images[0], GameUtils.centerX - (this.images[0].getWidth() >> 1), this.logoY - offset, 0);
                ++this.frameCounter;
                if(this.state == 0) {
                    // The logo moves an eighth of the remaining gap each frame, toward centred
                    // above the prompt in state 0 and toward y 12 elsewhere; e.g. from 100 toward
                    // 12 the next value is 100 + (-88 >> 3) = 89.
                    this.logoY += GameUtils.centerY - (this.images[0].getHeight() >> 1) - GameUtils.fontHeight - this.logoY >> 3;
                    GameUtils.setFont(GameUtils.menuFont);
                    // The prompt is visible for 32 frames out of every 64.
                    if((this.frameCounter & 63) < 32) {
                        GameUtils.drawStringId(86, GameUtils.canvasCenterX, (GameUtils.canvasHeight >> 1) + (GameUtils.fontHeight << 1), 1);
                    }
                } else {
                    this.logoY += 12 - this.logoY >> 3;
                    drawPanelBox(panelSprite, this.panelX, panelY, this.panelWidth, panelHeight);
                    GameUtils.setFont(GameUtils.titleFont);
                    GameUtils.setTextColor(-1);
                    // The title is the parent item's text, with menu 69 using text 64 and states 2
                    // and 5 using texts 19 and 40; under menu 95 text 95 is drawn in every state.
                    if(this.selected[3] == 95) {
                        GameUtils.drawString(GameUtils.getText(95), this.panelX + 13, panelY + 13 - 5, 0);
                    } else {
                        int titleId;
                        if(this.state == 1 || this.state == 3 || this.state == 4 || this.state == 6) {
                            if(this.selected[3] == 69) {
                                titleId = 64;
                            } else {
                                titleId = this.getItem(this.selected[3])[0];
                            }
                        } else if(this.state == 2) {
                            titleId = 19;
                        } else if(this.state == 5) {
                            titleId = 40;
                        } else {
                            titleId = 73;
                        }

                        GameUtils.drawStringId(titleId, this.panelX + 13, panelY + 13 - 5, 0);
                    }

                    GameUtils.setTextColor(0);
                    if(this.animating) {
                        // The height closes a quarter of the remaining gap each frame and snaps
                        // once within 5 px; e.g. from 42 toward 78 it goes 51, 57, 62, 66, 69, 71,
                        // 72, then 73, which snaps to 78 in the same frame.
                        panelHeight += targetHeight - panelHeight >> 2;
                        if(Math.abs(panelHeight - targetHeight) <= 5) {
                            panelHeight = targetHeight;
                        }

                        if(this.state != 2 && this.state != 5 && !this.expanded) {
                            // Menu resizes keep the panel centred 48 px below the canvas centre.
                            panelY = GameUtils.canvasCenterY - (panelHeight >> 1) + 48;
                            if(GameUtils.screenHeight < 140) {
                                panelY -= 10;
                            }
                        } else {
                            // Scroll pages, and the shrink back from one, pin the bottom edge
                            // where a full 4-row menu panel would end, so the panel grows and
                            // shrinks upward.
                            int fullHeight = 26 + titleFontHeight + 4 * menuFontHeight;
                            panelY = GameUtils.canvasCenterY + (fullHeight >> 1) + 48 - panelHeight;
                            if(GameUtils.screenHeight < 140) {
                                panelY -= 10;
                            }
                        }

                        // Input resumes only once the target height is reached.
                        if(panelHeight == targetHeight) {
                            this.expanded = false;
                            this.animating = false;
                        }
                    } else {
                        GameUtils.setFont(GameUtils.menuFont);
                        switch(this.state) {
                        case 1:
                        case 6:
                            break;
                        case 2:
                        case 5: {
                            // Marks a page as shown so the later collapse stays bottom-anchored.
                            this.expanded = true;
                            int clipX = this.panelX + 13;
                            int clipY = panelY + 13 + titleFontHeight;
                            int clipWidth = this.panelWidth - 26;
                            int clipHeight = panelHeight - 26 - titleFontHeight;
                            GameUtils.updateScroll(delta);
                            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                            // drawTextBox gets the offset in whole pixels, and a true result
                            // returns to the menu.
                            if(GameUtils.drawTextBox(GameUtils.scrollText, clipX, clipY, clipWidth, clipHeight, GameUtils.scrollOffset >> 10, 4)) {
                                this.setState(1);
                            }
                            break panel;
                        }
                        case 3:
                        case 4:
                            // E.g. with delta 20 and duration 200 the step ends on the third
                            // frame, when scrollTime reaches 240.
                            this.scrollTime += delta << 2;
                            if(this.scrollTime > this.scrollDuration) {
                                this.setState(1);
                            }
                            break;
                        default:
                            break panel;
                        }

                        // Centres the list between the title and the bottom; an even count, which
                        // includes the selected entry, moves it up a full line, an odd count half
                        // a line.
                        itemY = panelY + (panelHeight + titleFontHeight >> 1) - ((queueSize & 1) == 0? GameUtils.fontHeight : GameUtils.fontHeight >> 1);
                        if(this.state != 1 && this.state != 6) {
                            GameUtils.setTextHighlight(0);
                            // During a step the rows slide by up to one line, down in state 3 and
                            // up in state 4; e.g. font 12 with scrollTime 100 of 200 gives 6 px.
                            itemY += GameUtils.fontHeight * this.scrollTime / this.scrollDuration * (this.state == 3? 1 : -1);
                        } else {
                            GameUtils.setTextHighlight(1);
                        }

                        graphics.setClip(this.panelX + 13, panelY + 13 + titleFontHeight, this.panelWidth - 26, panelHeight - 26 - titleFontHeight);
                        // Draining the queue gives the selected entry first, then the enabled
                        // entries in previous-link order.
                        int itemId = dequeue();
                        firstItem = itemId;
                        if(itemId != 139) {
                            GameUtils.drawString(GameUtils.getText(itemId), this.panelX + 13, itemY, 4);
                            GameUtils.setTextHighlight(0);
                            // About half of the rest go above, with the previous entry nearest.
                            // E.g. ring A B C D E with C selected queues C B A E D: B and A are
                            // drawn one and two lines above, then the loop below draws A three
                            // lines down, E two and D one, each row set by the count still queued.
                            int rowsAbove = (queueSize >> 1) + (queueSize <= 1? 0 : 1);
                            int lineHeight = GameUtils.fontHeight;
                            for(int row = 1; row < rowsAbove; ++row) {
                                itemId = dequeue();
                                GameUtils.drawString(GameUtils.getText(itemId), this.panelX + 13, itemY - row * lineHeight, 4);
                            }

                            if(itemId != -1 && this.state == 4) {
                                GameUtils.drawString(GameUtils.getText(itemId), this.panelX + 13, itemY + (queueSize + 1) * lineHeight, 4);
                            }

                            do {
                                GameUtils.drawString(GameUtils.getText(itemId), this.panelX + 13, itemY + (queueSize + 1) * lineHeight, 4);
                            } while((itemId = dequeue()) != -1);
                        }

                        if(this.state == 1) {
                            int cursorX;
                            // After draining, itemId is -1, or still 139 when that item was
                            // selected; for any other selection the cursor sits four character
                            // widths past the selected entry's text.
                            if(itemId != 139) {
                                cursorX = GameUtils.stringWidth(GameUtils.getText(firstItem)) + (GameUtils.charWidth << 2);
                            } else if(this.displayMode == 0) {
                                cursorX = GameUtils.stringWidth(((PlayerProfile)null).getName() + (((PlayerProfile)null).isEnabled() && ((PlayerProfile)null).isVerified()? " " + GameUtils.getText(135) : "")) + (GameUtils.charWidth << 2);
                            } else {
                                cursorX = GameUtils.stringWidth(((PlayerProfile)null).getName() + (((PlayerProfile)null).isEnabled() && ((PlayerProfile)null).isVerified()? " " + GameUtils.getText(135) : "")) + (GameUtils.charWidth << 2);
                            }

                            this.cursorTime += delta;
                            // The cursor sprite sways sideways with GameUtils.sin of the running
                            // cursorTime.
                            panelSprite.drawFrameTransformed(graphics, this.panelX + 13 + cursorX + (GameUtils.sin(this.cursorTime) * 5 >> 10), itemY + 2, 0, 0);
                        }

                        GameUtils.setTextHighlight(0);
                        // Drawing emptied the queue, so it is rebuilt for setState's row count and
                        // for the next frame.
                        this.fillQueue();
                    }
                }
            }
        }

        // States 1, 3 and 4 fall through to the menu soft keys after the switch; the other states
        // draw their own screens and return.
        switch(this.state) {
        case 1:
        case 3:
        case 4:
            break;
        case 2:
        case 5:
            GameCanvas.drawSoftKeys(graphics, GameUtils.scrollSoftKeys, 4);
            return;
        case 6:
            // Play begins on the first frame painted in state 6.
            GameScreen.previousLevel = -1;
            this.canvas.setScreen(16);
            return;
        case 7: {
            int lineHeight = GameUtils.fontHeight;
            graphics.drawImage(this.highScoreImage, 0, 0, 0);
            drawPanelBox(panelSprite, 12, GameUtils.panelTop, GameUtils.screenWidth - 24, lineHeight * 7);
            GameUtils.setFont(GameUtils.titleFont);
            int lineY = GameUtils.panelTop + (lineHeight >> 1) + 3;
            GameUtils.drawString(GameUtils.getText(42), GameUtils.centerX, lineY, 1);
            lineY += lineHeight + 3;
            GameUtils.drawString(GameUtils.getText(96) + ": " + GameUtils.score, GameUtils.centerX, lineY, 1);
            GameUtils.setTextHighlight(0);
            GameUtils.setFont(GameUtils.menuFont);
            lineY += lineHeight + 3;
            GameUtils.drawString(GameUtils.getText(30), GameUtils.centerX, lineY, 1);
            GameUtils.setTextHighlight(1);
            lineY += lineHeight + 5;
            GameUtils.resetClip();
            graphics.setColor(8256);
            // The entry box is nine character widths wide, centred, and one line plus 2 px tall.
            graphics.fillRect(GameUtils.centerX - (GameUtils.charWidth * 9 >> 1), lineY, GameUtils.charWidth * 9, lineHeight + 2);
            graphics.setColor(2117749);
            graphics.drawRect(GameUtils.centerX - (GameUtils.charWidth * 9 >> 1), lineY, GameUtils.charWidth * 9, lineHeight + 2);
            GameUtils.drawString(this.textInput.getText(), GameUtils.centerX, lineY + 2, 1);
            this.textInput.update(System.currentTimeMillis());
            String name = this.textInput.getText();
            int caretX;
            if(this.textInput.getCaretMode() != 1 && this.textInput.getText().length() != 0) {
                // Outside caret mode 1 the caret position comes from the text minus its last
                // character, otherwise from the whole text; it is lit for 311 of every 512 ms and
                // hidden in mode 1 once 7 characters are typed.
                caretX = GameUtils.centerX + ((GameUtils.stringWidth(name.substring(0, name.length() - 1)) >> 1) - 2);
            } else {
                caretX = GameUtils.centerX + (GameUtils.stringWidth(name) >> 1);
            }

            // Blinking caret
            if((System.currentTimeMillis() & 511L) > 200L && (this.textInput.getCaretMode() != 1 || name.length() < 7)) {
                GameUtils.resetClip();
                graphics.setColor(16777215);
                graphics.fillRect(caretX, lineY + GameUtils.fontHeight, GameUtils.charWidth, 2);
            }
            break;
        }
        case 8: {
            int lineHeight = GameUtils.fontHeight;
            graphics.drawImage(this.highScoreImage, 0, 0, 0);
            GameCanvas.drawSoftKeys(graphics, 5, -1);
            GameUtils.setFont(GameUtils.titleFont);
            // Screens under 140 px tall lift the heading and the rows by 23 px.
            GameUtils.drawString(GameUtils.getText(43), GameUtils.centerX, (lineHeight << 1) - (GameUtils.screenHeight < 140? 23 : 0), 1);
            drawPanelBox(panelSprite, 12, GameUtils.panelTop, GameUtils.screenWidth - 24, GameUtils.screenHeight - (GameUtils.panelTop << 1));
            GameUtils.setFont(GameUtils.menuFont);
            GameUtils.setTextHighlight(1);
            int rowY = GameUtils.panelTop + (lineHeight >> 1) + 3 - (GameUtils.screenHeight < 140? 23 : 0);
            int leftX = 12 + GameUtils.charWidth;
            int rightX = GameUtils.screenWidth - 12 - GameUtils.charWidth;
            GameUtils.drawString(GameUtils.getText(67), leftX, rowY, 0);
            GameUtils.drawString(GameUtils.getText(96), rightX, rowY, 2);
            GameUtils.setTextHighlight(0);
            // Under 128 px the gap below the header shrinks to 2 px.
            rowY += (GameUtils.screenHeight < 128? 2 : lineHeight) + 1;

            // Six ranks, with the name left-aligned and the score right-aligned; highScores holds
            // strings for both columns.
            for(int rank = 0; rank < 6; ++rank) {
                rowY += lineHeight + 1;
                GameUtils.drawString(GameUtils.highScores[rank][0], leftX, rowY, 0);
                GameUtils.drawString(GameUtils.highScores[rank][1], rightX, rowY, 2);
            }
            return;
        }
        default:
            return;
        }

        GameCanvas.drawSoftKeys(graphics, 5, 4);
    }

    /**
     * Makes the entry for itemId current and requeues its menu; an unknown id leaves the selection
     * unchanged and returns false.
     */
    private final boolean select(int itemId) {
        int[] entry;
        if((entry = this.getItem(itemId)) != null) {
            this.selected = entry;
            this.fillQueue();
            return true;
        } else {
            return false;
        }
    }

    // Queues the selected entry followed by the enabled entries of its menu
    private final void fillQueue() {
        // Clears all 10 slots so that unused ones read as -1.
        for(int index = 0; index < 10; ++index) {
            queue[index] = -1;
        }

        queueSize = 0;
        enqueue(this.selected[0]);
        // Walks previous links from the selected entry round the ring, skipping disabled entries,
        // until it returns to the selected id; only the first 10 ids fit.
        int itemId = this.selected[4];

        int[] entry;
        do {
            if((entry = this.getItem(itemId))[1] == 1 && itemId != this.selected[0]) {
                enqueue(itemId);
            }
        } while((itemId = entry[4]) != this.selected[0] && itemId != -1);

    }

    /**
     * Looks up the entry by the current language's text for itemId and returns null when no entry
     * has that text.
     */
    private final int[] getItem(int itemId) {
        return (int[])this.items.get(GameUtils.getText(itemId));
    }

    /**
     * Draws a nine-part frame from sprite frames 0..7 with 13 px corners: frames 0-3 are the
     * corners and 4-7 tile the top, bottom, left and right edges. A solid fill inset 7 px then
     * covers the centre and the inner 6 px of each edge. It draws on GameCanvas.graphics, and
     * width and height must be at least 26 for the edge spans not to go negative.
     */
    public static final void drawPanel(Sprite sprite, int x, int y, int width, int height) {
        Graphics graphics = GameCanvas.graphics;
        sprite.drawFrame(graphics, x, y, 0);
        sprite.drawFrame(graphics, x + width - 13, y, 1);
        sprite.drawFrame(graphics, x, y + height - 13, 2);
        sprite.drawFrame(graphics, x + width - 13, y + height - 13, 3);
        GameUtils.fillFrame(x + 13, y, width - 26, 13, sprite, 4);
        GameUtils.fillFrame(x + 13, y + height - 13, width - 26, 13, sprite, 5);
        GameUtils.fillFrame(x, y + 13, 13, height - 26, sprite, 6);
        GameUtils.fillFrame(x + width - 13, y + 13, 13, height - 26, sprite, 7);
        graphics.setColor(2368822);
        graphics.fillRect(x + 7, y + 7, width - 14, height - 14);
    }

    /**
     * Draws exactly as drawPanel with the same arguments.
     */
    public static final void drawPanelBox(Sprite sprite, int x, int y, int width, int height) {
        drawPanel(sprite, x, y, width, height);
    }
}
