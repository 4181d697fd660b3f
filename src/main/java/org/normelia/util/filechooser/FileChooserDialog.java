/*
 * Builder collects the settings, and build() copies them into a new dialog once external storage
 * is mounted, read-only or not. onCreateDialog inflates the layout, finds the views, creates the
 * adapter and loads the start directory, so it must run before any loadItems call. loadItems
 * records the shown directory in currentDirectoryPath, lists its readable entries through the
 * chooser-type and name-ending filter, sorts them and hands them to the adapter. A click on a
 * directory item descends into it, and the previous-directory button climbs to the parent taken
 * from currentDirectoryPath.
 */
package org.normelia.util.filechooser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.normelia.R;

/**
 * Dialog for browsing the file system: a click on a file reports its path and closes the dialog.
 * Instances are made by the Builder.
 */
public class FileChooserDialog extends AppCompatDialogFragment
        implements ItemHolder.OnItemClickListener, View.OnClickListener {

    public enum ChooserType {FILE_CHOOSER, DIRECTORY_CHOOSER}

    public interface ChooserListener {
        void onSelect(String path);
    }

    private int fileIconId = R.drawable.ic_file;
    private int directoryIconId = R.drawable.ic_directory;
    private int previousDirectoryButtonIconId = R.drawable.ic_prev_dir;
    private String initialDirectory;
    private String title;
    private ChooserType chooserType;
    private ChooserListener chooserListener;
    private String[] fileFormats;
    /**
     * Set only by loadItems, so it always names the directory on screen; onClick derives the
     * parent from it.
     */
    private String currentDirectoryPath;

    private RecyclerView rvItems;
    private ItemsAdapter itemsAdapter;
    private Button btnPrevDirectory;
    private EditText tvCurrentDirectory;

    public static class Builder {

        private ChooserType chooserType;
        private ChooserListener chooserListener;
        private String title;
        private String[] fileFormats;
        private File initialDirectory;
        private int directoryIconId = R.drawable.ic_directory;
        private int previousDirectoryButtonIconId = R.drawable.ic_prev_dir;

        public Builder(ChooserType chooserType, ChooserListener chooserListener) {
            this.chooserType = chooserType;
            this.chooserListener = chooserListener;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Name endings (e.g. ".map") of the files offered; with none set every file is offered.
         */
        public Builder setFileFormats(String[] fileFormats) {
            this.fileFormats = fileFormats;
            return this;
        }

        public Builder setInitialDirectory(File initialDirectory) {
            this.initialDirectory = initialDirectory;
            return this;
        }

        public Builder setDirectoryIcon(int directoryIconId) {
            this.directoryIconId = directoryIconId;
            return this;
        }

        public Builder setPreviousDirectoryButtonIcon(int previousDirectoryButtonIconId) {
            this.previousDirectoryButtonIconId = previousDirectoryButtonIconId;
            return this;
        }

        /**
         * Refuses when the external storage is neither mounted nor mounted read-only.
         */
        public FileChooserDialog build() throws ExternalStorageNotAvailableException {
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)
                    && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                throw new ExternalStorageNotAvailableException();
            }
            FileChooserDialog dialog = new FileChooserDialog();
            dialog.chooserType = chooserType;
            dialog.chooserListener = chooserListener;
            dialog.title = title;
            dialog.fileFormats = fileFormats;
            // The directory is kept as a path string; null stays null so that onCreateDialog falls
            // back to the external storage root.
            dialog.initialDirectory = initialDirectory == null ? null : initialDirectory.getPath();
            dialog.directoryIconId = directoryIconId;
            dialog.previousDirectoryButtonIconId = previousDirectoryButtonIconId;
            return dialog;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater li = requireActivity().getLayoutInflater();
        // No parent is passed because the view is handed to the AlertDialog through setView below.
        @SuppressLint("InflateParams") View content = li.inflate(R.layout.fragment_chooser, null);
        findViews(content);
        setListeners();
        // The icon is applied as the button's background, not as an image.
        btnPrevDirectory.setBackgroundResource(previousDirectoryButtonIconId);
        itemsAdapter = new ItemsAdapter(this);
        rvItems.setLayoutManager(new LinearLayoutManager(getContext()));
        rvItems.setAdapter(itemsAdapter);
        // Starts in the given directory, or in the external storage root when none is given.
        loadItems(initialDirectory == null ? Environment.getExternalStorageDirectory().getPath() : initialDirectory);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setView(content)
                .create();
    }

    @Override
    public void onItemClick(Item item) {
        if (item.isDirectory()) {
            // Descending replaces the whole list with the chosen directory's entries.
            loadItems(item.getPath());
        } else {
            chooserListener.onSelect(item.getPath());
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // setListeners registers this listener only on the previous-directory button, so no other
        // view is expected here.
        if (view.getId() == R.id.previous_dir_imagebutton) {
            File current = new File(currentDirectoryPath);
            File parent = current.getParentFile();
            // getParentFile returns null at the file system root, so the button does nothing
            // there; an unreadable parent is skipped too, since its listing would come back empty.
            if (parent != null && parent.canRead()) {
                loadItems(parent.getPath());
            }
        }
    }

    private void loadItems(String path) {
        // Recorded before listing, so the back button still works from a directory that cannot be
        // listed.
        currentDirectoryPath = path;
        tvCurrentDirectory.setText(currentDirectoryPath);
        File file = new File(path);
        // listFiles returns null when the path is not a readable directory; that case yields an
        // empty list below.
        File[] items = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File element) {
                // Unreadable entries are always dropped. In FILE_CHOOSER mode a file passes when
                // no endings are set or its name ends with one of them; everything else passes
                // only if it is a directory. With endings {".map"}: "a.map" and any readable
                // subdirectory are shown, "a.png" is not. In DIRECTORY_CHOOSER mode only
                // directories appear.
                if (!element.canRead()) return false;
                else if (chooserType == ChooserType.FILE_CHOOSER && element.isFile()) {
                    if (fileFormats != null && fileFormats.length > 0) {
                        boolean allowed = false;
                        for (String format : fileFormats) {
                            // endsWith is case-sensitive, so ".map" does not match "A.MAP".
                            if (element.getName().endsWith(format)) {
                                allowed = true;
                                break;
                            }
                        }
                        return allowed;
                    }
                    return true;
                }
                return element.isDirectory();
            }
        });
        List<Item> listItems = new ArrayList<>();
        if (items != null) {
            for (File item : items) {
                // fileIconId has no Builder setter, so files always get the default file icon.
                int iconId = item.isFile() ? fileIconId : directoryIconId;
                Drawable icon = ContextCompat.getDrawable(requireContext(), iconId);
                listItems.add(new Item(item.getPath(), icon));
            }
            // The order is Item's natural ordering; directories and files are not grouped by this
            // code.
            Collections.sort(listItems);
        }
        // An unlistable directory gives an empty list here, which clears the previous entries.
        itemsAdapter.setItems(listItems);
    }

    private void setListeners() {
        btnPrevDirectory.setOnClickListener(this);
    }

    private void findViews(View view) {
        rvItems = view.findViewById(R.id.items_recyclerview);
        btnPrevDirectory = view.findViewById(R.id.previous_dir_imagebutton);
        tvCurrentDirectory = view.findViewById(R.id.current_dir_textview);
    }

}
