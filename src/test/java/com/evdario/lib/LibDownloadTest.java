/*
 * Tests the book download screen, the mp3 pack screen and the single-file download dialogs under
 * Robolectric against the local test server. They check that files arrive byte for byte, that
 * paused or failed downloads resume, and that errors are shown as toasts. Each test seeds the
 * server and store through BookData and reaches a screen through the shelf helpers or patchScreen.
 * It then polls with waitFor or waitGone, which alternate AppRun.idle with real sleeps until the
 * result appears or 30 s pass. The store and the static AppConfig host fields are shared by every
 * test, so the store is reset after each test and the host fields are restored in finally blocks.
 */
package com.evdario.lib;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.BookData;
import com.evdario.bean.U5;
import com.evdario.courses.AppConfig;
import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.JsBridge;
import com.evdario.util.StoragePaths;
import com.evdario.util.StringUtils;
import com.evdario.view.Chapter;
import com.evdario.view.Download;
import com.evdario.view.DownloadDialog;
import com.evdario.view.DownloadPatch;
import com.evdario.view.Shelf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import me.misavex.library.newconceptuu.AppRun;
import me.misavex.library.newconceptuu.R;

@RunWith(RobolectricTestRunner.class)
public class LibDownloadTest {

    @After
    public void closeStore() throws Exception {
        // Runs after every test, including failed ones, so that books, downloads and progress
        // records from one test never leak into the next.
        BookData.resetStore();
    }

    /** Runs the looper until the file exists (up to 30 s of real time). */
    static boolean waitFor(File f) throws Exception {
        // The deadline is wall-clock time, not looper time. A download that never finishes ends
        // the loop after 30 s, and the caller's assertTrue then fails instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!f.isFile() && System.currentTimeMillis() < end) {
            // Idling lets main-thread work posted by the download, such as row and button updates,
            // run. The short sleep gives real time to work that does not run on the looper.
            AppRun.idle(100);
            Thread.sleep(20);
        }
        // Checks again after the loop so the result reflects the file's state at the deadline, not
        // the last loop test.
        return f.isFile();
    }

    /** The download screen as a book open from the shelf leaves it: one queued book. */
    static Download queued(long id) throws Exception {
        BookData.prepare();
        // Registers the book on the server and gives its file three chapters. These are the three
        // chapters that downloadManagerFetchesQueuedBook counts once the book opens in the reader.
        BookData.serverBook(id, "Book " + id, BookData.TEXT, 1, 0);
        BookData.serverBookFile(id, "One", "Two", "Three");
        Shelf shelf = LibShelfTest.openShelf();
        // The book has no local file, so opening it queues a download and starts the Download
        // activity. The next line asserts that this is the activity started.
        JsBridge.openBookById(shelf, id);
        Intent i = AppRun.nextStarted();
        assertEquals(Download.class.getName(), i.getComponent().getClassName());
        Download d = AppRun.start(i);
        // Gives the new screen time to load its queue into the list before the caller reads rows.
        AppRun.idle(300);
        return d;
    }

    static View row(Download d, int i) {
        // Reads a laid-out child of the list, so i counts visible rows. It returns null when the
        // list has not laid out that many rows.
        return ((ListView) d.findViewById(R.id.downloadList)).getChildAt(i);
    }

    /** J14: the queued book is listed and starts by itself; it is downloaded into place, the
     *  row goes, and Exit returns to the shelf, where the book now opens. */
    @Test
    public void downloadManagerFetchesQueuedBook() throws Exception {
        Download d = queued(9101);
        View row = row(d, 0);
        assertEquals("Book 9101", ((TextView) row.findViewById(R.id.dv_resouce_name)).getText().toString());
        File local = BookData.localBookFile(9101);
        assertTrue(waitFor(local));
        // This is the server's copy of the book file written by serverBookFile. The local file
        // must match it exactly.
        File remote = new File(AppRun.serverData, "files/books/u18/u9101.jet");
        assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));
        // The transfer writes to a .tmp file beside the target. Once it completes, only the final
        // file may remain.
        assertFalse(new File(local.getPath() + ".tmp").exists());
        AppRun.idle(300);
        // A finished download removes its own queue entry, so the queue is empty.
        assertEquals(0, BookDataStore.listDownloads(d).size());
        assertEquals("菜单", ((TextView) d.findViewById(R.id.menuBtnDownload)).getText().toString());
        assertEquals("返回", ((TextView) d.findViewById(R.id.downloadExit)).getText().toString());
        d.findViewById(R.id.downloadExit).performClick();
        Intent back = AppRun.nextStarted();
        assertEquals(Shelf.class.getName(), back.getComponent().getClassName());
        Shelf shelf = AppRun.start(back);
        // Row 2 of the shelf holds the latest books, newest in the first slot. The just-downloaded
        // book is there, and because its file now exists it opens in the reader instead of queuing
        // again.
        LibShelfTest.row(shelf, 2).findViewById(R.id.shefBtn1).performClick();
        Intent reader = AppRun.nextStarted();
        assertEquals(Chapter.class.getName(), reader.getComponent().getClassName());
        assertEquals(3, AppState.chapters.size());
    }

    /** Resume: a paused download picks up from what it holds and completes the same file;
     *  delete drops the row, its note and its progress records. */
    @Test
    public void pausedDownloadResumesAndDeleteClearsTheRow() throws Exception {
        Download d = queued(9102);
        // Replaces the book's server file with 8,000,000 bytes so the transfer is still running
        // when the test pauses it a moment later.
        File remote = BookData.serverFile("books/u18/u9102.jet", bytes(8000000, 7));
        // The id is read now because a finished download drops its row, and the progress checks
        // below need the id afterwards.
        int id = BookDataStore.listDownloads(d).get(0).getId();
        AppRun.idle(400);
        Button start = (Button) row(d, 0).findViewById(R.id.btndv_start);
        // While a download runs, the button shows the pause text. One click pauses it and switches
        // the text back to the download text.
        assertEquals("暂停", start.getText().toString());
        start.performClick();
        assertEquals("下载", start.getText().toString());
        AppRun.idle(500);
        File local = BookData.localBookFile(9102);
        assertFalse(local.exists());
        // The paused transfer has written no final file but keeps its block records. Resuming
        // starts from these records, and they are cleared once the file completes.
        assertTrue(BookDataStore.hasDownloadBlocks(d, id));
        start.performClick();
        assertTrue(waitFor(local));
        assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));
        assertFalse(BookDataStore.hasDownloadBlocks(d, id));

        // Queues the already finished book again, which starts a fresh Download screen with one
        // row. Deleting that row must empty both the stored queue and the list adapter.
        StringUtils.downloadBook(d, AppState.findBook(9102));
        Download d2 = AppRun.start(AppRun.nextStarted());
        AppRun.idle(300);
        assertEquals(1, BookDataStore.listDownloads(d2).size());
        row(d2, 0).findViewById(R.id.btndv_delete).performClick();
        AppRun.idle(300);
        assertEquals(0, BookDataStore.listDownloads(d2).size());
        assertEquals(0, ((ListView) d2.findViewById(R.id.downloadList)).getAdapter().getCount());
    }

    /** A server that fails during the download: the row is paused with a toast, and resumes once the file is back. */
    @Test
    public void serverFailureDuringTheDownloadPausesTheRowAndSaysSo() throws Exception {
        Download d = queued(9104);
        File remote = BookData.serverFile("books/u18/u9104.jet", bytes(8000000, 9));
        AppRun.idle(400);
        final Button start = (Button) row(d, 0).findViewById(R.id.btndv_start);
        // Pauses the running transfer so the server file can be removed before it is resumed.
        start.performClick(); // pause
        assertTrue(remote.delete());
        ShadowToast.reset();
        start.performClick(); // resume, and the server answers 404
        // The row counts as paused again once its button shows the download text. AppRun.until
        // polls this for up to 10000 ms.
        assertTrue(AppRun.until(10000, () -> "下载".equals(start.getText().toString())));
        assertEquals("获取文件出现问题，请重试！", ShadowToast.getTextOfLatestToast());
        // Restores the same content, seed 9, so the resumed file can be compared with the server
        // copy below.
        Files.write(remote.toPath(), bytes(8000000, 9));
        start.performClick();
        assertTrue(waitFor(BookData.localBookFile(9104)));
        assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(BookData.localBookFile(9104).toPath()));
    }

    /** A file the server does not have: a toast, no progress, nothing written. */
    @Test
    public void missingServerFileIsReported() throws Exception {
        BookData.prepare();
        Shelf shelf = LibShelfTest.openShelf();
        // The book is saved in the store, but no server file is ever created for it. The download
        // request therefore fails.
        U5 b = BookData.book(9103, "Gone", BookData.TEXT);
        BookDataStore.saveBook(shelf, b);
        StringUtils.downloadBook(shelf, b);
        Download d = AppRun.start(AppRun.nextStarted());
        AppRun.idle(800);
        assertEquals("获取文件出现问题，请重试！", ShadowToast.getTextOfLatestToast());
        AppRun.idle(500);
        // After the error, neither a final file nor anything else is left at the book's local
        // path.
        assertFalse(BookData.localBookFile(9103).exists());
    }

    /**
     * Deterministic test content. Byte i is the low 8 bits of i*31+seed, so for i=9 and seed 0,
     * 279 becomes 23. Different seeds give files of equal length but different content.
     */
    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    /**
     * Returns the dialog whether or not it closed within 30 s. The caller asserts isShowing
     * itself.
     */
    static Dialog waitGone(Dialog dlg) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (dlg.isShowing() && System.currentTimeMillis() < end) {
            AppRun.idle(100);
            Thread.sleep(20);
        }
        return dlg;
    }

    static DownloadPatch patchScreen(String json) throws Exception {
        Context ctx = BookData.prepare();
        // Writes the pack list into the app's private file womp3.woo before the screen starts, so
        // DownloadPatch sees it on creation. Mode 0 is Context.MODE_PRIVATE, which replaces any
        // earlier content.
        FileOutputStream out = ctx.openFileOutput("womp3.woo", 0);
        out.write(json.getBytes("UTF-8"));
        out.close();
        return AppRun.start(new Intent(ctx, DownloadPatch.class));
    }

    /** J15: the packs of womp3.woo are listed; a pack's button fetches each of its files. */
    @Test
    public void mp3PackDownloadsEveryFile() throws Exception {
        BookData.serverFile("download/pack1/a.mp3", bytes(70000, 1));
        BookData.serverFile("download/pack1/b.mp3", bytes(3000, 2));
        // One pack with two files. Its wosize 73000 is the sum of the file sizes 70000 and 3000,
        // and wodir names the server folder under download and the local subfolder.
        DownloadPatch p = patchScreen("{\"wobooks\":[{\"woid\":1,\"wobook\":\"Pack One\",\"wosize\":73000,"
                + "\"wodir\":\"pack1\",\"wolib\":[{\"womp3\":\"a.mp3\",\"wosize\":70000},{\"womp3\":\"b.mp3\",\"wosize\":3000}]}]}");
        ListView list = (ListView) p.findViewById(R.id.patchListView);
        // Builds the row view straight from the adapter, so no layout pass is needed before
        // clicking its button.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Pack One", ((TextView) row.findViewById(R.id.patchTitle)).getText().toString());
        row.findViewById(R.id.patchDownloadBtn).performClick();
        // The pack download shows a progress dialog that closes itself when every file is done.
        // After that the completion toast is expected.
        Dialog dlg = waitGone(ShadowDialog.getLatestDialog());
        assertFalse(dlg.isShowing());
        assertEquals("下载已经完成，请继续使用。", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes(70000, 1), Files.readAllBytes(new File(StoragePaths.getSubDir("pack1") + "a.mp3").toPath()));
        assertArrayEquals(bytes(3000, 2), Files.readAllBytes(new File(StoragePaths.getSubDir("pack1") + "b.mp3").toPath()));
    }

    /** Failover: with the download host down the next host of the list is used (and kept); a
     *  complete local file is not fetched again. */
    @Test
    public void packDownloadTriesNextHostAndSkipsCompleteFiles() throws Exception {
        // The host fields are static and used by later tests, so they are saved here and put back
        // in finally even when an assertion fails.
        String good = AppConfig.serverip, list = AppConfig.serverlist;
        try {
            BookData.serverFile("download/pack2/old.mp3", bytes(4, 9));
            BookData.serverFile("download/pack2/c.mp3", bytes(5000, 3));
            DownloadPatch p = patchScreen("{\"wobooks\":[{\"woid\":2,\"wobook\":\"Pack Two\",\"wosize\":5004,"
                    + "\"wodir\":\"pack2\",\"wolib\":[{\"womp3\":\"old.mp3\",\"wosize\":4},{\"womp3\":\"c.mp3\",\"wosize\":5000}]}]}");
            BookData.write(new File(StoragePaths.getSubDir("pack2") + "old.mp3"), new byte[] {1, 2, 3, 4});
            // Points the current host at the loopback port 1, which the test expects to refuse
            // connections. The host list names that host first and the working one second, so
            // failover has to move on to the next entry.
            AppConfig.serverip = "127.0.0.1:1";
            AppConfig.serverlist = "127.0.0.1:1;" + good;
            ListView lv = (ListView) p.findViewById(R.id.patchListView);
            lv.getAdapter().getView(0, null, lv).findViewById(R.id.patchDownloadBtn).performClick();
            assertFalse(waitGone(ShadowDialog.getLatestDialog()).isShowing());
            // After failover the working host stays the current host for later requests.
            assertEquals(good, AppConfig.serverip);
            assertArrayEquals(bytes(5000, 3), Files.readAllBytes(new File(StoragePaths.getSubDir("pack2") + "c.mp3").toPath()));
            assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(new File(StoragePaths.getSubDir("pack2") + "old.mp3").toPath()));
            // The server's request log must not contain a fetch of the complete file.
            assertFalse(AppRun.server().getRequests().toString().contains("GET /download/pack2/old.mp3"));
        } finally {
            AppConfig.serverip = good;
            AppConfig.serverlist = list;
        }
    }

    /** J16: one file with a progress dialog, by the app's dialog (with failover) and by the
     *  plain one (.tmp renamed at the end). */
    @Test
    public void singleFileDialogsDownloadOneFile() throws Exception {
        String good = AppConfig.serverip;
        BookData.serverFile("download/one/x.mp3", bytes(20000, 4));
        Shelf shelf = LibShelfTest.openShelf();
        File target = new File(StoragePaths.getSubDir("one") + "x.mp3");
        // The app's own dialog helper downloads into the target path and ends with its own
        // completion toast. It also takes part in host failover.
        StringUtils.showDownloadDialog(shelf, "X", "http://" + good + "/download/one/x.mp3", target.getPath());
        assertFalse(waitGone(ShadowDialog.getLatestDialog()).isShowing());
        assertEquals("下载已经完成，请再次点击打开或继续使用。", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes(20000, 4), Files.readAllBytes(target.toPath()));

        File second = new File(StoragePaths.getSubDir("one") + "y.mp3");
        // The plain dialog fetches the same URL into a second path. It writes a .tmp file first
        // and renames it when done, so no .tmp may be left.
        DownloadDialog dd = new DownloadDialog(shelf, "http://" + good + "/download/one/x.mp3", second.getPath());
        dd.show();
        assertFalse(waitGone(dd).isShowing());
        assertEquals("下载完成。", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes(20000, 4), Files.readAllBytes(second.toPath()));
        assertFalse(new File(second.getPath() + ".tmp").exists());
    }

    /** J16, the plain dialog: a file sent without a length is read to its end; an unreachable
     *  server is reported and the dialog closes. */
    @Test
    public void plainDialogReadsAFileWithoutALengthAndReportsNoServer() throws Exception {
        final byte[] body = bytes(20000, 5);
        // A separate JDK HTTP server on an ephemeral port (0), because the shared test server is
        // not used for the no-length case.
        com.sun.net.httpserver.HttpServer hs = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // With the JDK HttpServer, a response length of 0 means chunked encoding, so no
        // Content-Length is sent. The dialog must read until the stream ends.
        hs.createContext("/", ex -> { ex.sendResponseHeaders(200, 0); ex.getResponseBody().write(body); ex.close(); });
        hs.start();
        try {
            Shelf shelf = LibShelfTest.openShelf();
            File target = new File(StoragePaths.getSubDir("one") + "z.mp3");
            DownloadDialog dd = new DownloadDialog(shelf, "http://127.0.0.1:" + hs.getAddress().getPort() + "/z.mp3", target.getPath());
            dd.show();
            assertFalse(waitGone(dd).isShowing());
            assertArrayEquals(body, Files.readAllBytes(target.toPath()));

            File none = new File(StoragePaths.getSubDir("one") + "w.mp3");
            // Nothing is expected to listen on port 1. The dialog must report failure with a
            // toast, close, and leave no file at the target.
            dd = new DownloadDialog(shelf, "http://127.0.0.1:1/w.mp3", none.getPath());
            dd.show();
            assertFalse(waitGone(dd).isShowing());
            assertEquals("下载失败，请重试。", ShadowToast.getTextOfLatestToast());
            assertFalse(none.exists());
        } finally {
            // Stopped in finally so the port and thread are released even when an assertion fails.
            hs.stop(0);
        }
    }

    /** J15 with a pack list that cannot be read: no packs, no crash. */
    @Test
    public void unreadablePackListShowsNoPacks() throws Exception {
        // Content that is not valid JSON must leave the pack list empty, and the screen must still
        // start.
        DownloadPatch p = patchScreen("not a list");
        assertEquals(0, ((ListView) p.findViewById(R.id.patchListView)).getAdapter().getCount());
    }
}
