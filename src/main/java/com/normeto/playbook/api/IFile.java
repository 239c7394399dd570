/*
 * Supplies a local file path and the URL it uploads to.
 */
package com.normeto.playbook.api;

public interface IFile {
    String getFile();
    String getUrl();
}
