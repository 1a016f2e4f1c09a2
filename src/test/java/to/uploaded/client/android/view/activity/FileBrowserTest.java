/*
 * Tests HomeActivity's file browser end to end against the test server. launch() logs in, starts
 * the activity and waits until the root listing appears. The tests then tap rows, choose menu
 * items and quick actions, and answer dialogs. Moving between folders goes through SINGLE_TOP
 * intents, which deliverNextIntent hands back to the same activity instance. Each result is
 * checked in the visible list rows and also in the server's listing, fetched through the app's API
 * client, so every action must reach both the server and the screen.
 */
package to.uploaded.client.android.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import to.uploaded.client.android.R;
import to.uploaded.client.android.api.IAPIClient;
import to.uploaded.client.android.api.impl.response.FileListResponse;
import to.uploaded.client.android.service.DataStorageService;
import to.uploaded.client.android.support.AppTestSupport;
import to.uploaded.client.android.util.DBUtil;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest extends AppTestSupport {
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private ListView list;
    private String token;
    private static final byte[] B = new byte[1];

    /** Launches home as Android does and waits until the first sync of the root is over. */
    private void launch(String... rows) {
        token = logIn().authToken();
        controller = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        home = controller.get();
        list = (ListView) home.findViewById(R.id.file_list_view);
        waitForRows(rows);
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs tasks one at a time in order, so once this no-op has run, every
        // AsyncTask queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
        // Delivers whatever those tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(ListView view) {
        // Measuring and laying out the list creates its row views; only rows that fit in the 480
        // by 800 area become children and are read.
        view.measure(0, 0);
        view.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            titles.add(((TextView) view.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private void waitForRows(String... rows) {
        waitFor(() -> titles(list).equals(Arrays.asList(rows)));
    }

    private static void tap(ListView view, int pos) {
        // Clicks the child view at that position, so the row at pos must already be laid out, for
        // example by titles().
        view.performItemClick(view.getChildAt(pos), pos, view.getItemIdAtPosition(pos));
    }

    /** Hands the SINGLE_TOP intent HomeActivity started to the running instance, as Android does. */
    private void deliverNextIntent() {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing before newIntent and resuming afterwards follows the lifecycle that a reused
        // activity goes through.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        controller.pause().newIntent(intent).resume();
    }

    private void menu(int id) {
        home.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(id)));
    }

    private void pressBack() {
        // Sends a full press, key down and then key up, so back handling tied to either event
        // runs.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Opens the row's quick action popup and returns its item with the given title, or null. */
    private View action(String row, int title) {
        // titles() lays the list out before indexOf looks up the row's position, so the row's view
        // exists when it is clicked.
        list.getChildAt(titles(list).indexOf(row)).findViewById(R.id.button_more_options).performClick();
        ViewGroup items = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
        View found = null;
        for (int i = 0; i < items.getChildCount(); i++) {
            // Scans all popup items and keeps the last one whose text matches the resource string;
            // null means the popup has no such action.
            found = home.getString(title).equals(((TextView) items.getChildAt(i)).getText().toString()) ? items.getChildAt(i) : found;
        }
        return found;
    }

    private AlertDialog dialog(String tag) {
        // The one-element array lets the polling lambda pass the found fragment out.
        DialogFragment[] f = new DialogFragment[1];
        // Waits up to ten seconds until the fragment exists and its dialog is showing.
        waitFor(() -> (f[0] = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && f[0].getDialog() != null && f[0].getDialog().isShowing());
        return (AlertDialog) f[0].getDialog();
    }

    private static EditText field(View view) {
        EditText found = view instanceof EditText ? (EditText) view : null;
        // Searches depth-first and stops at the first EditText; returns null when the tree has
        // none.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = field(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** Folder titles then file names, as the server lists them through the app's API client. */
    private List<String> serverNames(String folderId) {
        // Uses the app's own API client, so names come back in the order the API lists them:
        // folder titles first, then file names.
        FileListResponse listing = inject(IAPIClient.class).fileListing(token, folderId);
        List<String> names = new ArrayList<>();
        listing.getFolder().forEach(e -> names.add(e.getTitle()));
        listing.getFiles().forEach(e -> names.add(e.getFilename()));
        return names;
    }

    private int icon(int pos) {
        // Compares the resource id the row icon's drawable was created from.
        return shadowOf(((ImageView) list.getChildAt(pos).findViewById(R.id.file_type_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowIconFollowsTypeAndExtension() {
        server.addFolder(userId, "0", "docs");
        server.addFile(userId, "0", "a.txt", B);
        server.addFile(userId, "0", "b.zzz", B);
        launch("docs", "a.txt", "b.zzz");
        // Folders get the folder icon, txt files get their own type icon, and the unknown zzz
        // extension gets the question-mark icon.
        assertEquals(R.drawable.ic_folder_down, icon(0));
        assertEquals(R.drawable.ic_filetype_txt, icon(1));
        assertEquals(R.drawable.ic_filetype_questionmark, icon(2));
    }

    @Test
    public void openFolderGoUpAndLeaveAtRoot() {
        String docs = server.addFolder(userId, "0", "docs");
        server.addFile(userId, docs, "inner.txt", B);
        server.addFile(userId, "0", "a.txt", B);
        launch("docs", "a.txt");
        String root = home.getString(R.string.title_root_folder);
        assertEquals(root, home.getSupportActionBar().getTitle());

        // Opening a folder starts HomeActivity again for that folder, and deliverNextIntent hands
        // that intent to this instance.
        tap(list, 0);
        deliverNextIntent();
        waitForRows("inner.txt");
        assertEquals("docs", home.getSupportActionBar().getTitle());
        // The action bar's home item goes up one level in the same way.
        menu(android.R.id.home);
        deliverNextIntent();
        waitForRows("docs", "a.txt");
        assertEquals(root, home.getSupportActionBar().getTitle());

        tap(list, 0);
        deliverNextIntent();
        waitForRows("inner.txt");
        // Back inside a folder also goes up through a new intent; back at the root finishes the
        // activity and starts nothing.
        pressBack();
        deliverNextIntent();
        waitForRows("docs", "a.txt");
        assertFalse(home.isFinishing());
        pressBack();
        assertTrue(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void refreshDropsDeletedAndAddsNewEntries() {
        String a = server.addFile(userId, "0", "a.txt", B);
        server.addFile(userId, "0", "b.txt", B);
        launch("a.txt", "b.txt");
        // The file is deleted through the API and a new one is added on the server after launch,
        // so only the refresh can bring the list up to date.
        inject(IAPIClient.class).deleteFile(token, a);
        server.addFile(userId, "0", "c.txt", B);
        menu(R.id.menu_refresh);
        waitForRows("b.txt", "c.txt");
    }

    @Test
    public void createFolderReachesServerAndList() {
        server.addFile(userId, "0", "a.txt", B);
        launch("a.txt");
        menu(R.id.menu_new_folder);
        AlertDialog dialog = dialog("createFolderDialog");
        field(dialog.getWindow().getDecorView()).setText("new");
        synchronized (server) { // the server answers once the user has left the app
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialog("createFolderProgressDialog");
            // Because the state is saved and the activity stopped inside the block, the server's
            // answer is handled while the activity is stopped.
            controller.pause().saveInstanceState(new Bundle()).stop();
        }
        // The progress fragment must still be removed, even though the state was already saved.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("createFolderProgressDialog") == null);
        // Once back in the foreground, the new folder must be listed before a.txt, matching the
        // server's folders-first order.
        controller.restart().resume();
        waitForRows("new", "a.txt");
        assertEquals(Arrays.asList("new", "a.txt"), serverNames("0"));
    }

    @Test
    public void renameFileAndFolder() {
        server.addFolder(userId, "0", "docs");
        server.addFile(userId, "0", "a.txt", B);
        launch("docs", "a.txt");
        for (String[] rename : new String[][] { { "a.txt", "b.txt" }, { "docs", "papers" } }) {
            action(rename[0], R.string.action_rename).performClick();
            AlertDialog dialog = dialog("renameDialog");
            EditText name = field(dialog.getWindow().getDecorView());
            // Each rename dialog opens already filled with the current name.
            assertEquals(rename[0], name.getText().toString());
            name.setText(rename[1]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> titles(list).contains(rename[1]));
        }
        // After both renames, the renamed folder still lists before the renamed file.
        assertEquals(Arrays.asList("papers", "b.txt"), titles(list));
        assertEquals(Arrays.asList("papers", "b.txt"), serverNames("0"));
    }

    @Test
    public void deleteFileWithItsDownloadedCopyAndFolder() throws Exception {
        server.addFolder(userId, "0", "docs");
        String file = server.addFile(userId, "0", "a.txt", B);
        launch("docs", "a.txt");
        File copy = new File(app().getFilesDir(), "a.txt");
        new FileOutputStream(copy).close();
        // Registers a local downloaded copy under the file's id; deleting the row must also remove
        // that copy from disk.
        inject(DataStorageService.class).registerFile(file, copy);
        for (String row : new String[] { "a.txt", "docs" }) {
            action(row, R.string.action_delete).performClick();
            dialog("deletionConfirmationDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> !titles(list).contains(row));
        }
        assertFalse(copy.exists());
        // After both entries are deleted, the server root is empty.
        assertTrue(serverNames("0").isEmpty());
    }

    @Test
    public void moveFileThroughTheFolderChooser() {
        String docs = server.addFolder(userId, "0", "docs");
        String file = server.addFile(userId, "0", "a.txt", B);
        launch("docs", "a.txt");
        action("a.txt", R.string.action_move).performClick();
        AlertDialog dialog = dialog("folderChooserDialog");
        ListView folders = (ListView) dialog.findViewById(R.id.folder_list_view);
        TextView current = (TextView) dialog.findViewById(R.id.field_current_folder);
        // The chooser lists folders only, so a.txt never appears in it.
        waitFor(() -> titles(folders).equals(Arrays.asList("docs")));
        tap(folders, 0);
        // Tapping a folder enters it at once and shows it as current; docs has no subfolders, so
        // the list then becomes empty.
        assertEquals("docs", current.getText().toString());
        waitFor(() -> titles(folders).isEmpty());
        dialog.findViewById(R.id.btn_navigate_up).performClick();
        assertEquals(home.getString(R.string.title_root_folder), current.getText().toString());
        waitFor(() -> titles(folders).equals(Arrays.asList("docs")));
        tap(folders, 0);
        // Confirming moves the file into the current folder, docs, so the root list keeps only
        // docs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows("docs");
        // The local entry's parent must change to the docs id, not only the server listing.
        assertEquals(docs, DBUtil.getParentFolderId(home.getContentResolver(), file, "file"));
        assertEquals(Arrays.asList("a.txt"), serverNames(docs));
        assertEquals(Arrays.asList("docs"), serverNames("0"));

        action("docs", R.string.action_move).performClick();
        dialog("folderChooserDialog");
        controller.recreate(); // rotated while the chooser is shown: it comes back at the root
        // recreate builds a new activity instance, so the reference must be read again.
        home = controller.get();
        current = (TextView) dialog("folderChooserDialog").findViewById(R.id.field_current_folder);
        assertEquals(home.getString(R.string.title_root_folder), current.getText().toString());
    }

    @Test
    public void shareFileSendsItsLink() {
        server.addFolder(userId, "0", "docs");
        String file = server.addFile(userId, "0", "a.txt", B);
        launch("docs", "a.txt");
        // Folders offer no share action, so no matching popup item is found.
        assertNull(action("docs", R.string.action_share));
        action("a.txt", R.string.action_share).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the file_link_url resource formatted with the file's id.
        assertEquals(String.format(home.getString(R.string.file_link_url), file), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
