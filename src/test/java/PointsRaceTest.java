/*
 * Plays a full points race with trick 8 and every trick key pressed, sampling score, trick slot,
 * screen message, landing segment and splash title on each tick. It checks the bonus and trick
 * gains, the first-place rank and the Race Over menu. It then checks the High Scores text, Play
 * Again starting a points race, the table coming back after a new start, and Clear needing a
 * second press.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class PointsRaceTest {

    @Test
    public void newGameWithBonusesAndATrickEndsInThePointsTableThatSurvivesAStart() throws Exception {
        Emu.toMenu();
        // a course that isn't there is reported, not thrown; a text sprite's copy keeps its text
        TrackPlayer.load((Game) Ride.field("game"), "/none.trk");
        Sprite sign = new Sprite(Labels.get(51), Font.getDefaultFont(), 0);
        assertEquals(Labels.get(51), sign.duplicate().text);
        Emu.select("New Game");
        final List<Integer> gains = new ArrayList<Integer>();
        final List<String> messages = new ArrayList<String>();
        // Slot 0 holds the previous tick's score, slot 1 the segment index on the first tick in
        // state 12, and slot 2 the highest trick slot seen.
        final int[] last = {0, 0, -1};
        final String[] rank = {null};
        Ride.race('8', true, () -> {
            int score = Game.racePoints;
            // Only jumps of 100 or more between ticks are logged, so the steady count of riding
            // points isn't taken for a bonus or trick.
            if (score - last[0] >= 100) {
                gains.add(score - last[0]);
            }
            last[0] = score;
            last[2] = Math.max(last[2], Ride.get("trickSlot"));
            String m = Game.gameScreen.message;
            if (m != null && !messages.contains(m)) {
                messages.add(m);
            }
            // last[1] is still 0 only before the first tick in state 12, so the first landing
            // segment is the one kept.
            if (Ride.state() == 12 && last[1] == 0) {
                last[1] = TrackPlayer.index;
            }
            if (Ride.state() == 3) {
                rank[0] = Ride.splashTitle();
            }
        });
        int score = Game.racePoints;
        // riding counts the points up; the two bonus kinds add 500 and 750, the trick its points
        assertTrue(gains.toString(), gains.stream().anyMatch(g -> g >= 500 && g < 520));
        assertTrue(gains.toString(), gains.stream().anyMatch(g -> g >= 750 && g < 770));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("Great "));
        // trick 8 at beginner: six keys to press, 3500 points
        assertEquals(5, last[2]);
        assertTrue(gains.toString(), gains.stream().anyMatch(g -> g >= 3500 && g < 3520));
        // the jump at segment 5 lands on segment 8
        assertEquals(8, last[1]);
        assertTrue(score > 3000);
        assertEquals("#1 in points", rank[0]);

        Emu.waitFor("in-game menu", 5000, () -> Emu.current() == Game.mainMenu);
        assertEquals(Labels.get(8), Game.mainMenu.getTitle());
        assertEquals("Play Again", Game.mainMenu.getString(0));
        assertEquals(score, Game.scores[0]);
        assertEquals("Rider", Game.nameSlots[0]);

        Emu.select("High Scores");
        String table = Emu.text(Game.infoForm);
        // The table lists the points entry as the score, two spaces and the name, with the
        // difficulty name in brackets below, and then the Times heading.
        assertTrue(table, table.matches("Points\n\n +" + score + "  Rider\n   \\(Beginner\\)\n\n\nTimes\n[\\s\\S]*"));

        Emu.command("Play Again");
        Emu.waitFor("a new race", 5000, () -> Emu.current() == Game.gameScreen && Ride.state() == 9);
        assertEquals(0, Game.gameType);

        // a new start of the MIDlet reads the table back from record 5
        Game.scores[0] = 0;
        Game.nameSlots[0] = null;
        Game.inGameMenu = false;
        Emu.restart();
        Emu.waitFor("splash", 5000, () -> Ride.state() == 1);
        Emu.key(53);
        Emu.dismiss();
        Emu.select("High Scores");
        assertEquals(table, Emu.text(Game.infoForm));

        // The first Clear only raises the warning of text 59; the second empties both tables.
        Emu.command("Clear");
        assertEquals(Labels.get(59), Emu.alertText());
        Emu.dismiss();
        Emu.command("Clear");
        assertEquals("Points\n\n\n\nTimes\n\n\n\n", Emu.text(Game.infoForm));
        assertEquals(0, Game.scores[0]);
    }
}
