/*
 * Starts the local ad server and checks sponsors and the score post. Before any updates, the
 * Sponsor item gives the alert of text 70. After updates, the sponsor form lists three sponsors
 * with a logo, and picking FrameWorks sets slot 1. A race with no trick then pays that sponsor's
 * bonus at the finish, and Submit on High Scores posts the score and shows the reply.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

// the sponsor, its finish bonus and the score post, against the server's stand-in
public class SponsorAndPostServerTest {

    @Test
    public void aSponsorFromTheAdsPaysItsBonusAtTheFinishAndTheScoreIsPosted() throws Exception {
        server.AdServer.start(server.AdServer.PORT);
        Emu.toMenu();
        Emu.select("Options");
        Emu.select("Sponsor");
        assertEquals(Labels.get(70), Emu.alertText());
        Emu.dismiss();
        Emu.command("Save");

        Emu.enterContest();
        Emu.getUpdates();
        Emu.dismiss();
        Emu.select("Options");
        Emu.select("Sponsor");
        assertSame(Game.adForm, Emu.current());
        ImageItem logo = (ImageItem) Game.adForm.get(0);
        // The downloaded logo decodes to an image 32 pixels wide.
        assertEquals(32, logo.getImage().getWidth());
        assertEquals("Pick a sponsor for a finish bonus\n\n\nTyreCo: Tyres that grip\n\n\nFrameWorks: Frames that fly\n\n\n"
                + "BrakeLab: Brakes that hold\n\n\n", Emu.text(Game.adForm));
        Emu.command("Select FrameWorks");
        assertEquals("FrameWorks! is your sponsor", Emu.alertText());
        Emu.dismiss();
        // FrameWorks is the second of the three sponsors on the form, so its slot is 1.
        assertEquals(1, Game.selectedSlot);
        Emu.command("Save");

        Emu.select("New Game");
        Emu.waitFor("get ready", 20000, () -> Ride.state() == 2);
        // the "get ready" splash shows the downloaded picture (gs_ad, orange) and caption line 5
        int[] pixel = new int[1];
        ((Sprite) Ride.field("splashIcon")).image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Only the low 24 bits are compared, so the pixel's alpha byte does not matter.
        assertEquals(0xFFC800, pixel[0] & 0xFFFFFF);
        assertEquals("Sponsored ride", ((Sprite) Ride.field("splashLine2")).text);
        final String[] seen = {null};
        final int[] score = {0, 0};
        // Digit '0' picks no trick and false presses no trick keys. score[0] keeps the last riding
        // value and score[1] the value on the first tick of state 13, so their difference is the
        // finish bonus plus a few riding points.
        Ride.race('0', false, () -> {
            if (Ride.state() == 5) {
                score[0] = Game.racePoints;
            } else if (Ride.state() == 13 && seen[0] == null) {
                seen[0] = ((Sprite) Ride.field("aidSprite")).text;
                score[1] = Game.racePoints;
            }
        });
        // FrameWorks' bonus level is 2: 750 points
        assertTrue(score[1] - score[0] >= 750 && score[1] - score[0] < 770);
        assertEquals("Bonus 750 from FrameWorks", seen[0]);

        Emu.waitFor("in-game menu", 5000, () -> Emu.current() == Game.mainMenu);
        Emu.select("High Scores");
        Emu.command("Submit");
        // While the post is under way the game canvas is on screen, and the reply arrives as an
        // alert.
        assertSame(Game.gameScreen, Emu.current());
        Emu.waitFor("reply", 20000, () -> Emu.current() instanceof Alert);
        assertEquals("Thanks Rider, " + Game.scores[0] + " is in the contest", Emu.alertText());
        Emu.dismiss();
        assertSame(Game.infoForm, Emu.current());
    }
}
