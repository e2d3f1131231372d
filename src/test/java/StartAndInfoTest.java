import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class StartAndInfoTest {

    static String text(Form f) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            b.append(((StringItem) f.get(i)).getText());
        }
        return b.toString();
    }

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
        assertSame(Game.contestScreen, Emu.current());
        assertEquals("Help", Game.contestScreen.getTitle());
        assertEquals(Labels.get(25), text(Game.contestScreen));
        Emu.command("");
        Emu.waitFor("back", 5000, () -> Emu.current() == Game.mainMenu);

        Emu.select("About");
        Emu.waitFor("about", 5000, () -> Emu.current() == Game.contestScreen);
        assertEquals("About", Game.contestScreen.getTitle());
        assertTrue(text(Game.contestScreen).startsWith("Downhill MTB\nVersion 1.0\n"));
        Emu.command("");
        Emu.waitFor("back", 5000, () -> Emu.current() == Game.mainMenu);
    }
}
