// Stand-in for the Nokia UI API's Sound, the phone's buzzer, which the emulator does not have.
// It plays nothing; its state follows play and stop.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    static final int PLAYING = 0;
    static final int STOPPED = 1;

    private int state = STOPPED;

    public Sound(byte[] data, int type) {
    }

    // 0 loops plays until stopped
    public void play(int loops) {
        state = PLAYING;
    }

    public void stop() {
        state = STOPPED;
    }

    public int getState() {
        return state;
    }
}
