/*
 * Sorts directories ahead of plain files and otherwise by name ignoring case, so "b" precedes "C";
 * entries that are neither compare only by name.
 */
package com.lorletra.proptt.upload.filepicker.utils;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {
    @Override
    public int compare(File object1, File object2) {
        if (object1 == object2)
            return 0;

        if (object1.isDirectory() && object2.isFile())
            return -1;

        if (object1.isFile() && object2.isDirectory())
            return 1;

        return object1.getName().compareToIgnoreCase(object2.getName());
    }
}
