/*
 * Public fields for a book id, duration, page flags, file keys and publish level.
 */
package com.normeto.playbook.api;

public class CommitInfo {
    public int duration;
    public int have_intro_page;
    public int have_ending_page;
    public int book_id;
    public String[] file_keys;
    public int publish_level;
}
