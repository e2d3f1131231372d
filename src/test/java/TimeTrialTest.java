/*
 * Runs a time-trial race in the emulator and records every jump in the race clock that isn't a
 * normal tick. It then checks the bonus and penalty jumps, that "Missed Trick" was the only
 * message shown, and that the finishing time is saved and listed first in the high-score table.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TimeTrialTest {

    @Test
    public void timeTrialCountsTimeTakesItOffForBonusesAndAddsItForAMissedTrick() throws Exception {
        Emu.toMenu();
        Emu.select("Time Trial");
        final List<Integer> changes = new ArrayList<Integer>();
        final List<String> messages = new ArrayList<String>();
        // A one-element array lets the lambda update the previous reading.
        final int[] last = {0};
        Ride.race('4', false, () -> {
            int time = Game.raceTime;
            // Steps of 0 or 1 are ordinary ticks, so only other jumps are kept.
            if (time - last[0] != 0 && time - last[0] != 1) {
                changes.add(time - last[0]);
            }
            last[0] = time;
            String m = Game.gameScreen.message;
            if (m != null && !messages.contains(m)) {
                messages.add(m);
            }
        });
        int time = Game.raceTime;
        // tenths of a second count up; bonuses take 2 s and 3 s off, the missed trick puts 10 s on
        assertTrue(changes.toString(), changes.contains(-20) || changes.contains(-19));
        // The values one less allow for a tick that lands in the same reading as the bonus, so -30
        // plus 1 gives -29.
        assertTrue(changes.toString(), changes.contains(-30) || changes.contains(-29));
        // The range 100 to 102 allows up to two ticks in the same reading as the 100-tenth
        // penalty.
        assertTrue(changes.toString(), changes.stream().anyMatch(c -> c >= 100 && c <= 102));
        assertEquals("[Missed Trick]", messages.toString());
        assertTrue(time > 300);

        Emu.waitFor("in-game menu", 5000, () -> Emu.current() == Game.mainMenu);
        assertEquals(time, Game.scores[5]);
        Emu.select("High Scores");
        String table = Emu.text(Game.infoForm);
        String shown = Game.gameScreen.formatSeconds(time);
        // The time must show as two-digit minutes starting with 0, then seconds and one tenth
        // digit.
        assertTrue(shown.matches("0\\d:\\d\\d\\.\\d"));
        assertTrue(table, table.startsWith("Times\n\n" + shown + "  Rider\n   (Beginner)\n\n\nPoints\n"));
    }
}
