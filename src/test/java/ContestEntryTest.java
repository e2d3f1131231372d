/*
 * Checks the contest form under Options. Save with neither a code nor a number above 1 raises the
 * alert of text 92. A contest name under three letters raises the alert of text 88. Valid input
 * returns to the options list and lands in records 3, 4 and 2, and a new start of the MIDlet reads
 * them back into the fields.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContestEntryTest {

    @Test
    public void theContestFormChecksItsInputAndKeepsItAcrossAStart() throws Exception {
        Emu.toMenu();
        Emu.select("Options");
        Emu.select("Enter contest");
        assertSame(Game.settingsForm, Emu.current());
        assertTrue(Game.contestEnabled);

        // neither a code nor a number above 1
        Emu.command("Save");
        assertEquals(Labels.get(92), Emu.alertText());
        Emu.dismiss();
        Game.numberField.setString("5");
        Game.contestNameField.setString("ab");
        Emu.command("Save");
        assertEquals(Labels.get(88), Emu.alertText());
        Emu.dismiss();
        Game.contestNameField.setString("Alpine");
        Game.nameField.setString("Kim");
        Emu.command("Save");
        assertSame(Game.optionsMenu, Emu.current());

        // With the code field left empty and number 5, record 3 holds 9999 * 10000 + 5 = 99990005
        // as a big-endian int.
        assertEquals(9999 * 10000 + 5, Labels.readInt(Emu.record(3), 0));
        assertEquals("Alpine", new String(Emu.record(4)));
        assertEquals("Kim", new String(Emu.record(2)));

        // The fields and flag are first set to other values, so the asserts after the restart pass
        // only if the values come back from the record store.
        Game.contestEnabled = false;
        Game.numberField.setString("1");
        Game.contestNameField.setString("");
        Game.nameField.setString("");
        Emu.restart();
        Emu.waitFor("splash", 5000, () -> Emu.current() == Game.gameScreen);
        assertTrue(Game.contestEnabled);
        assertEquals("", Game.codeField.getString());
        assertEquals("5", Game.numberField.getString());
        assertEquals("Alpine", Game.contestNameField.getString());
        assertEquals("Kim", Game.nameField.getString());
    }
}
