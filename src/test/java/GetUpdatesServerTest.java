/*
 * Starts the local ad server on its port and checks Get Updates. Without a contest entry it shows
 * an alert and returns to the main menu. After the contest is entered, it stores data in records 6
 * to 13 and raises the alert of text 60, and the Extras item opens the info form with the extras
 * text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Get Updates and Extras against the server's stand-in
public class GetUpdatesServerTest {

    @Test
    public void getUpdatesAsksForTheContestThenStoresTheAdsAndShowsExtras() throws Exception {
        server.AdServer.start(server.AdServer.PORT);
        Emu.toMenu();
        Emu.select("Get Updates");
        assertTrue(Emu.alertText().startsWith("You must first enter contest"));
        Emu.command("");
        assertSame(Game.mainMenu, Emu.current());

        Emu.enterContest();
        Emu.getUpdates();
        assertEquals(Labels.get(60), Emu.alertText());
        Emu.dismiss();
        for (int i = 6; i <= 13; i++) {
            assertTrue(Emu.record(i).length > 0);
        }

        Emu.select("Extras");
        assertEquals("Extras", Game.infoForm.getTitle());
        assertEquals("Extras: the next season's courses are coming soon!", Emu.text(Game.infoForm));
        Emu.command("");

        // the ads are kept while the caption's date holds, and fetched anew once it has passed
        Emu.setRecord(6, new byte[] {1});
        Emu.getUpdates();
        assertSame(Game.mainMenu, Emu.current());
        assertEquals(1, Emu.record(6).length);
        byte[] caption = Emu.record(13);
        // Overwrites eight bytes at offset 59 * 24 = 1416 of the caption record, making the next
        // Get Updates download the ads again.
        System.arraycopy("20000101".getBytes(), 0, caption, 59 * 24, 8);
        Emu.setRecord(13, caption);
        Emu.getUpdates();
        assertTrue(Emu.record(6).length > 1);
    }
}
