/*
 * Drives the API client against the server object the tests share, covering login and auth errors,
 * folders, files, uploads, downloads and revision listings. Each test logs in through the base
 * class, seeds folders or files on the server directly, then calls the client and checks the
 * results as listing names. Errors are matched by the code at the end of the APIError message, and
 * several tests check whether the stored credentials and token survive an error.
 */
package to.uploaded.client.android.api.impl;

import static org.junit.Assert.*;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import to.uploaded.client.android.api.APIError;
import to.uploaded.client.android.api.IAPIClient;
import to.uploaded.client.android.api.impl.dto.v4.FileSystemEntry;
import to.uploaded.client.android.api.impl.response.DownloadInfoResponse;
import to.uploaded.client.android.api.impl.response.FileListResponse;
import to.uploaded.client.android.api.impl.response.base.APIResponse;
import to.uploaded.client.android.api.impl.response.v4.RevisionFullResponse;
import to.uploaded.client.android.api.json.DateTypeAdapter;
import to.uploaded.client.android.model.Settings;
import to.uploaded.client.android.support.AppTestSupport;
import to.uploaded.client.android.task.HttpDownloadTask;

@RunWith(RobolectricTestRunner.class)
public class APIClientTest extends AppTestSupport {

    /**
     * Gets the client from the injector on each use.
     */
    private IAPIClient api() {
        return inject(IAPIClient.class);
    }

    /**
     * Matches only the end of the message; e.g. code 404 needs a message ending in "(Error Code:
     * 404)".
     */
    private static void fails(final String code, final ThrowingRunnable call) {
        assertTrue(assertThrows(APIError.class, call).getMessage().endsWith("(Error Code: " + code + ")"));
    }

    /** "title/parent" of each folder and "filename/folder/size" of each file. */
    private static List<String> names(final FileListResponse list) {
        // Folders are added before files, each in the order the response lists them, so the
        // expected lists below depend on that order.
        final List<String> names = new ArrayList<String>();
        for (final FileSystemEntry e : list.getFolder()) names.add(e.getTitle() + "/" + e.getParent());
        for (final FileSystemEntry e : list.getFiles()) names.add(e.getFilename() + "/" + e.getFolder() + "/" + e.getSize());
        return names;
    }

    @Test
    public void accountAndAuthErrors() {
        // logIn returns the settings, which hold the new token and user id.
        final Settings s = logIn();
        final String token = s.authToken();
        assertEquals(userId, s.userId());
        assertEquals(USER, api().getUserInfo(token).getName());
        assertEquals("alice@example.org", api().getUserInfo(token).getEmail());
        // code 3 keeps what is stored
        fails("3", () -> api().login(USER, "wrong"));
        assertTrue(s.hasCredentials() && s.hasAuthToken());
        // a bad token (code 4) clears credentials and token
        fails("4", () -> api().getUserInfo("bad"));
        assertFalse(s.hasCredentials() || s.hasAuthToken());
        final APIError.Factory factory = inject(APIError.Factory.class);
        // Codes 7, 8 and 9 go to the factory directly, each after restoring credentials and token,
        // and each must clear both.
        for (final int code : new int[] { 7, 8, 9 }) {
            s.setCredentials(userId, PASSWORD);
            s.setAuthToken(token);
            // APIException is an inner class, so an APIResponse instance is needed to create one.
            final APIResponse.APIException cause = new APIResponse().new APIException();
            cause.setCode(code);
            factory.createErrorAndDeleteAuthToken(cause);
            assertFalse("code " + code, s.hasCredentials() || s.hasAuthToken());
        }
    }

    @Test
    public void folders() {
        final String token = logIn().authToken();
        // target is made on the server before docs is created, so the root listing shows target
        // first, and index 1 below is docs.
        final String target = server.addFolder(userId, "0", "target");
        api().createFolder(token, "0", "docs");
        final FileListResponse root = api().fileListing(token, "0");
        assertEquals(List.of("target/0", "docs/0"), names(root));
        final String id = root.getFolder().get(1).getId();
        assertEquals("papers", api().renameFolder(token, id, "papers").getName());
        // After the move, the listing of target holds the renamed folder with target as its
        // parent.
        api().moveFolder(token, id, target);
        assertEquals(List.of("papers/" + target), names(api().fileListing(token, target)));
        api().deleteFolder(token, id);
        assertTrue(names(api().fileListing(token, target)).isEmpty());
        // A second delete of the same id fails with code 404.
        fails("404", () -> api().deleteFolder(token, id));
    }

    @Test
    public void filesMovesAndDeletes() {
        final Settings s = logIn();
        final String token = s.authToken();
        final String target = server.addFolder(userId, "0", "target");
        // Three zero bytes, so the listing later shows size 3.
        final String id = server.addFile(userId, "0", "a.txt", new byte[3]);
        assertEquals("b.txt", api().renameFile(token, id, "b.txt").getName());
        api().moveFile(token, id, target);
        assertEquals(List.of("b.txt/" + target + "/3"), names(api().fileListing(token, target)));
        // Moving into an unknown folder fails with code -999 but, unlike a bad token, leaves the
        // token stored.
        fails("-999", () -> api().moveFile(token, id, "nowhere"));
        assertTrue(s.hasAuthToken());
        api().deleteFile(token, id);
        assertTrue(names(api().fileListing(token, target)).isEmpty());
        fails("404", () -> api().deleteFile(token, id));
    }

    @Test
    public void nullDateReadsAsNull() {
        // Gson with the app's DateTypeAdapter must read a JSON null for created as null while
        // still filling the other fields.
        final FileSystemEntry entry = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create()
                .fromJson("{\"title\":\"docs\",\"created\":null}", FileSystemEntry.class);
        assertEquals("docs", entry.getTitle());
        assertNull(entry.getCreated());
    }

    @Test
    public void upload() throws Exception {
        final String token = logIn().authToken();
        final String folder = server.addFolder(userId, "0", "pics");
        final File file = new File(Files.createTempDirectory("up").toFile(), "photo.jpg");
        // 20000 zero bytes, large enough for the test to expect more than one progress report.
        Files.write(file.toPath(), new byte[20000]);
        final List<long[]> progress = new ArrayList<long[]>();
        final String host = api().getUploadServer(token).getHost();
        // The host from getUploadServer is passed straight on, and the callback records every
        // (done, total) pair.
        assertTrue(api().uploadFileAsync(token, host, file.getPath(), folder, (done, total) -> progress.add(new long[] { done, total })));
        assertEquals(List.of("photo.jpg/" + folder + "/20000"), names(api().fileListing(token, folder)));
        final long[] last = progress.get(progress.size() - 1);
        // The last report must have done equal to total, and total must exceed the file's 20000
        // bytes, so it counts more than the file alone.
        assertTrue(progress.size() > 1 && last[0] == last[1] && last[1] > 20000);
    }

    @Test
    public void download() throws Exception {
        final Settings s = logIn();
        final byte[] bytes = "hello bytes".getBytes("UTF-8");
        final String id = server.addFile(userId, "0", "h.txt", bytes);
        // downloadInfo supplies the size, the key and the cookies; the key and cookies go to
        // downloadStart, which returns the link.
        final DownloadInfoResponse info = api().downloadInfo(s.authToken(), id);
        assertEquals(bytes.length, info.getInfo().getSize());
        final String link = api().downloadStart(s.authToken(), info.getKey(), info.getCookie()).getLink();
        final File dest = new File(Files.createTempDirectory("dl").toFile(), "h.txt");
        // The empty braces make an anonymous subclass; the task gets the expected length, the
        // destination and the two session ids from settings.
        final HttpDownloadTask task = new HttpDownloadTask(link, bytes.length, dest, s.phpSessionId(), s.loginSessionId()) { };
        task.start();
        // get waits at most 10 seconds and must return the destination file, whose bytes must then
        // equal the seeded ones.
        assertEquals(dest, task.get(10, TimeUnit.SECONDS));
        assertArrayEquals(bytes, Files.readAllBytes(dest.toPath()));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void revisions() {
        final String token = logIn().authToken();
        final String folder = server.addFolder(userId, "0", "f");
        final String file = server.addFile(userId, folder, "x.bin", new byte[2]);
        // The full listing shows the folder and its 2-byte file, along with the revision it was
        // taken at.
        final RevisionFullResponse full = api().directoryListingV4(token);
        assertEquals(List.of("f/0", "x.bin/" + folder + "/2"), names(full));
        api().renameFile(token, file, "y.bin");
        // The delta since the full listing's revision holds only the renamed file, and its own
        // revision must be higher.
        final RevisionFullResponse delta = api().directoryListingDelta(token, full.getRevision());
        assertEquals(List.of("y.bin/" + folder + "/2"), names(delta));
        assertTrue(delta.getRevision() > full.getRevision());
    }
}
