import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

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
        RecordStore store = RecordStore.openRecordStore("dhmbDB", false);
        for (int i = 6; i <= 13; i++) {
            assertTrue(store.getRecordSize(i) > 0);
        }
        store.closeRecordStore();

        Emu.select("Extras");
        assertEquals("Extras", Game.contestScreen.getTitle());
        assertEquals("Extras: the next season's courses are coming soon!", Emu.text(Game.contestScreen));
    }
}
