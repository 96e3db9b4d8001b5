/*
 * A File subclass that carries two UI flags, checked and storage volume. It derives the row's
 * title, type label and date line from the file itself. Both flags start false and change only
 * through their setters.
 */
package app.filepicker.model;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.FileUtils;

/**
 * A row of the picker: a file, folder or storage volume, and whether it is checked.
 */
public class FileItem extends File {

    private boolean selected;
    private boolean storage;

    public FileItem(String path) {
        super(path);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isStorage() {
        return storage;
    }

    public void setStorage(boolean storage) {
        this.storage = storage;
    }

    public boolean isNavigable() {
        // A storage volume is navigable even when isDirectory reports false.
        return storage || isDirectory();
    }

    /**
     * A volume shows its path, anything else its name.
     */
    public String getDisplayName() {
        return storage ? getPath() : getName();
    }

    /**
     * The file's type, its extension in capitals; folders and names without one have none.
     */
    public String getSubtitle() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        // Examples: "a.tar.gz" gives "GZ", while ".bashrc" (dot at 0) and "notes." (dot last) give
        // null.
        if (isDirectory() || dot <= 0 || dot == name.length() - 1) {
            return null;
        }
        // Locale.ROOT keeps the upper-casing independent of the device language.
        return name.substring(dot + 1).toUpperCase(Locale.ROOT);
    }

    /**
     * When it was last changed and, for a file, its size.
     */
    public String getDateText() {
        // Formatted in the default locale. A missing file has lastModified 0, so it shows the
        // epoch.
        String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(lastModified()));
        return isFile() ? date + " · " + FileUtils.formatSize(length()) : date;
    }

    /**
     * No row of a plain file system carries a badge.
     */
    public boolean hasBadge() {
        return false;
    }

    public long getSize() {
        return length();
    }
}
