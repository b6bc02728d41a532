/*
 * Mutable record for one listed media item, holding a title, a file path, a thumbnail path and an
 * int mode. Accessors set and read the fields with no checks, so the strings stay null and mode
 * stays 0 until set.
 */
package com.pelvedex.android.mediaexplorer;

public class MediaEntry {

    private String title;
    private String filePath;
    private String thumbnailPath;
    private int mode;

    public String getFilePath() {
        return filePath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getTitle() {
        return title;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

}
