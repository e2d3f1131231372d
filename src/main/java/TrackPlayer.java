/*
 * Loads a track as a sequence of 4-byte segments and works out where play stands on it at a given
 * time. load reads a count and the raw records, then reload turns them into TileData segments and
 * measures totalTime. advance locates the segment for a time, interpolates drift, distance, curve
 * and slope, and scans ahead for the next bonus, jump and banner. All state is static and shared
 * by these calls. seekIndex keeps running totals up to the current segment, so moving forward
 * avoids summing again from zero.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

// core track engine — parses track data, manages segment pointers
public final class TrackPlayer {

    /**
     * There is room for 90 segments; reload stores one TileData per record.
     */
    private static TileData[] tracks = new TileData[90];
    private static byte[] data = null;
    private static int count = 0;

    public static int index = 0;
    public static int elapsed = 0;
    private static int driftAcc = 0;
    private static int distAcc = 0;
    public static int curve = 0;
    public static int slope = 0;
    public static int driftPos = 0;
    public static int distPos = 0;
    public static int totalTime = 0;

    private static int bonusMark = -1;
    public static int bonusDistance = 0;
    public static byte bonusKind = 0;
    private static int jumpMark = -1;
    public static int jumpDistance = 0;
    public static byte jumpFlag = 0;
    public static int landingIndex = 0;
    public static byte bannerFlag = 0;

    private TrackPlayer() {
    }

    // reset all markers and positions back to start
    public static final void reset() {
        rewind();
        bonusKind = 0;
        bonusMark = -1;
        jumpFlag = 0;
        jumpMark = -1;
    }

    // move positions to the given time and scan ahead up to maxTime for markers
    public static final int advance(int delta, int maxTime) {
        int rc;
        bonusDistance = 0;
        bonusKind = 0;
        jumpDistance = 0;
        jumpFlag = 0;
        bannerFlag = 0;

        rc = locate(delta);
        // Any nonzero code means the located segment is the last or beyond, so returning here also
        // keeps tracks[index + 1] in range below.
        if (0 != rc) {
            return rc;
        }

        TileData seg = tracks[index];
        int ofs = delta - elapsed;
        int remaining = seg.time - ofs;
        // ratio is the share of the segment already covered; 25 into a segment of 100 moves curve
        // and slope a quarter of the way toward the next segment's values.
        int ratio = Fixed.div(ofs, seg.time);
        seg = tracks[index + 1];

        slope += Fixed.mul(ratio, seg.slope - slope);
        curve += Fixed.mul(ratio, seg.curve - curve);

        int runTime = 0;
        // The current segment adds only its unplayed time, so each distance runs from now to the
        // end of the segment holding the marker. The scan ends past maxTime or once all three
        // markers are found.
        for (int i = index; i < count; i++) {
            seg = tracks[i];
            if (i != index) {
                remaining = seg.time;
            }
            runTime += remaining;
            if (runTime > maxTime) {
                break;
            }
            if (0 != bonusKind && 0 != jumpFlag && 0 != bannerFlag) {
                break;
            }
            if (0 == bannerFlag) {
                bannerFlag = seg.banner;
            }
            // Only segments after the index recorded by markBonus or markJump count, so a taken
            // bonus or jump is not reported again.
            if (bonusMark < i && 0 == bonusKind) {
                bonusKind = seg.bonus;
                bonusDistance = runTime;
            }
            if (jumpMark < i && 0 == jumpFlag) {
                jumpFlag = (0 != seg.jump) ? (byte) 1 : (byte) 0;
                jumpDistance = runTime;
                landingIndex = seg.jump - 1;
            }
        }

        return rc;
    }

    // jump to track segment
    public static final int seekIndex(int target) {
        // Returns 0 for a middle segment, 1 for the last one and 2 for a target past the end,
        // which is clamped to the last.
        int rc = 0;

        if (target >= count) {
            rc = 2;
            target = count - 1;
        } else if (target == count - 1) {
            rc = 1;
        }

        int i = index;
        // Totals restart at zero unless moving forward from a positive index; going from index 3
        // to 5 only adds segments 3 and 4.
        if (i <= 0 || target <= 0 || target < i) {
            i = 0;
            elapsed = 0;
            driftAcc = 0;
            distAcc = 0;
        }

        // Afterwards elapsed is the start time of segment index, and the accumulators hold drift
        // and distance up to that start.
        for (index = i; index < target; index++) {
            TileData seg = tracks[index];
            elapsed += seg.time;
            driftAcc += Fixed.mul(seg.time, seg.curve) * 30;
            distAcc += Fixed.mul(seg.time, seg.slope);
        }

        if (count > 0 && index < count) {
            TileData seg = tracks[index];
            curve = seg.curve;
            slope = seg.slope;
        }

        driftPos = driftAcc;
        distPos = distAcc;
        return rc;
    }

    private static final int locate(int targetTime) {
        // Re-seeking the current index resets curve and slope to that segment's own values, which
        // advance then eases from.
        int rc = seekIndex(index);

        if (index <= 0 || targetTime < elapsed) {
            rc = seekIndex(0);
        }

        TileData seg = tracks[index];
        // Steps forward while the time is at or past the current segment's end, stopping on code
        // 2. With times 100 and 50 and a target of 120, it reaches index 1 with elapsed 100 and
        // delta 20.
        for (; 2 != rc && targetTime >= elapsed + seg.time; seg = tracks[index]) {
            rc = seekIndex(index + 1);
        }

        int delta = targetTime - elapsed;
        driftPos = driftAcc + Fixed.mul(delta, seg.curve) * 30;
        distPos = distAcc + Fixed.mul(delta, seg.slope);
        return rc;
    }

    private static final void rewind() {
        // An index of -1 makes seekIndex rebuild its totals from the first segment.
        index = -1;
        seekIndex(0);
    }

    // mark the current segment's bonus as taken
    public static final void markBonus() {
        bonusMark = index;
    }

    // mark the current segment's jump as taken
    public static final void markJump() {
        jumpMark = index;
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

        // Seeking the last segment leaves elapsed at that segment's start time, which becomes
        // totalTime.
        seekIndex(count - 1);
        totalTime = elapsed;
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
                // A missing resource prints NO TRACK and leaves count at zero.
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
