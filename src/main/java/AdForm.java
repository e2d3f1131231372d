/*
 * Builds a form listing three selectable choices, each with an image tile, a text line and its own
 * command, under a logo tile and a caption. The tiles come from one image strip in store slot 9.
 * reload empties the form and then loadImages refills it. Picking a choice stores its index in
 * Game.selectedSlot, shows an alert with that tile, refreshes the previous menu and returns to it.
 * The game, menu, images and commands are static, so every instance shares them and each
 * construction overwrites them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

public final class AdForm extends Form implements CommandListener {

	private static Image[] images = new Image[ 4 ];
	private static Command[] imageCommands = new Command[ 3 ];

	private static Game game;
	private static List list;
	private static Command backCommand;

	public AdForm( Game m, List prevMenu ) {
		super( Labels.get( 34 ) );
		init( m, prevMenu );
	}

	private final void init( Game m, List prevMenu ) {

		game = m;
		list = prevMenu;

		backCommand = new Command( "", Command.CANCEL, 2 );
		addCommand( backCommand );

		this.setCommandListener( this );
	}

	public final void commandAction( Command c, Displayable scr ) {

		Alert a;

		// Command i maps to name string 55 + i and to tile i + 1, because tile 0 is the logo.
		for ( int i = 0; i < 3; i++ ) {
			if ( c.equals( imageCommands[ i ] ) ) {
				Game.selectedSlot = i;
				String adStr = AdStore.readString( 55 + i );
				a = new Alert( "", adStr + "! " + Labels.get( 35 ), images[ i + 1 ], null );
				( ( OptionsMenu ) list ).refresh();
				Display.getDisplay( game ).setCurrent( a, list );
				// The form is emptied after leaving it, so reload must run before it is shown
				// again.
				clearForm();
				return;
			}
		}

		if ( c.equals( backCommand ) ) {
			Display.getDisplay( game ).setCurrent( list );
			clearForm();
			return;
		}
	}

	public final boolean reload() {
		clearForm();
		System.gc();
		return loadImages();
	}

	private final void clearForm() {
		while ( size() != 0 )
			delete( 0 );
		// Dropping the tile references lets the following gc reclaim them.
		for ( int i = 0; i < 4; i++ )
			images[ i ] = null;
		for ( int i = 1; i < 4; i++ )
			if ( imageCommands[ i - 1 ] != null ) // MicroEmulator throws on null, where MIDP does nothing
				removeCommand( imageCommands[ i - 1 ] );
		System.gc();
	}

	private final boolean loadImages() {

		Image image = AdStore.loadImage( 9 );

		// These flags are checked only after loadImage, which sets Game.dirty itself when the
		// stored slot is missing or unreadable. In either case the form stays empty and false is
		// returned.
		if ( Game.networkFailed || Game.dirty ) {
			clearForm();
			return false;
		}

		if ( image != null ) {

			// cut the image strip into four equally wide tiles
			int tileWidth = image.getWidth() / 4;
			int tileHeight = image.getHeight();

			for ( int i = 0; i < 4; i++ ) {

				// An image 16 pixels wide or narrower is not cut, and the whole image is reused as
				// every tile.
				if ( image.getWidth() > 16 ) {

					Image i2;
					DirectGraphics g2;

					i2 = DirectUtils.createImage( tileWidth, tileHeight, 0 );
					g2 = DirectUtils.getDirectGraphics( i2.getGraphics() );

					g2.drawImage( image, -i * tileWidth, 0, Graphics.LEFT | Graphics.TOP, 0 );

					// Copies the mutable drawing buffer into an immutable image for use in
					// ImageItems.
					images[ i ] = Image.createImage( i2 );
					System.gc();
				} else
					images[ i ] = image;
			}

			System.gc();
		}

		append( new ImageItem( "", images[ 0 ], ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "logo" ) );

		String str;

		str = AdStore.readString( 30 );
		append( str );
		append( "\n\n\n" );

		for ( int i = 1; i < 4; i++ ) {

			append( new ImageItem( null, images[ i ], ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null ) );

			// Names come from string slots 55 to 57 and descriptions from slots 35, 40 and 45,
			// five apart. The name is kept in str for the command label.
			append( ( str = AdStore.readString( 55 + ( i - 1 ) ) ) + ": " + AdStore.readString( 35 + ( i - 1 ) * 5 ) + "\n\n\n" );

			// Priorities 11 to 13 keep the three commands in choice order.
			imageCommands[ i - 1 ] = new Command( Labels.get( 36 ) + " " + str, Command.SCREEN, 10 + i );
			addCommand( imageCommands[ i - 1 ] );
		}

		System.gc();

		return true;
	}
}
