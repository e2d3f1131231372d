/*
 * Persists game data in the "dhmbDB" record store, which holds 13 records. Record 1 holds
 * settings, 2 the player name, 3 the player id, 4 the contest name and 5 the score table.
 * Downloaded ad data is stored under its slot number, and record 13 holds a 1440-byte table of
 * 24-byte strings that is cached in memory. Each read and write opens and closes the store. A
 * failed read deletes the store, and a failed write also recreates it empty and sets
 * Game.storeFailed. Ads are fetched by a state machine: startRequest, then pollRequest repeatedly
 * until it returns true, then takeResult.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AdStore {

	private AdStore() { }
	/**
	 * Request URLs are this base followed by the query built in pollRequest.
	 */
	public static final String baseUrl() { return Labels.get( 45 ); }
	/**
	 * Indexed by slot number. Entries 6 to 13 are sent as AD_LABEL, and loadImage also tries them
	 * as bundled resource names.
	 */
	public static final String[] adLabels = { "", "", "", "", "", "", "gs_ad", "xs_ad", "cs_ad",
			"im_ad", "ban_ad_1", "ban_ad_2", "bonus_ad", "caption" };
	private static RecordStore store = null;
	private static byte[] cache = null;
	private static boolean expired = false;
	/**
	 * Request state: 0 idle, 1 check stored data, 2 start the download, 3 download running, 4 data
	 * ready, 5 nothing obtained.
	 */
	public static int state = 0;
	private static byte[] pendingData = null;
	private static int adIndex = -1;

	private static Downloader request = null;

	public static final int readCounter() {
		int result = 0;
		String str;
		// readString(59) runs first so the table is loaded and size-checked before the raw read.
		// The raw read starts 12 bytes into slot 59's field (59 * 24 = 1416, plus 12 gives 1428).
		// parseInt throws if that text is not a number.
		if ( readString( 59 ).length() != 0 && ( str = Labels.readString( cache, 1428 ) ).length() != 0 )
			result = Integer.parseInt( str );
		return result;
	}

	public static final boolean createStore() {

		// Any old store is removed first. The 13 empty records then give record IDs 1 to 13, so
		// later setRecord calls have a target.
		deleteStore();

		try {
			store = RecordStore.openRecordStore( "dhmbDB", true );

			byte[] dummy = new byte[ 0 ];
			for ( int i = 1; i <= 13; i++ )
				store.addRecord( dummy, 0, 0 );

			store.closeRecordStore();
			store = null;

			return true;

		} catch ( Exception e ) { }

		// A partly built store is removed, so the next verifyStore fails cleanly.
		deleteStore();

		return false;
	}

	public static final boolean verifyStore() {

		try {
			store = RecordStore.openRecordStore( "dhmbDB", false );

			int size;

			// Any record count other than 13 means the layout is unusable, so the store is
			// deleted.
			if ( ( size = store.getNumRecords() ) != 13 ) {
				deleteStore();
				return false;
			} 

			store.closeRecordStore();
			store = null;

		} catch ( RecordStoreException e ) {
			return false;
		} catch ( Exception e ) {
			return false;
		}

		return true;
	}

	public static final boolean deleteStore() {
		try {
			if ( store != null )
				store.closeRecordStore();
			RecordStore.deleteRecordStore( "dhmbDB" );
			store = null;

		} catch ( RecordStoreException e ) {
			// A RecordStoreException here, such as the store not existing, is still reported as
			// success.
			return true;
		} catch ( Exception e ) {
			return false;
		}

		cache = null;

		return true;
	}

	public static final String readString( int id ) {

		if ( cache == null )
			cache = readRecord( 13 );

		// The table must be exactly 1440 bytes, which is 60 fields of 24 bytes. Slot id is read at
		// byte id * 24, so id 55 starts at byte 1320.
		if ( cache == null || cache.length != 1440 ) {
			Game.dirty = true;
			return "";
		}
		return Labels.readString( cache, id * 24 );
	}

	public static final boolean loadSettings() {

		byte[] data;

		if ( ( data = readRecord( 1 ) ) == null || data.length != 4 )
			return false;

		// Each settings byte packs two flags, one in the low nibble and one in the high nibble.
		// For example, a data[0] of 0x11 turns on both hints and sfx.
		Game.hintsEnabled = ( data[ 0 ] & 0x0F ) != 0;
		Game.sfxEnabled = ( data[ 0 ] & 0xF0 ) != 0;

		Game.vibrationEnabled = ( data[ 1 ] & 0x0F ) != 0;
		Game.backlightEnabled = ( data[ 1 ] & 0xF0 ) != 0;

		// The difficulty uses the low nibble only. saveSettings ORs it in unmasked, so it must
		// stay within 0 to 15.
		Game.difficulty = data[ 2 ] & 0x0F;
		Game.extraEnabled = ( data[ 2 ] & 0xF0 ) != 0;
		Game.contestEnabled = ( data[ 3 ] & 0x0F ) != 0;

		int playerIdNumber;
		int playerIdCode;

		if ( ( data = readRecord( 3 ) ) == null || data.length != 4 )
			return false;

		// The id is stored packed as code * 10000 + number. For example, code 12 with number 345
		// is stored as 120345, giving 120345 / 10000 = 12 and 120345 % 10000 = 345. The value 9999
		// in either part means the field is empty.
		playerIdNumber = Labels.readInt( data, 0 );
		playerIdCode = playerIdNumber / 10000;
		playerIdNumber = playerIdNumber % 10000;

		if ( playerIdCode != 9999 )
			Game.codeField.setString( Integer.toString( playerIdCode ) );
		else
			Game.codeField.setString( "" );

		if ( playerIdNumber != 9999 )
			Game.numberField.setString( Integer.toString( playerIdNumber ) );
		else
			Game.numberField.setString( "" );

		if ( ( data = readRecord( 4 ) ) == null )
			Game.contestNameField.setString( "" );
		else
			Game.contestNameField.setString( new String( data ) );

		// A missing name record, or one starting with a zero byte, counts as no saved name, so
		// false is returned.
		if ( ( data = readRecord( 2 ) ) == null || data[ 0 ] == 0x00 )
			return false;

		Game.nameField.setString( new String( data ) );

		return true;
	}

	public static final boolean saveSettings() {

		byte[] data;

		data = new byte[ 4 ];
		data[ 0 ] = ( byte ) ( ( Game.hintsEnabled ? 0x01 : 0x00 ) | ( Game.sfxEnabled ? 0x10 : 0x00 ) );
		data[ 1 ] = ( byte ) ( ( Game.vibrationEnabled ? 0x01 : 0x00 ) | ( Game.backlightEnabled ? 0x10 : 0x00 ) );
		data[ 2 ] = ( byte ) ( ( Game.difficulty ) | ( Game.extraEnabled ? 0x10 : 0x00 ) );
		data[ 3 ] = ( byte ) ( Game.contestEnabled ? 0x01 : 0x00 );

		if ( !writeRecord( 1, data ) )
			return false;

		String playerIdString;
		// Empty fields are saved as 9999, which loadSettings turns back into empty text.
		int playerIdNumber = 9999;
		int playerIdCode = 9999;

		if ( ( playerIdString = Game.numberField.getString() ).length() != 0 )
			playerIdNumber = Integer.parseInt( playerIdString );

		if ( ( playerIdString = Game.codeField.getString() ).length() != 0 )
			playerIdCode = Integer.parseInt( playerIdString );

		data = new byte[ 4 ];
		// An empty code with number 42 packs to 9999 * 10000 + 42 = 99990042, which still fits in
		// an int.
		Labels.writeInt( data, 0, ( playerIdCode * 10000 + playerIdNumber ) );

		if ( !writeRecord( 3, data ) )
			return false;

		if ( !writeRecord( 4, Game.contestNameField.getString().getBytes() ) )
			return false;

		if ( !writeRecord( 2, Game.nameField.getString().getBytes() ) )
			return false;

		return true;
	}

	public static final boolean loadScoreTable() {

		byte[] data;

		// There are 10 entries of 33 bytes each, 330 in all. Each entry holds a 16-byte name at
		// offset 0, the score at 16, the source id at 20, the timestamp's high and low ints at 24
		// and 28, and the difficulty byte at 32.
		if ( ( data = readRecord( 5 ) ) == null || data.length != 330 )
			return false;

		for ( int slot = 0; slot < 10; slot++ ) {

			int offset = slot * 33;

			Game.nameSlots[ slot ] = Labels.readString( data, offset + 0 );
			Game.scores[ slot ] = Labels.readInt( data, offset + 16 );
			Game.sourceIds[ slot ] = Labels.readInt( data, offset + 20 );
			// The low half is masked so that its sign extension cannot overwrite the high 32 bits.
			Game.timestamps[ slot ] = ( long ) Labels.readInt( data, offset + 24 ) << 32L
					| ( ( long ) Labels.readInt( data, offset + 28 ) ) & 0x00000000FFFFFFFFL;
			Game.difficulties[ slot ] = data[ offset + 32 ];
		}

		return true;
	}

	public static final boolean saveScoreTable() {

		byte[] data = new byte[ 330 ];

		for ( int slot = 0; slot < 10; slot++ ) {

			int offset = slot * 33;

			Labels.writeString( data, offset + 0, Game.nameSlots[ slot ], 16 );
			Labels.writeInt( data, offset + 16, Game.scores[ slot ] );
			Labels.writeInt( data, offset + 20, Game.sourceIds[ slot ] );
			// The long is split into high and low ints, which loadScoreTable joins back together.
			Labels.writeInt( data, offset + 24, ( int ) ( Game.timestamps[ slot ] >> 32L ) );
			Labels.writeInt( data, offset + 28, ( int ) ( Game.timestamps[ slot ] ) );
			data[ offset + 32 ] = Game.difficulties[ slot ];
		}

		return writeRecord( 5, data );
	}

	public static final Image loadImage( int slot ) {

		Image result = null;
		byte[] data;

		if ( ( data = readRecord( slot ) ) != null && data.length != 0 ) {
			try {
				result = Image.createImage( data, 0, data.length );
				return result;
			} catch ( Exception e ) {
			}
		}

		// Stored bytes that are missing or cannot be decoded mark the store dirty before the
		// fallbacks are tried.
		Game.dirty = true;

		try {
			result = Image.createImage( adLabels[ slot ] );
		} catch ( Exception e ) {
			try {
				// If the labelled resource fails, slots 6 to 8 fall back to the splash image and
				// slots 10 and 11 to the transparent image. Other slots get the blank image, and
				// null is returned when even that fails.
				if ( slot == 6 || slot == 8 )
					result = Image.createImage( "/splash.png" );
				else if ( slot == 7 )
					result = Image.createImage( "/splash.png" );
				else {
					result = Image.createImage( "/blank.png" );
					System.err.println( "AdStore.loadImage " + slot + " using default" );
					if ( slot == 10 || slot == 11 ) {

						System.err.println( "AdStore.loadImage " + slot + " using transp.png" );
						result = Image.createImage( "/transp.png" );
					}
				}
				return result;
			} catch ( Exception e2 ) {
				return null;
			}

		}

		return result;
	}

	public static final byte[] readRecord( int num ) {

		// The store is opened without creating it. Any failure, such as a missing store or a bad
		// record id, deletes the whole store and returns null.
		store = null;

		try {
			store = RecordStore.openRecordStore( "dhmbDB", false );
			byte[] data = store.getRecord( num );
			store.closeRecordStore();
			store = null;
			return data;

		} catch ( Exception e ) { }

		deleteStore();

		return null;
	}

	private static final boolean writeRecord( int num, byte[] data ) {

		store = null;

		try {
			store = RecordStore.openRecordStore( "dhmbDB", true );
			store.setRecord( num, data, 0, data.length );
			store.closeRecordStore();
			store = null;
			return true;

		} catch ( Exception e ) { }

		// After a failed write, the store is rebuilt with 13 empty records, so all saved data is
		// gone and storeFailed reports this.
		deleteStore();

		/* store failed, delete and recreate the store */
		createStore();
		Game.storeFailed = true;
		return false;
	}

	public static final void releaseRequest() {
		if ( request != null ) {
			// Closes and forgets a running download so that its memory can be collected.
			request.close();
			request = null;
			System.gc();
		}
	}

	public static final void startRequest( int adSlot ) {

		// This only resets the state. A download that is already running is not closed here.
		pendingData = null;
		state = 1;
		adIndex = adSlot;
	}

	// advances the ad request by one step; returns true once the data is ready or the request has ended
	public static final boolean pollRequest( String infoParams ) {

		switch ( state ) {

		case 1:
			// Stored data is reused unless refreshExpiry marked it expired, in which case it is
			// downloaded again.
			if ( !expired && ( pendingData = readRecord( adIndex ) ) != null && pendingData.length != 0 )
				state = 4;
			else state = 2; // switch state to download
			break;

		case 2:
			if ( !Game.networkFailed ) {

				String url;

				String label = adLabels[ adIndex ];
				// For slot 9 the query becomes "?ACTION=getAd&AD_LABEL=im_ad&AD_NUM=3", and
				// infoParams is appended unchanged before the base URL is put in front.
				url = "?ACTION=";

				if ( label.startsWith( "caption" ) )
					url += "getCaption";
				else
					url += "getAd";

				url += "&AD_LABEL=";
				url += label;
				url += "&AD_NUM=";
				url += ( adIndex - 6 );
				url += infoParams;

				url = baseUrl() + url;

				request = new Downloader( url );
				request.start();

				state = 3;
				break;
			}
			// With the network marked failed, the request ends with nothing.
			state = 5;
			break;

		case 3: // download

			if ( request.isDone() ) {
				pendingData = request.getData();
				request = null;

				if ( pendingData == null || pendingData.length == 0 )
					state = 5;
				else {
					// The data is saved under its slot, and the extras flag is set and saved, so
					// the new content is announced after a restart.
					writeRecord( adIndex, pendingData ); // save to rms
					state = 4;
					Game.extraEnabled = true;
					AdStore.saveSettings();
				}
			}
			break;

		// States 0, 4 and 5 return true without changing anything, so polling while idle also
		// reports done.
		default:
			return true;
		}

		return state == 4 || state == 5;
	}

	public static final byte[] takeResult() {

		// This returns null when the request ended in state 5, and the reset to state 0 allows a
		// new startRequest.
		byte[] result = pendingData;

		pendingData = null;
		state = 0;

		return result;
	}

	public static final void refreshExpiry() {
		expired = checkExpired();
	}

	// compares today's date (yyyymmdd) with the date stored in slot 59
	private static final boolean checkExpired() {
		// The cache is cleared so that the table is reread from the store.
		cache = null;

		String validStr;

		// An empty slot 59 or a dirty store counts as expired. An unparsable or zero date counts
		// as not expired.
		if ( ( validStr = readString( 59 ) ).length() != 0 && !Game.dirty ) {

			int validInt = 0;

			try {
				validInt = Integer.parseInt( validStr );
			} catch ( Exception e ) { }

			if ( validInt == 0 )
				return false;

			Calendar calendar;
			Date currentTime;

			currentTime = new Date();

			calendar = Calendar.getInstance();
			calendar.setTime( currentTime );

			// Builds a yyyymmdd number, adding 1 because Calendar months start at 0. The data
			// counts as expired only when today is strictly later than the stored date.
			int currentDayVal = calendar.get( Calendar.YEAR ) * 10000
					+ ( calendar.get( Calendar.MONTH ) + 1 ) * 100
					+ calendar.get( Calendar.DATE );
			if ( currentDayVal > validInt )
				return true;
		} else return true;

		return false;
	}
}
