/*
 * Holds the two device file lists that AudioInfo also keeps, for code that needs only the local
 * and cached paths.
 */
package com.normeto.playbook.model;

import java.util.List;

public class AudioPaths {
    private List<String> locateFiles;
    private List<String> locateCacheFiles;

    public List<String> getLocateFiles() {
        return locateFiles;
    }

    public void setLocateFiles(List<String> locateFiles) {
        this.locateFiles = locateFiles;
    }

    public List<String> getLocateCacheFiles() {
        return locateCacheFiles;
    }

    public void setLocateCacheFiles(List<String> locateCacheFiles) {
        this.locateCacheFiles = locateCacheFiles;
    }
}
