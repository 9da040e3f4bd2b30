package com.evdario.lib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.BookData;
import com.evdario.bean.U5;
import com.evdario.util.AppState;
import com.evdario.view.Chapter;
import com.evdario.view.ChapterTwo;
import com.evdario.view.DirListDialog;
import com.evdario.view.Download;
import com.evdario.view.Shelf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.misavex.library.newconceptuu.AppRun;
import me.misavex.library.newconceptuu.R;

@RunWith(RobolectricTestRunner.class)
public class LibShelfTest {

    /** House -> Shelf button: the shelf starts. */
    static Shelf openShelf() throws Exception {
        Activity house = AppRun.launch();
        house.findViewById(R.id.shelfLibBtn).performClick();
        Intent i = AppRun.nextStarted();
        assertEquals(Shelf.class.getName(), i.getComponent().getClassName());
        return AppRun.start(i);
    }

    static View row(Shelf shelf, int position) {
        ListView list = (ListView) shelf.findViewById(R.id.shelf_list);
        return list.getAdapter().getView(position, null, list);
    }

    /** J11: the shelf shows the three latest books, and a book's cover opens it in its reader. */
    @Test
    public void shelfShowsLatestBooksAndOpensOne() throws Exception {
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
        books.findViewById(R.id.shefBtn2).performClick();
        Intent reader = AppRun.nextStarted();
        assertEquals(Chapter.class.getName(), reader.getComponent().getClassName());
        assertEquals(9003, AppState.bookId);
        Activity chapter = AppRun.start(reader);
        assertEquals(2, AppState.chapters.size());
        assertEquals("Lesson 1", AppState.chapters.get(0).getU1());
    }

    /** J12: a course tile lists the course's lessons; a lesson whose file is here is recorded
     *  on the shelf and opened. */
    @Test
    public void courseListRecordsAndOpensALesson() throws Exception {
        BookData.prepare();
        BookData.writeBookFile(BookData.localBookFile(10690));
        Shelf shelf = openShelf();
        row(shelf, 0).findViewById(R.id.shefBtn2).performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof DirListDialog);
        assertEquals("新概念英语第一册", ((TextView) dlg.findViewById(R.id.dirTitle)).getText().toString());
        ListView list = (ListView) dlg.findViewById(R.id.dirList);
        assertEquals(72, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Lesson 1 Excuse me!", ((TextView) first.findViewById(R.id.dirTitle)).getText().toString());
        first.findViewById(0).performClick();
        Intent reader = AppRun.nextStarted();
        assertNotNull(reader);
        assertEquals(ChapterTwo.class.getName(), reader.getComponent().getClassName());
        U5 b = AppState.findBook(10690);
        assertEquals("Lesson 1 Excuse me!", b.getU1());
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
        row(shelf, 1).findViewById(R.id.shefBtn3).performClick();
        Intent i = AppRun.nextStarted();
        assertNotNull(i);
        assertEquals(Download.class.getName(), i.getComponent().getClassName());
        assertEquals("Word Book", AppState.findBook(10272).getU1());
        assertEquals(1, Download.returnTarget);
        assertTrue(AppRun.server().getRequests().toString().contains("queryBook"));
    }
}
