package src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** Screen layout, drawing and text, strings, saving, high scores, music and math for both screens. */
public final class GameUtils {
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int canvasCenterX;
    public static int canvasCenterY;
    public static int panelMarginX;
    public static int panelMarginY;
    public static int panelTop;
    public static int headerY;
    public static int hintY;
    public static int hintWidth;
    public static int hudUnit;

    public static final int titleFont = 0;
    public static final int menuFont = 1;
    public static final int scoreFont = 2;
    public static final int hintFont = 3;
    private static final Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
    };
    // Normal text, selected text, titles.
    private static final int[] textColors = {16777215, 16763904, 8438015};
    private static Font font = fonts[0];
    public static int fontHeight;
    public static int charWidth;
    private static int textColor = textColors[0];
    private static int textMargin;
    private static int textAlign;

    public static int scrollOffset;
    public static String scrollText;
    public static boolean scrollFinished;
    public static boolean scrolling;
    public static int scrollSoftKeys = 3;

    private static String[] texts;
    // 0 language, 1 sound, 2 vibration, 3 difficulty, 4 saved level, 5 highest level reached,
    // 8 score, 9-12 weapon powers, 13 continues, 14 lives.
    public static int[] saveData = new int[16];
    public static String[][] highScores = new String[6][2];

    public static int score;
    public static int maxScore;
    public static int displayedScore;
    public static int killCount;
    public static int pickupCount;
    public static int deathCount;
    public static int selectedLevel = -1;
    public static boolean continueGame;
    public static final int[] startLives = {5, 3, 3};
    public static final int[] startContinues = {3, 2, 1};
    public static int screenMode;
    public static int playTime;
    public static String version;
    public static boolean cheatsEnabled;

    public static int currentTrack;
    private static Player player;
    private static final Random random = new Random();

    /** Sets the layout from the canvas size, reads the application properties, the save and the strings. */
    public static void init(MIDlet midlet, int width, int height) {
        canvasWidth = screenWidth = width;
        canvasHeight = screenHeight = height;
        canvasCenterX = centerX = width >> 1;
        canvasCenterY = centerY = height >> 1;
        panelMarginX = 24;
        panelMarginY = 100;
        panelTop = 48;
        headerY = 48;
        hintY = 48;
        hintWidth = width;
        hudUnit = 24;
        version = midlet.getAppProperty("MIDlet-Version");
        // "on".equals also handles a missing property, which leaves cheats off.
        cheatsEnabled = "on".equals(midlet.getAppProperty("Cheats"));
        // Defaults of sound on and difficulty 1, for use when loadSave finds no record.
        saveData[1] = 1;
        saveData[3] = 1;
        for(int rank = 0; rank < 6; ++rank) {
            highScores[rank][0] = "PILOT";
            // The default table runs 6000 down to 1000, already sorted highest first as
            // saveHighScore and setScreen expect.
            highScores[rank][1] = String.valueOf(6000 - rank * 1000);
        }
        loadSave();
        // Runs after loadSave, so the saved language is the one loaded.
        setLanguage(saveData[0]);
        setFont(titleFont);
        GameScreen.musicOn = true;
        GameScreen.hintsOn = true;
    }

    public static void resetClip() {
        GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void clearScreen(int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void resetOffset(int x, int y) {
        Graphics g = GameCanvas.graphics;
        // translate is relative, so the current offset is taken off first. At 10, moving to 30
        // translates by 20.
        g.translate(x - g.getTranslateX(), y - g.getTranslateY());
    }

    public static void fillGradient(boolean vertical, int x, int y, int width, int height, int fromColor, int toColor) {
        Graphics g = GameCanvas.graphics;
        int steps = vertical? height : width;
        for(int k = 0; k < steps; ++k) {
            int color = 0;
            for(int shift = 0; shift < 24; shift += 8) {
                int from = fromColor >> shift & 255;
                // Each channel is interpolated separately, and k / steps stays below 1. Going from
                // 0 to 255 over 4 steps gives 0, 63, 127, 191, so the last line stops short of
                // toColor.
                color |= from + ((toColor >> shift & 255) - from) * k / steps << shift;
            }
            g.setColor(color);
            if(vertical) {
                g.drawLine(x, y + k, x + width - 1, y + k);
            } else {
                g.drawLine(x + k, y, x + k, y + height - 1);
            }
        }
    }

    /** Repeats the frame over the area, drawing inside the current clip, and restores the clip. */
    public static void fillFrame(int x, int y, int width, int height, Sprite sprite, int frame) {
        Graphics g = GameCanvas.graphics;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the old clip, so tiles stay inside both the area and the old
        // clip.
        g.clipRect(x, y, width, height);
        // Tiles start at x, y; the clip cuts the last row and column.
        for(int tileY = y; tileY < y + height; tileY += sprite.frameHeights[frame]) {
            for(int tileX = x; tileX < x + width; tileX += sprite.frameWidths[frame]) {
                sprite.drawFrame(g, tileX, tileY, frame);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static Image loadImage(String name, int n) {
        try {
            return Image.createImage("/" + name + n + ".png");
        } catch(Exception e) {
            // Rethrown with the file name so a missing image fails at once.
            throw new RuntimeException("image " + name + n + ": " + e);
        }
    }

    public static void releaseImages(Image[] images) {
        // Only drops the references; the array keeps its length.
        for(int k = 0; k < images.length; ++k) {
            images[k] = null;
        }
    }

    public static void setFont(int index) {
        font = fonts[index];
        fontHeight = font.getHeight();
        charWidth = font.charWidth('M');
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /** 0 normal colour, 1 the selected colour. */
    public static void setTextHighlight(int highlight) {
        textColor = textColors[highlight];
    }

    /** -1 the title colour, else as setTextHighlight. */
    public static void setTextColor(int color) {
        // Any negative value picks the title colour at index 2.
        textColor = textColors[color < 0? 2 : color];
    }

    /** Pixels kept free on both sides of a text area. */
    public static void setTextMargin(int margin) {
        textMargin = margin;
    }

    /** Line alignment in text areas: -1 left, 1 right, 0 as the anchor says. */
    public static void setTextAlign(int align) {
        textAlign = align;
    }

    /** The anchor's low bits place the text: 0 left of x, 1 centred on x, 2 right of x; y is the top. */
    public static void drawString(String s, int x, int y, int anchor) {
        Graphics g = GameCanvas.graphics;
        g.setFont(font);
        g.setColor(textColor);
        if((anchor & 3) == 1) {
            x -= font.stringWidth(s) >> 1;
        } else if((anchor & 3) == 2) {
            x -= font.stringWidth(s);
        }
        // The anchor is already applied to x, so the device draws with TOP | LEFT only.
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawStringId(int id, int x, int y, int anchor) {
        drawString(getText(id), x, y, anchor);
    }

    public static void drawTextArea(String s, int x, int y, int width, int height, int anchor) {
        drawTextBox(s, x, y, width, height, 0, anchor);
    }

    /**
     * Word-wraps the text to the width less the margins, with "\n" breaking a line, and draws the
     * lines that fall in the box, scrolled up by offset pixels. True once the text has scrolled past
     * its end.
     */
    public static boolean drawTextBox(String s, int x, int y, int width, int height, int offset, int anchor) {
        String[] lines = wrap(s, width - (textMargin << 1));
        int align = textAlign == 0? anchor & 3 : textAlign < 0? 0 : 2;
        int lineX = align == 0? x + textMargin : align == 1? x + (width >> 1) : x + width - textMargin;
        for(int k = 0; k < lines.length; ++k) {
            int lineY = y - offset + k * fontHeight;
            // A line is drawn if any part of it falls inside the box; no clip is set here.
            if(lineY > y - fontHeight && lineY < y + height) {
                drawString(lines[k], lineX, lineY, align);
            }
        }
        // Ten lines of 16 px finish once the offset passes 160.
        scrollFinished = offset > lines.length * fontHeight;
        return scrollFinished;
    }

    private static String[] wrap(String s, int width) {
        // Each line uses at least one character or ends at a separator, so there are at most
        // length + 1 lines. An empty string gives one empty line, and a trailing "\n" gives a
        // final empty line.
        String[] lines = new String[s.length() + 1];
        int count = 0;
        int start = 0;
        while(start <= s.length()) {
            int end = s.indexOf('\n', start);
            if(end < 0) {
                end = s.length();
            }
            // Takes words while they fit; a single word wider than the line stands alone.
            int lineEnd = start;
            int k = start;
            while(k < end) {
                // k + 1 skips the space that ended the previous word.
                int space = s.indexOf(' ', k + 1);
                if(space < 0 || space > end) {
                    space = end;
                }
                // Only once the line holds a word, so the first word is always taken, even when
                // too wide.
                if(lineEnd > start && font.stringWidth(s.substring(start, space)) > width) {
                    break;
                }
                lineEnd = k = space;
            }
            lines[count++] = s.substring(start, lineEnd);
            // Skips the space or newline the line broke at.
            start = lineEnd < end? lineEnd + 1 : end + 1;
        }
        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    /** Scrolls text up at 40 pixels a second, four times that after the left soft key. */
    public static void updateScroll(int delta) {
        if(GameCanvas.isKeyPressed(64)) {
            scrolling = !scrolling;
        }
        // Offsets are 10-bit fixed point: 41 per ms is 41 × 1000 / 1024, about 40 px a second, and
        // 164 is about 160.
        scrollOffset += (scrolling? 164 : 41) * delta;
    }

    public static String getText(int id) {
        // An id past the last line of the file gives null; an id of 142 or more throws.
        return texts[id];
    }

    /** Loads the string table of language 0 to 5, one line per id, "\n" written as backslash n. */
    public static void setLanguage(int index) {
        saveData[0] = index;
        texts = new String[142];
        try {
            InputStreamReader in = new InputStreamReader(GameUtils.class.getResourceAsStream("/lang" + index + ".txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int id = 0;
            int c;
            // A last line without a closing newline is never stored, and lines past 142 are
            // ignored.
            while((c = in.read()) >= 0 && id < texts.length) {
                if(c == '\n') {
                    texts[id++] = line.toString();
                    line.setLength(0);
                } else if(c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                    line.setCharAt(line.length() - 1, '\n');
                } else {
                    line.append((char)c);
                }
            }
            in.close();
        } catch(Exception e) {
            throw new RuntimeException("language " + index + ": " + e);
        }
    }

    /** Saves the settings, the saved game and the high scores in one record. */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int k = 0; k < saveData.length; ++k) {
                out.writeInt(saveData[k]);
            }
            for(int rank = 0; rank < 6; ++rank) {
                out.writeUTF(highScores[rank][0]);
                out.writeUTF(highScores[rank][1]);
            }
            byte[] data = bytes.toByteArray();
            // One record, id 1. The write order here must match the read order in loadSave.
            RecordStore store = RecordStore.openRecordStore("save", true);
            if(store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch(Exception e) {
            // A failed save is only printed; the game goes on with the values in memory.
            e.printStackTrace();
        }
    }

    /** Reads what saveSettings wrote, if anything; the saved game's score becomes the score. */
    public static void loadSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if(store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for(int k = 0; k < saveData.length; ++k) {
                    saveData[k] = in.readInt();
                }
                for(int rank = 0; rank < 6; ++rank) {
                    highScores[rank][0] = in.readUTF();
                    highScores[rank][1] = in.readUTF();
                }
                // Slot 8 holds the score of the saved game.
                score = saveData[8];
            }
            store.closeRecordStore();
        } catch(Exception e) {
            // A short record keeps whatever was read before the failure.
            e.printStackTrace();
        }
    }

    /** Puts scores[0] in its place in the table, highest first (lowest first with ascending), and saves it. */
    public static void saveHighScore(String name, int[] scores, boolean ascending) {
        int rank = 6;
        // Walks up while scores[0] beats the row above, so a tie stays below. With the default
        // table, 3500 stops at rank 3.
        while(rank > 0 && (ascending? scores[0] < Integer.parseInt(highScores[rank - 1][1]) : scores[0] > Integer.parseInt(highScores[rank - 1][1]))) {
            --rank;
        }
        // Rank 6 means the score did not make the table; nothing changes or is saved.
        if(rank < 6) {
            for(int k = 5; k > rank; --k) {
                // Rows move by reference; the new row is a fresh array, so no row is shared.
                highScores[k] = highScores[k - 1];
            }
            highScores[rank] = new String[]{name, String.valueOf(scores[0])};
            saveSettings();
        }
    }

    /** Stores the difficulty; a new story game also replaces the saved game with a fresh one. */
    public static void setGameMode(int difficulty) {
        // Indexes startLives and startContinues, so it must be 0 to 2.
        saveData[3] = difficulty;
        score = 0;
        maxScore = 0;
        if(continueGame) {
            saveData[4] = 0;
            saveData[8] = 0;
            saveData[9] = 2;
            saveData[10] = 7;
            saveData[11] = 0;
            saveData[12] = 0;
            saveData[13] = startContinues[difficulty];
            saveData[14] = startLives[difficulty];
            saveSettings();
        }
    }

    /** Resets the counters that the result screen shows. */
    public static void prepareLevel() {
        killCount = 0;
        pickupCount = 0;
        deathCount = 0;
    }

    /** Resets the scroll and text settings before a level loads. */
    public static void resetState() {
        scrollOffset = 0;
        scrolling = false;
        textMargin = 0;
        textAlign = 0;
        textColor = textColors[0];
    }

    /** Starts a play frame: counts the play time and puts the drawing origin at x, y. */
    public static void tick(int delta, int x, int y) {
        playTime += delta;
        resetOffset(x, y);
    }

    /** Plays /track.mid; silent while sound or the debug music switch is off. */
    public static void playMusic(int track, boolean loop) {
        currentTrack = track;
        // The track is recorded even when silent.
        if(saveData[1] == 0 || !GameScreen.musicOn) {
            return;
        }
        try {
            player = Manager.createPlayer(GameUtils.class.getResourceAsStream("/" + track + ".mid"), "audio/midi");
            player.setLoopCount(loop? -1 : 1);
            player.start();
        } catch(Exception e) {
            // With no player left, stopMusic does nothing.
            player = null;
        }
    }

    public static void stopMusic() {
        if(player != null) {
            try {
                player.stop();
            } catch(Exception e) {
            }
            // Closed even if stop failed.
            player.close();
            player = null;
        }
    }

    /** Degrees, any int; the result is scaled by 1024. */
    public static int sin(int degrees) {
        // Truncated toward zero: sin(90) is 1024, sin(30) is 511.
        return (int)(Math.sin(Math.toRadians(degrees)) * 1024.0);
    }

    public static int cos(int degrees) {
        return (int)(Math.cos(Math.toRadians(degrees)) * 1024.0);
    }

    /** The angle of the vector (dx, dy) in radians scaled by 1024, 3217 being pi. */
    public static int atan2(int dx, int dy) {
        if(dx == 0 && dy == 0) {
            return 0;
        }
        double ax = Math.abs(dx);
        double ay = Math.abs(dy);
        // The smaller over the larger keeps t within 0..1 for the approximation below.
        double t = ax > ay? ay / ax : ax / ay;
        // atan(t) on 0..1 within about 0.005 radians.
        double angle = 0.7854 * t + 0.273 * t * (1.0 - t);
        if(ay > ax) {
            // Folds the result back to the right octant, quadrant and sign. The range is
            // -3217..3217, angles run from +x toward +y, and (1, 1) gives 804.
            angle = 1.5708 - angle;
        }
        if(dx < 0) {
            angle = 3.1416 - angle;
        }
        return (int)((dy < 0? -angle : angle) * 1024.0);
    }

    public static int sqrt(int n) {
        // Truncates; a negative n gives NaN, which casts to 0.
        return (int)Math.sqrt(n);
    }

    /** From min to max, both included. */
    public static int random(int min, int max) {
        // min equal to max returns min; max below min throws.
        return min + random.nextInt(max - min + 1);
    }
}
