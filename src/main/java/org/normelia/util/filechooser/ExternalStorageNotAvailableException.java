/*
 * Checked exception whose message always says the device has no external storage.
 */
package org.normelia.util.filechooser;

public class ExternalStorageNotAvailableException extends Exception {

    ExternalStorageNotAvailableException() {
        super("There is no external storage available on this device.");
    }

}
