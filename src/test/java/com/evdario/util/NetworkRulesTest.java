/*
 * Runs DownloadTask, NetworkUtils and AudioPlayer against the content server AppRun starts, which
 * serves files placed with BookData.serverFile. A test may change NetworkUtils.hostList. The value
 * read when the test instance was built is put back afterwards, and the store is reset.
 */
package com.evdario.util;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evdario.BookData;
import com.evdario.bean.V2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import me.misavex.library.newconceptuu.AppRun;

/** Rules of the network layer under the download screens, players and page calls, against the content-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    /**
     * JUnit builds a new instance for each test, so this holds the host list as it was before the
     * test ran.
     */
    private final String saved = NetworkUtils.hostList;

    @After
    public void restore() throws Exception {
        NetworkUtils.hostList = saved;
        BookData.resetStore();
    }

    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // The bytes vary with position and wrap every 256, so a range written at the wrong offset
        // changes the file.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 13 + seed);
        return b;
    }

    static String url(String path) throws Exception {
        return "http://" + AppRun.server().getHost() + "/" + path;
    }

    /** DownloadTask splits a file of uneven size into 4 ranges that cover it exactly; each part fetches its own
     *  range and the file reassembles byte-exact. A missing file prepares to nothing (-1). */
    @Test
    public void downloadTaskFetchesRangedPartsThatReassemble() throws Exception {
        Context ctx = BookData.prepare();
        byte[] data = bytes(100003, 5);
        BookData.serverFile("parts/big.bin", data);
        File target = new File(ctx.getFilesDir(), "big.bin");
        final long[] got = new long[1];
        Handler h = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) {
                // Progress messages with what 1 carry the bytes just written in arg1, and their
                // sum must reach the file size.
                if (m.what == 1) got[0] += m.arg1;
            }
        };
        DownloadTask task = new DownloadTask(7701, url("parts/big.bin"), target.getPath(), 4, ctx, h);
        assertEquals(data.length, task.prepare().getFileSize());
        List<V2> blocks = BookDataStore.getDownloadBlocks(ctx, 7701);
        assertEquals(4, blocks.size());
        // Blocks must follow one another with no gap or overlap: each starts one past the previous
        // end, and the last ends at 100002 for the 100003-byte file.
        int next = 0;
        for (V2 b : blocks) {
            assertEquals(next, b.getRangeStart());
            next = b.getRangeEnd() + 1;
        }
        assertEquals(data.length, next);
        task.start();
        // Waits for at most 300 idles of 100 ms for all the bytes to arrive.
        for (int i = 0; i < 300 && got[0] < data.length; i++) AppRun.idle(100);
        assertEquals(data.length, got[0]);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        for (V2 b : BookDataStore.getDownloadBlocks(ctx, 7701)) {
            // Each block records its full range length as downloaded.
            assertEquals(b.getRangeEnd() - b.getRangeStart() + 1, b.getDownloaded());
        }

        DownloadTask gone = new DownloadTask(7702, url("parts/none.bin"), new File(ctx.getFilesDir(), "none.bin").getPath(), 4, ctx, h);
        // A 404 gives a size of -1 and leaves no block rows for that task id.
        assertEquals(-1, gone.prepare().getFileSize());
        assertFalse(BookDataStore.hasDownloadBlocks(ctx, 7702));
    }

    /** NetworkUtils: a 404 or a dead host gives no text; wolib= sources fail over to the next host of the list (player and page audio), and with none up nothing is saved. */
    @Test
    public void fetchErrorsAndHostFailover() throws Exception {
        Context ctx = BookData.prepare();
        String good = AppRun.server().getHost();
        assertNull(NetworkUtils.fetchText(url("parts/none.json")));
        // Nothing listens on port 1, so the connection fails and null is returned, just as for a
        // 404.
        assertNull(NetworkUtils.fetchText("http://127.0.0.1:1/wooer"));

        byte[] sound = bytes(5000, 3);
        BookData.serverFile("audio/fo.mp3", sound);
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // The first host in the list is dead, so wolib= sources go on to the next one, and
        // fetchAudio returns the saved file's path.
        NetworkUtils.hostList = "127.0.0.1:1;" + good;
        String path = NetworkUtils.fetchAudio(act, "wolib=audio/fo.mp3", 7703);
        assertNotNull(path);
        assertArrayEquals(sound, Files.readAllBytes(new File(path).toPath()));
        assertTrue(AudioPlayer.playResource(act, "failoverword", "wolib=audio/fo.mp3"));
        assertArrayEquals(sound, Files.readAllBytes(new File(StoragePaths.ensureWordMp3Path("failoverword")).toPath()));
        AudioPlayer.getInstance().reset();

        // With only the dead host, nothing is fetched, and the word's mp3 file is empty or
        // missing.
        NetworkUtils.hostList = "127.0.0.1:1";
        assertNull(NetworkUtils.fetchAudio(act, "wolib=audio/other.mp3", 7703));
        assertFalse(AudioPlayer.playResource(act, "deadword", "wolib=audio/fo.mp3"));
        assertFalse(new File(StoragePaths.ensureWordMp3Path("deadword")).length() > 0);
    }
}
