/*
 * A seven-row list shows one checkbox icon per option. Selecting a row changes the matching Game
 * flag or opens another screen, and refresh then redraws every row from the current state. Rows 0,
 * 4 and 6 are refused while a game is running. The back command saves settings and returns to the
 * previous list. When row 6 is ticked, it instead deletes the store, switches every setting off,
 * saves, and shows the splash.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

// options menu — toggle SFX, vibration, backlight, difficulty
public final class OptionsMenu extends List implements CommandListener {

    private static Game game;
    private static List previousList;
    /**
     * Seven placeholder entries create rows 0 to 6 up front, because refresh replaces rows with
     * set, which needs the rows to exist already.
     */
    private static String[] choiceLabels = {" ", " ", " ", " ", " ", " ", " "};

    private static boolean pendingSave = false;
    private static Command saveCommand;

    private static Image uncheckedIcon;
    private static Image checkedIcon;
    private static Image partialIcon;

    private Display display;

    public OptionsMenu(Game g, List prev) {
        super(Labels.get(4), List.IMPLICIT, choiceLabels, null);
        init(g, prev);
    }

    private final void init(Game g, List prev) {
        game = g;
        previousList = prev;
        display = Display.getDisplay(g);

        try {
            uncheckedIcon = Image.createImage("/checkbox_0.png");
            checkedIcon = Image.createImage("/checkbox_1.png");
            partialIcon = Image.createImage("/checkbox_2.png");
        } catch (Exception e) {
            append("Error: " + e.getMessage(), null);
            System.err.println("Error: " + e.getMessage());
        }

        refresh();
        saveCommand = new Command(Labels.get(19), Command.BACK, 2);
        addCommand(saveCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd.equals(List.SELECT_COMMAND)) {
            switch (getSelectedIndex()) {
                case 4: {
                    if (game.warnIfPlaying(this)) {
                        return;
                    }
                    // Difficulty cycles 0, 1, 2 and back to 0.
                    Game.difficulty++;
                    if (Game.difficulty > 2) {
                        Game.difficulty = 0;
                    }
                    break;
                }
                case 3: {
                    Game.backlightEnabled = !Game.backlightEnabled;
                    break;
                }
                case 2: {
                    Game.vibrationEnabled = !Game.vibrationEnabled;
                    break;
                }
                case 1: {
                    Game.sfxEnabled = !Game.sfxEnabled;
                    break;
                }
                case 0: {
                    if (game.warnIfPlaying(this)) {
                        return;
                    }
                    // The ad form must reload before it is shown; if it fails, error alert 70
                    // appears and the list stays current.
                    if (!Game.adForm.reload()) {
                        game.showAlert(70, this, AlertType.ERROR);
                        return;
                    }
                    display.setCurrent(Game.adForm);
                    break;
                }
                case 5: {
                    Game.contestEnabled = !Game.contestEnabled;
                    // Turning the contest on opens the settings form with this list as its return
                    // screen; turning it off only clears the flag.
                    if (Game.contestEnabled) {
                        Game.settingsForm.rebuild(this);
                        display.setCurrent(Game.settingsForm);
                    }
                    break;
                }
                case 6: {
                    if (game.warnIfPlaying(this)) {
                        return;
                    }
                    // This only marks a pending store wipe; nothing is deleted until the back
                    // command.
                    pendingSave = !pendingSave;
                    break;
                }
            }
            refresh();
        } else if (cmd.equals(saveCommand)) {
            if (pendingSave) {
                // The store is deleted first, then settings are switched off and written back, so
                // the new store holds the reset values.
                AdStore.deleteStore();
                game.resetSettings();
                AdStore.saveSettings();
                pendingSave = false;
                Game.gameScreen.showSplash();
                display.setCurrent(Game.gameScreen);
            } else {
                AdStore.saveSettings();
                display.setCurrent(previousList);
            }
        }
    }

    public final void refresh() {
        setRow(0, 34, Game.selectedSlot != -1);
        setRow(1, 15, Game.sfxEnabled);
        setRow(2, 17, Game.vibrationEnabled);
        setRow(3, 52, Game.backlightEnabled);

        // Difficulty has three states: 0 shows unchecked, 1 checked and 2 the partial icon.
        Image icon = pickIcon(Game.difficulty == 1);
        icon = (Game.difficulty == 2) ? partialIcon : icon;
        set(4, " " + Labels.get(18), icon);

        setRow(5, 84, Game.contestEnabled);
        setRow(6, 46, pendingSave);
    }

    private final void setRow(int row, int labelId, boolean flag) {
        set(row, " " + Labels.get(labelId), pickIcon(flag));
    }

    private final Image pickIcon(boolean flag) {
        return flag ? checkedIcon : uncheckedIcon;
    }
}
