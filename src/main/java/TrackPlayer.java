import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

// core track engine — parses track data, manages segment pointers
public final class TrackPlayer {

    private static TileData[] tracks = new TileData[90];
    private static byte[] data = null;
    private static int count = 0;

    public static int index = 0;
    public static int elapsed = 0;
    private static int scoreAcc = 0;
    private static int distAcc = 0;
    public static int posX = 0;
    public static int posY = 0;
    public static int scorePos = 0;
    public static int distPos = 0;
    public static int savedIndex = 0;

    private static int startMark = -1;
    public static int startOffset = 0;
    public static byte startFlag = 0;
    private static int endMark = -1;
    public static int endOffset = 0;
    public static byte endFlag = 0;
    public static int loopIndex = 0;
    public static byte lastFlag = 0;

    private TrackPlayer() {
    }

    // reset all markers and positions back to start
    public static final void reset() {
        rewind();
        startFlag = 0;
        startMark = -1;
        endFlag = 0;
        endMark = -1;
    }

    // move positions to the given time and scan ahead up to maxTime for markers
    public static final int advance(int delta, int maxTime) {
        int rc;
        startOffset = 0;
        startFlag = 0;
        endOffset = 0;
        endFlag = 0;
        lastFlag = 0;

        rc = locate(delta);
        if (0 != rc) {
            return rc;
        }

        TileData seg = tracks[index];
        int ofs = delta - elapsed;
        int remaining = seg.column - ofs;
        int ratio = Fixed.div(ofs, seg.column);
        seg = tracks[index + 1];

        posY += Fixed.mul(ratio, seg.row - posY);
        posX += Fixed.mul(ratio, seg.rotation - posX);

        int runTime = 0;
        for (int i = index; i < count; i++) {
            seg = tracks[i];
            if (i != index) {
                remaining = seg.column;
            }
            runTime += remaining;
            if (runTime > maxTime) {
                break;
            }
            if (0 != startFlag && 0 != endFlag && 0 != lastFlag) {
                break;
            }
            if (0 == lastFlag) {
                lastFlag = seg.mirrorX;
            }
            if (startMark < i && 0 == startFlag) {
                startFlag = seg.mirrorY;
                startOffset = runTime;
            }
            if (endMark < i && 0 == endFlag) {
                endFlag = (0 != seg.frame) ? (byte) 1 : (byte) 0;
                endOffset = runTime;
                loopIndex = seg.frame - 1;
            }
        }

        return rc;
    }

    // jump to track segment
    public static final int seekIndex(int target) {
        int rc = 0;

        if (target >= count) {
            rc = 2;
            target = count - 1;
        } else if (target == count - 1) {
            rc = 1;
        }

        int i = index;
        if (i <= 0 || target <= 0 || target < i) {
            i = 0;
            elapsed = 0;
            scoreAcc = 0;
            distAcc = 0;
        }

        for (index = i; index < target; index++) {
            TileData seg = tracks[index];
            elapsed += seg.column;
            scoreAcc += Fixed.mul(seg.column, seg.rotation) * 30;
            distAcc += Fixed.mul(seg.column, seg.row);
        }

        if (count > 0 && index < count) {
            TileData seg = tracks[index];
            posX = seg.rotation;
            posY = seg.row;
        }

        scorePos = scoreAcc;
        distPos = distAcc;
        return rc;
    }

    private static final int locate(int targetTime) {
        int rc = seekIndex(index);

        if (index <= 0 || targetTime < elapsed) {
            rc = seekIndex(0);
        }

        TileData seg = tracks[index];
        for (; 2 != rc && targetTime >= elapsed + seg.column; seg = tracks[index]) {
            rc = seekIndex(index + 1);
        }

        int delta = targetTime - elapsed;
        scorePos = scoreAcc + Fixed.mul(delta, seg.rotation) * 30;
        distPos = distAcc + Fixed.mul(delta, seg.row);
        return rc;
    }

    private static final void rewind() {
        index = -1;
        seekIndex(0);
    }

    // mark the current segment as start
    public static final void markStart() {
        startMark = index;
    }

    // mark the current segment as end
    public static final void markEnd() {
        endMark = index;
    }

    // reload track data
    public static final void reload() {
        int n = count;
        clearTracks();
        reset();
        System.gc();

        if (null != data) {
            int offset = 0;
            for (count = 0; count < n; ++count) {
                TileData tile = new TileData(data, offset);
                tracks[count] = tile;
                offset += 4;
            }
            data = null;
        }

        seekIndex(count - 1);
        savedIndex = elapsed;
        reset();
    }

    public static final void load(Game g, String path) {
        reset();
        clearTracks();
        System.gc();
        count = 0;

        InputStream is = g.getClass().getResourceAsStream(path);
        try {
            if (null == is) {
                throw new ConnectionNotFoundException(path);
            }
            DataInputStream in = new DataInputStream(is);
            byte[] lenBuf = new byte[4];
            in.readFully(lenBuf, 0, 4);
            count = Labels.readInt(lenBuf, 0);
            data = new byte[4 * count];
            in.readFully(data, 0, 4 * count);
        } catch (ConnectionNotFoundException e) {
            System.out.println("NO TRACK!");
        } catch (IOException e) {
            System.out.println(e.toString());
        } finally {
            try {
                if (null != is) is.close();
            } catch (IOException e) {
            }
        }
    }

    private static final void clearTracks() {
        for (int i = 0; i < count; ++i) {
            tracks[i] = null;
        }
        count = 0;
    }
}
