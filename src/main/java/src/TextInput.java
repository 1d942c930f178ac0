/*
 * Builds text from digit key codes by multi-tap: a digit other than the pending one appends that
 * key's first letter, and a repeat of the pending key replaces the last character with that key's
 * next letter. The pending letter ends on any non-digit key, setText, deleteLast, or an update
 * call more than TIMEOUT ms after the last press.
 */
package src;

/** Phone multi-tap entry: each digit key cycles through its letters until another key or the time-out commits it. */
public final class TextInput {
    private static final String[] KEY_LETTERS = {" 0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    private static final int TIMEOUT = 1000;
    private StringBuffer text = new StringBuffer();
    private int pendingKey = -1;
    private int pendingIndex;
    private long lastTime;

    public void setText(String s) {
        this.text = new StringBuffer(s);
        this.pendingKey = -1;
    }

    public String getText() {
        return this.text.toString();
    }

    public void handleKey(int keyCode) {
        if(keyCode < '0' || keyCode > '9') {
            this.pendingKey = -1;
            return;
        }
        String letters = KEY_LETTERS[keyCode - '0'];
        if(keyCode == this.pendingKey) {
            // Wraps round: key '2' pressed five times shows A, B, C, 2, then A again, as index 4
            // mod 4 is 0; key '1' has one letter, so it keeps showing '1'.
            this.pendingIndex = (this.pendingIndex + 1) % letters.length();
            this.text.setCharAt(this.text.length() - 1, letters.charAt(this.pendingIndex));
        } else {
            this.pendingKey = keyCode;
            this.pendingIndex = 0;
            this.text.append(letters.charAt(0));
        }
        // handleKey never checks the time itself, so without update calls a late press of the same
        // key still cycles.
        this.lastTime = System.currentTimeMillis();
    }

    public void update(long nowMs) {
        if(this.pendingKey >= 0 && nowMs - this.lastTime > TIMEOUT) {
            this.pendingKey = -1;
        }
    }

    /** 1 while no letter is pending, 0 while the last letter can still change. */
    public int getCaretMode() {
        return this.pendingKey < 0? 1 : 0;
    }

    public void deleteLast() {
        if(this.text.length() > 0) {
            this.text.setLength(this.text.length() - 1);
        }
        this.pendingKey = -1;
    }
}
