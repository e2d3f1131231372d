/*
 * Checks that Exit on the main menu shows the goodbye splash on the game canvas and that the
 * MIDlet then ends.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitShowsTheGoodbyeSplashAndEndsTheMidlet() throws Exception {
        Emu.toMenu();
        Emu.command("Exit");
        Emu.waitFor("goodbye splash", 5000, () -> Emu.current() == Game.gameScreen);
        assertTrue(Game.gameScreen.isActive());
        Emu.waitFor("the end", 15000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Game));
    }
}
