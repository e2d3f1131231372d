// Stand-in for the Nokia UI API's Sound: the phone's speaker is hardware, so a tone or ringtone plays silently
// and is over at once; its listener hears state 1 (stopped), and release() has nothing to free.
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_STOPPED = 1;

    private SoundListener listener = null;

    public Sound(int freq, long duration) {
    }

    public Sound(byte[] data, int type) {
    }

    public void init(int freq, long duration) {
    }

    public void setSoundListener(SoundListener l) {
        listener = l;
    }

    public void release() {
    }

    /**
     * The loop count is ignored; on Nokia, 0 loops endlessly.
     */
    public void play(int loop) {
        if (listener != null) {
            listener.soundStateChanged(this, SOUND_STOPPED);
        }
    }
}
