/**
 * Decodes a 4-byte tile record at offset i. Time is byte 0 / 100 as fixed-point, so 150 gives 1.5.
 * Curve comes from byte 1 bits 2-3, where 3 means -1. Slope is signed byte 2, and jump is byte 3
 * unchanged.
 */
public final class TileData {

	public int time;
	public int slope;
	public int curve;
	public byte banner; // bits 4 - 5
	public byte bonus; // bits 6 - 7
	public byte jump;

	public TileData( byte[] data, int i ) {

		int tmp;

		time = Fixed.toFixed( data[ i + 0 ] & 0xFF ) / 100;

		curve = ( ( tmp = ( data[ i + 1 ] & 0xFF ) ) & 0x0C ) >> 2;
		curve = curve == 3 ? -1 : curve;
		curve = Fixed.toFixed( curve );

		banner = ( byte ) ( ( tmp & 0x30 ) >> 4 );
		bonus = ( byte ) ( ( tmp & 0xC0 ) >> 6 );

		slope = Fixed.toFixed( data[ i + 2 ] );

		jump = data[ i + 3 ];
	}
}
