/*
 * Tests the shelf screen and the book-opening paths reached from it and from the start page's
 * WebView bridge, under Robolectric. It covers the latest-books row, course lesson lists, server
 * queries for missing books, choosing a reader by book type, error reporting and the shelf's
 * buttons and menu. openShelf and row are shared with LibDownloadTest, which reaches its download
 * screens through them. Started activities are read back through AppRun.nextStarted, and the store
 * is reset after every test.
 */
package com.evdario.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.BookData;
import com.evdario.bean.JsAgent;
import com.evdario.bean.U5;
import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.JsBridge;
import com.evdario.view.BookmarkDialog;
import com.evdario.view.Chapter;
import com.evdario.view.ChapterBi;
import com.evdario.view.ChapterTwo;
import com.evdario.view.DirListDialog;
import com.evdario.view.Download;
import com.evdario.view.House;
import com.evdario.view.Shelf;
import com.evdario.view.Spinner;
import com.evdario.view.Weber;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.misavex.library.newconceptuu.AppRun;
import me.misavex.library.newconceptuu.R;

@RunWith(RobolectricTestRunner.class)
public class LibShelfTest {

    @After
    public void closeStore() throws Exception {
        // Clears the shared book store after every test so the shelf contents of one test do not
        // change the next.
        BookData.resetStore();
    }

    /** House -> Shelf button: the shelf starts. */
    static Shelf openShelf() throws Exception {
        // Launches the start activity. The shelf is only reached through its button, so the same
        // start path is tested each time.
        Activity house = AppRun.launch();
        house.findViewById(R.id.shelfLibBtn).performClick();
        Intent i = AppRun.nextStarted();
        assertEquals(Shelf.class.getName(), i.getComponent().getClassName());
        return AppRun.start(i);
    }

    static View row(Shelf shelf, int position) {
        ListView list = (ListView) shelf.findViewById(R.id.shelf_list);
        // Builds the row from the adapter with no recycled view. This works before any layout,
        // unlike LibDownloadTest.row, which reads laid-out children.
        return list.getAdapter().getView(position, null, list);
    }

    /** J11: the shelf shows the three latest books, and a book's cover opens it in its reader. */
    @Test
    public void shelfShowsLatestBooksAndOpensOne() throws Exception {
        // Four books are stored. The latest-books row holds only three, newest first: Delta,
        // Gamma, Beta. Alpha is left out.
        BookData.prepare();
        BookData.textBook(9001, "Alpha");
        BookData.textBook(9002, "Beta");
        BookData.textBook(9003, "Gamma");
        BookData.textBook(9004, "Delta");
        Shelf shelf = openShelf();
        View books = row(shelf, 2);
        assertEquals("Delta", ((TextView) books.findViewById(R.id.shefTV1)).getText().toString());
        assertEquals("Gamma", ((TextView) books.findViewById(R.id.shefTV2)).getText().toString());
        assertEquals("Beta", ((TextView) books.findViewById(R.id.shefTV3)).getText().toString());
        // The second slot holds Gamma, so the reader must be started with book id 9003.
        books.findViewById(R.id.shefBtn2).performClick();
        Intent reader = AppRun.nextStarted();
        assertEquals(Chapter.class.getName(), reader.getComponent().getClassName());
        assertEquals(9003, AppState.bookId);
        Activity chapter = AppRun.start(reader);
        // Starting the reader loads the book's chapters into AppState. The text book written by
        // BookData is expected to give two chapters.
        assertEquals(2, AppState.chapters.size());
        assertEquals("Lesson 1", AppState.chapters.get(0).getU1());
    }

    /** J12: a course tile lists the course's lessons; a lesson whose file is here is recorded
     *  on the shelf and opened. */
    @Test
    public void courseListRecordsAndOpensALesson() throws Exception {
        BookData.prepare();
        // The lesson's file is placed locally, so choosing the lesson opens it without a download.
        BookData.writeBookFile(BookData.localBookFile(10690));
        Shelf shelf = openShelf();
        // The second slot of row 0 is a course tile. Clicking it shows a DirListDialog with the
        // course's 72 lessons.
        row(shelf, 0).findViewById(R.id.shefBtn2).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof DirListDialog);
        assertEquals("新概念英语第一册", ((TextView) dlg.findViewById(R.id.dirTitle)).getText().toString());
        ListView list = (ListView) dlg.findViewById(R.id.dirList);
        assertEquals(72, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Lesson 1 Excuse me!", ((TextView) first.findViewById(R.id.dirTitle)).getText().toString());
        // The clickable part of a lesson row is the view with id 0.
        first.findViewById(0).performClick();
        Intent reader = AppRun.nextStarted();
        assertNotNull(reader);
        assertEquals(ChapterTwo.class.getName(), reader.getComponent().getClassName());
        // Opening the lesson stores it as book 10690 under the lesson title, and it then shows as
        // the newest book in row 2.
        U5 b = AppState.findBook(10690);
        assertEquals("Lesson 1 Excuse me!", b.getU1());
        AppRun.idle(300);
        assertEquals("Lesson 1 Excuse me!", ((TextView) row(shelf, 2).findViewById(R.id.shefTV1)).getText().toString());
    }

    /** J12 with the course list closed while the lesson still opens: it opens and the shelf shows it. */
    @Test
    public void courseListClosedWhileTheLessonOpensStillOpensIt() throws Exception {
        BookData.prepare();
        BookData.writeBookFile(BookData.localBookFile(10690));
        Shelf shelf = openShelf();
        row(shelf, 0).findViewById(R.id.shefBtn2).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dlg.findViewById(R.id.dirList);
        list.getAdapter().getView(0, null, list).findViewById(0).performClick();
        // Dismissing the list right after the click must not cancel the lesson that is already
        // opening. The reader is still started and the shelf still records it.
        dlg.dismiss();
        assertNotNull(AppRun.nextStarted());
        AppRun.idle(300);
        assertEquals("Lesson 1 Excuse me!", ((TextView) row(shelf, 2).findViewById(R.id.shefTV1)).getText().toString());
    }

    /** J13: a book that is not here is asked from the server, stored on the shelf and queued
     *  for download (the download screen opens). */
    @Test
    public void missingBookIsQueriedSavedAndQueued() throws Exception {
        BookData.prepare();
        BookData.serverBook(10272, "Word Book", BookData.TEXT, 1, 0);
        BookData.serverBookFile(10272);
        Shelf shelf = openShelf();
        // Row 1, third slot, points at book 10272, which is not stored locally. The shelf queries
        // the server, which is why the request log contains queryBook, saves the result and starts
        // the download screen.
        row(shelf, 1).findViewById(R.id.shefBtn3).performClick();
        Intent i = AppRun.nextStarted();
        assertNotNull(i);
        assertEquals(Download.class.getName(), i.getComponent().getClassName());
        assertEquals("Word Book", AppState.findBook(10272).getU1());
        assertEquals(1, Download.returnTarget);
        assertTrue(AppRun.server().getRequests().toString().contains("queryBook"));
    }

    /** The reader follows the book's type digit; a book whose file is missing is downloaded. */
    @Test
    public void readerFollowsBookType() throws Exception {
        BookData.prepare();
        Shelf shelf = openShelf();
        // types and readers are parallel arrays. Each book type must start the reader class at the
        // same index.
        int[] types = {BookData.TEXT, BookData.BILINGUAL, 1019935, 39010091, 31010097};
        Class<?>[] readers = {Chapter.class, ChapterBi.class, ChapterTwo.class, Weber.class, Spinner.class};
        for (int i = 0; i < types.length; i++) {
            // localBook stores the book with its file, so opening it goes straight to a reader.
            BookData.localBook(BookData.book(9010 + i, "T" + i, types[i]));
            JsBridge.openBookById(shelf, 9010 + i);
            Intent r = AppRun.nextStarted();
            assertEquals(readers[i].getName(), r.getComponent().getClassName());
        }
        // Only the store record is saved, with no file, so opening the book starts a download
        // instead of a reader.
        BookDataStore.saveBook(shelf, BookData.book(9020, "No file", BookData.TEXT));
        JsBridge.openBookById(shelf, 9020);
        assertEquals(Download.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    /** Opening a book that is not here: without a network the library cannot be reached; a book
     *  the server does not know is reported and nothing is stored. */
    @Test
    public void missingBookErrors() throws Exception {
        BookData.prepare();
        Shelf shelf = openShelf();
        // Book 9030 exists neither locally nor on the server. The lookup fails with a toast and
        // nothing is stored.
        JsBridge.openBookById(shelf, 9030);
        AppRun.idle(200);
        assertEquals("获取服务器读物数据出错，请重试。", ShadowToast.getTextOfLatestToast());
        assertNull(AppState.findBook(9030));
        ConnectivityManager cm = (ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed only after the first case. The second case then fails before
        // reaching the server, although the server knows 9031, and shows the alert instead of a
        // toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        BookData.serverBook(9031, "Offline", BookData.TEXT, 1, 0);
        JsBridge.openBookById(shelf, 9031);
        AppRun.idle(200);
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shelf.getString(R.string.msg_cannotwoolib), shadowOf(a).getMessage().toString());
        assertNull(AppState.findBook(9031));
    }

    /** The shelf's own buttons and menu: home page, bookmarks, about. */
    @Test
    public void shelfButtonsAndMenu() throws Exception {
        BookData.prepare();
        Shelf shelf = openShelf();
        shelf.findViewById(R.id.shelfHouseBtn).performClick();
        assertEquals(House.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        // Menu item 4 opens the bookmark dialog and item 2 opens a MessageDialog.
        shelf.onOptionsItemSelected(new RoboMenuItem(4));
        assertTrue(ShadowDialog.getLatestDialog() instanceof BookmarkDialog);
        shelf.onOptionsItemSelected(new RoboMenuItem(2));
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.evdario.view.MessageDialog);
    }

    /** The page-side entries of J13 (jstool): a book described by the page is stored and
     *  downloaded from its standard place, then opened once here; a book made from an id and a
     *  name likewise. */
    @Test
    public void pageEntriesStoreDownloadAndOpen() throws Exception {
        BookData.prepare();
        BookData.serverBookFile(9701, "P1", "P2");
        Activity house = AppRun.launch();
        // The start page's WebView exposes a JsAgent under the name jstool. The test calls it
        // directly, as the page would.
        JsAgent js = (JsAgent) shadowOf((WebView) house.findViewById(R.id.houseWebView)).getJavascriptInterface("jstool");
        String data = "{\"u2\":\"Page EN\",\"u3\":\"1\",\"u5\":\"1\",\"price\":\"0\",\"u7\":\"1\",\"u11\":\"\","
                + "\"url\":\"\",\"author\":\"\",\"pub\":\"\",\"isbn\":\"\"}";
        // The book has no local file, so this call stores it with the given name and queues its
        // download.
        js.openOrDownloadBook(9701, "Page Book", data);
        Intent i = AppRun.nextStarted();
        assertEquals(Download.class.getName(), i.getComponent().getClassName());
        assertEquals("Page Book", AppState.findBook(9701).getU1());
        Download d = AppRun.start(i);
        assertTrue(LibDownloadTest.waitFor(BookData.localBookFile(9701)));
        AppRun.idle(300);
        // Now the file exists, so the same call opens the reader instead of downloading again.
        js.openOrDownloadBook(9701, "Page Book", data);
        assertEquals(Chapter.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        // createAndDownloadBook also opens an already downloaded book. For the unknown id 9702 it
        // creates the book from the id and name and queues a download.
        js.createAndDownloadBook(9701, "Page Book");
        assertEquals(Chapter.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        js.createAndDownloadBook(9702, "Made Here");
        assertEquals(Download.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertEquals("Made Here", AppState.findBook(9702).getU1());
    }
}
