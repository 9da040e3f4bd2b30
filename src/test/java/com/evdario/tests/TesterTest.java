package com.evdario.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evdario.BookData;
import com.evdario.bean.T3;
import com.evdario.util.BookDataStore;
import com.evdario.view.MessageDialog;
import com.evdario.view.SheetDialog;
import com.evdario.view.Shelf;
import com.evdario.view.Tester;
import com.evdario.view.Weber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import me.misavex.library.newconceptuu.AppRun;
import me.misavex.library.newconceptuu.R;

/** J60: a chapter test taken from the reader's test button (Tester, SheetDialog, ReviewRenderer). */
@RunWith(RobolectricTestRunner.class)
public class TesterTest {

    /** House -> Shelf -> the book's tile -> reader (Weber) -> its test button -> Tester, paper loaded. */
    static Tester openTester(long bookId) throws Exception {
        Activity house = AppRun.launch();
        house.findViewById(R.id.shelfLibBtn).performClick();
        Shelf shelf = AppRun.start(AppRun.nextStarted());
        ListView list = (ListView) shelf.findViewById(R.id.shelf_list);
        list.getAdapter().getView(2, null, list).findViewById(R.id.shefBtn1).performClick();
        Intent reader = AppRun.nextStarted();
        assertEquals(Weber.class.getName(), reader.getComponent().getClassName());
        Activity weber = AppRun.start(reader);
        weber.findViewById(R.id.weberTestBtn).performClick();
        Intent test = AppRun.nextStarted();
        assertEquals(Tester.class.getName(), test.getComponent().getClassName());
        assertEquals(bookId, test.getLongExtra("key_bookid", 0));
        assertEquals(1, test.getLongExtra("key_chapterid", 0));
        Tester tester = AppRun.start(test);
        AppRun.idle(1200);
        return tester;
    }

    static void click(Activity a, int id) throws Exception {
        View v = a.findViewById(id);
        assertEquals("button " + a.getResources().getResourceEntryName(id) + " shown", View.VISIBLE, v.getVisibility());
        v.performClick();
        AppRun.idle(100);
    }

    static SheetDialog openSheet(Tester t) throws Exception {
        click(t, R.id.testSheetBtn);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof SheetDialog);
        assertTrue(d.isShowing());
        return (SheetDialog) d;
    }

    static String title(Tester t) {
        return ((TextView) t.findViewById(R.id.testTitle)).getText().toString();
    }

    static String page(WebView w) {
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    /** The html a MessageDialog (StringUtils.showHtml) shows. */
    static String shownHtml() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof MessageDialog);
        return page((WebView) d.findViewById(R.id.messageWebView));
    }

    /** Answers both parts as given; 1 right single choice (2 points), multi 0+2 (1 point), fill-in, essay. */
    static void takeTest(Tester t, boolean right) throws Exception {
        click(t, R.id.testTestBtn);
        SheetDialog s = openSheet(t);
        ((RadioButton) s.findViewById(right ? 1 : 2)).setChecked(true);
        ((CheckBox) s.findViewById(1000)).setChecked(true);
        ((CheckBox) s.findViewById(1002)).setChecked(right);
        s.findViewById(R.id.sheetSubmitBtn).performClick();
        AppRun.idle(100);
        assertFalse(s.isShowing());
        s = openSheet(t);
        ((EditText) s.findViewById(0)).setText(right ? "go " : "goes");
        ((EditText) s.findViewById(1)).setText("went");
        ((EditText) s.findViewById(1000)).setText("My essay.");
        s.findViewById(R.id.sheetSubmitBtn).performClick();
        AppRun.idle(100);
    }

    /** J60: take the paper (answer sheet per part), submit, get graded, see the result and each part's review. */
    @Test
    public void takeSubmitAndReviewAChapterTest() throws Exception {
        BookData.prepare();
        Papers.paperBook(8101, Papers.standardPaper(0, 0));
        Tester t = openTester(8101);
        assertEquals("Unit 1 test", title(t));
        assertTrue(page((WebView) t.findViewById(R.id.testWebView)).contains("Read each part and answer."));

        takeTest(t, true);
        // finished (mode 3): only the review button is left
        assertEquals(View.VISIBLE, t.findViewById(R.id.testReviewBtn).getVisibility());
        assertEquals(View.GONE, t.findViewById(R.id.testSheetBtn).getVisibility());

        ArrayList<T3> results = BookDataStore.listComments(t, 1);
        assertEquals(1, results.size());
        T3 r = results.get(0);
        assertEquals(8101, r.getU1());
        assertEquals(3 + 2, r.getU4()); // part 1: 2 + 1; part 2: fill-in 1.5 rounds to 2; essay not graded
        assertEquals(2, r.getU6()); // test mode

        click(t, R.id.testReviewBtn); // review mode
        click(t, R.id.testReviewBtn); // the paper's result
        String result = shownHtml();
        assertTrue(result, result.contains("<b>5</b>"));
        assertTrue(result, result.contains("Part 1</td><td>得分：3"));
        assertTrue(result, result.contains("Part 2</td><td>得分：2"));
        assertTrue(result, result.contains("模式：</td><td>测试"));

        click(t, R.id.testNextBtn);
        assertTrue(page((WebView) t.findViewById(R.id.testWebView)).contains("Choose the right answers."));
        click(t, R.id.testReviewBtn);
        String review = shownHtml();
        assertTrue(review, review.contains("Question 1"));
        assertFalse(review, review.contains("错"));
        assertFalse(review, review.contains("Question 9"));
    }
}
