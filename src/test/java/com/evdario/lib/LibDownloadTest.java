package com.evdario.lib;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.BookData;
import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.JsBridge;
import com.evdario.view.Chapter;
import com.evdario.view.Download;
import com.evdario.view.Shelf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import me.misavex.library.newconceptuu.AppRun;
import me.misavex.library.newconceptuu.R;

@RunWith(RobolectricTestRunner.class)
public class LibDownloadTest {

    /** Runs the looper until the file exists (up to 20 s). */
    static boolean waitFor(File f) throws Exception {
        for (int i = 0; i < 200 && !f.isFile(); i++) AppRun.idle(100);
        return f.isFile();
    }

    /** The download screen as a book open from the shelf leaves it: one queued book. */
    static Download queued(long id) throws Exception {
        BookData.prepare();
        BookData.serverBook(id, "Book " + id, BookData.TEXT, 1, 0);
        BookData.serverBookFile(id, "One", "Two", "Three");
        Shelf shelf = LibShelfTest.openShelf();
        JsBridge.openBookById(shelf, id);
        Intent i = AppRun.nextStarted();
        assertEquals(Download.class.getName(), i.getComponent().getClassName());
        Download d = AppRun.start(i);
        AppRun.idle(300);
        return d;
    }

    static View row(Download d, int i) {
        return ((ListView) d.findViewById(R.id.downloadList)).getChildAt(i);
    }

    /** J14: the queued book is listed; start downloads it into place, the row goes, and Exit
     *  returns to the shelf, where the book now opens. */
    @Test
    public void downloadManagerFetchesQueuedBook() throws Exception {
        Download d = queued(9101);
        View row = row(d, 0);
        assertEquals("Book 9101", ((TextView) row.findViewById(R.id.dv_resouce_name)).getText().toString());
        row.findViewById(R.id.btndv_start).performClick();
        File local = BookData.localBookFile(9101);
        assertTrue(waitFor(local));
        File remote = new File(AppRun.serverData, "files/books/u18/u9101.jet");
        assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));
        assertFalse(new File(local.getPath() + ".tmp").exists());
        AppRun.idle(300);
        assertEquals(0, BookDataStore.listNotes(d).size());
        d.findViewById(R.id.downloadExit).performClick();
        Intent back = AppRun.nextStarted();
        assertEquals(Shelf.class.getName(), back.getComponent().getClassName());
        Shelf shelf = AppRun.start(back);
        LibShelfTest.row(shelf, 2).findViewById(R.id.shefBtn1).performClick();
        Intent reader = AppRun.nextStarted();
        assertEquals(Chapter.class.getName(), reader.getComponent().getClassName());
        assertEquals(3, AppState.chapters.size());
    }
}
