/*
 * Robolectric tests of the library screens, driven the way a user would drive them: the catalogue
 * pages, the cover screen, the shelf's manage dialog, book upgrades and the page-side jstool
 * calls. Each test starts with BookData.prepare and its fixtures and opens screens through the
 * shelf or AppRun. It then checks the HTML loaded into web views, started intents, dialogs, toasts
 * and the records in AppState. Helpers at the top find the shelf's tiles and dialog rows so the
 * tests read as clicks, and closeStore runs after every test to drop the shelf store.
 */
package com.evdario.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdario.BookData;
import com.evdario.bean.JsAgent;
import com.evdario.bean.U5;
import com.evdario.util.AppState;
import com.evdario.util.JsBridge;
import com.evdario.util.StoragePaths;
import com.evdario.util.StringUtils;
import com.evdario.view.Book;
import com.evdario.view.Catalog;
import com.evdario.view.Chapter;
import com.evdario.view.Download;
import com.evdario.view.MideoDialog;
import com.evdario.view.MideoSetupDialog;
import com.evdario.view.PayDialog;
import com.evdario.view.Shelf;
import com.evdario.view.SortDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import me.misavex.library.newconceptuu.AppRun;
import me.misavex.library.newconceptuu.R;

@RunWith(RobolectricTestRunner.class)
public class LibBookTest {

    @After
    public void closeStore() throws Exception {
        // Runs after each test, failing ones included, so no open shelf store outlives the test
        // folder it lives in.
        BookData.resetStore();
    }

    static String[] units(int n) {
        String[] s = new String[n];
        // Gives "Unit 1" to "Unit n", the chapter titles the catalogue checks look for.
        for (int i = 0; i < n; i++) s[i] = "Unit " + (i + 1);
        return s;
    }

    static String page(WebView wv) {
        // Returns the HTML of the newest loadDataWithBaseURL, so after a link is handled it shows
        // the page that replaced the previous one.
        return shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }

    static WebViewClient client(WebView wv) {
        // Calling shouldOverrideUrlLoading on this client stands for the user tapping a link in
        // the page.
        return shadowOf(wv).getWebViewClient();
    }

    /** The book read last (opened from its cover on the shelf), then the catalogue tile. */
    static Catalog catalogFromShelf() throws Exception {
        Shelf shelf = LibShelfTest.openShelf();
        // Opening the last-read book from its cover starts Chapter; taking that intent off the
        // queue leaves the catalogue intent next.
        LibShelfTest.row(shelf, 2).findViewById(R.id.shefBtn1).performClick();
        assertEquals(Chapter.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        LibShelfTest.row(shelf, 3).findViewById(R.id.shefBtn2).performClick();
        Intent i = AppRun.nextStarted();
        assertEquals(Catalog.class.getName(), i.getComponent().getClassName());
        // AppRun.start builds and shows the Catalog for the captured intent.
        return AppRun.start(i);
    }

    /** J17: the shelf's catalogue tile shows the current book's contents, 20 a page; the pager
     *  link shows the next page and a chapter link opens that chapter. */
    @Test
    public void catalogPagesAndOpensAChapter() throws Exception {
        BookData.prepare();
        BookData.textBook(9201, "Contents Book", units(25));
        Catalog c = catalogFromShelf();
        WebView wv = (WebView) c.findViewById(R.id.cataView);
        String html = page(wv);
        // With 25 units at 20 a page, page 1 holds Unit 1 to Unit 20 and links to page 2.
        assertTrue(html.contains("Unit 20</font>"));
        assertFalse(html.contains("Unit 21</font>"));
        assertTrue(html.contains("book=9201&page=2\""));
        // true means the app took the link itself and loaded the next page.
        assertTrue(client(wv).shouldOverrideUrlLoading(wv, "file:///android_asset/book=9201&page=2"));
        html = page(wv);
        assertTrue(html.contains("Unit 25</font>"));
        // "Unit 1</font>" is not a substring of "Unit 21</font>", so this check passes only if
        // units 1 to 20 are gone from page 2.
        assertFalse(html.contains("Unit 1</font>"));
        // The dir value is stored as AppState.pageIndex as given, and the book id is taken from
        // the same link.
        client(wv).shouldOverrideUrlLoading(wv, "file:///android_asset/dir=21&book=9201");
        Intent r = AppRun.nextStarted();
        assertEquals(Chapter.class.getName(), r.getComponent().getClassName());
        assertEquals(21, AppState.pageIndex);
        assertEquals(9201, AppState.bookId);
    }

    /** The contents open at the page of the last chapter read, which is marked; "lasttime" and
     *  the Go button open it. */
    @Test
    public void catalogStartsAtLastReadChapter() throws Exception {
        BookData.prepare();
        U5 b = BookData.book(9202, "Read Book", BookData.TEXT);
        // u8 holds the last chapter read; 22 falls on the second page of 25 units, so the contents
        // open there.
        b.setU8(22);
        BookData.localBook(b, units(25));
        Catalog c = catalogFromShelf();
        WebView wv = (WebView) c.findViewById(R.id.cataView);
        String html = page(wv);
        assertTrue(html.contains("Unit 23</font>"));
        // The row whose link is dir=22 carries the highlight colour, and the pager marks page 2 as
        // current.
        assertTrue(html.contains("bgcolor=\"#eeeeff\" onclick='javascript: location.href=\"dir=22&book=9202"));
        assertTrue(html.contains("<span>2</span>"));
        // lasttime opens the last chapter read without a chapter number in the link.
        client(wv).shouldOverrideUrlLoading(wv, "file:///android_asset/lasttime");
        assertEquals(Chapter.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        assertEquals(22, AppState.pageIndex);
        // The Go button starts the same chapter.
        c.findViewById(R.id.cataGoBtn).performClick();
        assertEquals(Chapter.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    /** Chapter and book titles are text on the catalogue page: markup in them is shown, not run. */
    @Test
    public void catalogShowsMarkupInTitlesAsText() throws Exception {
        BookData.prepare();
        // Both the book title and the chapter titles carry & and tags, so the page heading and the
        // chapter list are both tested.
        BookData.textBook(9203, "Tom & <i>Jerry</i>", "Unit <b>1</b>", "Q&A");
        String html = page((WebView) catalogFromShelf().findViewById(R.id.cataView));
        // Each title must appear escaped: & as &amp;, and < and > as &lt; and &gt;.
        assertTrue(html, html.contains("Unit &lt;b&gt;1&lt;/b&gt;</font>"));
        assertTrue(html, html.contains("Q&amp;A</font>"));
        assertTrue(html, html.contains("Tom &amp; &lt;i&gt;Jerry&lt;/i&gt;</div>"));
    }

    /** J18: the cover screen shows the book's cover; pay (unpaid) leads to the pay dialog; a
     *  language choice opens the book. */
    @Test
    public void bookCoverPayAndLanguage() throws Exception {
        BookData.prepare();
        BookData.textBook(9301, "Cover Book");
        // An 8 by 8 bitmap compressed to PNG gives real image bytes, so the ImageView gets a
        // drawable only if the cover is decoded.
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The KeyValue entry names the cover file and the U8 record holds its bytes; both go into
        // the same book file.
        BookData.putValue(BookData.localBookFile(9301), "UU_HTML_COVER", "cover.png");
        BookData.putFile(BookData.localBookFile(9301), "cover.png", png.toByteArray());
        // The cover screen opens the book set in AppState.bookId.
        AppState.bookId = 9301;
        Book book = AppRun.start(new Intent(StringUtils.appContext, Book.class));
        assertFalse(book.isFinishing());
        assertNotNull(((ImageView) book.findViewById(R.id.bookImageView)).getDrawable());
        View pay = book.findViewById(R.id.bookPay);
        assertEquals(View.VISIBLE, pay.getVisibility());
        pay.performClick();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof PayDialog);
        // Confirming payment only shows a toast with this fixed text.
        dlg.findViewById(R.id.payYesBtn).performClick();
        assertEquals("当前版本暂不支持移动支付功能。", ShadowToast.getTextOfLatestToast());
        book.findViewById(R.id.bookEnglish).performClick();
        // Choosing English sets language mode 5 and opens the book's chapter screen.
        assertEquals(5, AppState.languageMode);
        assertEquals(Chapter.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        // prepare does not reset the language mode, so it is set back to 1 for the tests that
        // follow.
        AppState.languageMode = 1;
    }

    static SortDialog sortFromShelf(Shelf shelf) throws Exception {
        // The third tile of shelf row 3 opens the manage dialog.
        LibShelfTest.row(shelf, 3).findViewById(R.id.shefBtn3).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof SortDialog);
        return (SortDialog) d;
    }

    static View sortRow(SortDialog d, int i) {
        ListView l = (ListView) d.findViewById(R.id.sortsList);
        // Building the row with no recycled view gives one that reflects the current list after
        // each change.
        return l.getAdapter().getView(i, null, l);
    }

    static String shelfTitle(Shelf shelf, int id) {
        // Row 2 of the shelf holds the book title slots shefTV1 and shefTV2.
        return ((TextView) LibShelfTest.row(shelf, 2).findViewById(id)).getText().toString();
    }

    /** J19: the manage dialog (shelf tile) lists the books; a book moves to the top; delete
     *  removes the entry and book file (unit audio kept) or everything; pack asks, then
     *  downloads again. */
    @Test
    public void manageShelfBooks() throws Exception {
        BookData.prepare();
        BookData.textBook(9401, "Old");
        BookData.textBook(9402, "Mid");
        BookData.textBook(9403, "New");
        // Unit audio files (type 3) for two of the books let the two delete choices be told apart.
        File audio2 = new File(StoragePaths.getTypeDir(9402, 3) + StoragePaths.getUnitFileName(9402, 1, 3));
        File audio3 = new File(StoragePaths.getTypeDir(9403, 3) + StoragePaths.getUnitFileName(9403, 1, 3));
        BookData.write(audio2, new byte[] {1});
        BookData.write(audio3, new byte[] {1});
        Shelf shelf = LibShelfTest.openShelf();
        SortDialog d = sortFromShelf(shelf);
        // The dialog lists the newest book first, so of the three books Old sits at row 2; "[1]"
        // is its version.
        assertEquals("Old", ((TextView) sortRow(d, 2).findViewById(R.id.sortsTitle)).getText().toString());
        assertEquals("[1]", ((TextView) sortRow(d, 2).findViewById(R.id.sortsVersion)).getText().toString());
        ListView rows = (ListView) d.findViewById(R.id.sortsList);
        rows.performItemClick(sortRow(d, 2), 2, 0); // beside its text: the list's note, whatever the row
        assertEquals(shelf.getString(R.string.msg_sorts01), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        sortRow(d, 2).findViewById(R.id.sortsTitle).performClick();
        // Top puts the selected book first on the shelf.
        d.findViewById(R.id.sortsTopBtn).performClick();
        assertEquals("Old", shelfTitle(shelf, R.id.shefTV1));

        sortRow(d, 1).findViewById(R.id.sortsTitle).performClick();   // "New"
        d.findViewById(R.id.sortsDelBtn).performClick();
        // The neutral choice removes the entry and the book file but keeps unit audio.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idle time lets the deletion finish before the checks.
        AppRun.idle(100);
        assertNull(AppState.findBook(9403));
        assertFalse(BookData.localBookFile(9403).exists());
        assertTrue(audio3.exists());

        sortRow(d, 1).findViewById(R.id.sortsTitle).performClick();   // "Mid"
        d.findViewById(R.id.sortsDelBtn).performClick();
        // The positive choice removes the audio too.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);
        assertNull(AppState.findBook(9402));
        assertFalse(BookData.localBookFile(9402).exists());
        assertFalse(audio2.exists());
        assertEquals("Old", shelfTitle(shelf, R.id.shefTV1));
        // Only Old is left, so the second title slot is empty.
        assertEquals("", shelfTitle(shelf, R.id.shefTV2));

        sortRow(d, 0).findViewById(R.id.sortsTitle).performClick();
        d.findViewById(R.id.sortsPackBtn).performClick();
        // Packing asks first; confirming starts the Download screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Download.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    /** A book kept with sort key 0 (the lowest) moves to the top as well. */
    @Test
    public void bookWithSortKeyZeroMovesToTheTop() throws Exception {
        BookData.prepare();
        U5 zero = BookData.book(9421, "Zero", BookData.TEXT);
        // 0 is the lowest sort key, below the key Other gets, so Zero sits at row 1 under it.
        zero.setU6(0);
        BookData.localBook(zero);
        BookData.textBook(9422, "Other");
        Shelf shelf = LibShelfTest.openShelf();
        SortDialog d = sortFromShelf(shelf);
        sortRow(d, 1).findViewById(R.id.sortsTitle).performClick();
        // Moving to the top must work from the lowest key too.
        d.findViewById(R.id.sortsTopBtn).performClick();
        assertEquals("Zero", shelfTitle(shelf, R.id.shefTV1));
    }

    /** With nothing selected an action only asks for a selection. */
    @Test
    public void manageWithoutSelectionAsks() throws Exception {
        BookData.prepare();
        BookData.textBook(9411, "Only");
        Shelf shelf = LibShelfTest.openShelf();
        SortDialog d = sortFromShelf(shelf);
        d.findViewById(R.id.sortsDelBtn).performClick();
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shelf.getString(R.string.msg_sortsnone), shadowOf(a).getMessage().toString());
        assertNotNull(AppState.findBook(9411));
    }

    /** J20: upgrade from the manage dialog: a newer server version replaces the record and the
     *  book is downloaded again (new file, new chapters). */
    @Test
    public void upgradeReplacesBookWithNewerVersion() throws Exception {
        BookData.prepare();
        BookData.textBook(9501, "Upgrade Me");
        // The server offers version 2, while the local record has version 1 from BookData.book.
        BookData.serverBook(9501, "Upgrade Me", BookData.TEXT, 2, 0);
        // The new file has three chapters and the old one the two defaults, so the chapter count
        // shows which file is read.
        BookData.serverBookFile(9501, "New 1", "New 2", "New 3");
        Shelf shelf = LibShelfTest.openShelf();
        SortDialog d = sortFromShelf(shelf);
        sortRow(d, 0).findViewById(R.id.sortsTitle).performClick();
        d.findViewById(R.id.sortsUpdateBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent i = AppRun.nextStarted();
        assertEquals(Download.class.getName(), i.getComponent().getClassName());
        // The record is replaced and the old file removed before the download starts.
        assertEquals(2, AppState.findBook(9501).getU4());
        assertFalse(BookData.localBookFile(9501).exists());
        Download dl = AppRun.start(i);
        // Waits until the download has written the book file, then idles so the app finishes its
        // work.
        assertTrue(LibDownloadTest.waitFor(BookData.localBookFile(9501)));
        AppRun.idle(300);
        JsBridge.openBookById(shelf, 9501);
        assertEquals(Chapter.class.getName(), AppRun.nextStarted().getComponent().getClassName());
        // Three chapters can come only from the downloaded file.
        assertEquals(3, AppState.chapters.size());
    }

    /** Page-side checks (jstool): same version -> nothing to do; new attributes are saved; a
     *  book the server lacks is reported. */
    @Test
    public void pageChecksUpdateAndRefreshesAttributes() throws Exception {
        BookData.prepare();
        BookData.textBook(9502, "Same");
        // The server version equals the local one, so no upgrade is due.
        BookData.serverBook(9502, "Same", BookData.TEXT, 1, 0);
        Activity house = AppRun.launch();
        // The jstool object is the one the House web view exposes to its pages; the test calls it
        // directly.
        JsAgent js = (JsAgent) shadowOf((WebView) house.findViewById(R.id.houseWebView)).getJavascriptInterface("jstool");
        js.checkBookUpdate(9502);
        // Each page call answers from a worker thread, so the test waits for the toast before
        // asserting it.
        waitFor(() -> "当前读物不需升级，请继续使用。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("当前读物不需升级，请继续使用。", ShadowToast.getTextOfLatestToast());
        // Same version with a new name: refreshBookAttributes should copy the name into the local
        // record.
        BookData.serverBook(9502, "Renamed", BookData.TEXT, 1, 0);
        js.refreshBookAttributes(9502);
        waitFor(() -> "本书的新属性已更新到本地，请继续使用。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("本书的新属性已更新到本地，请继续使用。", ShadowToast.getTextOfLatestToast());
        assertEquals("Renamed", AppState.findBook(9502).getU1());
        // 9599 is on neither the shelf nor the server, which gives the local-data error.
        js.checkBookUpdate(9599);
        waitFor(() -> "获取本地读物数据出错，请重试。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("获取本地读物数据出错，请重试。", ShadowToast.getTextOfLatestToast());
        BookData.textBook(9503, "Not on server");
        // 9503 is on the shelf but has no server record, which gives the server-data error.
        js.checkBookUpdate(9503);
        waitFor(() -> "获取服务器读物数据出错，请重试。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("获取服务器读物数据出错，请重试。", ShadowToast.getTextOfLatestToast());
    }

    /** J21: a page's URL list is fetched and offered (a choice opens the link); a chapter
     *  catalogue is fetched and shown; bad sources are reported. */
    @Test
    public void importListAndCatalog() throws Exception {
        BookData.prepare();
        String host = "http://" + AppRun.server().getHost();
        // The first URL has spaces around it, which the chosen link must not keep.
        BookData.serverFile("lists/urls.json", "[{\"url\":\" http://example.invalid/a \",\"title\":\"First\"},{\"url\":\"http://example.invalid/b\",\"title\":\"Second\"}]".getBytes("UTF-8"));
        // A catalogue with a wooid and two entries; empty.json has none.
        BookData.serverFile("lists/cat.json", "{\"wooid\":9601,\"woos\":[{\"id\":1,\"u1\":1,\"u2\":0,\"u4\":\"Hello\",\"u5\":\"你好\"},{\"id\":2,\"u1\":1,\"u2\":1,\"u4\":\"Bye\",\"u5\":\"再见\"}]}".getBytes("UTF-8"));
        BookData.serverFile("lists/empty.json", "{\"wooid\":9602,\"woos\":[]}".getBytes("UTF-8"));
        Activity house = AppRun.launch();
        JsAgent js = (JsAgent) shadowOf((WebView) house.findViewById(R.id.houseWebView)).getJavascriptInterface("jstool");
        js.importUrlList(host + "/lists/urls.json");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Second", shadowOf(a).getItems()[1].toString());
        // Choosing the first item starts a view intent for its trimmed URL.
        shadowOf(a).clickOnItem(0);
        Intent view = shadowOf(house).getNextStartedActivity();
        assertEquals("http://example.invalid/a", view.getDataString());

        js.importBookFile(host + "/lists/cat.json");
        // Importing the catalogue first shows the setup dialog; importBookFileAt with index 1 then
        // shows the MideoDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MideoSetupDialog);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MideoSetupDialog);
        js.importBookFileAt(host + "/lists/cat.json", 1);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MideoDialog);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MideoDialog);

        // A catalogue without entries and a missing file each end in their own toast.
        js.importBookFile(host + "/lists/empty.json");
        waitFor(() -> "无法找到具体数据，请重试。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("无法找到具体数据，请重试。", ShadowToast.getTextOfLatestToast());
        js.importUrlList(host + "/lists/none.json");
        waitFor(() -> "无法获取文件，请重试。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("无法获取文件，请重试。", ShadowToast.getTextOfLatestToast());
    }

    /** The page's server calls run on a worker thread: runs the looper until their answer shows. */
    private static void waitFor(java.util.function.BooleanSupplier shown) throws Exception {
        AppRun.until(10000, shown::getAsBoolean);
    }
}
