/*
 * The path and length are fixed by the constructor. The changed flag is the only field that can
 * change afterwards, through setChanged.
 */
package com.normeto.playbook.model;

/**
 * One recording of a page: its audio file, its length in milliseconds, and whether it changed
 * since the page was last uploaded.
 */
public class RecordItem {
    private String recordPath;
    private int duration;
    private boolean isChanged;

    public RecordItem(String recordPath, int duration, boolean isChanged) {
        this.recordPath = recordPath;
        this.duration = duration;
        this.isChanged = isChanged;
    }

    public String getRecordPath() {
        return recordPath;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean changed) {
        isChanged = changed;
    }
}
