/*
 * Holds one entry for the file list: a File, an icon Drawable chosen by the caller, and an integer
 * kind. Sorting puts directories before files and then orders by name with String.compareTo, which
 * is case-sensitive. Two items are equal when their paths match.
 */
package com.pelvedex.android.mediaexplorer.adapter;

import android.graphics.drawable.Drawable;

import java.io.File;

public class FileItem implements Comparable<FileItem> {
    private File file = null;
    private Drawable icon = null;
    private int kind;

    public FileItem(File file, Drawable icon, int kind) {
        this.file = file;
        this.icon = icon;
        this.kind = kind;
    }

    /**
     * For example, a directory "b" against a file "a" gives -1, so the directory comes first. Two
     * files "B" and "a" compare by name, and "B" sorts first because uppercase letters have lower
     * code points. An item with a null file on either side throws IllegalArgumentException.
     */
    @Override
    public int compareTo(FileItem item) {
        if (getFile() != null && item.getFile() != null) {
            if (getFile().isDirectory() == item.getFile().isDirectory())
                return getFile().getName().compareTo(item.getFile().getName());
            else if (getFile().isDirectory())
                return -1;
            else
                return 1;
        } else
            throw new IllegalArgumentException();
    }

    public File getFile() {
        return file;
    }

    public int getKind() {
        return this.kind;
    }

    @Override
    public boolean equals(Object o) {
        // Only the paths are compared; icon and kind do not affect equality.
        if (o instanceof FileItem) {
            return getFile().getPath().equals(((FileItem) o).getFile().getPath());
        } else {
            return false;
        }
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public int hashCode() {
        return getKind();
    }
}
