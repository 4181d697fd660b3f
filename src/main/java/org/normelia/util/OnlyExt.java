/*
 * A FileFilter that accepts a file when its name ends with a dot plus the given extension,
 * compared case-sensitively.
 */
package org.normelia.util;

import java.io.File;
import java.io.FileFilter;

class OnlyExt implements FileFilter {
        String ext;

        public OnlyExt(String ext) {
            this.ext = "." + ext;
        }

        public boolean accept(File file) {
            return file.getName().endsWith(ext);
        }
    }
