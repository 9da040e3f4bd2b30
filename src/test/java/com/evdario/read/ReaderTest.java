/*
 * Robolectric tests that open each reader type the way the shelf does and walk through a book in
 * it. The public static helpers at the top are shared with ReaderRulesTest. openFromShelf and next
 * follow the intent chain that AppRun records. text, page and alert read the screen. menu, ok and
 * tap feed input and idle the main looper so posted work runs before the checks. Book types are
 * selected by the TEXT to ZIP constants, passed as ReadBooks.book's third argument. Tests that
 * start PageTurn or build a reader directly fill AppState by hand instead of going through the
 * shelf.
 */
package com.evdario.read;

import static com.evdario.read.ReadBooks.ch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdario.bean.U5;
import com.evdario.bean.U6;
import com.evdario.module.PageView;
import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.NetworkUtils;
import com.evdario.util.StoragePaths;
import com.evdario.util.WordRepository;
import com.evdario.view.BookmarkDialog;
import com.evdario.view.Chapter;
import com.evdario.view.ChapterBi;
import com.evdario.view.ChapterTwo;
import com.evdario.view.ContentsDialog;
import com.evdario.view.PageTurn;
import com.evdario.view.Shelf;
import com.evdario.view.Spinner;
import com.evdario.view.Weber;
import com.evdario.view.WordSearchDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import me.misavex.library.newconceptuu.AppRun;
import me.misavex.library.newconceptuu.R;

/** Group C: the readers and moving around a book, each opened the way the shelf opens it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Before
    public void setUp() throws Exception {
        ReadBooks.prepare();
    }

    // ------------------------------------------------------------------ helpers

    /** Shelf, first slot's cover button: the reader the dispatcher starts. */
    public static Activity openFromShelf() throws Exception {
        // AppRun.start builds and shows the activity for the intent. The cover button's click then
        // records the next intent, which next() takes up.
        Shelf shelf = AppRun.start(new Intent(ReadBooks.app(), Shelf.class));
        ListView list = (ListView) shelf.findViewById(R.id.shelf_list);
        View row = list.getAdapter().getView(2, null, list); // rows 0-1 are the shelf head
        row.findViewById(R.id.shefBtn1).performClick();
        // The returned screen depends on the book's type; the dispatcher chooses the reader class.
        return next();
    }

    /**
     * Takes the most recently started intent. Returns null when it leads back to the shelf, so
     * callers can tell that a reader closed; otherwise starts that screen. It fails at once if
     * nothing was started.
     */
    public static Activity next() throws Exception {
        Intent i = AppRun.nextStarted();
        assertNotNull("no screen started", i);
        if (i.getComponent().getClassName().equals(Shelf.class.getName())) return null;
        return AppRun.start(i);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static TextView page(Activity a, int scrollId) {
        // Each reader puts its page text as the only child of its ScrollView.
        return (TextView) ((ScrollView) a.findViewById(scrollId)).getChildAt(0);
    }

    public static String alert() {
        // This is the latest alert shown anywhere in the test, or null when none has been shown
        // yet.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    public static void menu(Activity a, int id) {
        // The menu item is built from a bare id and passed straight to the handler, so no real
        // menu inflation is needed. Ids used here are 2 (panels), 3 (text size), 4 (bookmark), 5
        // (go to chapter), 10 (full screen) and 11 (style).
        a.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The dialog's positive button (its listener runs from the main looper). */
    public static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public static void tap(View v, float x, float y) {
        // Down then up at the same point, 50 ms apart, with no meta state, dispatched straight to
        // the view. This makes a plain tap rather than a drag or long press.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static U5 stored(long id) {
        // The stored book record; getU8 and getU9 on it are the saved chapter index and scroll
        // offset in the tests below.
        return AppState.findBook(id);
    }

    public static final int TEXT = 1, BI = 2, WEB_HTML = 3, TWO = 5, ZIP = 7;

    // ------------------------------------------------------------------ jobs

    @Test
    public void j30PlainTextLessonFromShelfShowsTitlePageAndUnpaidNotice() throws Exception {
        // The 5 marks a paid book. For this plain-text reader even the first chapter is locked,
        // unlike in the bilingual one.
        ReadBooks.book(9301, "Plain book", TEXT, 5, ch("Lesson one", "One", "Hello there", ""),
                ch("Lesson two", "Two", "Second lesson", ""));
        Activity a = openFromShelf();
        assertTrue(a instanceof Chapter);
        assertEquals("Lesson one", text(a, R.id.ChapterTitle));
        assertEquals("12", text(a, R.id.ChapterPage)); // n, size (separators are the code's own hidden strings)
        // the text needs VIP: not a VIP here, so the need-VIP text and an alert
        assertEquals(a.getString(R.string.msg_needvip), page(a, R.id.ScrollViewChapter).getText().toString());
        assertEquals(a.getString(R.string.msg_needvip), alert());
        // Back is consumed (returns true), starts the shelf, and records this book as the last one
        // opened.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Shelf.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertEquals("9301", BookDataStore.getKeyValue(a, "PREF_LASTBOOK"));
    }

    @Test
    public void j31BilingualLessonShowsTheChosenLanguage() throws Exception {
        // The fifth element is the chapter's feature JSON. The buttons checked below appear only
        // because of these keys.
        ReadBooks.book(9311, "Bi book", BI, 0, new String[] {"第一课", "Lesson One", "中文课文", "English text",
                "{\"UUC\":4,\"UUT\":1,\"UUW\":1}"}, ch("第二课", "Lesson Two", "中文二", "English two"));
        Activity a = openFromShelf();
        assertTrue(a instanceof ChapterBi);
        assertEquals("第一课", text(a, R.id.ChapterTitleBi));
        assertEquals("中文课文", page(a, R.id.ScrollViewChapterBi).getText().toString());
        // the chapter's features (as Weber reads them): UUC 4 bilingual switch, UUT test, UUW words
        assertEquals(View.VISIBLE, a.findViewById(R.id.biBtn).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.chapterTestBtnBi).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.chapterWordBtnBi).getVisibility());
        a.finish();
        // The language choice is global state. It is flipped here without a click, and the finally
        // block flips it back so later tests see the default.
        AppState.toggleLanguage(); // the switch the bi button runs
        try {
            a = openFromShelf();
            assertEquals("Lesson One", text(a, R.id.ChapterTitleBi));
            assertEquals("English text", page(a, R.id.ScrollViewChapterBi).getText().toString());
        } finally {
            AppState.toggleLanguage();
        }
    }

    @Test
    public void j32LessonAsWebPageOrText() throws Exception {
        // A TWO book's chapter has a text form and an HTML form. The first chapter opens as the
        // web page, and the second opens on its text until switched.
        ReadBooks.book(9321, "Two book", TWO, 0, ch("T1", "E1", "<p>page one</p>", "<p>html one</p>"),
                ch("T2", "E2", "text two", "<p>html two</p>"));
        Activity a = openFromShelf();
        assertTrue(a instanceof ChapterTwo);
        WebView wv = (WebView) a.findViewById(R.id.chapterTwoWebView);
        assertEquals(View.VISIBLE, wv.getVisibility());
        // The HTML is loaded with the book's network base URL, so relative links in it resolve
        // against the book's folder.
        assertEquals(NetworkUtils.getBaseUrl(9321), shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>html one</p>", shadowOf(wv).getLastLoadDataWithBaseURL().data);
        a.findViewById(R.id.chapterTwoNextBtn).performClick();
        a = next();
        assertEquals(1, AppState.pageIndex);
        assertEquals("text two", page(a, R.id.chapterTwoScrollView).getText().toString());
        a.findViewById(R.id.chapterTwoSwitchBtn).performClick(); // to the page
        wv = (WebView) a.findViewById(R.id.chapterTwoWebView);
        assertEquals(View.VISIBLE, wv.getVisibility());
        assertEquals("<p>html two</p>", shadowOf(wv).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void j33WebBookLoadsTheChapterHtmlAtTheBookBase() throws Exception {
        ReadBooks.book(9331, "Web book", WEB_HTML, 0, ch("W1", "Web one", "<h1>one</h1>", ""),
                ch("W2", "Web two", "<h1>two</h1>", ""));
        Activity a = openFromShelf();
        assertTrue(a instanceof Weber);
        // The web reader is started with a type extra of 2.
        assertEquals(2, a.getIntent().getIntExtra("type", -1));
        WebView wv = (WebView) a.findViewById(R.id.weberView);
        assertEquals(NetworkUtils.getBaseUrl(9331), shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<h1>one</h1>", shadowOf(wv).getLastLoadDataWithBaseURL().data);
        assertEquals("W1", text(a, R.id.weberTitle));
        a.findViewById(R.id.weberNextBtn).performClick();
        a = next();
        wv = (WebView) a.findViewById(R.id.weberView);
        assertEquals("<h1>two</h1>", shadowOf(wv).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void j34ZippedHtmlBookIsUnpackedAndShown() throws Exception {
        // wolib.json names the index page, so home.html is shown instead of a default name.
        ReadBooks.zipBook(9341, "Zip book", ZIP, new String[] {"home.html", "<html>zip home</html>"},
                new String[] {"wolib.json", "{\"index\":\"home.html\"}"});
        Activity a = openFromShelf();
        assertTrue(a instanceof Spinner);
        WebView wv = (WebView) a.findViewById(R.id.spinnerView);
        String url = shadowOf(wv).getLastLoadedUrl();
        assertNotNull(url);
        assertTrue(url, url.startsWith("file://") && url.endsWith("/home.html"));
        assertEquals("<html>zip home</html>", new String(java.nio.file.Files.readAllBytes(
                new java.io.File(url.substring(7)).toPath()), "UTF-8"));
        // The zip reader exposes a script bridge named "evdario".
        assertNotNull(shadowOf(wv).getJavascriptInterface("evdario"));
    }

    @Test
    public void j35PageFlipTurnsPagesAndMovesToTheNextFile() throws Exception {
        ReadBooks.book(9351, "Flip book", TEXT, 0, ch("F1", "", "short one", ""), ch("F2", "", "short two", ""));
        // PageTurn reads the book and position from AppState, so these must be set before it
        // starts.
        AppState.bookId = 9351;
        AppState.pageIndex = 0;
        AppState.readPosition = 0;
        WordRepository.loadListItems(ReadBooks.app(), 9351);
        PageTurn a = AppRun.start(new Intent(ReadBooks.app(), PageTurn.class));
        View pv = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(pv instanceof PageView);
        assertEquals(0, AppState.pageIndex);
        int w = a.getWindowManager().getDefaultDisplay().getWidth();
        // Five pixels from the right edge counts as a forward tap. A one-page text has no next
        // page, so the reader moves to file 1 and saves it as the last chapter.
        tap(pv, w - 5, 50); // forward past the end of a one-page text: the next file
        assertEquals(1, AppState.pageIndex);
        assertEquals("1", BookDataStore.getKeyValue(a, "PREF_LASTCHAPTER"));
    }

    /** The last percentage drawn on one of the page-flip reader's two page canvases. */
    static String lastPercent(PageTurn a, String canvas) throws Exception {
        // The canvas field is private and chosen by name, so it is read by reflection. Its
        // drawn-text history is scanned newest first for the first entry ending in "%", giving
        // null when there is none.
        java.lang.reflect.Field f = PageTurn.class.getDeclaredField(canvas);
        f.setAccessible(true);
        org.robolectric.shadows.ShadowCanvas c = shadowOf((android.graphics.Canvas) f.get(a));
        for (int i = c.getTextHistoryCount() - 1; i >= 0; i--) {
            if (c.getDrawnTextEvent(i).text.endsWith("%")) return c.getDrawnTextEvent(i).text;
        }
        return null;
    }

    @Test
    public void pageFlipTurnsFromTheLeftPageToTheNextOne() throws Exception {
        StringBuilder text = new StringBuilder();
        // Eighty lines are more than one page, so a forward tap stays in the same file.
        for (int i = 1; i <= 80; i++) text.append("Line ").append(i).append('\n');
        ReadBooks.book(9352, "Long flip", TEXT, 0, ch("L1", "", text.toString(), ""));
        AppState.bookId = 9352;
        AppState.pageIndex = 0;
        AppState.readPosition = 0;
        WordRepository.loadListItems(ReadBooks.app(), 9352);
        PageTurn a = AppRun.start(new Intent(ReadBooks.app(), PageTurn.class));
        View pv = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        tap(pv, a.getWindowManager().getDefaultDisplay().getWidth() - 5, 50);
        // After a flip, the canvas being left still shows 0.0%, and the page turned to shows a
        // later percentage.
        assertEquals("0.0%", lastPercent(a, "pageCanvas")); // the page being left
        assertNotEquals("0.0%", lastPercent(a, "nextPageCanvas")); // the page turned to
    }

    @Test
    public void pageFlipOfABookWithoutItsFileSaysSo() throws Exception {
        ReadBooks.book(9353, "Flip gone", TEXT, 0, ch("G1", "", "one", ""), ch("G2", "", "two", ""));
        AppState.bookId = 9353;
        AppState.pageIndex = 0;
        AppState.readPosition = 0;
        WordRepository.loadListItems(ReadBooks.app(), 9353);
        // Deleting the file after the chapter list is loaded makes PageTurn find the list but not
        // the text.
        new java.io.File(com.evdario.util.StoragePaths.getDatabaseDir() + "u9353.woo").delete();
        AppRun.start(new Intent(ReadBooks.app(), PageTurn.class));
        assertEquals("电子书不存在,请将文件放在SD卡相应目录下", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The missing-file toast is shown, and the reader does not move off chapter 0.
        assertEquals(0, AppState.pageIndex);
    }

    @Test
    public void j36MoveAroundNextGotoContentsAndContinue() throws Exception {
        ReadBooks.book(9361, "Move book", BI, 0, ch("M1", "", "one", ""), ch("M2", "", "two", ""),
                ch("M3", "", "three", ""), ch("M4", "", "four", ""));
        Activity a = openFromShelf();
        a.findViewById(R.id.chapterNextBi).performClick(); // next chapter
        a = next();
        assertEquals("M2", text(a, R.id.ChapterTitleBi));
        menu(a, 5); // go to page N
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("4");
        ok(d);
        a = next();
        assertEquals("M4", text(a, R.id.ChapterTitleBi));
        a.findViewById(R.id.chapterDirBtnBi).performClick(); // contents
        Dialog cd = ShadowDialog.getLatestDialog();
        assertTrue(cd instanceof ContentsDialog);
        ListView list = (ListView) cd.findViewById(R.id.contentsList);
        assertEquals(4, list.getAdapter().getCount());
        // Clicking the title in row 2 selects the third chapter. The load button then opens it in
        // a new screen.
        list.getAdapter().getView(2, null, list).findViewById(R.id.tvcTitle1).performClick();
        cd.findViewById(R.id.contentsLoadBtn).performClick();
        a = next();
        assertEquals("M3", text(a, R.id.ChapterTitleBi));
        a.findViewById(R.id.chapterBackBi).performClick(); // leave: position saved
        // Leaving saves the zero-based chapter index, so M3 is stored as 2.
        assertEquals(2, stored(9361).getU8());
        // The back button started the shelf. Taking that intent here keeps next() inside
        // openFromShelf from returning null on the stale shelf intent.
        AppRun.nextStarted();
        // The cover button resumes at the stored chapter, not at chapter one.
        a = openFromShelf(); // continue where the last reading stopped
        assertEquals("M3", text(a, R.id.ChapterTitleBi));
    }

    @Test
    public void j37BookmarkSavedListedMovedDeletedAndOpened() throws Exception {
        ReadBooks.book(9371, "Mark book", BI, 0, ch("B1", "", "one", ""), ch("B2", "", "two", ""));
        Activity a = openFromShelf();
        a.findViewById(R.id.chapterNextBi).performClick();
        a = next();
        menu(a, 4); // bookmark
        // The bookmark is keyed by book id and zero-based chapter index, here 1 for B2.
        U6 r = BookDataStore.getReadRecord(a, 9371, 1);
        assertNotNull("no bookmark saved", r);
        Dialog bd = ShadowDialog.getLatestDialog();
        assertTrue(bd instanceof BookmarkDialog);
        ListView list = (ListView) bd.findViewById(R.id.bookmarkList);
        int row = -1;
        // Bookmarks from other books may be listed too, so the row is found by its title text
        // rather than by position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (((TextView) v.findViewById(R.id.tvbook)).getText().toString().startsWith("Mark book")) row = i;
        }
        assertTrue("bookmark not listed", row >= 0);
        assertEquals("B2", ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tvchapter)).getText().toString());
        list.getAdapter().getView(row, null, list).findViewById(R.id.tvbook).performClick();
        // A click on the row's text selects it, and the top button moves its record to the head of
        // listReadRecords.
        bd.findViewById(R.id.bmTopBtn).performClick(); // to the top
        assertEquals(9371, BookDataStore.listReadRecords(a, 0L).get(0).getId());
        list.getAdapter().getView(0, null, list).findViewById(R.id.tvbook).performClick();
        bd.findViewById(R.id.bmLoadBtn).performClick(); // open
        a = next();
        assertTrue(a instanceof ChapterBi);
        assertEquals("B2", text(a, R.id.ChapterTitleBi));
        // The bookmark dialog is reopened from the reader. Its top row is now this book's record,
        // selected for deletion.
        AppState.openBookmarks(a);
        bd = ShadowDialog.getLatestDialog();
        list = (ListView) bd.findViewById(R.id.bookmarkList);
        list.getAdapter().getView(0, null, list).findViewById(R.id.tvbook).performClick();
        bd.findViewById(R.id.bmDelBtn).performClick(); // delete, confirmed
        // Deletion asks for confirmation first; only the confirm removes the record.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(BookDataStore.getReadRecord(a, 9371, 1));
    }

    @Test
    public void j38ReadingViewSizeStyleAndPanelsAreKept() throws Exception {
        ReadBooks.book(9381, "View book", TWO, 0, ch("V1", "", "x", "<p>x</p>"), ch("V2", "", "view text", "y"));
        Activity a = openFromShelf();
        a.findViewById(R.id.chapterTwoNextBtn).performClick();
        a = next();
        TextView t = page(a, R.id.chapterTwoScrollView);
        menu(a, 3);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("40");
        ok(d);
        assertEquals(40f, t.getTextSize(), 0.01);
        // Menu 11 is the style list. Item 2 gives white text, and that index must be stored as
        // styleIndex 2.
        menu(a, 11);
        d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(2);
        ok(d);
        assertEquals(android.graphics.Color.WHITE, t.getCurrentTextColor());
        // Menu 2 hides the control panel around the page.
        menu(a, 2);
        assertEquals(View.GONE, a.findViewById(R.id.chapterTwoRL).getVisibility());
        // a new run reads the settings back
        AppState.textSize = 28;
        AppState.styleIndex = 1;
        BookDataStore.importLegacyPrefs(a); // as Cover does at the next start
        assertEquals(40, AppState.textSize);
        assertEquals(2, AppState.styleIndex);
    }

    @Test
    public void j39TappedWordShowsThePadWhoseSearchOpensTheWord() throws Exception {
        ReadBooks.book(9391, "Word book", BI, 0, ch("W", "", "Hello brave world", ""));
        Activity a = openFromShelf();
        TextView t = page(a, R.id.ScrollViewChapterBi);
        View pad = a.findViewById(R.id.clickBiPad);
        assertEquals(View.GONE, pad.getVisibility());
        // A tap at (2, 2) lands on the first word, which shows the word pad.
        tap(t, 2, 2);
        assertEquals(View.VISIBLE, pad.getVisibility());
        // The search button hides the pad and opens the word search dialog.
        a.findViewById(R.id.searchWordBiBtn).performClick();
        assertEquals(View.GONE, pad.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() instanceof WordSearchDialog);
    }

    @Test
    public void j40ListRowTappedBesideItsTextShowsTheHint() throws Exception {
        ReadBooks.book(9401, "Row book", BI, 0, ch("R1", "", "one", ""), ch("R2", "", "two", ""));
        Activity a = openFromShelf();
        // The first bookmark is made in chapter one and its dialog is dismissed. A second is made
        // in chapter two, so the list has at least two rows.
        menu(a, 4); // two bookmarks, listed by the dialog
        ShadowDialog.getLatestDialog().dismiss();
        a.findViewById(R.id.chapterNextBi).performClick();
        a = next();
        menu(a, 4);
        for (Dialog d : new Dialog[] {ShadowDialog.getLatestDialog(), new ContentsDialog(a)}) {
            d.show();
            ListView list = (ListView) d.findViewById(d instanceof ContentsDialog ? R.id.contentsList : R.id.bookmarkList);
            // The item click goes to the list row itself, not to the text views inside it. This
            // path must show msg_hint in both dialogs.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
            assertEquals(a.getString(R.string.msg_hint), alert()); // not the string one id further
        }
    }

    @Test
    public void j41SceneButtonWorksAfterTheLessonIsTurnedToItsPage() throws Exception {
        // The second chapter carries a feature JSON with an empty key.
        ReadBooks.book(9411, "Scene book", TWO, 0, ch("S1", "", "a", "<p>a</p>"),
                new String[] {"S2", "", "text two", "<p>two</p>", "{\"\":1}"});
        Activity a = openFromShelf();
        a.findViewById(R.id.chapterTwoNextBtn).performClick();
        a = next();
        a.findViewById(R.id.chapterTwoSwitchBtn).performClick(); // index turns negative
        a.findViewById(R.id.sceneTwoBtn).performClick();
        // With the chapter turned to its page, the scene button still responds, showing the
        // no-data toast.
        assertEquals("无法找到具体数据，请重试。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j42LeavingTheTextPageKeepsItsScrollPosition() throws Exception {
        StringBuilder t = new StringBuilder();
        // Three hundred lines make the text tall enough to scroll.
        for (int i = 0; i < 300; i++) t.append("line ").append(i).append('\n');
        ReadBooks.book(9421, "Keep book", TWO, 0, ch("K1", "", "a", "<p>a</p>"), ch("K2", "", t.toString(), "<p>b</p>"));
        openFromShelf().findViewById(R.id.chapterTwoNextBtn).performClick();
        Intent i = AppRun.nextStarted();
        // The screen is built with a controller, not AppRun.start, so the test can run its destroy
        // step. The unchecked cast takes the reader class from the intent.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i).setup();
        ScrollView sv = (ScrollView) c.get().findViewById(R.id.chapterTwoScrollView);
        sv.scrollTo(0, 300);
        assertTrue(sv.getScrollY() > 0);
        // Destroying the screen writes the scroll offset, which is then read back as getU9.
        c.destroy();
        assertEquals(sv.getScrollY(), stored(9421).getU9());
    }

    @Test
    public void j43ReaderWithoutItsBookFileShowsTheNoticeAndKeepsRunning() throws Exception {
        U5 b = ReadBooks.book(9431, "Gone book", BI, 0, ch("G1", "", "g", ""));
        // The book file is removed, and the ad setting is set to "0" so no ad path runs.
        new java.io.File(StoragePaths.getDatabaseDir() + StoragePaths.getBookWooName(b)).delete();
        b.setU14("{\"ad\":\"0\"}"); // a book without ads
        Class<?>[] readers = {Chapter.class, ChapterBi.class, ChapterTwo.class};
        int[] pages = {R.id.ScrollViewChapter, R.id.ScrollViewChapterBi, R.id.chapterTwoScrollView};
        for (int i = 0; i < readers.length; i++) {
            // Each reader is built directly with type 10, so AppState must name the book again.
            // chapters is cleared so nothing carries over from the previous reader.
            AppState.bookId = 9431;
            AppState.currentBook = b;
            AppState.chapters = null;
            ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) readers[i], new Intent().putExtra("type", 10)).setup();
            assertEquals(c.get().getString(R.string.msg_nobookfile), alert());
            // A tap on the page after the notice must not end the run; then the full pause, stop
            // and destroy sequence is run.
            tap(page(c.get(), pages[i]), 2, 2);
            c.pause().stop().destroy();
        }
    }

    @Test
    public void j44FullScreenComesBackAfterTurningItOffInWebAndZipReaders() throws Exception {
        ReadBooks.book(9441, "Full web", WEB_HTML, 0, ch("W1", "", "<p>w</p>", ""));
        Activity web = openFromShelf();
        ReadBooks.zipBook(9442, "Full zip", ZIP, new String[] {"index.html", "z"});
        for (Activity a : new Activity[] {web, openFromShelf()}) {
            // Full screen is turned on first, if needed, so the two presses below are always off
            // then on.
            if (!AppState.fullScreen) menu(a, 10);
            menu(a, 10); // off
            menu(a, 10); // on again
            // Both flags are masked together, so the check also fails when
            // FLAG_FORCE_NOT_FULLSCREEN is left set after the reader turns full screen back on.
            int both = WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
            assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, a.getWindow().getAttributes().flags & both);
        }
    }
}
