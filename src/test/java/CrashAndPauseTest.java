/*
 * Rides a New Game race through the emulator's keys. The first test checks that * freezes the race
 * until a key resumes it, and that the main menu's Continue item goes back to the running race.
 * The second leans with 1 and then with 3 until each crash, checking the points lost and the
 * return to riding on the same track segment. States are the numbers RiderCanvas keeps, read
 * through Ride: 2 the ready splash, 5 riding, 8 a crash.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CrashAndPauseTest {

    // leans with the key until the rider crashes; returns the score just before
    static int leanUntilCrash(int key) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        int score = Game.racePoints;
        while (Ride.state() != 8) {
            assertTrue("never crashed", System.currentTimeMillis() < end);
            score = Game.racePoints;
            Emu.display().keyPressed(key);
            Thread.sleep(20);
        }
        return score;
    }

    static void startRiding() throws Exception {
        Emu.toMenu();
        Emu.select("New Game");
        // 53 is the code of the character '5', the key the splash asks for.
        Emu.waitFor("get ready", 20000, () -> Ride.state() == 2);
        Emu.key(53);
        Emu.waitFor("ride", 5000, () -> Ride.state() == 5);
    }

    @Test
    public void pauseStopsTheRaceAndTheMenuContinuesIt() throws Exception {
        startRiding();
        Emu.key('*');
        assertTrue(Game.gameScreen.isActive() && Emu.current() == Game.gameScreen);
        // trickPos is used only as a progress marker: unchanged over 500 ms means paused, larger
        // means the race moves.
        int pos = Ride.get("trickPos");
        Thread.sleep(500);
        assertEquals(pos, Ride.get("trickPos"));
        Emu.key('5');
        Thread.sleep(500);
        assertTrue(Ride.get("trickPos") > pos);

        Emu.key(-6);
        Emu.key('1');
        assertSame(Game.mainMenu, Emu.current());
        assertEquals("Continue", Game.mainMenu.getString(0));
        pos = Ride.get("trickPos");
        Emu.select("Continue");
        assertSame(Game.gameScreen, Emu.current());
        Emu.key('2');
        Thread.sleep(500);
        assertTrue(Ride.get("trickPos") > pos);
        assertEquals(5, Ride.state());
    }

    @Test
    public void leaningIntoTheWallOrOffTheTrackCostsAndTheRaceGoesOn() throws Exception {
        startRiding();

        int score = leanUntilCrash('1');
        int segment = TrackPlayer.index;
        assertEquals(0, Ride.get("crashed"));
        // Requires a loss of at least 1000 points, with 10 points of slack for riding gains
        // between the last poll and the crash.
        assertTrue(Game.racePoints <= score + 10 - 1000);
        Emu.waitFor("back on the course", 5000, () -> Ride.state() == 5);
        assertEquals(segment, TrackPlayer.index);

        score = leanUntilCrash('3');
        segment = TrackPlayer.index;
        // The crashed field reads 0 after the first crash and 1 after the second.
        assertEquals(1, Ride.get("crashed"));
        assertTrue(Game.racePoints <= score + 10 - 1000);
        Emu.waitFor("back on the course", 10000, () -> Ride.state() == 5);
        assertEquals(segment, TrackPlayer.index);
    }
}
