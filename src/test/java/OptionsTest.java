/*
 * Checks the options list and its Save. Selecting a toggle item flips its flag in Game and swaps
 * its item's image, and each select of Difficulty steps it up by one. Save writes these so a new
 * start reads them back. Reset all data with Save empties records 1 to 13 and returns to the
 * splash.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void togglesShowTheirStateAndSaveKeepsThemAcrossAStart() throws Exception {
        Emu.toMenu();
        Emu.select("Options");
        List options = Game.optionsMenu;
        assertSame(options, Emu.current());
        // The image item 1 shows while every toggle is on; after the toggles, item 1 must differ
        // from it and item 2 must still match it.
        Image on = options.getImage(1);
        assertTrue(Game.sfxEnabled && Game.vibrationEnabled && Game.backlightEnabled);

        Emu.select("Sound");
        Emu.select("Backlight");
        Emu.select("Difficulty");
        // Two selects step the difficulty twice, to the 2 asserted below.
        Emu.select("Difficulty");
        assertFalse(Game.sfxEnabled);
        assertTrue(Game.vibrationEnabled);
        assertFalse(Game.backlightEnabled);
        assertEquals(2, Game.difficulty);
        assertNotSame(on, options.getImage(1));
        assertSame(on, options.getImage(2));
        // The toggle items' images and Difficulty's image are different images.
        assertNotSame(options.getImage(1), options.getImage(4));

        Emu.command("Save");
        Emu.waitFor("main menu", 5000, () -> Emu.current() == Game.mainMenu);

        // a fresh start has the defaults in memory; it reads the saved ones back
        Game.sfxEnabled = Game.backlightEnabled = true;
        Game.difficulty = 0;
        Emu.restart();
        Emu.waitFor("splash", 5000, () -> Emu.current() == Game.gameScreen);
        assertFalse(Game.sfxEnabled);
        assertTrue(Game.vibrationEnabled);
        assertFalse(Game.backlightEnabled);
        assertEquals(2, Game.difficulty);
    }

    @Test
    public void resetAllDataEmptiesTheStoreAndShowsTheSplash() throws Exception {
        Emu.toMenu();
        Emu.select("Options");
        Emu.select("Reset all data");
        Emu.command("Save");
        Emu.waitFor("splash", 5000, () -> Emu.current() == Game.gameScreen);
        assertTrue(Game.gameScreen.isActive());
        for (int i = 1; i <= 13; i++) {
            assertEquals(0, Emu.record(i).length);
        }
    }
}
