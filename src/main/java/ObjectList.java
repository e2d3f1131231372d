/*
 * Keeps sprites in a Vector in the order they are drawn and paints only those overlapping a screen
 * rectangle. The rectangle is given in pixels and stored as fixed-point bounds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ObjectList {

	private Vector items;
	private int width;
	private int height;

	public ObjectList( int w, int h ) {
		width = Fixed.toFixed( w );
		height = Fixed.toFixed( h );
		items = new Vector();
	}

	public final int addItem( Sprite s ) {
		items.addElement( s );
		// Returns the new size, which is the added sprite's index plus one.
		return items.size();
	}

	public final int indexOf( Sprite s ) {
		for ( int i = 0; i < items.size(); i++ )
			if ( s.equals( items.elementAt( i ) ) )
				return i;
		return -1;
	}

	public final Sprite getItem( int i ) {
		return ( Sprite ) items.elementAt( i );
	}

	public final void removeItem( Sprite s ) {
		// Only removal by sprite locks the vector, so that finding the index and removing it
		// happen together.
		synchronized ( items ) {
			int i;
			if ( ( i = indexOf( s ) ) != -1 )
				removeItemAt( i );
		}
	}

	public final void removeItemAt( int i ) {
		items.removeElementAt( i );
	}

	public final int size() {
		return items.size();
	}

	public final void draw( Graphics g ) {

		for ( int i = 0; i < items.size(); i++ ) {
			Sprite s;
			// Sprite x and y are fixed-point values compared with the fixed bounds for the right
			// and bottom edges. The left and top test uses whole pixels, so a sprite at x = -10.0
			// that is 16 wide reaches 6 and is drawn.
			if ( ( s = ( Sprite ) items.elementAt( i ) ).visible && s.x < width && s.y < height ) {
				if ( Fixed.toInt( s.x ) + s.width > 0 && Fixed.toInt( s.y ) + s.height > 0 )
					s.paint( g );
			}
		}
	}

	public final void clear() {
		while ( items.size() != 0 )
			removeItemAt( 0 );
		System.gc();
	}
}
