/*
 * Mutable holder for one page's text, header location, audio file names, level and flags, with no
 * logic of its own; each field stays null, zero or false until its setter is called.
 */
package com.normeto.playbook.model;

public class PlayPage {

    private String headerUrl;
    private String pageText;
    /**
     * RecordPagePlayer passes this to MediaPlayer as its data source, and a null value makes it
     * play nothing for the page.
     */
    private String audioFile;
    private String bgmFile;
    private String tipBgmFile;

    /**
     * Any int is accepted; no range is checked here.
     */
    private int level;
    /**
     * The intro and end flags are set separately, so a page can carry both.
     */
    private boolean isIntroPage;
    private boolean isEndPage;

    public boolean isIntroPage() {
        return isIntroPage;
    }

    public void setIntroPage(boolean introPage) {
        isIntroPage = introPage;
    }

    public boolean isEndPage() {
        return isEndPage;
    }

    public void setEndPage(boolean endPage) {
        isEndPage = endPage;
    }

    public String getPageText() {
        return pageText;
    }

    public void setPageText(String pageText) {
        this.pageText = pageText;
    }

    public String getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(String audioFile) {
        this.audioFile = audioFile;
    }

    public String getBgmFile() {
        return bgmFile;
    }

    public void setBgmFile(String bgmFile) {
        this.bgmFile = bgmFile;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getHeaderUrl() {
        return headerUrl;
    }

    public void setHeaderUrl(String headerUrl) {
        this.headerUrl = headerUrl;
    }

    public String getTipBgmFile() {
        return tipBgmFile;
    }

    public void setTipBgmFile(String tipBgmFile) {
        this.tipBgmFile = tipBgmFile;
    }
}
