/*
 * Callbacks AudioPlayerApi sends for segment end, errors, interruption and resumption.
 */
package com.normeto.playbook.player;

public interface AudioPlayerListener {
    void onCompletion(AudioPlayerApi audioPlayerApi);
    void onError(String errorMsg);
    void onInterrupted();
    void onResumePlay();

}
