/*
 * Holds the game's shared state in static fields and builds every screen once, so the other
 * screens read and change settings, score tables and text fields through Game directly. startApp
 * checks the store through AdStore and recreates it if that check fails, loads settings and
 * scores, then shows the splash on the game canvas. Each score table keeps five ranked entries per
 * game kind in five parallel arrays. countScores finds where the current race result ranks,
 * addScore inserts it there and saves, and the rank text comes from the same count.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// MIDlet entry point, manages screens and game state
public class Game extends MIDlet {

    // top-level screens
    public static MainMenu mainMenu;
    public static OptionsMenu optionsMenu;
    public static InfoForm infoForm;
    public static RiderCanvas gameScreen;
    public static AdForm adForm;
    public static SettingsForm settingsForm;

    // settings flags
    public static boolean sfxEnabled = true;
    public static boolean hintsEnabled = true;
    public static boolean vibrationEnabled = true;
    public static boolean backlightEnabled = true;
    public static boolean extraEnabled = false;
    public static boolean contestEnabled = false;

    // misc
    public static int difficulty = 0;
    public static int gameType = 0;
    public static int selectedSlot = -1;
    public static TextField nameField = null;
    public static TextField contestNameField = null;
    public static TextField codeField = null;
    public static TextField numberField = null;
    public static boolean dirty = false;
    public static int racePoints = 0;
    public static int raceTime = 0;

    // score tables: entries 0-4 for game type 0, entries 5-9 for the other types
    public static String[] nameSlots = new String[10]; // name per slot
    public static int[] scores = new int[10]; // score per slot
    public static int[] sourceIds = new int[10];
    public static long[] timestamps = new long[10]; // save time
    public static byte[] difficulties = new byte[10]; // difficulty per slot

    // game state
    public static String postReply;
    public static boolean networkFailed = false;
    public static boolean storeFailed = false;
    public static boolean contestValid = false;

    private static Display display;
    /**
     * MainMenu.rebuild reads this; when it is true, the label 10 entry is put first and
     * preselected.
     */
    private static boolean busy = false;
    public static boolean inGameMenu = false;

    // constructor
    public Game() {
        display = Display.getDisplay(this);

        // The text fields must exist before the screens, because the SettingsForm constructor
        // appends them to its form.
        nameField = new TextField(Labels.get(22), Labels.get(32), 15, TextField.ANY);
        contestNameField = new TextField(Labels.get(85), "", 25, TextField.ANY);
        codeField = new TextField(Labels.get(90), "", 3, TextField.NUMERIC);
        numberField = new TextField(Labels.get(91), "1", 3, TextField.NUMERIC);

        // mainMenu is built first because the info, settings and options screens take it as their
        // return screen; the ad form then takes optionsMenu.
        mainMenu = new MainMenu(this);
        gameScreen = new RiderCanvas(this);
        infoForm = new InfoForm(this, mainMenu);
        settingsForm = new SettingsForm(this, mainMenu);
        optionsMenu = new OptionsMenu(this, mainMenu);
        adForm = new AdForm(this, optionsMenu);
    }

    // MIDlet lifecycle
    protected final void startApp() throws MIDletStateChangeException {
        // A store that fails verification is recreated and filled with the current default flags,
        // so the loads below have settings to read.
        if (!AdStore.verifyStore()) {
            AdStore.createStore();
            AdStore.saveSettings();
        }
        AdStore.loadSettings();
        AdStore.loadScoreTable();
        gameScreen.showSplash();
        display.setCurrent(gameScreen);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final void quit() {
        notifyDestroyed();
    }

    public final boolean getBusy() {
        return busy;
    }

    public final void setBusy(boolean flag) {
        busy = flag;
    }

    // switch all settings off and clear the game flags
    public final void resetSettings() {
        sfxEnabled = false;
        hintsEnabled = false;
        vibrationEnabled = false;
        backlightEnabled = false;
        extraEnabled = false;
        contestEnabled = false;
        difficulty = 0;
        gameType = 0;
        selectedSlot = -1;
        nameField.setString(Labels.get(32));
        networkFailed = false;
        storeFailed = false;
        inGameMenu = false;
    }

    public final boolean hasRoom() {
        // True while fewer than five stored entries beat the current result, meaning the result
        // still earns a place.
        return 5 != countScores();
    }

    /**
     * True when no stored entry beats the current result, which includes an empty table.
     */
    public final boolean isEmpty() {
        return 0 == countScores();
    }

    public final void addScore() {
        int count = countScores();

        // count is the insert position; a count of 5 means the result does not place and nothing
        // is stored.
        if (5 != count) {
            int base = (0 == gameType) ? 0 : 5;
            int i;

            // Shifts the entries below the insert position down one place and drops the fifth.
            // Example, type 0 with scores 900, 700, 300, 0, 0 and racePoints 500: count is 2,
            // place 4 takes 3 and place 3 takes 2, and the loop ends with i equal to count.
            for (i = 4; i > count; i--) {
                scores[i + base] = scores[i + base - 1];
                nameSlots[i + base] = nameSlots[i + base - 1];
                sourceIds[i + base] = sourceIds[i + base - 1];
                timestamps[i + base] = timestamps[i + base - 1];
                difficulties[i + base] = difficulties[i + base - 1];
            }

            nameSlots[i + base] = nameField.getString();
            scores[i + base] = ((0 == gameType) ? racePoints : raceTime);
            sourceIds[i + base] = AdStore.readCounter();
            timestamps[i + base] = System.currentTimeMillis();
            difficulties[i + base] = (byte) difficulty;

            AdStore.saveScoreTable();
        }
    }

    public final int countScores() {
        int count;

        // Counts the leading entries that beat the result: a nonzero score strictly above
        // racePoints for type 0, otherwise a nonzero time strictly below raceTime. A zero marks an
        // empty place and stops the count. A tie also stops it, so a tied result ranks ahead of
        // the older entry.
        if (0 == gameType) {
            for (count = 0; count < 5 && 0 != scores[count] && scores[count] > racePoints; ++count) {
                // no-op
            }
        } else {
            for (count = 0; count < 5 && 0 != scores[count + 5] && scores[count + 5] < raceTime; ++count) {
                // no-op
            }
        }

        return count;
    }

    public final void clearScores() {
        for (int i = 0; i < 10; i++) {
            scores[i] = 0;
            nameSlots[i] = "";
            sourceIds[i] = 0;
            timestamps[i] = 0;
            difficulties[i] = 0;
        }
        AdStore.saveScoreTable();
    }

    public final String getRankText() {
        int count = countScores();
        // The rank is one past the number of better entries, so a count of 2 gives "#3"; a count
        // of 5 shows label 40 instead.
        return (5 != count) ? rankLabel(count + 1) : Labels.get(40);
    }

    public final String rankLabel(int rank) {
        StringBuffer buf = new StringBuffer();
        buf.append('#');
        buf.append(rank);
        buf.append(Labels.get((0 == gameType) ? 56 : 57));
        return buf.toString();
    }

    // popup helpers
    public final void showMessage(int textId, Displayable next) {
        showAlert(textId, next, AlertType.INFO);
    }

    public final void showAlert(int textId, Displayable next, AlertType alertType) {
        Alert alert = new Alert(null, Labels.get(textId), null, alertType);
        display.setCurrent(alert, next);
    }

    public final boolean isPlaying() {
        return gameScreen.isActive();
    }

    public final boolean warnIfPlaying(Displayable next) {
        // While the game canvas reports itself active, message 47 is shown before returning to
        // next, and the caller is told to stop.
        if (isPlaying()) {
            showMessage(47, next);
            return true;
        }
        return false;
    }

    public final boolean validateSettings() {
        // Valid when the code field holds anything, or else when the number field holds a value
        // other than 0 or 1. For example, an empty code with number "1" fails and "5" passes. The
        // result is also kept in contestValid.
        contestValid = false;
        String s = codeField.getString();
        if (0 != s.length()) {
            contestValid = true;
        } else {
            s = numberField.getString();
            if (0 != s.length() && 0 != Integer.parseInt(s) && 1 != Integer.parseInt(s)) {
                contestValid = true;
            }
        }
        return contestValid;
    }

    public final boolean isNameValid() {
        String name = contestNameField.getString();
        return name.length() >= 3;
    }
}
