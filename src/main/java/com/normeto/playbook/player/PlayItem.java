/*
 * Holds one audio file's path and its playing length, plus whether background music may play under
 * it.
 */
package com.normeto.playbook.player;

public class PlayItem {

    private String filePath;
    private int duration;
    private boolean canBgm = true;
    private boolean needFade;
    /**
     * -1 means no cap on the length.
     */
    private int maxDuration = -1;

    /**
     * Caps the length when maxDuration is positive: with a max of 8000, a 12000 ms file stores
     * 8000 and sets needFade, which makes BasePlayer fade it out; a length within the cap clears
     * needFade.
     */
    public void setDuration(int duration) {
        if (maxDuration > 0 && duration > maxDuration) {
            this.duration = maxDuration;
            needFade = true;
        } else {
            this.duration = duration;
            needFade = false;
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getDuration() {
        return duration;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public boolean isCanBgm() {
        return canBgm;
    }

    public void setCanBgm(boolean canBgm) {
        this.canBgm = canBgm;
    }

    public boolean isNeedFade() {
        return needFade;
    }
}
