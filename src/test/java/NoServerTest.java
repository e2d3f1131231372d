/*
 * With no server started, Get Updates ends with the alert of text 70, leaves records 6 to 13 empty
 * and keeps Extras off. Submit on High Scores ends in the post-failed alert of text 78.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

// downloads and posts with no server listening
public class NoServerTest {

    @Test
    public void withNoServerUpdatesEndWithoutDataAndAPostFails() throws Exception {
        Emu.toMenu();
        Emu.enterContest();
        long t0 = System.currentTimeMillis();
        Emu.getUpdates();
        assertEquals(Labels.get(70), Emu.alertText());
        Emu.dismiss();
        for (int i = 6; i <= 13; i++) {
            assertEquals(0, Emu.record(i).length);
        }
        assertFalse(Game.extraEnabled);

        Emu.select("High Scores");
        Emu.command("Submit");
        Emu.waitFor("error", 30000, () -> Emu.current() instanceof Alert);
        assertEquals(Labels.get(78), Emu.alertText());
        // The failed update and the failed post together must finish within 30 seconds.
        assertTrue(System.currentTimeMillis() - t0 < 30000);
    }
}
