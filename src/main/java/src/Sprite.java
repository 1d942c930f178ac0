package src;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from a sheet image, and animations made of steps {frame, dx, dy, ms}. The data file
 * "/NAME" holds the frame rectangles and the animations; the sheet is "/NAME" + variant + ".png", a
 * variant being another colouring of the same frames.
 */
public final class Sprite {
    private Image sheet;
    private int[] frameX;
    private int[] frameY;
    public int[] frameWidths;
    public int[] frameHeights;
    public int[][][] animations;
    public int[] animationLengths;

    public Sprite(String name) {
        this(name, 0);
    }

    public Sprite(String name, int variant) {
        try {
            // The data file is read in order as signed 16-bit values: the frame count, then x, y,
            // width and height for each frame, then the animation count, then for each animation
            // its step count and its steps of four. A missing file or a short read is rethrown as
            // a RuntimeException naming the sprite.
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/" + name));
            int frames = in.readShort();
            this.frameX = new int[frames];
            this.frameY = new int[frames];
            this.frameWidths = new int[frames];
            this.frameHeights = new int[frames];
            for(int frame = 0; frame < frames; ++frame) {
                this.frameX[frame] = in.readShort();
                this.frameY[frame] = in.readShort();
                this.frameWidths[frame] = in.readShort();
                this.frameHeights[frame] = in.readShort();
            }
            int count = in.readShort();
            this.animations = new int[count][][];
            this.animationLengths = new int[count];
            for(int anim = 0; anim < count; ++anim) {
                this.animations[anim] = new int[in.readShort()][4];
                for(int step = 0; step < this.animations[anim].length; ++step) {
                    for(int k = 0; k < 4; ++k) {
                        this.animations[anim][step][k] = in.readShort();
                    }
                    // The length is the sum of the step times, so steps of 100, 100 and 200 ms
                    // give 400.
                    this.animationLengths[anim] += this.animations[anim][step][3];
                }
            }
            in.close();
        } catch(Exception e) {
            throw new RuntimeException("sprite " + name + ": " + e);
        }
        // The sheet is loaded outside the try, so its failures are not wrapped with the sprite
        // name.
        this.sheet = GameUtils.loadImage(name, variant);
    }

    public void drawFrame(Graphics g, int x, int y, int frame) {
        this.drawFrameTransformed(g, x, y, frame, 0);
    }

    public void drawFrameTransformed(Graphics g, int x, int y, int frame, int transform) {
        g.drawRegion(this.sheet, this.frameX[frame], this.frameY[frame], this.frameWidths[frame], this.frameHeights[frame], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Anchor 2 centres the frame on x, y; any other anchor puts its top-left corner there. */
    public void drawFrameAligned(Graphics g, int x, int y, int frame, int anchor) {
        if(anchor == 2) {
            // Half size is rounded down, so a 31-wide frame moves left by 15.
            x -= this.frameWidths[frame] >> 1;
            y -= this.frameHeights[frame] >> 1;
        }
        this.drawFrame(g, x, y, frame);
    }

    public void drawAnimation(Graphics g, int x, int y, int anim, int step) {
        int[] data = this.animations[anim][step];
        // The step's dx and dy are offsets from x, y, and data[0] is the frame to draw.
        this.drawFrame(g, x + data[1], y + data[2], data[0]);
    }

    /** The step shown timeMs into the animation; the last step stays once its time is up. */
    public int frameAt(int anim, int timeMs) {
        int[][] steps = this.animations[anim];
        int step = 0;
        // For steps of 100, 100 and 200 ms, time 250 subtracts 100 and then 100 and stops at step
        // 2, while time 150 gives step 1. The loop never passes the last step, and a negative time
        // gives step 0.
        while(step < steps.length - 1 && timeMs >= steps[step][3]) {
            timeMs -= steps[step][3];
            ++step;
        }
        return step;
    }

    public int animationHeight(int anim) {
        int height = 0;
        for(int step = 0; step < this.animations[anim].length; ++step) {
            // This is the tallest frame over all steps, and 0 for an animation with no steps.
            height = Math.max(height, this.frameHeights[this.animations[anim][step][0]]);
        }
        return height;
    }
}
