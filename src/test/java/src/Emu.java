package src;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts the game in MicroEmulator's headless 240x320 device, as its Headless runner does, then drives frames itself. */
final class Emu {
    private static GameCanvas canvas;

    static synchronized GameCanvas boot() throws Exception {
        // The emulator is booted once per JVM, so all tests share one canvas and all static game
        // state.
        if(canvas == null) {
            Headless headless = new Headless();
            // The Common instance is read from Headless's private field "emulator", so this name
            // must match the library's field.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common)field.get(headless);
            List params = new ArrayList();
            String[] args = {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "src.GameMidlet"};
            for(int k = 0; k < args.length; ++k) {
                params.add(args[k]);
            }
            emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            emulator.initMIDlet(true);
            // The host starts the MIDlet on a thread of its own.
            for(int wait = 0; canvas == null && wait < 200; ++wait) {
                Thread.sleep(50);
                if(MIDletBridge.getCurrentMIDlet() != null) {
                    canvas = (GameCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                }
            }
            canvas.running = false;
        }
        return canvas;
    }

    /** A fresh main menu, as a game's end opens it. */
    static UiPanels menu() throws Exception {
        boot();
        // The static score would otherwise carry over from an earlier test.
        GameUtils.score = 0;
        canvas.setScreen(32);
        run(1200);
        return (UiPanels)get(canvas, "menu");
    }

    /** Moves down the current menu to the item and selects it. */
    static void choose(int itemId) throws Exception {
        UiPanels menu = (UiPanels)get(canvas, "menu");
        // There are at most 10 moves down. If the item is not reached, whatever is selected gets
        // chosen.
        for(int k = 0; k < 10 && ((int[])get(menu, "selected"))[0] != itemId; ++k) {
            press(-2);
            run(400);
        }
        press(-5);
        // The 1200 ms lets the next menu open before the caller looks at it.
        run(1200);
    }

    static Object get(Object object, String name) throws Exception {
        // Only the object's own class is searched, not its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** Runs frames of 40 ms for the given time. */
    static void run(int ms) {
        // The time is rounded up to whole 40 ms frames, so run(100) runs three frames and run(0)
        // runs none.
        for(int time = 0; time < ms; time += 40) {
            canvas.frame(40);
        }
    }

    /** Presses and releases a key between two frames. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.frame(40);
        canvas.keyReleased(keyCode);
        canvas.frame(40);
    }
}
