/*
 * Robolectric tests for the rules the reader screens enforce. Each test builds a throwaway book
 * through ReadBooks.book or ReadBooks.zipBook, opens it with the shelf helpers imported from
 * ReaderTest, and then drives it. Some tests click buttons and follow each started intent with
 * next(). Others call the WebView's client callbacks directly, or fill and confirm dialogs.
 * Results are checked on screen text, AppState fields, stored book records and the intents a
 * screen starts.
 */
package com.evdario.read;

import static com.evdario.read.ReadBooks.ch;
import static com.evdario.read.ReaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.evdario.bean.U5;
import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.NetworkUtils;
import com.evdario.util.WordRepository;
import com.evdario.view.ChapterBi;
import com.evdario.view.ChapterTwo;
import com.evdario.view.Download;
import com.evdario.view.PageTurn;
import com.evdario.view.Weber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import me.misavex.library.newconceptuu.AppRun;
import me.misavex.library.newconceptuu.R;

/** The rules the readers rest on: the access rule, link policy, chapter arithmetic, input checks. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    @Before
    public void setUp() throws Exception {
        // Every test builds its own book here. Several tests also write AppState fields such as
        // bookId and pageIndex directly, so they depend on this shared preparation running first.
        ReadBooks.prepare();
    }

    @Test
    public void paidBookOpensOnlyItsFirstChapterToAnUnpaidReader() throws Exception {
        // The 5 in the fourth argument, where the free books pass 0, is what makes this book paid.
        // Chapter one must still show its own text.
        ReadBooks.book(9401, "Paid bi", BI, 5, ch("P1", "", "free text", ""), ch("P2", "", "paid text", ""));
        Activity a = openFromShelf();
        assertEquals("free text", page(a, R.id.ScrollViewChapterBi).getText().toString());
        a.findViewById(R.id.chapterNextBi).performClick();
        // Moving to another chapter starts a fresh reader screen, so the activity under test is
        // replaced by the one next() starts.
        a = next();
        // The locked chapter's text is swapped for msg_needvip on the page, and the same message
        // is raised as an alert.
        assertEquals(a.getString(R.string.msg_needvip), page(a, R.id.ScrollViewChapterBi).getText().toString());
        assertEquals(a.getString(R.string.msg_needvip), alert());

        // The same rule applies in the web reader, where the notice is loaded as the page's HTML
        // data in place of the chapter.
        ReadBooks.book(9402, "Paid web", WEB_HTML, 5, ch("Q1", "", "<p>free</p>", ""), ch("Q2", "", "<p>paid</p>", ""));
        a = openFromShelf();
        a.findViewById(R.id.weberNextBtn).performClick();
        a = next();
        WebView wv = (WebView) a.findViewById(R.id.weberView);
        assertEquals(a.getString(R.string.msg_needvip), shadowOf(wv).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void lessonPageLinksFollowThePolicy() throws Exception {
        ReadBooks.book(9411, "Links two", TWO, 0, ch("L1", "", "a", "<a>b</a>"));
        Activity a = openFromShelf();
        WebView wv = (WebView) a.findViewById(R.id.chapterTwoWebView);
        WebViewClient c = shadowOf(wv).getWebViewClient();
        String base = NetworkUtils.getBaseUrl(9411);
        // A mailto link is consumed (the client returns true), and its address lands on the
        // clipboard, not in an activity.
        assertTrue(c.shouldOverrideUrlLoading(wv, "mailto:me@example.org"));
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("mailto:me@example.org", cm.getText().toString());
        // The client handles this command URL itself and opens nothing, so no activity is queued.
        c.shouldOverrideUrlLoading(wv, "http://evdario/cmd");
        assertNull(shadowOf(a).getNextStartedActivity());
        c.shouldOverrideUrlLoading(wv, base + "lesson2.html"); // same origin: in the reader
        assertEquals(base + "lesson2.html", shadowOf(wv).getLastLoadedUrl());
        // An .apk link is handed to the system as an ACTION_VIEW intent.
        c.shouldOverrideUrlLoading(wv, "http://other.example.org/app.apk");
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        c.shouldOverrideUrlLoading(wv, "http://other.example.org/page.html"); // elsewhere: the browser
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("http://other.example.org/page.html", i.getDataString());
    }

    @Test
    public void webBookLinksStayUnderTheBookBase() throws Exception {
        ReadBooks.book(9421, "Links web", WEB_HTML, 0, ch("K1", "", "<p>k</p>", ""));
        Activity a = openFromShelf();
        WebView wv = (WebView) a.findViewById(R.id.weberView);
        WebViewClient c = shadowOf(wv).getWebViewClient();
        String base = NetworkUtils.getBaseUrl(9421);
        // A path under the book's base URL stays inside the WebView.
        c.shouldOverrideUrlLoading(wv, base + "part/2.html");
        assertEquals(base + "part/2.html", shadowOf(wv).getLastLoadedUrl());
        c.shouldOverrideUrlLoading(wv, base + "../9999/secret.html"); // climbs out: not in the reader
        assertEquals(base + "part/2.html", shadowOf(wv).getLastLoadedUrl());
        // The climbing URL leaves the WebView's last loaded URL unchanged and goes out as an
        // intent with the URL as its data.
        assertEquals(base + "../9999/secret.html", shadowOf(a).getNextStartedActivity().getDataString());
        // The bare word "hide" is a command that hides the reader's content panel, not a page to
        // load.
        c.shouldOverrideUrlLoading(wv, "hide");
        assertEquals(View.GONE, a.findViewById(R.id.weberContent).getVisibility());
    }

    @Test
    public void chapterArithmeticWrapsSkipsEmptyAndChecksInput() throws Exception {
        // The second chapter is empty in every field, which drives the skip rule.
        ReadBooks.book(9431, "Arith", BI, 0, ch("A1", "", "one", ""), ch("", "", "", ""), ch("A3", "", "three", ""));
        Activity a = openFromShelf();
        a.findViewById(R.id.chapterNextBi).performClick();
        a = next(); // chapter 2 is empty: the reader moves on by itself
        // Depending on whether the reader skips the empty chapter within the same screen or by
        // starting another one, a second step may be needed. Either path must end on A3.
        if (a != null && "".equals(text(a, R.id.ChapterTitleBi))) a = next();
        assertEquals("A3", text(a, R.id.ChapterTitleBi));
        // pageIndex is zero-based, so the third chapter is 2.
        assertEquals(2, AppState.pageIndex);
        a.findViewById(R.id.chapterNextBi).performClick(); // last chapter: back to the first
        a = next();
        assertEquals("A1", text(a, R.id.ChapterTitleBi));
        // Menu id 5 is the go-to-chapter dialog. With three chapters, an entry of 4 is out of
        // range and must raise the range message instead of moving.
        menu(a, 5);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("4"); // past the last chapter
        ok(d);
        assertTrue(alert().contains("超出范围"));
        menu(a, 5);
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("x");
        ok(d);
        assertTrue(alert().contains("有效的数字"));
        menu(a, 3); // text size outside 12..100 is refused
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("101");
        ok(d);
        assertEquals(a.getString(R.string.msg_inputnum1), alert());
        // The refused size leaves textSize at 28, the value it had before the dialog.
        assertEquals(28, AppState.textSize);
    }

    @Test
    public void bookWithoutItsFileIsDownloadedInsteadOfRead() throws Exception {
        ReadBooks.book(9441, "No file", TEXT, 0, ch("N1", "", "n", ""));
        // A book's file is "u" plus its id plus ".woo" in the database directory. Removing it
        // makes the shelf send the reader to Download.
        new java.io.File(com.evdario.util.StoragePaths.getDatabaseDir() + "u9441.woo").delete();
        com.evdario.view.Shelf shelf = AppRun.start(new Intent(ReadBooks.app(), com.evdario.view.Shelf.class));
        android.widget.ListView list = (android.widget.ListView) shelf.findViewById(R.id.shelf_list);
        // Row 2 is the first book slot, because the shelf head fills rows 0 and 1.
        list.getAdapter().getView(2, null, list).findViewById(R.id.shefBtn1).performClick();
        assertEquals(Download.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    @Test
    public void pageFlipBackFromTheFirstFileWrapsToTheLast() throws Exception {
        ReadBooks.book(9451, "Flip back", TEXT, 0, ch("F1", "", "one", ""), ch("F2", "", "two", ""), ch("F3", "", "three", ""));
        AppState.bookId = 9451;
        AppState.pageIndex = 0;
        // The shelf is bypassed here, so the book, chapter index and chapter list are set up by
        // hand before PageTurn starts.
        WordRepository.loadListItems(ReadBooks.app(), 9451);
        PageTurn a = AppRun.start(new Intent(ReadBooks.app(), PageTurn.class));
        // The page view is the only child placed in the activity's content root.
        View pv = ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        tap(pv, 5, 50); // left half: backward, at the start of the first file
        // Going back from file 0 of three wraps to the last file, index 2.
        assertEquals(2, AppState.pageIndex);
    }

    @Test
    public void leavingTheWebAndPageReadersSavesThePosition() throws Exception {
        ReadBooks.book(9461, "Leave two", TWO, 0, ch("S1", "", "a", "<p>a</p>"), ch("S2", "", "b", "<p>b</p>"));
        Activity a = openFromShelf();
        a.findViewById(R.id.chapterTwoNextBtn).performClick();
        a = next();
        // The stored position is reset to chapter 0 after opening. The check then proves the back
        // key writes position 1, rather than the earlier chapter move.
        BookDataStore.saveReadingPosition(9461, 0, 0);
        a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        // getU8 of the stored book holds the zero-based chapter index, so 1 is the second chapter.
        assertEquals(1, stored(9461).getU8());

        ReadBooks.book(9462, "Leave web", WEB_HTML, 0, ch("R1", "", "<p>a</p>", ""), ch("R2", "", "<p>b</p>", ""));
        a = openFromShelf();
        a.findViewById(R.id.weberNextBtn).performClick();
        a = next();
        BookDataStore.saveReadingPosition(9462, 0, 0);
        a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(1, stored(9462).getU8());
    }

    @Test
    public void wordTappedInAWebPageShowsThePadAndATapElsewhereHidesIt() throws Exception {
        ReadBooks.book(9471, "Pad web", WEB_HTML, 0, ch("W1", "", "<p>apple pie</p>", ""));
        Activity a = openFromShelf();
        WebView wv = (WebView) a.findViewById(R.id.weberView);
        View pad = a.findViewById(R.id.clickWeberPad);
        // The web reader registers its script bridge under the name "jstool". The page script
        // reports the tapped word by calling setViewTitle.
        com.evdario.bean.JsAgent js = (com.evdario.bean.JsAgent) shadowOf(wv).getJavascriptInterface("jstool");
        js.setViewTitle("apple"); // what the page script sends for a tapped word
        // setViewTitle's effect runs on the main looper, so the looper must be idled before the
        // pad's visibility can be checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, pad.getVisibility());
        a.findViewById(R.id.pracWordWebBtn).performClick(); // no word list here: the app says so
        assertEquals(a.getString(R.string.msg_wordlack), alert());
        js.setViewTitle("pie");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A second word keeps the pad shown; it does not toggle it off.
        assertEquals(View.VISIBLE, pad.getVisibility());
        js.setViewTitle(""); // a tap on no word
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, pad.getVisibility());
    }

    @Test
    public void zippedBookLinksStayInItsUnpackedFolder() throws Exception {
        // Each trailing pair is a file name and its content, packed into the book's archive.
        ReadBooks.zipBook(9481, "Zip links", ZIP, new String[] {"index.html", "<a href='p2.html'>2</a>"},
                new String[] {"p2.html", "two"});
        Activity a = openFromShelf();
        WebView wv = (WebView) a.findViewById(R.id.spinnerView);
        WebViewClient c = shadowOf(wv).getWebViewClient();
        // The archive is unpacked into StoragePaths.getTempDir(), so a file URL into that folder
        // counts as inside the book.
        String inBook = "file://" + com.evdario.util.StoragePaths.getTempDir() + "p2.html";
        c.shouldOverrideUrlLoading(wv, inBook);
        assertEquals(inBook, shadowOf(wv).getLastLoadedUrl());
        c.shouldOverrideUrlLoading(wv, "http://other.example.org/x.html");
        assertEquals("http://other.example.org/x.html", shadowOf(a).getNextStartedActivity().getDataString());
        // The zip reader also treats "hide" as a command, here hiding spinnerContent.
        c.shouldOverrideUrlLoading(wv, "hide");
        assertEquals(View.GONE, a.findViewById(R.id.spinnerContent).getVisibility());
    }

    /** Chapter and ChapterBi keep text size and full screen under the keys the next start reads. */
    @Test
    public void bilingualReaderKeepsItsViewSettingsForTheNextRun() throws Exception {
        ReadBooks.book(9403, "Size bi", BI, 0, ch("S1", "", "some text", ""));
        Activity a = openFromShelf();
        menu(a, 3);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("40");
        ok(d);
        // Menu id 10 toggles full screen. The value after the toggle is what must be stored.
        menu(a, 10);
        boolean full = AppState.fullScreen;
        // Both fields are overwritten with other values, so only a real reload from storage can
        // bring back 40 and the stored full-screen flag.
        AppState.textSize = 28;
        AppState.fullScreen = !full;
        BookDataStore.importLegacyPrefs(a); // as Cover does at the next start
        assertEquals(40, AppState.textSize);
        assertEquals(full, AppState.fullScreen);
    }

    @Test
    public void zippedBookPageLoadsInlineAndBlankUrls() throws Exception {
        ReadBooks.zipBook(9491, "Zip files", ZIP, new String[] {"index.html", "<img src='data:image/gif;base64,R0lGOD'>"});
        Activity a = openFromShelf();
        WebView wv = (WebView) a.findViewById(R.id.spinnerView);
        WebViewClient c = shadowOf(wv).getWebViewClient();
        // The data URL and about:blank have no host part. The client must get through these
        // callbacks and a file URL without closing the reader.
        c.onLoadResource(wv, "data:image/gif;base64,R0lGOD"); // URLs without a host part
        c.onPageStarted(wv, "about:blank", null);
        c.onLoadResource(wv, "file://" + com.evdario.util.StoragePaths.getTempDir() + "index.html");
        assertFalse(a.isFinishing());
    }
}
