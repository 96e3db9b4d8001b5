/*
 * Opens the file picker dialog on a real MainActivity under Robolectric, over a folder "docs" in
 * external storage that setUp fills with a subfolder and three files of 100, 10 and 1 bytes. Tests
 * click rows and toolbar menu items as a user would and read the rows back through
 * AppHost.waitForRows. They then check what the picker lists, what it saves in PersistentUriStore
 * and what it hands to its listener, which appends into picked. The row helpers read every row
 * through findViewHolderForAdapterPosition, which needs that row to be laid out, so they suit the
 * short lists made here.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.garnovan.android.sshserver.R;
import app.filepicker.model.PathType;
import app.filepicker.model.SelectionMode;
import app.util.PersistentUriStore;
import net.garnovan.android.sshserver.AppHost;
import net.garnovan.android.sshserver.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The built-in picker, opened as the user dialog opens it, on a folder tree made here.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FilePickerDialogFragment picker;
    /**
     * Collects every file list the picker delivers through picked::addAll. JUnit makes a new
     * instance per test, so each test starts with it empty.
     */
    private final List<File> picked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.startService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        // mkdirs makes docs and docs/sub in one call. The assertion stops the test at once if the
        // folder could not be made, because the files below are written into docs.
        assertTrue(new File(docs, "sub").mkdirs());
        // The three files differ in size and extension, so each sort mode in
        // eachSortOrderIsSavedAndApplied can give its own order.
        Files.write(new File(docs, "a.pdf").toPath(), new byte[100]);
        Files.write(new File(docs, "b.txt").toPath(), new byte[10]);
        Files.write(new File(docs, "z.doc").toPath(), new byte[1]);
        // The listener is a method reference, so it lives only in this test object.
        // aRecreatedPickerWithoutItsListenerCloses checks that a picker rebuilt without it goes
        // away.
        picker = FilePickerDialogFragment.newInstance("Pick", SelectionMode.MULTIPLE, PathType.FILE, picked::addAll, true);
        // The tag is the class name, which the recreation test uses to look the fragment up again.
        picker.show(activity.getSupportFragmentManager(), FilePickerDialogFragment.class.getName());
        // Lets the fragment transaction commit and the dialog's view be built before any test
        // calls requireView or reads rows.
        AppHost.idle();
    }

    private RecyclerView rows() throws InterruptedException {
        return AppHost.waitForRows(picker);
    }

    /**
     * Returns the text of each row's name view in adapter order. At the root that text is a full
     * storage path; inside a folder it is the bare entry name.
     */
    private List<String> names() throws InterruptedException {
        RecyclerView rows = rows();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            names.add(((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private void open(String name) throws InterruptedException {
        RecyclerView rows = rows();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            String rowName = ((TextView) row.findViewById(R.id.name)).getText().toString();
            // Matching either the whole text or a trailing "/name" lets a row shown as a full path
            // be opened by its last segment as well. open(storage) passes the whole path, so it
            // matches exactly.
            if (rowName.equals(name) || rowName.endsWith("/" + name)) {
                row.performClick();
                return;
            }
        }
        // A missing row fails with its name instead of passing silently without a click.
        throw new AssertionError("no row " + name);
    }

    private Toolbar toolbar() {
        // Searches the picker's own view, so requireView throws if the dialog has no view yet.
        return picker.requireView().findViewById(R.id.toolbar);
    }

    @Test
    public void navigatesIntoFoldersAndBackToTheRoot() throws Exception {
        // The root lists the external storage path as its only row, so the first step must open
        // that row by its full path.
        String storage = Environment.getExternalStorageDirectory().getPath();
        assertEquals(List.of(storage), names());
        open(storage);
        assertTrue(names().contains("docs"));
        open("docs");
        // With no sort chosen yet, the folder comes first and the files follow in name order.
        assertEquals(List.of("sub", "a.pdf", "b.txt", "z.doc"), names());
        assertEquals("docs", toolbar().getSubtitle().toString());
        // Each back press climbs one level: from docs to the storage listing, then to the root,
        // and the third press closes the dialog.
        picker.handleBackPress();
        assertTrue(names().contains("docs"));
        picker.handleBackPress();
        assertEquals(List.of(storage), names());
        picker.handleBackPress();
        // Dismissal completes on the main looper, so the looper is idled before isAdded is read.
        AppHost.idle();
        assertFalse(picker.isAdded());
    }

    @Test
    public void eachSortOrderIsSavedAndApplied() throws Exception {
        open(Environment.getExternalStorageDirectory().getPath());
        open("docs");
        // buttons and orders line up by index, and that index is also the int saved under
        // SupportPref.Sort. For example, index 0 is unsorted and index 5 is details, which gives
        // b.txt, a.pdf, z.doc. In every mode sub stays first.
        int[] buttons = {R.id.sort_unsorted, R.id.sort_name_asc, R.id.sort_name_desc, R.id.sort_type_asc, R.id.sort_type_desc, R.id.sort_details};
        String[][] orders = {
                {"sub", "a.pdf", "b.txt", "z.doc"},
                {"sub", "z.doc", "b.txt", "a.pdf"},
                {"sub", "z.doc", "b.txt", "a.pdf"},
                {"sub", "a.pdf", "b.txt", "z.doc"},
                {"sub", "z.doc", "a.pdf", "b.txt"},
                {"sub", "b.txt", "a.pdf", "z.doc"},
        };
        for (int mode = 0; mode < buttons.length; mode++) {
            toolbar().getMenu().performIdentifierAction(R.id.menu_sort, 0);
            AppHost.idle();
            // The sort dialog is a separate fragment on the activity's manager, found by its
            // class-name tag.
            SortDialogFragment sort = (SortDialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag(SortDialogFragment.class.getName());
            sort.requireView().findViewById(buttons[mode]).performClick();
            AppHost.idle();
            // The default of -1 makes a missing key fail the check rather than match mode 0.
            assertEquals(mode, PersistentUriStore.getInt(activity, "SupportPref.Sort", -1));
            assertEquals("mode " + mode, List.of(orders[mode]), names());
        }
    }

    @Test
    public void selectAllAndDoneReturnTheFiles() throws Exception {
        open(Environment.getExternalStorageDirectory().getPath());
        open("docs");
        // Waits for the folder's rows to load before Select all acts on them.
        rows();
        toolbar().getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        AppHost.idle();
        assertTrue(toolbar().getMenu().findItem(R.id.menu_done).isVisible());
        toolbar().getMenu().performIdentifierAction(R.id.menu_done, 0);
        AppHost.idle();
        List<String> names = new ArrayList<>();
        for (File file : picked) {
            names.add(file.getName());
        }
        // Sorting in natural order makes the check ignore delivery order. Only the three files
        // come back, not the subfolder sub.
        names.sort(null);
        assertEquals(List.of("a.pdf", "b.txt", "z.doc"), names);
    }

    @Test
    public void aRecreatedPickerWithoutItsListenerCloses() {
        // The rebuilt picker cannot regain the picked::addAll reference, and the test expects it
        // to have removed itself from the manager.
        controller.recreate();
        AppHost.idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(FilePickerDialogFragment.class.getName()));
    }

    @Test
    public void aTappedFileIsReturnedAlone() throws Exception {
        open(Environment.getExternalStorageDirectory().getPath());
        open("docs");
        // Even in multiple mode, a tap on a file returns that one file and closes the picker
        // without Done.
        open("b.txt");
        AppHost.idle();
        assertEquals(1, picked.size());
        assertEquals("b.txt", picked.get(0).getName());
        assertFalse(picker.isAdded());
    }
}
