/*
 * Holds one page's text, its intro and ending flags, and its audio timings and paths.
 */
package com.normeto.playbook.model;

import java.util.List;

public class Pager {
    private boolean isIntroPage;
    private boolean isEndingPage;
    private String pageText;
    private List<int[]> audioStartEndTime;
    private List<String> audioPaths;
}
