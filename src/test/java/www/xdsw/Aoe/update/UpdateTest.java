/*
 * Runs Update against UpdateServer, a local HTTP server over a temporary folder, and checks three
 * things: the files saved in the activity's files folder, the requests made, and the codes posted
 * to a recording handler. The list answer is "0" then "<base url>,files.txt". Each file list line
 * is a name, a version and a number; here lines ending in ",0" are fetched raw, and the others are
 * fetched as res/<name>.z. Codes seen: 3 first, 2 on success, -1 on a failed file or unreadable
 * line, -2 when the list has only "0".
 */
package www.xdsw.Aoe.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import www.xdsw.Aoe.MainActivityTest;
import www.xdsw.Aoe.ShadowMainActivity;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private UpdateServer server;
    private Activity activity;
    private File saveDir;
    private final List<Integer> messages = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = new UpdateServer(served.getRoot());
        // Set before each test so every Update in it, including one started by launching the game,
        // asks this server.
        Update.mUpdateListURL = server.url() + "list.php";
        activity = Robolectric.setupActivity(Activity.class);
        saveDir = activity.getFilesDir();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(String name, String text) throws IOException {
        File file = new File(served.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void serveZipped(String name, String text) throws IOException {
        new File(served.getRoot(), "res").mkdirs();
        // One entry named after the file, which is all Zip.upZipFileEx reads.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served.getRoot(), "res/" + name + ".z")))) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A server list that names the folder res/ with the file list files.txt. */
    private void serveFileList(String lines) throws IOException {
        // The second line joins the base folder URL and the file list name with a comma.
        serve("list.php", "0\n" + server.url() + "res/,files.txt\n");
        serve("res/files.txt", lines);
    }

    private String saved(String name) throws IOException {
        return new String(Files.readAllBytes(new File(saveDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private Update run(int apkVersion) {
        messages.clear();
        Update update = new Update(activity);
        update.mAPKVersion = apkVersion;
        update.mMsgHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        update.Run();
        // Drains the main looper so the codes posted during Run() reach messages.
        shadowOf(Looper.getMainLooper()).idle();
        return update;
    }

    @Test
    public void downloadsNewFilesOnceAndRecordsThem() throws IOException {
        // With apk version 2512, a.dat (2600) and b.dat (2601) are fetched and old.dat (2512) is
        // not; mCurVersion ends at 2601.
        serveFileList("a.dat,2600,5\nb.dat,2601,3,0\nold.dat,2512,3,0\n");
        serveZipped("a.dat", "hello");
        serve("res/b.dat", "bye");

        Update update = run(2512);
        assertEquals(3, (int) messages.get(0));
        assertEquals(2, (int) messages.get(messages.size() - 1));
        assertFalse(messages.contains(-1));
        assertEquals("hello", saved("a.dat"));
        assertEquals("bye", saved("b.dat"));
        assertFalse(new File(saveDir, "old.dat").exists());
        assertTrue(new File(saveDir, "mTag.vs").exists());
        for (String name : saveDir.list()) {
            // The downloaded archive is not left beside the unpacked file.
            assertFalse(name, name.startsWith("a.dat.z"));
        }
        assertEquals(2601, update.mCurVersion);
        // The list request carries nV as the apk version, an nLV ending in 102, nQD=100, leng and
        // cty from the locale, is32, the package name and rn.
        assertTrue(server.requests.get(0), server.requests.get(0).matches("/list\\.php\\?nV=2512&nLV=\\d+102&nQD=100&leng=en&cty=US&anid=.*&is32=[01]&bgName=www\\.xdsw\\.Aoe&rn=\\d+"));

        server.requests.clear();
        // With mTag.vs in place, a second run fetches nothing: only the two list requests, and
        // codes 3 then 2.
        run(2512);
        assertEquals(Arrays.asList(3, 2), messages);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void anotherApkVersionClearsTheSavedFiles() throws IOException {
        serveFileList("a.dat,2600,5\n");
        serveZipped("a.dat", "hello");
        run(2512);
        File stale = new File(saveDir, "stale.dat");
        Files.write(stale.toPath(), new byte[] {1});

        // A different apk version deletes what was saved, stale.dat included, and fetches a.dat
        // again.
        run(2513);
        assertFalse(stale.exists());
        assertEquals("hello", saved("a.dat"));
        assertEquals(2, (int) messages.get(messages.size() - 1));
    }

    @Test
    public void serverAnswers() throws IOException {
        // "NoUpdate" ends at once with 2; a list with only "0" gives -2.
        serve("list.php", "0\nNoUpdate\n");
        run(2512);
        assertEquals(Arrays.asList(2), messages);

        serve("list.php", "0\n");
        run(2512);
        assertEquals(Arrays.asList(-2), messages);

        // c.dat is not served, so the 404 gives -1, no 2 and no saved file.
        serveFileList("c.dat,2600,3,0\n");
        run(2512);
        assertTrue(messages.contains(-1));
        assertFalse(messages.contains(2));
        assertFalse(new File(saveDir, "c.dat").exists());

        serve("res/d.dat.z", "not a zip");
        serveFileList("d.dat,2600,9\n");
        run(2512);
        assertEquals(-1, (int) messages.get(messages.size() - 1));

        serve("res/e.dat", "e");
        // A version that is not a number gives -1 as the only code, without the leading 3.
        serveFileList("e.dat,2600,3,0\nf.dat,next,3,0\n");
        run(2512);
        assertEquals(Arrays.asList(-1), messages);

        serve("evil.dat", "evil");
        // A name that climbs out of the folder fails with -1 and writes nothing in the parent of
        // the files folder.
        serveFileList("../evil.dat,2600,4,0\n");
        run(2512);
        assertTrue(messages.contains(-1));
        assertFalse(new File(saveDir.getParentFile(), "evil.dat").exists());
    }

    /**
     * Retries check, idling the main looper before each try and sleeping 20 ms between tries, and
     * rethrows the last AssertionError once uptimeMillis passes the deadline.
     */
    private static void waitFor(Runnable check) {
        long end = SystemClock.uptimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                if (SystemClock.uptimeMillis() > end) {
                    throw e;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void gameStartHandsTheGameTheNewVersion() throws Exception {
        serveFileList("a.dat,2600,5\n");
        serveZipped("a.dat", "hello");
        MainActivityTest.launch();
        // Launching the game runs the update, and SetVersion is handed 2600, the newest fetched
        // version, rather than 2512.
        waitFor(() -> assertEquals(2600, ShadowMainActivity.handed("SetVersion")));
    }

    @Test
    public void wholePackageUpdateOpensItsPage() throws Exception {
        // A first line "isApk" makes the game open the given page as a started activity;
        // peekNextStartedActivity reads it without consuming it.
        serve("list.php", "isApk\nhttps://www.game-site.example/aoe20/apk.htm\n");
        final Activity game = MainActivityTest.launch().get();
        waitFor(() -> {
            Intent intent = shadowOf(game).peekNextStartedActivity();
            assertEquals("https://www.game-site.example/aoe20/apk.htm", intent == null ? null : intent.getDataString());
        });
    }
}
