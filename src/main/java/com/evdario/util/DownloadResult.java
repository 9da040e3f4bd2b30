package com.evdario.util;

/**
 * Size of a prepared download: fileSize is the total in bytes (-1 when the file could not be
 * set up), downloadedSize what is already held.
 */
public class DownloadResult {
    private int fileSize;
    private int downloadedSize;
    private String taskId;

    public DownloadResult(int fileSize, int downloadedSize, String taskId) {
        this.fileSize = fileSize;
        this.downloadedSize = downloadedSize;
        this.taskId = taskId;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getDownloadedSize() {
        return downloadedSize;
    }
}
