import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;

// plays a race through the keys, as a player who watches the screen: the race's state, the trick icons
// in the window at the top and the camera are read off RiderCanvas
final class Ride {

    static Object field(String name) {
        try {
            Field f = RiderCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(Game.gameScreen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int get(String name) {
        Object v = field(name);
        // Booleans are read as 1 or 0, so one getter serves both kinds of field.
        return v instanceof Integer ? (Integer) v : (Boolean) v ? 1 : 0;
    }

    // the top line of the splash on the screen
    static String splashTitle() {
        Sprite line = (Sprite) field("splashLine1");
        return line == null ? null : line.text;
    }

    static int state() {
        return get("state");
    }

    static int trickKey(int slot) {
        // trickKeys holds one action per slot of the trick.
        int action = ((int[]) field("trickKeys"))[slot];
        // 2 up, 8 down, 4 left, 6 right; the diagonals are their own key codes
        return action == 1 ? '2' : action == 6 ? '8' : action == 2 ? '4' : action == 5 ? '6' : action;
    }

    // rides from the "get ready" splash to the end of the race; trickDigit picks the trick after a jump
    // (0: none), hitTricks presses each icon's key while it is in the window
    static void race(char trickDigit, boolean hitTricks, Runnable eachTick) throws InterruptedException {
        Emu.waitFor("get ready", 20000, () -> state() == 2);
        Emu.key(53);
        int pressedSlot = -1;
        long end = System.currentTimeMillis() + 150000;
        // The race is over when the state returns to 0.
        while (state() != 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the race did not end; state " + state());
            }
            if (Emu.current() instanceof Alert) {
                // a message, such as the one that asks to enter the contest after a good score: OK
                Emu.dismiss();
            }
            int st = state();
            // Presses the digit only until a trick is chosen; trickType leaves -1 once it is.
            if (st == 11 && trickDigit != 0 && get("trickType") == -1) {
                Emu.display().keyPressed(trickDigit);
            }
            int slot = get("trickSlot");
            // Presses each slot once; leaving state 7 resets pressedSlot, so the next jump starts
            // fresh.
            if (st == 7 && hitTricks && slot != -1 && slot != pressedSlot) {
                // Pressed without a release, as the game reads the press.
                Emu.display().keyPressed(trickKey(slot));
                pressedSlot = slot;
            }
            if (st != 7) {
                pressedSlot = -1;
            }
            if (eachTick != null) {
                eachTick.run();
            }
            // 25 ms between ticks; eachTick sees the state at this rate.
            Thread.sleep(25);
        }
    }
}
