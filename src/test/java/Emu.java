import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.CommandUI;

// drives the real MIDlet in MicroEmulator's headless emulator: its screens, commands and keys
final class Emu {

    static Common common;

    static void start() throws Exception {
        Headless headless = new Headless();
        // Headless keeps its emulator in a private field; it is read by reflection so that
        // restart() can start the MIDlet again.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        common = (Common) f.get(headless);
        // Record stores are kept in memory, not on disk; the device is 128 by 128.
        common.initParams(new ArrayList(Arrays.asList("--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "128", "128", "Game", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
    }

    // starts the game and goes from the splash to the main menu, past any alert
    static void toMenu() throws Exception {
        start();
        waitFor("splash", 5000, () -> current() == Game.gameScreen);
        // 53 is the key code of '5', which the splash asks for.
        key(53);
        // An alert, such as the one for a data store that was made anew, may come before the menu.
        waitFor("main menu", 5000, () -> current() == Game.mainMenu || current() instanceof Alert);
        dismiss();
    }

    // closes the alert on the screen, if any, and waits for the next screen
    static void dismiss() throws InterruptedException {
        if (current() instanceof Alert) {
            // The same path as the user taking the alert's dismiss command.
            display().commandAction(Alert.DISMISS_COMMAND, current());
            waitFor("alert gone", 5000, () -> !(current() instanceof Alert));
        }
    }

    // Options, Enter contest, a code and a contest name, Save and Save: back on the main menu
    static void enterContest() throws Exception {
        select("Options");
        select("Enter contest");
        Game.codeField.setString("12");
        Game.contestNameField.setString("Alpine");
        // The first Save closes the contest form and the second the options menu.
        command("Save");
        command("Save");
        if (current() != Game.mainMenu) {
            throw new AssertionError("not back on the main menu: " + current());
        }
    }

    // Get Updates from the main menu, up to the screen after the update screen
    static void getUpdates() throws Exception {
        select("Get Updates");
        // State 0 with another screen up means the update screen has closed.
        waitFor("updates", 30000, () -> Ride.state() == 0 && current() != Game.gameScreen);
    }

    // a new start of the MIDlet on the same record store
    static void restart() {
        common.initMIDlet(true);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static void key(int code) {
        // Press and release, as a real key, then time for the event thread.
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    // lets the display's events run: setCurrent takes effect on the event thread
    static void settle() {
        try {
            // 200 ms is taken as long enough for a setCurrent to show in current().
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
    }

    // fires the command with this label on the current screen
    static void command(String label) {
        Vector cmds = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < cmds.size(); i++) {
            Command c = ((CommandUI) cmds.elementAt(i)).getCommand();
            // The label must match exactly; "" finds the unlabelled back and dismiss commands.
            if (c.getLabel().equals(label)) {
                display().commandAction(c, current());
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    // picks the item with this text on the current list
    static void select(String item) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            // Items are trimmed, so text padded with spaces still matches.
            if (list.getString(i).trim().equals(item)) {
                // The selection is set before SELECT_COMMAND, so the handler sees the chosen item.
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                settle();
                return;
            }
        }
        throw new AssertionError("no item " + item + " on " + list.getTitle());
    }

    // the texts of a form, one after the other
    static String text(Form f) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof StringItem) {
                b.append(((StringItem) f.get(i)).getText());
            }
        }
        return b.toString();
    }

    // record n of the game's record store as it stands now (empty: no bytes)
    static byte[] record(int n) throws Exception {
        // false: the store must already exist. It is opened for each read, so it returns what the
        // game wrote last.
        RecordStore store = RecordStore.openRecordStore("dhmbDB", false);
        byte[] data = store.getRecord(n);
        store.closeRecordStore();
        // getRecord gives null for a record with no bytes.
        return data == null ? new byte[0] : data;
    }

    static void setRecord(int n, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("dhmbDB", false);
        // Record n must already exist; setRecord does not add records.
        store.setRecord(n, data, 0, data.length);
        store.closeRecordStore();
    }

    static String alertText() {
        return current() instanceof Alert ? ((Alert) current()).getString() : null;
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, long millis, Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            // The check runs once more before the deadline fails, so a check that is true by then
            // passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + current());
            }
            Thread.sleep(20);
        }
    }
}
