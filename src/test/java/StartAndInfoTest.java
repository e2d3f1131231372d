/*
 * Starts the MIDlet without pressing a key and waits for the splash to give way to the main menu
 * by itself. It then checks the main menu's title and its seven items in order. Help opens the
 * info form with text 25 and About opens it with the game's name and version, and the form's
 * empty-labelled command returns to the main menu each time.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartAndInfoTest {

    @Test
    public void splashOpensTheMainMenuThenHelpAndAboutShowAndGoBack() throws Exception {
        Emu.start();
        Emu.waitFor("splash", 5000, () -> Emu.current() == Game.gameScreen);
        // the splash goes on by itself
        Emu.waitFor("main menu", 15000, () -> Emu.current() == Game.mainMenu);
        List menu = Game.mainMenu;
        assertEquals("Main Menu", menu.getTitle());
        String[] items = {"New Game", "Time Trial", "Get Updates", "Options", "High Scores", "Help", "About"};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], menu.getString(i));
        }

        Emu.select("Help");
        assertSame(Game.infoForm, Emu.current());
        assertEquals("Help", Game.infoForm.getTitle());
        assertEquals(Labels.get(25), Emu.text(Game.infoForm));
        // The info form's back command has an empty label, so it is fired by its label "".
        Emu.command("");
        Emu.waitFor("back", 5000, () -> Emu.current() == Game.mainMenu);

        Emu.select("About");
        Emu.waitFor("about", 5000, () -> Emu.current() == Game.infoForm);
        assertEquals("About", Game.infoForm.getTitle());
        // The About text begins with the game name and its version, each on its own line.
        assertTrue(Emu.text(Game.infoForm).startsWith("Downhill MTB\nVersion 1.0\n"));
        Emu.command("");
        Emu.waitFor("back", 5000, () -> Emu.current() == Game.mainMenu);
    }
}
