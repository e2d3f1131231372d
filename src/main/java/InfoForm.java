/*
 * Reuses one form for the about, help, extras and ranking screens. Each show method first calls
 * resetForm, which empties the form, removes the optional commands and sets the title, and then
 * fills in content. Back returns to a canvas saved by showPanel, otherwise to the menu list.
 * Clearing scores needs the clear command twice in a row: the first press shows a warning and any
 * other command cancels it. All state is static and shared.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class InfoForm extends Form implements CommandListener {

	private static RiderCanvas previous = null;

	private static Game game;
	private static List list;
	private static Command cancelCommand;
	private static Command playAgainCommand;
	private static Command clearCommand;
	private static Command submitCommand;
	private static Command submitTimeCommand;

	private static boolean clearPending = false;
	private static Display display;

	public InfoForm( Game m, List prevMenu ) {
		super( "" );
		init( m, prevMenu );
	}

	private final void init( Game m, List prevMenu ) {

		game = m;
		list = prevMenu;

		display = Display.getDisplay( game );

		// Only the back command stays permanently. The others are added per screen by showRanking.
		cancelCommand = new Command( "", Command.BACK, 2 );
		playAgainCommand = new Command( Labels.get( 23 ), Command.SCREEN, 3 );
		clearCommand = new Command( Labels.get( 20 ), Command.SCREEN, 4 );
		submitCommand = new Command( Labels.get( 21 ), Command.SCREEN, 5 );
		submitTimeCommand = new Command( Labels.get( 77 ), Command.SCREEN, 5 );

		this.addCommand( cancelCommand );

		this.setCommandListener( this );
	}

	private final void resetForm( int titleLabelId ) {

		while ( size() != 0 )
			delete( 0 );

		// Under MIDP, removing a command that is not on the form does nothing, so this is safe to
		// call on any screen.
		removeCommand( playAgainCommand );
		removeCommand( clearCommand );
		removeCommand( submitCommand );
		removeCommand( submitTimeCommand );

		setTitle( Labels.get( titleLabelId ) );
	}

	public final void showAbout() {
		resetForm( 7 );
		append( game.getAppProperty( "MIDlet-Name" ) + "\nVersion " + game.getAppProperty( "MIDlet-Version" ) + "\n" );
		append( Labels.get( 24 ) );
	}

	public final void showHelp() {
		resetForm( 6 );
		append( Labels.get( 25 ) );
	}

	public final void showPanel( RiderCanvas c ) {
		// Saving the canvas makes back return to it instead of to the list.
		previous = c;
		showHelp();
	}

	public final void showExtras() {
		resetForm( 61 );
		append( AdStore.readString( 0 ) );
		// The extras flag is cleared and saved before the main menu is rebuilt, so the rebuilt
		// menu sees the new value.
		Game.extraEnabled = false;
		AdStore.saveSettings();
		Game.mainMenu.rebuild();
	}

	public final void showRanking() {

		resetForm( 5 );

		if ( Game.inGameMenu )
			addCommand( playAgainCommand );

		addCommand( clearCommand );

		// Submitting needs contest mode and a valid name, and game type 0 or 1 chooses which
		// submit command is offered.
		if ( Game.contestEnabled && game.isNameValid() ) {

			if ( Game.gameType == 0 )
				addCommand( submitCommand );
			else if ( Game.gameType == 1 )
				addCommand( submitTimeCommand );
		}

		boolean showPoints = false;
		int offset;

		for ( int xc = 0; xc < 2; xc++ ) {

			// Entries 0 to 4 hold points and entries 5 to 9 hold times. With game type 0 the
			// points block comes first, and with game type 1 the times block comes first.
			showPoints = xc == 0 && Game.gameType == 0 || xc == 1 && Game.gameType == 1;
			offset = showPoints ? 0 : 5;

			append( Labels.get( showPoints ? 53 : 54 ) );
			append( "\n" );

			for ( int i = 0; i < 5; i++ ) {

				int itemIndex = i + offset;
				// The low two bits choose one of the difficulty labels starting at 72.
				int difficulty = Game.difficulties[ itemIndex ] & 3;

				String digits = null;
				String scoreStr = null;
				int scoreInt;

				// A zero score ends the block, because filled entries come before empty ones.
				if ( ( scoreInt = Game.scores[ itemIndex ] ) == 0 )
					break;

				if ( showPoints )  {
	
					digits = String.valueOf( scoreInt );
	
					int len = digits.length();
	
					// right-align the score to five digits
					scoreStr = "        ".substring( 0, ( 5 - len ) * 2 ) + digits;
				} else scoreStr = Game.gameScreen.formatSeconds( scoreInt );
	
				append( new StringItem( null, "\n" + scoreStr + "  " + Game.nameSlots[ itemIndex ] ) );
				append( new StringItem( null, "\n   (" + Labels.get( 72 + difficulty ) + ")" ) );
			}
			append( "\n\n\n" );

		}

	}

	public final void commandAction( Command c, Displayable scr ) {

		if ( c.equals( clearCommand ) ) {
			if ( clearPending ) {
				game.clearScores();
				showRanking();
			} else {
				// The first press only warns and arms the flag, so the next press clears the
				// scores.
				game.showMessage( 59, this );
				clearPending = true;
			}
			return;
		}

		// Any other command cancels a pending clear.
		clearPending = false;

		if ( c.equals( submitCommand ) || c.equals( submitTimeCommand ) ) {

			if ( game.warnIfPlaying( this ) )
				return;

			Game.gameScreen.startScorePost( true );
			display.setCurrent( Game.gameScreen );
			// The form is emptied once the game screen is showing, which frees its items.
			resetForm( 0 );
		} else if ( c.equals( playAgainCommand ) ) {
			display.setCurrent( Game.gameScreen );
			resetForm( 0 );
			// The level starts after the game screen is made current.
			Game.gameScreen.startLevel( Game.gameType );
		} else if ( c.equals( cancelCommand ) ) {

			if ( previous == null ) {
				display.setCurrent( list );
				resetForm( 0 );
			} else {
				display.setCurrent( previous );
				previous = null;
				resetForm( 0 );
			}
		}
	}
}
