/*
 * Singleton that plays one alarm tone at a time. The ToneGenerator is created lazily on the alarm
 * stream at full volume on the first play. The playing flag makes repeated play or stop calls
 * no-ops, so a caller can invoke them on every update without restarting the tone.
 */
package com.cyvevia.speedometertm.utils;

import android.media.ToneGenerator;

public class AudioManager {
    private static AudioManager instance;
    private ToneGenerator tone;
    private boolean playing;

    public static synchronized AudioManager getInstance() {
        if (instance == null) {
            instance = new AudioManager();
        }
        return instance;
    }

    public void playAlert() {
        // Returns early so repeated calls do not restart the tone.
        if (playing) {
            return;
        }
        if (tone == null) {
            // Fully qualified because this class shadows the platform AudioManager name.
            tone = new ToneGenerator(android.media.AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        }
        tone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK);
        playing = true;
    }

    public void stopAlert() {
        // Also prevents a stop call before any play from touching the not-yet-created generator.
        if (!playing) {
            return;
        }
        tone.stopTone();
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }
}
