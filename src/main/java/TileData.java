public final class TileData {

	public int column;
	public int row;
	public int rotation;
	public byte mirrorX; // bits 4 - 5
	public byte mirrorY; // bits 6 - 7
	public byte frame;

	public TileData( byte[] data, int i ) {

		int tmp;

		column = Fixed.toFixed( data[ i + 0 ] & 0xFF ) / 100;

		rotation = ( ( tmp = ( data[ i + 1 ] & 0xFF ) ) & 0x0C ) >> 2;
		rotation = rotation == 3 ? -1 : rotation;
		rotation = Fixed.toFixed( rotation );

		mirrorX = ( byte ) ( ( tmp & 0x30 ) >> 4 );
		mirrorY = ( byte ) ( ( tmp & 0xC0 ) >> 6 );

		row = Fixed.toFixed( data[ i + 2 ] );

		frame = data[ i + 3 ];
	}
}
