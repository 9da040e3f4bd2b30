package com.evdario.lib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.BookData;
import com.evdario.bean.U5;
import com.evdario.util.AppState;
import com.evdario.view.Chapter;
import com.evdario.view.Shelf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
