/*
 * Data for one page to play: picture path, resource and secretKey (read through PicturePage),
 * text, header URL, level, intro and end flags, and the audio items heard on it.
 */
package com.normeto.playbook.player;

import com.normeto.playbook.model.PicturePage;

import java.util.ArrayList;
import java.util.List;

public class PlayPage implements PicturePage {

    private String picturePath;
    private String secretKey;
    /**
     * Null until the first addPlayItem; PlayControl counts a null list as one empty slot in its
     * flat item list, so a page with no items still takes an index.
     */
    private List<PagePlayItem> playItems;
    private boolean isIntroPage;
    /**
     * When the next item is on a page with this flag, PlayControl fades background music to
     * silence over 4 s before the flip tip.
     */
    private boolean isEndPage;
    private int level;
    private String headerUrl;
    private String pageText;
    private int pictureRes;

    @Override
    public int getPictureRes() {
        return pictureRes;
    }

    public void setPictureRes(int pictureRes) {
        this.pictureRes = pictureRes;
    }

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

    public List<PagePlayItem> getPlayItems() {
        return playItems;
    }

    /**
     * Creates the list on first use.
     */
    public void addPlayItem(PagePlayItem playItem) {
        if (playItems == null) {
            playItems = new ArrayList<>();
        }
        playItems.add(playItem);
    }

    @Override
    public String getPicturePath() {
        return picturePath;
    }

    public void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
