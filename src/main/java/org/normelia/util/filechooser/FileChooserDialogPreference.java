/*
 * A preference dialog for choosing a directory. onPrepareDialogBuilder inflates the chooser layout
 * and attaches a RecyclerView to an ItemsAdapter. It then opens the saved "appDirPath" directory,
 * or the external storage root when nothing is saved. Tapping a directory row opens that
 * directory, and the previous-directory button moves to a readable parent. Each move goes through
 * loadItems, which updates currentDirectoryPath, the path field and the adapter's list. On a
 * positive close, the text in the path field is persisted as the preference value.
 */
package org.normelia.util.filechooser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.normelia.R;
import org.normelia.prefs.Preferences;

public class FileChooserDialogPreference extends DialogPreference
        implements ItemHolder.OnItemClickListener, View.OnClickListener {

    public enum ChooserType {FILE_CHOOSER, DIRECTORY_CHOOSER}

    public interface ChooserListener {
        void onSelect(String path);
    }

    private int fileIconId;
    private int directoryIconId;
    private int previousDirectoryButtonIconId;
    private String initialDirectory;
    private String title;
    private ChooserType chooserType;
    private String[] fileFormats;
    private String currentDirectoryPath;

    private RecyclerView rvItems;
    private ItemsAdapter itemsAdapter;
    private Button btnPrevDirectory;
    private EditText tvCurrentDirectory;

    public FileChooserDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // init must run first, because the file filter in loadItems reads chooserType and
        // fileFormats, and the row icons use the icon ids it sets.
        init();
        LayoutInflater li = ((Activity) getContext()).getLayoutInflater();
        @SuppressLint("InflateParams") View content = li.inflate(R.layout.fragment_chooser, null);
        // The views must be found before setListeners and loadItems run, since both use them
        // directly.
        findViews(content);
        setListeners();
        btnPrevDirectory.setBackgroundResource(previousDirectoryButtonIconId);
        // The adapter must exist before loadItems, which hands it the listed entries through
        // setItems.
        itemsAdapter = new ItemsAdapter(this);
        rvItems.setLayoutManager(new LinearLayoutManager(getContext()));
        rvItems.setAdapter(itemsAdapter);
        initialDirectory = Preferences.getInstance().getString("appDirPath", null);
        // With no saved path, the dialog starts at the external storage root.
        loadItems(initialDirectory == null ? Environment.getExternalStorageDirectory().getPath() : initialDirectory);
        builder.setView(content);
        super.onPrepareDialogBuilder(builder);
    }

    private void init() {
        chooserType = ChooserType.DIRECTORY_CHOOSER;
        fileFormats = new String[]{""};
        initialDirectory = Preferences.getInstance().getString("appDirPath", null);
        directoryIconId = R.drawable.ic_directory;
        previousDirectoryButtonIconId = R.drawable.ic_prev_dir;
    }

    @Override
    public void onItemClick(Item item) {
        // Tapping a file row does nothing; only directories are opened.
        if (item.isDirectory()) {
            loadItems(item.getPath());
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.previous_dir_imagebutton) {
            File current = new File(currentDirectoryPath);
            File parent = current.getParentFile();
            // getParentFile is null at the filesystem root, so the button does nothing there or
            // when the parent can't be read.
            if (parent != null && parent.canRead()) {
                loadItems(parent.getPath());
            }
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The path is read from the editable field, so any text the user typed is what gets
        // persisted, not just the last directory loaded.
        currentDirectoryPath = tvCurrentDirectory.getText().toString();
        if (positiveResult && currentDirectoryPath != null) {
            persistString(currentDirectoryPath);
        }
        super.onDialogClosed(positiveResult);
    }

    private void loadItems(String path) {
        currentDirectoryPath = path;
        String dir = path.substring(path.lastIndexOf(File.separator) + 1);
        tvCurrentDirectory.setText(currentDirectoryPath);
        File file = new File(path);
        File[] items = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File element) {
                // Unreadable entries are always hidden. In FILE_CHOOSER mode, a file is kept if
                // its name ends with any listed format, or if no formats are set. Every other
                // entry is kept only if it is a directory, so DIRECTORY_CHOOSER shows only
                // readable directories.
                if (!element.canRead()) return false;
                else if (chooserType == ChooserType.FILE_CHOOSER && element.isFile()) {
                    if (fileFormats != null && fileFormats.length > 0) {
                        boolean allowed = false;
                        for (String format : fileFormats) {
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
        // listFiles returns null when the path is not a readable directory; the adapter then gets
        // an empty list.
        if (items != null) {
            for (File item : items) {
                int iconId = item.isFile() ? fileIconId : directoryIconId;
                Drawable icon = ContextCompat.getDrawable(getContext(), iconId);
                listItems.add(new Item(item.getPath(), icon));
            }
            // Item.compareTo puts directories before files. Collections.sort is stable, so entries
            // of the same kind keep the order listFiles returned.
            Collections.sort(listItems);
        }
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
