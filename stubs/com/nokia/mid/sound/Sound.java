/*
 * Stand-in for Nokia's com.nokia.mid.sound.Sound, a device sound API that no registry serves.
 * It keeps the sound's bytes and whether it is playing; it makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        playing = data != null && loop > 0;
    }

    public void stop() {
        playing = false;
    }
}
