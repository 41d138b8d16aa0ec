/*
 * Stand-in for Nokia's com.nokia.mid.sound.Sound, a device sound API that no registry serves.
 * It makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    /**
     * Plays nothing here, unlike Nokia's Sound.
     */
    public void play(int loop) {
    }

    public void stop() {
    }
}
