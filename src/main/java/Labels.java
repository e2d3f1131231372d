// game texts by id, and the byte helpers for the record store
public final class Labels {

    public static final String gameId = "DHMB";
    public static final String gameVersion = "1.0";
    public static final String tutorialHint = "2 pump, 1/4/7 left, 3/6/9 right, 5 wheelie, 0/8 brake, * pause";

    /**
     * Ids with no entry, such as 3 or 11, hold null, so get returns null for them; an id outside 0
     * to 93 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] texts = new String[94];

    static {
        texts[0] = "";
        texts[1] = "Main Menu";
        texts[2] = "Contest";
        texts[4] = "Options";
        texts[5] = "High Scores";
        texts[6] = "Help";
        texts[7] = "About";
        texts[8] = "Race Over";
        texts[9] = "Exit";
        texts[10] = "Continue";
        texts[12] = "Time Trial";
        texts[13] = "New Game";
        texts[15] = "Sound";
        texts[17] = "Vibration";
        texts[18] = "Difficulty";
        texts[19] = "Save";
        texts[20] = "Clear";
        texts[21] = "Submit";
        texts[22] = "Name";
        texts[23] = "Play Again";
        texts[24] = "Race down the mountain, pick up bonuses and land your tricks.";
        // The Help screen shows this text; StartAndInfoTest compares the form's text against this
        // entry.
        texts[25] = "2 pump, 1/4/7 lean left, 3/6/9 lean right, 5 wheelie, 0/8 brake, * pause. "
                + "At a jump sign pick a trick with a digit, then press each key as its icon reaches the top.";
        texts[30] = "Downhill MTB";
        texts[31] = "Press 5";
        texts[32] = "Rider";
        texts[33] = "Get Ready!";
        texts[34] = "Sponsor";
        texts[35] = "is your sponsor";
        texts[36] = "Select";
        texts[37] = "Getting updates";
        texts[38] = "Please wait";
        texts[40] = "No rank";
        texts[42] = "Loading";
        texts[43] = "Connecting";
        texts[45] = "http://localhost:8765/dhmb";
        texts[46] = "Reset all data";
        texts[47] = "Not while racing";
        texts[50] = "km/h";
        texts[51] = "JUMP";
        texts[52] = "Backlight";
        texts[53] = "Points";
        texts[54] = "Times";
        texts[55] = "TRICK";
        texts[56] = " in points";
        texts[57] = " in time";
        texts[58] = "Goodbye!";
        texts[59] = "Press Clear again to clear the scores";
        texts[60] = "New extras downloaded";
        texts[61] = "Extras";
        texts[62] = "Pick a trick";
        texts[64] = "Tabletop";
        texts[65] = "Superman";
        texts[66] = "No Hander";
        texts[67] = "Backflip";
        texts[68] = "Tailwhip";
        texts[69] = "360";
        texts[70] = "No ads yet: get updates first";
        texts[71] = "Data store failed and was made anew";
        texts[72] = "Beginner";
        texts[73] = "Advanced";
        texts[74] = "Pro";
        texts[76] = "Sending score";
        texts[77] = "Submit Time";
        texts[78] = "Score post failed";
        texts[79] = "Score sent";
        texts[80] = "Pump with 2";
        texts[81] = "to gain speed";
        texts[82] = "Brake with 0";
        texts[83] = "before the walls";
        texts[84] = "Enter contest";
        texts[85] = "Contest name";
        texts[87] = "Good score! Enter the contest in Options";
        texts[88] = "Contest name needs 3 letters";
        texts[89] = "Enter the contest";
        texts[90] = "Code";
        texts[91] = "Number";
        texts[92] = "Enter a code or a number";
        texts[93] = "with your code or number";
    }

    private Labels() {
    }

    public static final String get(int id) {
        return texts[id];
    }

    /**
     * Big-endian: the & 0xFF keeps a negative byte from spreading its sign, so bytes 0, 0, 1, 2
     * give 258 and bytes FF, FF, FF, FE give -2; it needs offset + 3 within the array.
     */
    public static final int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    /**
     * Most significant byte first, each cast keeping the low 8 bits, so readInt at the same offset
     * returns the value written, negative ones included.
     */
    public static final void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    // the bytes from offset up to the first zero byte or the array's end
    public static final String readString(byte[] data, int offset) {
        // When the byte at offset is already zero, end stays at offset and the result is the empty
        // string.
        int end = offset;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        // Uses the platform's default encoding, as writeString's getBytes does.
        return new String(data, offset, end - offset);
    }

    // the string's bytes in a zero-padded field of the given width
    public static final void writeString(byte[] data, int offset, String s, int width) {
        // Null is written as a field of zero bytes, the same as the empty string.
        byte[] bytes = (s == null) ? new byte[0] : s.getBytes();
        // Exactly width bytes are written: a longer string is cut to width bytes and a shorter one
        // is padded with zeros.
        for (int i = 0; i < width; i++) {
            // The zero padding also wipes whatever a longer earlier value left in the field, so
            // readString stops at the end of the new text.
            data[offset + i] = (i < bytes.length) ? bytes[i] : 0;
        }
    }
}
