/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, which no registry serves. The sound
 * data is handed on to the emulator's MMAPI player; where no player can be made or started (a
 * machine with no sound device), the sound simply stays stopped.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;
    public static final int FORMAT_WAV = 5;

    private final byte[] data;
    private final int type;
    private Player player;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), type == FORMAT_WAV ? "audio/x-wav" : null);
            // Nokia's play(0) loops forever, but MMAPI refuses a loop count of 0, so here play(0)
            // plays nothing.
            player.setLoopCount(loops);
            player.start();
        } catch (Exception ex) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public int getState() {
        return player != null && player.getState() == Player.STARTED ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
