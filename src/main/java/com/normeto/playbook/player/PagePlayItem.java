/*
 * A PlayItem tied to the PlayPage it plays on, with a flag, on by default, that PlayControl reads
 * to decide whether to report progress.
 */
package com.normeto.playbook.player;

public class PagePlayItem extends PlayItem {

    private PlayPage page;
    private boolean needUpdate = true;

    public PlayPage getPage() {
        return page;
    }

    public void setPage(PlayPage page) {
        this.page = page;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }
}
