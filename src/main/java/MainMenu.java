/*
 * A single list serves as both the main menu and the in-game menu, and rebuild picks its entries
 * from Game.inGameMenu, the busy flag and Game.extraEnabled. A selection is dispatched by matching
 * the chosen entry's text against the label strings. Each branch prepares its target screen before
 * making it current. The exit command goes to the welcome view on the game canvas, and a second
 * command carried by an alert brings control back here.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MainMenu extends List implements CommandListener {

    /**
     * These are static, so every instance shares the game and commands set by the last
     * constructor.
     */
    private static Game game = null;
    private static Command exitCommand;
    private static Command okCommand;

    public MainMenu(Game g) {
        super("", List.IMPLICIT);
        game = g;
        setCommandListener(this);
        exitCommand = new Command(Labels.get(9), Command.EXIT, 2);
        // okCommand is only attached to the "Get Updates" alert; rebuild removes it from the list
        // every time.
        okCommand = new Command("", Command.BACK, 2);
        rebuild();
    }

    public final void rebuild() {
        // Entries are rebuilt from scratch, so repeated calls never duplicate items.
        while (size() > 0) {
            delete(0);
        }

        removeCommand(okCommand);
        addCommand(exitCommand);

        if (game.getBusy()) {
            insert(0, Labels.get(10), null);
            setSelectedIndex(0, true);
        }

        if (Game.inGameMenu) {
            setTitle(Labels.get(8));
            append(Labels.get(23), null);
            append(Labels.get(5), null);
            append(Labels.get(1), null);
        } else {
            setTitle(Labels.get(1));
            append(Labels.get(13), null);
            append(Labels.get(12), null);
            append("Get Updates", null);
            append(Labels.get(4), null);
            // The label 61 entry appears only with extras enabled and shifts the later entries
            // down by one. Dispatch matches text, not position, so it is unaffected.
            if (Game.extraEnabled) {
                append(Labels.get(61), null);
            }
            append(Labels.get(5), null);
            append(Labels.get(6), null);
            append(Labels.get(7), null);
        }
    }

    public final void commandAction(Command cmd, Displayable disp) {
        System.out.println(cmd);

        if (cmd.equals(exitCommand)) {
            Game.gameScreen.showWelcome();
            Display.getDisplay(game).setCurrent(Game.gameScreen);
            return;
        }

        if (cmd.equals(okCommand)) {
            rebuild();
            // okCommand comes from the alert, so disp is the alert here, and the list is made
            // current again.
            if (disp instanceof Alert) {
                Display.getDisplay(game).setCurrent(this);
            }
            return;
        }

        if (cmd.equals(List.SELECT_COMMAND)) {
            // Dispatch keys on the entry text, so each label must stay distinct, and the "Get
            // Updates" literal must match the one appended in rebuild.
            String selected = getString(getSelectedIndex());

            if (selected.equals(Labels.get(10))) {
                Game.gameScreen.loadRiderImage();
                Display.getDisplay(game).setCurrent(Game.gameScreen);
            } else if (selected.equals(Labels.get(4))) {
                Game.optionsMenu.refresh();
                Display.getDisplay(game).setCurrent(Game.optionsMenu);
            } else if (selected.equals(Labels.get(5))) {
                Game.infoForm.showRanking();
                Display.getDisplay(game).setCurrent(Game.infoForm);
            } else if (selected.equals(Labels.get(6))) {
                Game.infoForm.showHelp();
                Display.getDisplay(game).setCurrent(Game.infoForm);
            } else if (selected.equals(Labels.get(7))) {
                Game.infoForm.showAbout();
                Display.getDisplay(game).setCurrent(Game.infoForm);
            } else if (selected.equals(Labels.get(61))) {
                Game.infoForm.showExtras();
                Display.getDisplay(game).setCurrent(Game.infoForm);
            } else if (selected.equals(Labels.get(1))) {
                // Label 1 is the in-game menu's way back: it clears the flag and rebuilds this
                // same list as the main menu.
                Game.inGameMenu = false;
                rebuild();
            } else if (selected.equals(Labels.get(23))) {
                // Label 23 restarts the current game type, while labels 12 and 13 start types 1
                // and 0.
                Display.getDisplay(game).setCurrent(Game.gameScreen);
                Game.gameScreen.startLevel(Game.gameType);
            } else if (selected.equals(Labels.get(12))) {
                Display.getDisplay(game).setCurrent(Game.gameScreen);
                Game.gameScreen.startLevel(1);
            } else if (selected.equals(Labels.get(13))) {
                Display.getDisplay(game).setCurrent(Game.gameScreen);
                Game.gameScreen.startLevel(0);
            } else if (selected.equals("Get Updates")) {
                // Updates run only once the contest is entered; otherwise an alert explains how,
                // and its okCommand returns here through this listener.
                if (Game.contestEnabled) {
                    Display.getDisplay(game).setCurrent(Game.gameScreen);
                    Game.gameScreen.startUpdates(0);
                    Game.gameScreen.startThread();
                } else {
                    Alert alert = new Alert("");
                    alert.setString("You must first enter contest. Enter 'settings' and select 'enter contest'");
                    alert.addCommand(okCommand);
                    alert.setCommandListener(this);
                    Display.getDisplay(game).setCurrent(alert);
                }
            }
        }
    }
}
