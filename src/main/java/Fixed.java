/*
 * Provides arithmetic on ints that hold a whole part in the upper 16 bits and a fraction in the
 * lower 16, so 1.0 is 0x10000. Multiplication and division go through long values to keep the
 * intermediate bits. Sine takes fixed-point degrees and interpolates a ten-entry table, and sqrt
 * works on the raw value before rescaling.
 */
import java.util.Random;

// Fixed.java implements a few math functions for use with 16.16 fixed-point signed integer numbers

public final class Fixed {

	private Fixed() { }

	/**
	 * This equals 32767 << 16, which is 0x7FFF0000.
	 */
	public static final int MAX_FIXED = toFixed( 32767 );

	public static final int toFixed( int val ) {
		if ( val <= 32767 )
			return val << 16;
		throw new RuntimeException( "INT OFLO!" );
	}

	public static final int fromParts( int a, int b ) {

		if ( a == 0 ) {

			// With a zero whole part, b carries the sign. For example, b = -2500 gives -2500 *
			// 65536 / 10000 = -16384, which is -0.25.
			if ( b <= 9999 && b >= -9999 )
				return b * 0x10000 / 10000;
			throw new RuntimeException( "FRAC OFLO!" );
		}

		if ( b > 9999 || b < 0 ) { /* overflow */
			throw new RuntimeException( "FRAC OFLO!" );
		}

		// b gives four decimal digits of fraction. fromParts(1, 5000) = 65536 + 32768 = 98304,
		// which is 1.5. A negative a subtracts the fraction, so fromParts(-1, 5000) gives -1.5.
		if ( a >= 0 ) {

			if ( a <= 32767 )
				return ( a << 16 ) + ( b << 16 ) / 10000;
			else {
				throw new RuntimeException( "INT OFLO!" );
			}

		} else {

			if ( a >= -32767 )
				return ( a << 16 ) - ( b << 16 ) / 10000;
			else {
				throw new RuntimeException( "INT OFLO!" );
			}
		}
	}

	public static final int toInt( int val ) {
		return val >> 16;
	}

	public static final int fracBits( int val ) {
		return ( val & 0x0000FFFF );
	}

	public static final int intPart( int val ) {
		return ( val & 0xFFFF0000 );
	}

	public static final int mul( int a, int b ) {
		// For example, 2.0 * 1.5 becomes 131072 * 98304 >> 16 = 196608, which is 3.0.
		return ( int ) ( ( ( long ) a * b ) >> 16L );
	}

	public static final int div( int a, int b ) {
		// For example, 3.0 / 2.0 becomes (196608 << 16) / 131072 = 98304, which is 1.5. A zero b
		// throws ArithmeticException.
		return ( int ) ( (( long ) a << 16L ) / b );
	}

	public static final int mod( int a, int b ) {
		return ( a % b );
	}

	public static final int abs( int x ) {
		return x >= 0 ? x : -x;
	}

	private static final int[] SIN_TABLE = { 0, 11377, 22413, 32768, 42126, 50200, 56754, 61584, 64539, 0x00010000 };

	public static final int sin( int x ) {

		x = mod( x, toFixed( 360 ) );

		int sign = 1;

		if ( x < 0 ) {
			sign = -1;
			x = -x;
		}

		// The angle is folded into 0 to 90 degrees with a sign, and the exact 0 and 90 cases are
		// returned directly.
		if ( x > toFixed( 180 ) ) {
			x = toFixed( 360 ) - x;
			sign = -sign;
		}

		int x0 = abs( x );

		if ( x0 > toFixed( 90 ) )
			x0 = toFixed( 180 ) - x0;

		if ( x0 == toFixed( 90 ) )
			return 0x00010000 * sign;
		if ( x0 == 0 )
			return 0;

		int a, b, ia;
		// The angle divided by the table length gives the index and the interpolation weight. For
		// 45.0, x0 / 10 is 4.5, which gives index 4 and weight 0.5. Since x0 is below 90 here, the
		// index stays at 8 or less, so ia + 1 is always inside the table.
		int delta = x0 / SIN_TABLE.length;

		ia = toInt( x0 / SIN_TABLE.length );
		a = SIN_TABLE[ ia ];
		b = SIN_TABLE[ ia + 1 ];

		return ( a + mul( b - a, fracBits( delta ) ) ) * sign;
	}

	// rounds to the nearest whole value
	public static final int round( int x ) {
		// Adding 0.5 before clearing the fraction turns 2.5 into 3.0, 2.25 into 2.0 and -2.5 into
		// -2.0.
		return intPart( x + 0x00008000 );
	}

	private static Random random = new Random();

	public static final int nextRandom() {
		// Keeping only the low 16 bits gives a fixed-point value in the range 0 up to but not
		// including 1.0.
		return random.nextInt() & 0xFFFF;
	}

	public static final int sqrt( int x ) {
		int sum1 = x, sum0;

		if ( x < 0 )
			throw new RuntimeException( "NEG SQRT!" );

		if ( x == 0 )
			sum1 = x;
		else {

			// Newton steps on the raw value stop once the estimate no longer decreases. Because
			// sqrt(v * 65536) = sqrt(v) * 256, the shift by 8 restores the scale. For example, 4.0
			// is 262144, whose root 512 becomes 131072, which is 2.0.
			do {
				sum0 = sum1;
			} while ( ( sum1 = ( ( sum1 + ( x / sum0 ) ) >> 1 ) ) < sum0 && sum1 > 0 );
		}
		return sum1 << 8;
	}
}
