/*
 * Robolectric tests that drive a chapter test through the app's own screens. Each test prepares
 * book data and stores a paper for a fresh book id through Papers. It then opens Tester by way of
 * the house screen, Shelf and the Weber reader. After that it clicks buttons and checks
 * visibility, the WebView's page, the dialogs and what BookDataStore kept. The static helpers are
 * shared by all tests. They idle the main looper after each click, so posted work and timers have
 * run before anything is asserted.
 */
package com.evdario.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import me.misavex.library.newconceptuu.AppRun;
import me.misavex.library.newconceptuu.R;

/** J60: a chapter test taken from the reader's test button (Tester, SheetDialog, ReviewRenderer). */
@RunWith(RobolectricTestRunner.class)
public class TesterTest {

    @Before
    public void isolate() throws Exception {
        Bridge.before();
    }

    @After
    public void closeBridgeDialogs() throws Exception {
        Bridge.after();
    }

    /** House -> Shelf -> the book's tile -> reader (Weber) -> its test button -> Tester, paper loaded. */
    static Tester openTester(long bookId) throws Exception {
        Activity weber = openWeber();
        // The test button starts Tester through an intent that AppRun.nextStarted hands back, and
        // its extras must carry the book id and chapter id 1.
        weber.findViewById(R.id.weberTestBtn).performClick();
        Intent test = AppRun.nextStarted();
        assertEquals(Tester.class.getName(), test.getComponent().getClassName());
        assertEquals(bookId, test.getLongExtra("key_bookid", 0));
        assertEquals(1, test.getLongExtra("key_chapterid", 0));
        Tester tester = AppRun.start(test);
        // Idles long enough for the paper to load into the test WebView before callers read its
        // title and page.
        AppRun.idle(1200);
        return tester;
    }

    /** House -> Shelf -> the latest book's tile -> its reader (Weber), page and ad shown. */
    static Weber openWeber() throws Exception {
        Activity house = AppRun.launch();
        house.findViewById(R.id.shelfLibBtn).performClick();
        Shelf shelf = AppRun.start(AppRun.nextStarted());
        ListView list = (ListView) shelf.findViewById(R.id.shelf_list);
        // Builds the row view at adapter position 2 directly, without scrolling, and clicks its
        // shefBtn1, which must start the reader.
        list.getAdapter().getView(2, null, list).findViewById(R.id.shefBtn1).performClick();
        Intent reader = AppRun.nextStarted();
        assertEquals(Weber.class.getName(), reader.getComponent().getClassName());
        Weber weber = AppRun.start(reader);
        AppRun.idle(1500);
        return weber;
    }

    static void click(Activity a, int id) throws Exception {
        View v = a.findViewById(id);
        // performClick would still run on a hidden button, so visibility is checked first, and a
        // failure names the button's resource entry.
        assertEquals("button " + a.getResources().getResourceEntryName(id) + " shown", View.VISIBLE, v.getVisibility());
        v.performClick();
        // The 100 ms of idle lets the click's posted work run, and the clock tests count this time
        // as well.
        AppRun.idle(100);
    }

    static SheetDialog openSheet(Tester t) throws Exception {
        click(t, R.id.testSheetBtn);
        // The sheet button must make a SheetDialog the newest dialog, already showing.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof SheetDialog);
        assertTrue(d.isShowing());
        return (SheetDialog) d;
    }

    static String title(Tester t) {
        return ((TextView) t.findViewById(R.id.testTitle)).getText().toString();
    }

    static String page(WebView w) {
        // Only content given to loadDataWithBaseURL is seen here; a page loaded by URL leaves this
        // value as it was.
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    /** The html a MessageDialog (StringUtils.showHtml) shows. */
    static String shownHtml() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof MessageDialog);
        return page((WebView) d.findViewById(R.id.messageWebView));
    }

    /** Answers the part: single choice (2 points), multi 0+2 (1 point), fill-in (1.5), essay; submitting the last part finishes. */
    static void takeTest(Tester t, boolean right) throws Exception {
        // Test mode has to start first, because that is what makes the sheet button visible.
        click(t, R.id.testTestBtn);
        SheetDialog s = openSheet(t);
        ((RadioButton) s.findViewById(right ? 1 : 2)).setChecked(true);
        ((CheckBox) s.findViewById(1000)).setChecked(true);
        ((CheckBox) s.findViewById(1002)).setChecked(right);
        ((EditText) s.findViewById(2000)).setText(right ? "go " : "goes");
        ((EditText) s.findViewById(2001)).setText("went");
        ((EditText) s.findViewById(3000)).setText("My essay.");
        // The inputs above use the numeric ids the sheet gives them: 1 and 2 are the radio choices
        // B and C, 1000 and 1002 the boxes A and C, 2000 and 2001 the blanks, and 3000 the essay.
        // The text 'go ' keeps its trailing space and is still graded right.
        s.findViewById(R.id.sheetSubmitBtn).performClick();
        AppRun.idle(100);
        // Submitting closes the sheet, and with only one part this also finishes the paper.
        assertFalse(s.isShowing());
    }

    /** J60: take the paper (answer sheet of its part), submit, get graded, see the result and the part's review. */
    @Test
    public void takeSubmitAndReviewAChapterTest() throws Exception {
        BookData.prepare();
        // standardPaper(0, 0) gives an untimed paper; the timed tests below show its two arguments
        // as the paper's limit and the part's limit in seconds.
        Papers.paperBook(8101, Papers.standardPaper(0, 0));
        Tester t = openTester(8101);
        assertEquals("Unit 1 test", title(t));
        assertTrue(page((WebView) t.findViewById(R.id.testWebView)).contains("Read the part and answer."));

        takeTest(t, true);
        // finished (mode 3): only the review button is left
        assertEquals(View.VISIBLE, t.findViewById(R.id.testReviewBtn).getVisibility());
        assertEquals(View.GONE, t.findViewById(R.id.testSheetBtn).getVisibility());

        ArrayList<T3> results = BookDataStore.listTestResults(t, 1);
        assertEquals(1, results.size());
        T3 r = results.get(0);
        assertEquals(8101, r.getU1());
        assertEquals(5, r.getU4()); // 2 + 1 + fill-in 1.5 = 4.5 rounds to 5; essay not graded
        assertEquals(2, r.getU6()); // test mode

        click(t, R.id.testReviewBtn); // review mode
        click(t, R.id.testReviewBtn); // the paper's result
        String result = shownHtml();
        assertTrue(result, result.contains("<b>5</b>"));
        // The Part 1 row shows the same 5 as the total, and the mode cell names test mode.
        assertTrue(result, result.contains("Part 1</td><td>得分：5"));
        assertTrue(result, result.contains("模式：</td><td>测试"));

        // Next moves from the result to the first part's page. That part's review must list
        // questions 1 to 4 and mark none of them wrong.
        click(t, R.id.testNextBtn);
        assertTrue(page((WebView) t.findViewById(R.id.testWebView)).contains("Choose, fill in and write."));
        click(t, R.id.testReviewBtn);
        String review = shownHtml();
        assertTrue(review, review.contains("Question 1") && review.contains("Question 4"));
        assertFalse(review, review.contains("错"));
    }

    static String alert() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        return shadowOf(d).getMessage().toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Practice: the clock counts up, the part's answers are shown in the paper's labels, next stops at the last part. */
    @Test
    public void practiceCountsUpShowsAnswersAndStopsAtTheLastPart() throws Exception {
        BookData.prepare();
        Papers.paperBook(8102, Papers.standardPaper(0, 0));
        Tester t = openTester(8102);
        // The pen button starts practice, which shows the part directly and offers no sheet.
        click(t, R.id.testPenBtn);
        assertEquals(View.GONE, t.findViewById(R.id.testSheetBtn).getVisibility());
        assertEquals(View.GONE, t.findViewById(R.id.testReadBtn).getVisibility()); // the part has no audio
        assertTrue(page((WebView) t.findViewById(R.id.testWebView)).contains("Choose, fill in and write."));
        // The click's 100 ms plus 1950 ms of idle make 2050 ms, so two whole seconds have passed
        // when the count-up clock is read.
        AppRun.idle(1950);
        assertEquals("用时：0分2秒", text(t, R.id.testTime));

        // Practice shows the part's answers in a MessageDialog: B for the single choice, A;C for
        // the multiple choice, go;went for the blanks, and the model essay text.
        click(t, R.id.testAnswerBtn);
        String answers = shownHtml();
        assertTrue(answers, answers.contains("答案：<font color=blue>B</font>"));
        assertTrue(answers, answers.contains("答案：<font color=blue>A;C</font>"));
        assertTrue(answers, answers.contains("答案：<font color=blue>go;went</font>"));
        assertTrue(answers, answers.contains("A short essay."));

        click(t, R.id.testNextBtn);
        // At the last part, next only raises an alert; practice stays on, so the answer button is
        // still shown.
        assertEquals("已经是试卷最后一个部分。", alert());
        assertEquals(View.VISIBLE, t.findViewById(R.id.testAnswerBtn).getVisibility());

        click(t, R.id.testBackBtn); // leaves practice for the start
        assertEquals(View.VISIBLE, t.findViewById(R.id.testPenBtn).getVisibility());
        assertFalse(t.isFinishing());
        // The second back comes from the start screen and finishes the activity.
        click(t, R.id.testBackBtn);
        assertTrue(t.isFinishing());
    }

    /** Test mode: the part's time limit counts down, and when it runs out the (last) part ends and the paper is finished. */
    @Test
    public void aTimedPartEndsOnItsOwnAndFinishesThePaper() throws Exception {
        BookData.prepare();
        Papers.paperBook(8103, Papers.standardPaper(90, 2));
        Tester t = openTester(8103);
        // Before the test, the time label shows the paper's 90 seconds as 1 minute 30. Starting
        // the test shows the part's 2 seconds on the clock label.
        assertEquals("限时：1分30秒", text(t, R.id.testTime));
        click(t, R.id.testTestBtn);
        assertEquals("限时：0分2秒", text(t, R.id.testClock));
        AppRun.idle(1000);
        assertEquals("限时：0分1秒", text(t, R.id.testClock));
        assertEquals(View.VISIBLE, t.findViewById(R.id.testSheetBtn).getVisibility());
        // Two more seconds take the part past its limit. Since it is the only part, its end
        // finishes the paper.
        AppRun.idle(2000);
        // the paper is over: only the review is offered, and the paper's description is back
        assertEquals(View.GONE, t.findViewById(R.id.testSheetBtn).getVisibility());
        assertEquals(View.VISIBLE, t.findViewById(R.id.testReviewBtn).getVisibility());
        assertTrue(page((WebView) t.findViewById(R.id.testWebView)).contains("Read the part and answer."));
    }

    /** The paper's own time limit ends the whole test, even with parts left. */
    @Test
    public void thePapersTimeLimitEndsTheTestWithPartsLeft() throws Exception {
        BookData.prepare();
        // copyOf grows the rows to seven, and the new last slot takes a second part. The paper
        // therefore still has parts left when its own 2-second limit runs out during the 3.5 s of
        // idle.
        Object[] rows = java.util.Arrays.copyOf(Papers.standardPaper(2, 0), 7);
        rows[6] = Papers.part(102, 1, 2, 3, "Part 2", 0, "The second part.");
        Papers.paperBook(8109, rows);
        Tester t = openTester(8109);
        click(t, R.id.testTestBtn);
        AppRun.idle(3500);
        assertEquals(View.GONE, t.findViewById(R.id.testSheetBtn).getVisibility());
        assertEquals(View.VISIBLE, t.findViewById(R.id.testReviewBtn).getVisibility());
        assertTrue(page((WebView) t.findViewById(R.id.testWebView)).contains("Read the part and answer."));
    }

    /** A link in a page to an outside address: that page gets no page bridge; the app's own pages get it back. */
    @Test
    public void outsideLinksGetNoPageBridge() throws Exception {
        BookData.prepare();
        Papers.paperBook(8110, Papers.standardPaper(0, 0));
        Tester t = openTester(8110);
        WebView wv = (WebView) t.findViewById(R.id.testWebView);
        // The app's pages get the jstool JavaScript interface. Following an outside link loads
        // that address in the same WebView and removes the interface.
        assertNotNull(shadowOf(wv).getJavascriptInterface("jstool"));
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://www.example.com/page.html");
        assertEquals("http://www.example.com/page.html", shadowOf(wv).getLastLoadedUrl());
        assertNull(shadowOf(wv).getJavascriptInterface("jstool"));
        click(t, R.id.testPenBtn); // practice shows the part, a page of the app's own server
        assertNotNull(shadowOf(wv).getJavascriptInterface("jstool"));
    }

    /** The menu's fullscreen item turns fullscreen off and on again: the window is fullscreen once more. */
    @Test
    public void fullScreenComesBackAfterTurningItOff() throws Exception {
        BookData.prepare();
        Papers.paperBook(8110, Papers.standardPaper(0, 0));
        Tester t = openTester(8110);
        // Fullscreen may start on or off, so an off state is switched on first; the next two
        // selections are then always off and then on.
        if (!com.evdario.util.AppState.fullScreen) t.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
        t.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2)); // off
        t.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2)); // on again
        // Masking both flags means FLAG_FULLSCREEN must be set and FLAG_FORCE_NOT_FULLSCREEN
        // cleared, so a force flag left over from turning fullscreen off fails the test.
        int both = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, t.getWindow().getAttributes().flags & both);
    }

    /** A paper that ran out before any sheet was handed in shows its result page, with no data found. */
    @Test
    public void aPaperEndedWithoutAnswersShowsItsResultPage() throws Exception {
        BookData.prepare();
        Papers.paperBook(8109, Papers.standardPaper(90, 2));
        Tester t = openTester(8109);
        click(t, R.id.testTestBtn);
        // The click's 100 ms plus 3000 ms run past the part's 2 s limit. No sheet was ever opened,
        // so the result page has no answer data for this run.
        AppRun.idle(3000);
        click(t, R.id.testReviewBtn); // review mode
        click(t, R.id.testReviewBtn); // the paper's result
        assertTrue(shownHtml().contains("没找到本次测试各分段回答数据。"));
    }

    /** Wrong and partly right answers score nothing; each answer is stored, and the part review marks it wrong with what was given. */
    @Test
    public void wrongAnswersScoreNothingAndTheReviewShowsThem() throws Exception {
        BookData.prepare();
        Papers.paperBook(8104, Papers.standardPaper(0, 0));
        Tester t = openTester(8104);
        takeTest(t, false);
        // A partly right multiple choice (A without C) and a wrong fill-in each score 0, just as
        // the wrong single choice does.
        T3 r = BookDataStore.listTestResults(t, 1).get(0);
        assertEquals(0, r.getU4());
        // Each answer is stored under 1.<result id>.101.<question index>. The values are the
        // radio's index 2, the checked box's index 0, the blanks joined with ;, and the essay as
        // typed.
        assertEquals("2", BookDataStore.getKeyValue(t, "1." + r.getId() + ".101.0"));
        assertEquals("0", BookDataStore.getKeyValue(t, "1." + r.getId() + ".101.1"));
        assertEquals("goes;went", BookDataStore.getKeyValue(t, "1." + r.getId() + ".101.2"));
        assertEquals("My essay.", BookDataStore.getKeyValue(t, "1." + r.getId() + ".101.3"));

        click(t, R.id.testReviewBtn);
        click(t, R.id.testNextBtn);
        click(t, R.id.testReviewBtn);
        String review = shownHtml();
        // The part review gives the wrong single choice as C and the partial multiple choice as A.
        assertTrue(review, review.contains("错</font></td><td colspan=2>回答：C"));
        assertTrue(review, review.contains("错</font></td><td colspan=2>回答：A<"));
        assertTrue(review, review.contains("回答：goes;went"));
        assertFalse(review, review.contains(">对<"));
    }

    /** The sheet's close button grades and keeps the answers without leaving the part; reopening shows them again. */
    @Test
    public void closingTheSheetKeepsTheAnswersForTheNextOpening() throws Exception {
        BookData.prepare();
        Papers.paperBook(8105, Papers.standardPaper(0, 0));
        Tester t = openTester(8105);
        click(t, R.id.testTestBtn);
        SheetDialog s = openSheet(t);
        ((RadioButton) s.findViewById(1)).setChecked(true);
        ((CheckBox) s.findViewById(1002)).setChecked(true);
        // B on the single choice is right, and C alone on the multiple choice earns nothing.
        // Closing therefore grades the part at 2 while the part's page stays shown.
        s.findViewById(R.id.sheetCloseBtn).performClick();
        AppRun.idle(100);
        assertFalse(s.isShowing());
        assertTrue(page((WebView) t.findViewById(R.id.testWebView)).contains("Choose, fill in and write."));
        T3 r = BookDataStore.listTestResults(t, 1).get(0);
        assertEquals(2, r.getU4());

        // Reopening restores exactly the inputs that were checked and leaves the others unchecked.
        s = openSheet(t);
        assertTrue(((RadioButton) s.findViewById(1)).isChecked());
        assertFalse(((RadioButton) s.findViewById(0)).isChecked());
        assertTrue(((CheckBox) s.findViewById(1002)).isChecked());
        assertFalse(((CheckBox) s.findViewById(1000)).isChecked());
    }

    /** A part graded on closing its sheet and again on submitting it counts once in the totals. */
    @Test
    public void aPartGradedTwiceCountsOnceInTheTotals() throws Exception {
        BookData.prepare();
        Papers.paperBook(8110, Papers.standardPaper(0, 0));
        Tester t = openTester(8110);
        click(t, R.id.testTestBtn);
        SheetDialog s = openSheet(t);
        ((RadioButton) s.findViewById(1)).setChecked(true);
        s.findViewById(R.id.sheetCloseBtn).performClick();
        AppRun.idle(100);
        // Submitting regrades the same part, and the total stays 2 instead of adding a second 2.
        openSheet(t).findViewById(R.id.sheetSubmitBtn).performClick();
        AppRun.idle(100);
        assertEquals(2, BookDataStore.listTestResults(t, 1).get(0).getU4());
    }

    /** The review list shows each stored result; its review link reopens it, its remove link deletes it with its answers. */
    @Test
    public void reviewListReopensAndRemovesAResult() throws Exception {
        BookData.prepare();
        Papers.paperBook(8106, Papers.standardPaper(0, 0));
        Tester t = openTester(8106);
        takeTest(t, true);
        long id = BookDataStore.listTestResults(t, 1).get(0).getId();
        // Back from the finished paper returns to the start screen, where the review button loads
        // the list of stored results into the WebView.
        click(t, R.id.testBackBtn);
        click(t, R.id.testReviewBtn);
        WebView wv = (WebView) t.findViewById(R.id.testWebView);
        String list = page(wv);
        assertTrue(list, list.contains("<tr><td>" + id + "</td><td>5</td>"));
        assertTrue(list, list.contains("doReview=" + id));

        // The WebViewClient catches the list's links: doReview=<id> reopens that result in review
        // mode, and removeReview=<id> deletes it.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "file:///android_asset/doReview=" + id);
        AppRun.idle(100);
        assertEquals(View.VISIBLE, t.findViewById(R.id.testNextBtn).getVisibility());
        click(t, R.id.testReviewBtn);
        assertTrue(shownHtml().contains("<b>5</b>"));

        click(t, R.id.testBackBtn);
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "file:///android_asset/removeReview=" + id);
        AppRun.idle(100);
        assertTrue(page(wv), page(wv).contains("当前试题还没有测试记录。"));
        assertEquals(0, BookDataStore.listTestResults(t, 1).size());
        // Removing a result also removes its stored answers, which then read back as null or
        // empty.
        String left = BookDataStore.getKeyValue(t, "1." + id + ".101.0");
        assertTrue(left, left == null || left.length() == 0);
    }

    /** A part with audio offers it in practice: the read button, then the download question. */
    @Test
    public void partAudioIsOfferedInPractice() throws Exception {
        BookData.prepare();
        Object[] rows = Papers.standardPaper(0, 0);
        ((com.evdario.bean.Bookmark) rows[1]).u8 = "{\"UMU\":\"http://" + AppRun.server().getHost() + "/t101.mp3\"}";
        // The bookmark's JSON gives the part's audio under UMU, pointing at the content server.
        // Since the file is not cached, practice asks before downloading it.
        Papers.paperBook(8107, rows);
        Tester t = openTester(8107);
        // The reset makes sure the alert read below can only come from starting practice.
        ShadowAlertDialog.reset();
        click(t, R.id.testPenBtn);
        assertEquals(View.VISIBLE, t.findViewById(R.id.testReadBtn).getVisibility());
        assertEquals(t.getString(R.string.msg_downloadconfirm), alert());
    }

    /** A part's audio already fetched for this book (the per-page file) plays without asking. */
    @Test
    public void partAudioFetchedForThisBookPlaysWithoutAsking() throws Exception {
        BookData.prepare();
        Object[] rows = Papers.standardPaper(0, 0);
        ((com.evdario.bean.Bookmark) rows[1]).u8 = "{\"UMU\":\"http://" + AppRun.server().getHost() + "/t101.mp3\"}";
        Papers.paperBook(8108, rows);
        Tester t = openTester(8108);
        // The audio file is written at the temp path for book 8108, 1 and Papers.PART, so practice
        // finds it already fetched.
        java.io.File cached = new java.io.File(com.evdario.util.StoragePaths.getTempAudioPath(8108, 1, Papers.PART));
        cached.getParentFile().mkdirs();
        java.nio.file.Files.write(cached.toPath(), new byte[] {1, 2, 3});
        // Robolectric's MediaPlayer needs media info for a source before it can play, so every
        // source is given a length of 3000 ms.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowAlertDialog.reset();
        click(t, R.id.testPenBtn);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(com.evdario.util.AudioPlayer.getInstance().isPlaying());
    }
}
