/*
 * Tests FileChooserDialog in file-choosing mode: build must throw when external storage is not
 * mounted, and a shown dialog lists a folder's entries and reports a clicked file. builder makes a
 * fresh Builder whose listener appends each chosen path to selected, a list created per test
 * instance, so the test can count and read the selections. Each test sets Robolectric's external
 * storage state first, because build depends on it.
 */
package org.normelia.util.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.normelia.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileChooserDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> selected = new ArrayList<>();

    private FileChooserDialog.Builder builder() {
        return new FileChooserDialog.Builder(FileChooserDialog.ChooserType.FILE_CHOOSER,
                new FileChooserDialog.ChooserListener() {
                    @Override
                    public void onSelect(String path) {
                        selected.add(path);
                    }
                });
    }

    @Test
    public void buildRefusesWithoutExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        try {
            builder().build();
            // Reaching this line means build returned with storage removed, which fails the test.
            fail();
        } catch (ExternalStorageNotAvailableException expected) {
            // no dialog without storage
        }
    }

    @Test
    public void listsDirectoriesFirstAndOnlyFilesOfTheFormatAndSelectsOnClick() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = tmp.getRoot();
        File map = new File(dir, "a.map");
        // The folder holds a.map, b.txt and the directory sub; with the .map filter only sub and
        // a.map should be listed, directory first.
        map.createNewFile();
        new File(dir, "b.txt").createNewFile();
        new File(dir, "sub").mkdir();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        FileChooserDialog chooser = builder().setFileFormats(new String[]{".map"})
                .setInitialDirectory(dir).build();
        chooser.show(activity.getSupportFragmentManager(), null);
        // show commits the dialog fragment through a transaction, so the main looper is idled
        // before getDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = chooser.getDialog();
        RecyclerView rv = dialog.findViewById(R.id.items_recyclerview);
        // A RecyclerView creates its rows only during layout, so it is measured and laid out at
        // 480x800 by hand; without this getChildCount would be 0.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);

        assertEquals(2, rv.getChildCount());
        assertEquals("sub", ((TextView) rv.getChildAt(0).findViewById(R.id.item_name_textview)).getText().toString());
        assertEquals("a.map", ((TextView) rv.getChildAt(1).findViewById(R.id.item_name_textview)).getText().toString());

        // Clicking the file row must hand its full path to the listener exactly once and then
        // dismiss the dialog.
        rv.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, selected.size());
        assertEquals(map.getPath(), selected.get(0));
        assertFalse(dialog.isShowing());
    }
}
