/*
 * A File that carries a list icon; its ordering sorts directories ahead of files.
 */
package org.normelia.util.filechooser;

import android.graphics.drawable.Drawable;

import java.io.File;

class Item extends File implements Comparable<File> {

    private Drawable icon;

    public Item(String path, Drawable icon) {
        super(path);
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public int compareTo(File another) {
        // Directory versus file gives -1 and file versus directory gives 1; any other pair gives
        // 0.
        if (this.isDirectory() && another.isFile()) return -1;
        if (this.isFile() && another.isDirectory()) return 1;
        return 0;
    }
}
