/*
 * A form shows two label lines and the four shared text fields from Game, for the player name and
 * the contest entry. The apply command validates the fields, saves settings and stores the current
 * race result. It then either returns to the screen given to rebuild or, in one case, sends the
 * game canvas back to its menu.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// settings form for user profile and contest entry
public final class SettingsForm extends Form implements CommandListener {

    private Game game;
    private Displayable returnScreen;
    Command applyCommand;
    private Display display;

    public SettingsForm(Game g, Displayable prev) {
        super(Labels.get(2));
        game = g;
        display = Display.getDisplay(g);
        applyCommand = new Command(Labels.get(19), Command.SCREEN, 2);
        addCommand(applyCommand);
        setCommandListener(this);
        rebuild(prev);
    }

    public final void rebuild(Displayable prev) {
        returnScreen = prev;

        // A MIDP Item can belong to only one container, and these shared fields are appended again
        // on each call, so the form is emptied first.
        while (size() > 0) {
            delete(0);
        }

        append(Labels.get(89));
        append(Labels.get(93));
        append(Game.nameField);
        append(Game.contestNameField);
        append(Game.codeField);
        append(Game.numberField);
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (!cmd.equals(applyCommand)) {
            return;
        }

        if (!game.validateSettings()) {
            game.showAlert(92, this, AlertType.ERROR);
            return;
        }

        if (Game.contestEnabled && !game.isNameValid()) {
            game.showAlert(88, this, AlertType.ERROR);
            return;
        }

        AdStore.saveSettings();
        game.addScore();

        // isEmpty runs after addScore has already stored the entry.
        if (Game.inGameMenu && Game.contestEnabled && game.isEmpty()) {
            Game.gameScreen.exitToMenu(false);
            display.setCurrent(Game.gameScreen);
            return;
        }

        Game.mainMenu.rebuild();
        display.setCurrent(returnScreen);
    }
}
