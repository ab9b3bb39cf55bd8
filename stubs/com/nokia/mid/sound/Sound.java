// Stand-in for the Nokia UI API's Sound, which no registry serves. The emulated phone has no
// Nokia sound device: a Sound keeps its data and whether it is playing, and makes no noise.
package com.nokia.mid.sound;

public class Sound {

    byte[] data;
    int type;
    boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /**
     * loop is ignored and no sound plays, unlike the Nokia Sound, which plays the data.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
