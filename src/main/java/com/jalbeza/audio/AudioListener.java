package com.jalbeza.audio;

/**
 * Told by AudioPlayer when a chapter has played to its end.
 */
public interface AudioListener {
    void onAudioCompletion();
}
