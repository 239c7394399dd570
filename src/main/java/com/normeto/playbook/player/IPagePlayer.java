/*
 * Contract for a page-based player: playback control, state queries, and notices of status changes
 * and the end.
 */
package com.normeto.playbook.player;

public interface IPagePlayer {

    void onPlayStatusChanged(boolean isPlaying);

    void onEndPlay();

    boolean isPlaying();

    boolean isInterrupted();

    void playNewPage(int sec);

    void playContinue(int sec);

    void pause();

    void stop();

    void destroy();

}
