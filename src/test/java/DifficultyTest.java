/*
 * Plays a whole New Game race at difficulty 1 and then 2 and checks that it reaches the finish
 * state 13. It also checks that the best points entry records the difficulty it was won at.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DifficultyTest {

    // beginner is played through in PointsRaceTest and TimeTrialTest
    @Test
    public void newGameReachesTheFinishAtAdvancedAndPro() throws Exception {
        Emu.toMenu();
        for (int level = 1; level <= 2; level++) {
            // After the first race the in-game menu is up, and Main Menu has to be chosen before
            // Options is on the list.
            if (Game.inGameMenu) {
                Emu.select("Main Menu");
            }
            Emu.select("Options");
            // Each select steps the saved difficulty up by one, so the loop's first pass sees 1
            // and its second 2.
            Emu.select("Difficulty");
            assertEquals(level, Game.difficulty);
            Emu.command("Save");
            Emu.waitFor("menu", 5000, () -> Emu.current() == Game.mainMenu);
            Emu.select("New Game");
            final boolean[] finish = {false};
            Ride.race('8', true, () -> finish[0] |= Ride.state() == 13);
            assertTrue(finish[0]);
            Emu.waitFor("in-game menu", 5000, () -> Emu.current() == Game.mainMenu);
            assertEquals(level, Game.difficulties[0]);
        }
    }
}
