/*
 * Pairs a local file path with the URL to fetch it from, for DownloadTask.
 */
package com.normeto.playbook.api;

public class DownloadFile implements IFile {
    String file;
    String url;
    public DownloadFile(String file, String url){
        this.file = file;
        this.url = url;
    }

    public String getFile() {
        return file;
    }

    public String getUrl() {
        return url;
    }
}
