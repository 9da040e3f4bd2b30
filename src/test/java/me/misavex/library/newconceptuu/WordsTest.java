/*
 * Drives the app's word features through their screens and dialogs: search, online detail,
 * spelling and speaking practice, the chapter word list, the word book, the card deck and saving
 * from a page. Each test starts from House via AppRun.launch. Media sources report a fixed 3 s
 * duration, and the process-wide AudioPlayer is stopped first. The helpers build rows straight
 * from adapters, press practice letter buttons by reading the dialog's private fields, cut off the
 * network, poll with looper time and count server requests. State crosses the app's statics
 * (AppState, BookDataStore), the content server's files and the single player, which is why setUp
 * and tearDown forget the store.
 */
package me.misavex.library.newconceptuu;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdario.WordData;
import com.evdario.bean.JsAgent;
import com.evdario.bean.U7;
import com.evdario.util.AppState;
import com.evdario.util.AudioPlayer;
import com.evdario.util.BookDataStore;
import com.evdario.util.StoragePaths;
import com.evdario.view.CardList;
import com.evdario.view.OralPracticeDialog;
import com.evdario.view.WordDetailDialog;
import com.evdario.view.WordDifficultyDialog;
import com.evdario.view.WordList;
import com.evdario.view.WordPad;
import com.evdario.view.WordPractiseDialog;
import com.evdario.view.WordSearchDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WordsTest {
    /**
     * The Bing dictionary address for "apple", expected from both the search dialog and the detail
     * dialog.
     */
    private static final String BING = "http://cn.bing.com/dict/search?q=apple&pq=apple";
    /**
     * The screen reached by launch in setUp, used as the Context for stores and intents.
     */
    private Activity house;

    @Before
    public void setUp() throws Exception {
        AppRun.forgetStore(); // the store an earlier test left open (its folder is gone)
        house = AppRun.launch();
        // Every data source reports a 3000 ms duration and no preparation delay, so playback
        // started in a test is still running when the next taps come.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // the player is one for the process: a tap while it plays only stops it
        if (AudioPlayer.getInstance().isPlaying()) AudioPlayer.getInstance().reset();
    }

    @After
    public void tearDown() throws Exception {
        // Clears the store statics so the next test does not reuse a store whose folder
        // Robolectric has replaced.
        AppRun.forgetStore();
    }

    // ---------------------------------------------------------------- helpers

    private WordList openWordList() throws Exception {
        // Book 9001 has three chapter names and two words, each given as word, meaning and
        // pronunciation; the word-list test reads them back in those three columns.
        WordData.book(house, 9001, new String[] {"Lesson 1", "Lesson 2", "Lesson 3"},
                new String[] {"apple", "a fruit", "ap-l"}, new String[] {"river", "a stream", "ri-ver"});
        // openWordList reads the book and chapter from these AppState statics, so they are set
        // first; the WordList it requests is then picked up by nextStarted.
        AppState.bookId = 9001;
        AppState.pageIndex = 0;
        AppState.openWordList(house);
        return AppRun.start(AppRun.nextStarted());
    }

    /**
     * Inflates a fresh row from the adapter instead of reading the one on screen, so after a click
     * the row reflects the adapter's current data.
     */
    private static View row(ListView list, int pos) {
        return list.getAdapter().getView(pos, null, list);
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
    }

    /**
     * The latest alert of the whole test, so a check can see a message left from an earlier step.
     * An alert without a message yields the text "null".
     */
    private static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static String text(Context ctx, int id) {
        return ctx.getString(id);
    }

    /**
     * A null active network is what makes the app report no connection, which the offline tests
     * see as msg_notconnect.
     */
    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * At most 150 rounds of one 100 ms looper step plus 50 ms of extra sleep, which is 15 s of
     * looper time. The test fails with "timed out" if done never holds.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++) {
            AppRun.idle(100);
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /**
     * Counts log entries that contain the text anywhere, so one path can match several requests.
     */
    private static int requests(String what) throws Exception {
        int n = 0;
        for (String r : AppRun.server().getRequests()) if (r.contains(what)) n++;
        return n;
    }

    private static String cards(String word, String audio, String audio2) {
        return "[{\"id\": 7, \"u1\": 0, \"u2\": \"" + word + "\", \"u3\": \"meaning of " + word + "\", \"u4\": \"ph-" + word
                + "\", \"u5\": \"" + audio + "\"}, {\"id\": 8, \"u1\": 1, \"u2\": \"I like the " + word
                + ".\", \"u3\": \"sentence meaning\", \"u4\": \"ph-sentence\", \"u5\": \"" + audio2 + "\"}]";
    }

    /** Lets the countdown run, spells the word on the letter buttons and submits. */
    private static void spell(WordPractiseDialog d, String answer) throws Exception {
        // After submitting, 200 ms of looper time lets the dialog post its verdict before the
        // caller reads it.
        AppRun.idle(6600);
        press(d, answer);
        d.findViewById(R.id.wordSumbitBtn).performClick();
        AppRun.idle(200);
    }

    /** Taps the letter buttons that offer the given letters. */
    private static void press(WordPractiseDialog d, String answer) throws Exception {
        // The button array is fixed, but currentLetters is read again for each letter because
        // pressing can refill the board. The first button whose label equals the letter is
        // pressed.
        Button[] buttons = field(d, "wordButtons");
        for (char c : answer.toCharArray()) {
            String[] letters = field(d, "currentLetters");
            int at = -1;
            for (int i = 0; i < letters.length && at < 0; i++) if (("" + c).equals(letters[i])) at = i;
            assertTrue("letter " + c + " not offered", at >= 0);
            buttons[at].performClick();
        }
    }

    // ---------------------------------------------------------------- J50 look up a word

    @Test
    public void searchFromCardListLoadsLocalPageAndOnlineDictionaries() throws Exception {
        // The dictionary store holds three entries, and the search should list only those matching
        // "apple".
        WordData.dictionary(new String[] {"apple", "ap-l", "a fruit"}, new String[] {"applesauce", "ap-l-sos", "apple puree"},
                new String[] {"banana", "ba-na-na", "yellow fruit"});
        AppState.openCardList(house);
        CardList cards = AppRun.start(AppRun.nextStarted());
        // Menu item 6 of the card list opens the search dialog, which is taken as the latest
        // dialog.
        cards.onOptionsItemSelected(new RoboMenuItem(6));
        WordSearchDialog d = (WordSearchDialog) ShadowDialog.getLatestDialog();
        WebView web = d.findViewById(R.id.webViewWordSearch);
        ((EditText) d.findViewById(R.id.editTextWord)).setText("Apple"); // as tapped at a sentence start
        d.findViewById(R.id.wordSearchBtn).performClick();
        // A local search loads generated HTML with the asset page as its base URL, rather than
        // loading a URL.
        assertEquals("file:///android_asset/wordSearch.html", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The capitalised input still matched the lowercase entries: the page holds apple's
        // meaning and applesauce but not banana.
        assertTrue(page, page.contains("a fruit") && page.contains("applesauce") && !page.contains("banana"));
        // A practice dialog now lies over the search dialog; d is still used below, so the search
        // dialog keeps working underneath.
        AppState.practiceWord(cards, "Apple"); // as a reader's word pad does
        assertTrue(ShadowDialog.getLatestDialog() instanceof WordPractiseDialog);
        ((EditText) d.findViewById(R.id.editTextWord)).setText("apple");
        // The local page carries the "jstool" bridge; loading an online page removes it, as the
        // next check shows.
        assertNotNull(shadowOf(web).getJavascriptInterface("jstool"));
        d.findViewById(R.id.wordBingBtn).performClick();
        assertEquals(BING, shadowOf(web).getLastLoadedUrl());
        assertNull("no page script on an online page", shadowOf(web).getJavascriptInterface("jstool"));
        ((EditText) d.findViewById(R.id.editTextWord)).setText("ice cream");
        d.findViewById(R.id.wordWebBtn).performClick();
        // The space becomes an underscore in the iciba path: "ice cream" ends as ice_cream.
        assertEquals("http://wap.iciba.com/cword/ice_cream", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void searchWithoutInputShowsHelpAndOfflineRefusesOnlineButtons() throws Exception {
        // Input of only spaces still opens the dialog.
        AppState.searchWord(house, "  ");
        WordSearchDialog d = (WordSearchDialog) ShadowDialog.getLatestDialog();
        WebView web = d.findViewById(R.id.webViewWordSearch);
        d.findViewById(R.id.wordSearchBtn).performClick();
        // With nothing to look up, searching loads the help text instead of results.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("单词查询"));
        offline();
        ((EditText) d.findViewById(R.id.editTextWord)).setText("apple");
        d.findViewById(R.id.wordBingBtn).performClick();
        assertEquals(text(house, R.string.msg_notconnect), alertMessage());
        // Being offline blocks the online button before any URL is loaded.
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void searchOnADeviceBelowApi11RunsNoScriptOnOnlinePages() throws Exception {
        AppState.searchWord(house, "apple");
        WordSearchDialog d = (WordSearchDialog) ShadowDialog.getLatestDialog();
        WebView web = d.findViewById(R.id.webViewWordSearch);
        // SDK_INT is forced to 10 and restored in finally, so later tests see the real level even
        // if an assertion fails.
        int sdk = android.os.Build.VERSION.SDK_INT;
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 10);
        try { // there the page bridge cannot be taken off again
            d.findViewById(R.id.wordBingBtn).performClick();
            assertEquals(BING, shadowOf(web).getLastLoadedUrl());
            // At this level the online page runs with JavaScript off, and going back to a local
            // search turns it on again.
            assertFalse(web.getSettings().getJavaScriptEnabled());
            d.findViewById(R.id.wordSearchBtn).performClick();
            assertTrue(web.getSettings().getJavaScriptEnabled());
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    // ---------------------------------------------------------------- J51 online word detail

    @Test
    public void detailButtonOpensBingDictionaryForTheWord() throws Exception {
        WordList list = openWordList();
        ListView lv = list.findViewById(R.id.wordListView);
        // The detail button of the first row, apple.
        click(row(lv, 0), R.id.wl_detail);
        WordDetailDialog d = (WordDetailDialog) ShadowDialog.getLatestDialog();
        assertEquals("[apple]的单词详解：", ((TextView) d.findViewById(R.id.wordDetailTitle)).getText().toString());
        WebView web = d.findViewById(R.id.wordDetailView);
        // The dictionary URL is checked only after 200 ms of looper time, so the load runs after a
        // posted step.
        AppRun.idle(200);
        assertEquals(BING, shadowOf(web).getLastLoadedUrl());
        d.findViewById(R.id.worddWebBtn).performClick();
        assertEquals("http://wap.iciba.com/cword/apple", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void detailOfflineShowsNoConnectionMessages() throws Exception {
        WordList list = openWordList();
        offline();
        click(row((ListView) list.findViewById(R.id.wordListView), 0), R.id.wl_detail);
        // The row's detail button checks the network first and shows msg_notconnect.
        assertEquals(text(house, R.string.msg_notconnect), alertMessage());
        // a local page's card button opens the detail without a check; it then says it cannot go online
        AppState.searchWord(list, "apple");
        WordSearchDialog s = (WordSearchDialog) ShadowDialog.getLatestDialog();
        JsAgent js = (JsAgent) shadowOf((WebView) s.findViewById(R.id.webViewWordSearch)).getJavascriptInterface("jstool");
        // showCard is called as the page script would call it.
        js.showCard("apple");
        WordDetailDialog d = (WordDetailDialog) ShadowDialog.getLatestDialog();
        AppRun.idle(200);
        assertEquals(text(house, R.string.msg_cannotwoolib), alertMessage());
        // No URL is loaded in the detail view when it cannot go online.
        assertNull(shadowOf((WebView) d.findViewById(R.id.wordDetailView)).getLastLoadedUrl());
    }

    // ---------------------------------------------------------------- J52 spelling practice

    @Test
    public void practiseSpellsTheWordAndSavesTheResult() throws Exception {
        // Row 0 is apple; its practice button opens the spelling dialog.
        WordList list = openWordList();
        click(row((ListView) list.findViewById(R.id.wordListView), 0), R.id.wl_prac);
        WordPractiseDialog d = (WordPractiseDialog) ShadowDialog.getLatestDialog();
        spell(d, "apple");
        assertTrue(((TextView) d.findViewById(R.id.uuhintTV)).getText().toString().startsWith("回答正确"));
        // The stored word keeps the book's meaning, and the test expects 1 in getU5 after one
        // right answer.
        U7 w = BookDataStore.getWord(house, "apple");
        assertEquals(1, w.getU5());
        assertEquals("a fruit", w.getU1());
    }

    @Test
    public void practiseGradingWrongAnswerCountsAnErrorAndMerges() throws Exception {
        WordList list = openWordList();
        click(row((ListView) list.findViewById(R.id.wordListView), 1), R.id.wl_prac);
        WordPractiseDialog d = (WordPractiseDialog) ShadowDialog.getLatestDialog();
        // "rive" is one letter short of river, so it is graded wrong; the dialog then shows the
        // pronunciation and the answer.
        spell(d, "rive");
        assertEquals("[ri-ver]", ((TextView) d.findViewById(R.id.pronounceTV)).getText().toString());
        assertEquals("回答错误！！！答案：river\n重新开始练习吧。", ((TextView) d.findViewById(R.id.uuhintTV)).getText().toString());
        U7 w = BookDataStore.getWord(house, "river");
        assertFalse(w.getU4());
        assertEquals(1, w.getU6());
        // a new round on the same preset word, answered right: counts add up, u7 = right - wrong
        d.findViewById(R.id.wordSumbitBtn).performClick();
        AppRun.idle(300);
        spell(d, "river");
        w = BookDataStore.getWord(house, "river");
        assertEquals(1, w.getU5());
        assertEquals(1, w.getU6());
        assertEquals(0, w.getU7());
    }

    @Test
    public void practiseAudioComesFromTheServersCardsAndPlays() throws Exception {
        // The six bytes are saved under the server's data folder. Both cards point at this one
        // file, so whichever card supplies the audio, the download must be 6 bytes.
        String mp3 = WordData.serverFile("audio/apple.mp3", new byte[] {1, 2, 3, 4, 5, 6});
        WordData.serverCards("apple", cards("apple", mp3, mp3));
        WordList list = openWordList();
        click(row((ListView) list.findViewById(R.id.wordListView), 0), R.id.wl_prac);
        final WordPractiseDialog d = (WordPractiseDialog) ShadowDialog.getLatestDialog();
        AppRun.idle(6600);
        d.findViewById(R.id.wordReadIbtn).performClick();
        waitFor(() -> "正在播放MP3文件。。。".equals(((TextView) d.findViewById(R.id.uuhintTV)).getText().toString()));
        // The file at the word's mp3 path has exactly the six served bytes, showing it came from
        // the server.
        assertEquals(6, new File(StoragePaths.ensureWordMp3Path("apple")).length());
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertTrue(requests("/audio/apple.mp3") >= 1);
    }

    @Test
    public void practiseAudioWithoutCardsSaysTheMp3IsMissing() throws Exception {
        // River has no cards on the server, so the read button ends in the missing-mp3 toast.
        WordList list = openWordList();
        click(row((ListView) list.findViewById(R.id.wordListView), 1), R.id.wl_prac);
        WordPractiseDialog d = (WordPractiseDialog) ShadowDialog.getLatestDialog();
        d.findViewById(R.id.wordReadIbtn).performClick();
        waitFor(() -> "错误：MP3文件不存在。".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void practiseUndoAfterARefillKeepsTheLettersOfALongWord() throws Exception {
        // A 20-letter word, longer than the board of letter buttons.
        WordData.dictionary(new String[] {"internationalization", "in-ter-na-tion-al", "making fit for many countries"});
        AppState.practiceWord(house, "internationalization");
        WordPractiseDialog d = (WordPractiseDialog) ShadowDialog.getLatestDialog();
        AppRun.idle(6600);
        press(d, "inter"); // the fourth letter brought in letters 17 and 18 of the word
        // Undo takes back the last letter, the "r" of "inter"; the later presses of
        // "rnationalization" then complete "inte" to the full word.
        d.findViewById(R.id.wordUndoIbtn).performClick();
        String[] board = field(d, "currentLetters");
        // Undo must not blank the buttons that the refill brought in.
        assertFalse("refilled buttons kept", java.util.Arrays.asList(board).contains(""));
        press(d, "rnationalization");
        d.findViewById(R.id.wordSumbitBtn).performClick();
        AppRun.idle(200);
        assertTrue(((TextView) d.findViewById(R.id.uuhintTV)).getText().toString().startsWith("回答正确"));
    }

    // ---------------------------------------------------------------- J53 speaking practice

    @Test
    public void oralLoadsTheWordsCardsAndPlaysWordAndSentence() throws Exception {
        // Word and sentence audio differ in size (5 and 7 bytes), so the file lengths below show
        // which one was downloaded.
        String mp3 = WordData.serverFile("audio/apple0.mp3", new byte[] {1, 2, 3, 4, 5});
        String mp3b = WordData.serverFile("audio/apple1.mp3", new byte[] {1, 2, 3, 4, 5, 6, 7});
        WordData.serverCards("apple", cards("apple", mp3, mp3b));
        WordList list = openWordList();
        click(row((ListView) list.findViewById(R.id.wordListView), 0), R.id.wl_Read);
        final OralPracticeDialog d = (OralPracticeDialog) ShadowDialog.getLatestDialog();
        final Spinner sp = d.findViewById(R.id.woralSpinner);
        // The spinner only appears once the cards have loaded, so the test waits for it to become
        // visible.
        AppRun.idle(600);
        waitFor(() -> sp.getVisibility() == View.VISIBLE);
        // One item for the word and one for the sentence card.
        assertEquals(2, sp.getAdapter().getCount());
        assertEquals("练习单词：apple", sp.getAdapter().getItem(0));
        assertEquals("练习例句-1", sp.getAdapter().getItem(1));
        final TextView hint = d.findViewById(R.id.woralThreeTV);
        d.findViewById(R.id.woralIBtn).performClick();
        // The hint shows the card's pronunciation in brackets once the word's audio is ready.
        waitFor(() -> "[ap-l]".equals(hint.getText().toString()));
        assertEquals(5, new File(StoragePaths.ensureWordMp3Path("apple")).length());
        assertTrue(AudioPlayer.getInstance().isPlaying());
        // The sentence is selected while the word is still playing; its 3 s duration has not run
        // out.
        sp.setSelection(1);
        AppRun.idle(100);
        d.findViewById(R.id.woralIBtn).performClick();
        assertFalse("a tap while playing stops", AudioPlayer.getInstance().isPlaying());
        // A second tap plays the sentence, whose 7-byte file is stored under card id 8.
        d.findViewById(R.id.woralIBtn).performClick();
        waitFor(() -> new File(StoragePaths.getWordAudioPath("apple", 8)).length() == 7);
        assertEquals("[ph-sentence]", hint.getText().toString());
    }

    @Test
    public void oralWithoutCardsSaysToGoOnline() throws Exception {
        // River has no cards to load.
        WordList list = openWordList();
        click(row((ListView) list.findViewById(R.id.wordListView), 1), R.id.wl_Read);
        OralPracticeDialog d = (OralPracticeDialog) ShadowDialog.getLatestDialog();
        AppRun.idle(600);
        // The spinner stays gone when nothing could be loaded.
        waitFor(() -> "本地未找到例句需联网下载，请检查网络连接并重试。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, d.findViewById(R.id.woralSpinner).getVisibility());
    }

    // ---------------------------------------------------------------- J54 chapter word list

    @Test
    public void wordListShowsTheChaptersWordsAndAddsToTheWordBook() throws Exception {
        WordList list = openWordList();
        ListView lv = list.findViewById(R.id.wordListView);
        Spinner sp = list.findViewById(R.id.wordlistSpinner);
        // The spinner holds one entry per chapter name, and chapter 0 lists both words.
        assertEquals(3, sp.getAdapter().getCount());
        assertEquals(2, lv.getAdapter().getCount());
        View r = row(lv, 0);
        assertEquals("apple", ((TextView) r.findViewById(R.id.wl_word)).getText().toString());
        assertEquals("[ap-l]", ((TextView) r.findViewById(R.id.wl_pronounce)).getText().toString());
        assertEquals("a fruit", ((TextView) r.findViewById(R.id.wl_meaning)).getText().toString());
        // The add button stores the word with its meaning, not flagged as learned, and shows a
        // confirmation.
        click(r, R.id.wl_Add);
        U7 w = BookDataStore.getWord(list, "apple");
        assertEquals("a fruit", w.getU1());
        assertFalse(w.getU4());
        assertEquals("“apple”已经加入生词本。", alertMessage());
    }

    @Test
    public void wordListModesKnownButtonAndChapterStepping() throws Exception {
        WordList list = openWordList();
        ListView lv = list.findViewById(R.id.wordListView);
        Spinner sp = list.findViewById(R.id.wordlistSpinner);
        // The meaning button blanks the word column; the word button blanks the meaning column.
        list.findViewById(R.id.wordlistMeanBtn).performClick();
        assertEquals("", ((TextView) row(lv, 0).findViewById(R.id.wl_word)).getText().toString());
        assertEquals("a fruit", ((TextView) row(lv, 0).findViewById(R.id.wl_meaning)).getText().toString());
        list.findViewById(R.id.wordlistWordBtn).performClick();
        assertEquals("", ((TextView) row(lv, 0).findViewById(R.id.wl_meaning)).getText().toString());
        assertEquals("apple", ((TextView) row(lv, 0).findViewById(R.id.wl_word)).getText().toString());
        // known: a new word is stored learned; a stored one only gets the flag
        click(row(lv, 0), R.id.wl_know);
        assertTrue(BookDataStore.getWord(list, "apple").getU4());
        // River is first stored by the add button, so the known button then only sets its flag.
        click(row(lv, 1), R.id.wl_Add);
        click(row(lv, 1), R.id.wl_know);
        assertTrue(BookDataStore.getWord(list, "river").getU4());
        // next wraps past the last chapter to the first; prev from the second wraps to the last
        list.findViewById(R.id.wordlistNextBtn).performClick();
        assertEquals(1, sp.getSelectedItemPosition());
        list.findViewById(R.id.wordlistPrevBtn).performClick();
        assertEquals(2, sp.getSelectedItemPosition());
        list.findViewById(R.id.wordlistNextBtn).performClick();
        assertEquals(0, sp.getSelectedItemPosition());
    }

    @Test
    public void wordListWithoutBookFileSaysSo() throws Exception {
        // Book 9099 has no file; the ids go in as strings.
        Intent i = new Intent(house, WordList.class);
        i.putExtra("key_bookid", "9099");
        i.putExtra("key_chapterid", "0");
        WordList list = AppRun.start(i);
        assertEquals(text(house, R.string.msg_nobookfile), alertMessage());
        // The list stays empty after the no-file message.
        assertEquals(0, ((ListView) list.findViewById(R.id.wordListView)).getAdapter().getCount());
    }

    @Test
    public void wordListOfAOneChapterAudioBookShowsItsWords() throws Exception {
        com.evdario.bean.U5 b = WordData.book(house, 9002, new String[] {"Lesson 1"}, new String[] {"apple", "a fruit", "ap-l"});
        b.setU3(1000); // lesson audio books start at their second chapter when there is one
        BookDataStore.saveBook(house, b);
        AppState.bookId = 9002;
        Intent i = new Intent(house, WordList.class);
        i.putExtra("key_bookid", "9002");
        i.putExtra("key_chapterid", "0");
        // With only one chapter, the spinner has one entry and that chapter's words still show.
        WordList list = AppRun.start(i);
        assertEquals(1, ((Spinner) list.findViewById(R.id.wordlistSpinner)).getAdapter().getCount());
        ListView lv = list.findViewById(R.id.wordListView);
        assertEquals("apple", ((TextView) row(lv, 0).findViewById(R.id.wl_word)).getText().toString());
    }

    // ---------------------------------------------------------------- J55 word book

    private static void saveWords(Context ctx, int unlearned, int learned) {
        // Ids run w00, w01 and so on. Words from index `unlearned` onward are stored learned. For
        // example, saveWords(ctx, 25, 1) gives w00 to w24 unlearned and w25 learned. setU3 cycles
        // through 0 to 4 and setU7 falls from 30, so i = 4 is the first with the highest u3 and i
        // = 24 has the lowest u7 among those 25.
        for (int i = 0; i < unlearned + learned; i++) {
            U7 w = new U7();
            w.setId(String.format("w%02d", i));
            w.setU1("m" + i);
            w.setU2("p" + i);
            w.setU3(i % 5);
            w.setU7(30 - i);
            w.setU4(i >= unlearned);
            BookDataStore.saveWord(ctx, w);
        }
    }

    @Test
    public void wordPadPagesThroughTheWordBook() throws Exception {
        saveWords(house, 25, 1);
        WordPad pad = AppRun.start(new Intent(house, WordPad.class));
        ListView lv = pad.findViewById(R.id.wordpadListView);
        TextView status = pad.findViewById(R.id.wordpadTextView);
        // 25 unlearned words at 20 per page give 2 pages, with 20 rows and then 5.
        assertEquals("不会单词：第1页，共2页", status.getText().toString());
        assertEquals(20, lv.getAdapter().getCount());
        pad.findViewById(R.id.wordpadNextBtn).performClick();
        assertEquals("不会单词：第2页，共2页", status.getText().toString());
        assertEquals(5, lv.getAdapter().getCount());
        // Menu item 1 switches to learned words; only w25 is learned, on one page.
        pad.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals("已会单词：第1页，共1页", status.getText().toString());
        assertEquals("w25", ((TextView) row(lv, 0).findViewById(R.id.wl_word)).getText().toString());
    }

    @Test
    public void wordPadOrderWrapKnownToggleAndPageJump() throws Exception {
        saveWords(house, 25, 0);
        WordPad pad = AppRun.start(new Intent(house, WordPad.class));
        ListView lv = pad.findViewById(R.id.wordpadListView);
        TextView status = pad.findViewById(R.id.wordpadTextView);
        // unsorted: highest difficulty (u3) first
        assertEquals("m4", ((TextView) row(lv, 0).findViewById(R.id.wl_meaning)).getText().toString());
        // Paging wraps both ways: prev from page 1 goes to page 2, and next from page 2 goes back
        // to page 1.
        pad.findViewById(R.id.wordpadPrevBtn).performClick();
        assertEquals("不会单词：第2页，共2页", status.getText().toString());
        pad.findViewById(R.id.wordpadNextBtn).performClick();
        assertEquals("不会单词：第1页，共2页", status.getText().toString());
        String first = ((TextView) row(lv, 0).findViewById(R.id.wl_word)).getText().toString();
        click(row(lv, 0), R.id.wl_know);
        assertTrue(BookDataStore.getWord(pad, first).getU4());
        // After one word is marked, 24 remain unlearned, still 2 pages.
        assertEquals(24, BookDataStore.countWords(pad, 2));
        assertEquals("“" + first + "”已经在生词本中标记为学会。", alertMessage());
        // page jump: in range, out of range, not a number
        String[][] inputs = {{"2", null}, {"3", text(pad, R.string.msg_inputnum1)}, {"x", text(pad, R.string.msg_inputnum2)}};
        for (String[] in : inputs) {
            pad.onOptionsItemSelected(new RoboMenuItem(5));
            AlertDialog jump = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(jump).getView()).setText(in[0]);
            jump.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.idle(100);
            if (in[1] != null) assertEquals(in[1], alertMessage());
            assertEquals("不会单词：第2页，共2页", status.getText().toString());
        }
        // sorted: fewest right-minus-wrong (u7) first; the filter restarts at page 1
        BookDataStore.putKeyValue(pad, "PREF_SORTWORD", "true");
        // Pressing item 1 twice switches to learned and back, which reloads the unlearned list
        // with the new sort setting.
        pad.onOptionsItemSelected(new RoboMenuItem(1));
        pad.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals("不会单词：第1页，共2页", status.getText().toString());
        // w24 has the lowest setU7 value (30 - 24 = 6), so it leads the sorted list.
        assertEquals("w24", ((TextView) row(lv, 0).findViewById(R.id.wl_word)).getText().toString());
    }

    @Test
    public void difficultyDialogShowsAndStoresTheLevel() throws Exception {
        saveWords(house, 4, 0);
        WordPad pad = AppRun.start(new Intent(house, WordPad.class));
        ListView lv = pad.findViewById(R.id.wordpadListView);
        View r = row(lv, 0);
        String word = ((TextView) r.findViewById(R.id.wl_word)).getText().toString();
        // Tapping the word text opens the difficulty dialog, whose rating starts at the stored
        // level.
        click(r, R.id.wl_word);
        WordDifficultyDialog d = (WordDifficultyDialog) ShadowDialog.getLatestDialog();
        RatingBar bar = d.findViewById(R.id.ratingBarUserWord);
        assertEquals(BookDataStore.getWord(pad, word).getU3(), bar.getProgress());
        bar.setProgress(5);
        d.findViewById(R.id.uwSaveBtn).performClick();
        assertEquals(5, BookDataStore.getWord(pad, word).getU3());
        // no stars: stored as the lowest level
        click(row(lv, 0), R.id.wl_meaning);
        d = (WordDifficultyDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) d.findViewById(R.id.ratingBarUserWord)).setProgress(0);
        d.findViewById(R.id.uwSaveBtn).performClick();
        assertEquals(1, BookDataStore.getWord(pad, word).getU3());
    }

    // ---------------------------------------------------------------- J56 word-card deck

    @Test
    public void cardListKeepsItsPageAcrossRuns() throws Exception {
        WordData.dictionary(new String[] {"apple", "ap-l", "a fruit"}, new String[] {"river", "ri-ver", "a stream"});
        // The stored count is passed on as the card list's key_para, and House finishes when the
        // deck opens.
        BookDataStore.putKeyValue(house, "PREF_COUNT_CARD", "30");
        AppState.openCardList(house);
        Intent intent = AppRun.nextStarted();
        assertEquals(30, intent.getIntExtra("key_para", 0));
        assertTrue(house.isFinishing());
        CardList cards = AppRun.start(intent);
        AppRun.idle(600);
        assertEquals(-3456, AppState.bookId);
        // Next from page 1 moves to page 2, and the new page is saved in PREF_PAGE_CARD.
        cards.findViewById(R.id.mycardNextBtn).performClick();
        TextView label = cards.findViewById(R.id.mycardTextView);
        assertEquals("第2页，共501页单词卡牌", label.getText().toString());
        assertEquals("2", BookDataStore.getKeyValue(cards, "PREF_PAGE_CARD"));
        cards.findViewById(R.id.mycardPrevBtn).performClick();
        // Two prevs from page 2 go to page 1 and then wrap to the last page, 501.
        cards.findViewById(R.id.mycardPrevBtn).performClick();
        assertEquals("第501页，共501页单词卡牌", label.getText().toString());
        // page jump: in range, then out of range
        cards.onOptionsItemSelected(new RoboMenuItem(5));
        AlertDialog jump = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(jump).getView()).setText("7");
        jump.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);
        assertEquals("第7页，共501页单词卡牌", label.getText().toString());
        assertEquals("7", BookDataStore.getKeyValue(cards, "PREF_PAGE_CARD"));
        cards.onOptionsItemSelected(new RoboMenuItem(5));
        jump = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(jump).getView()).setText("502");
        jump.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(100);
        assertEquals(text(cards, R.string.msg_inputnum1), alertMessage());
        // Prev from page 7 stores page 6; a new CardList reads that page back and shows it in its
        // opening label format.
        cards.findViewById(R.id.mycardPrevBtn).performClick();
        CardList again = AppRun.start(new Intent(house, CardList.class));
        assertEquals("卡牌列表，第6页。", ((TextView) again.findViewById(R.id.mycardTextView)).getText().toString());
    }

    @Test
    public void cardListNonVipMayAddOnlyBoughtRowsPlusTwenty() throws Exception {
        WordData.dictionary(new String[] {"apple", "ap-l", "a fruit"}, new String[] {"river", "ri-ver", "a stream"});
        BookDataStore.putKeyValue(house, "PREF_PAGE_CARD", "2");
        CardList cards = AppRun.start(new Intent(house, CardList.class));
        AppRun.idle(600);
        ListView lv = cards.findViewById(R.id.mycardListView);
        // rows on page 2 come from the store through loadWordPage, whose page predicate is hidden
        assertTrue(lv.getAdapter().getCount() > 0);
        View r = row(lv, 0);
        String word = ((TextView) r.findViewById(R.id.wl_word)).getText().toString();
        // Without key_para, the known button on a page-2 row refuses and stores nothing.
        click(r, R.id.wl_know);
        assertEquals("非VIP只能将已购卡牌的单词加入生词本。", alertMessage());
        assertNull(BookDataStore.getWord(cards, word));
        // The same deck started with key_para 20 accepts the same first row's word.
        Intent bought = new Intent(house, CardList.class).putExtra("key_para", 20);
        cards = AppRun.start(bought);
        AppRun.idle(600);
        lv = cards.findViewById(R.id.mycardListView);
        click(row(lv, 0), R.id.wl_know);
        assertEquals("“" + word + "”已经加入生词本。", alertMessage());
        assertNotNull(BookDataStore.getWord(cards, word));
    }

    @Test
    public void cardListMeaningAndWordButtonsShowOnlyThatSide() throws Exception {
        WordData.dictionary(new String[] {"apple", "ap-l", "a fruit"}, new String[] {"river", "ri-ver", "a stream"});
        BookDataStore.putKeyValue(house, "PREF_PAGE_CARD", "2");
        CardList cards = AppRun.start(new Intent(house, CardList.class));
        AppRun.idle(600);
        ListView lv = cards.findViewById(R.id.mycardListView);
        cards.findViewById(R.id.mycardMeanBtn).performClick(); // 释义
        // After the meaning button, the word column is blank and the meaning column is not; the
        // word button reverses this.
        assertEquals("", ((TextView) row(lv, 0).findViewById(R.id.wl_word)).getText().toString());
        assertNotEquals("", ((TextView) row(lv, 0).findViewById(R.id.wl_meaning)).getText().toString());
        cards.findViewById(R.id.mycardWordBtn).performClick(); // 单词
        assertNotEquals("", ((TextView) row(lv, 0).findViewById(R.id.wl_word)).getText().toString());
        assertEquals("", ((TextView) row(lv, 0).findViewById(R.id.wl_meaning)).getText().toString());
    }

    // ---------------------------------------------------------------- J57 save from a page

    @Test
    public void pageCallsSaveWordsAndSentencesToTheWordBook() throws Exception {
        AppState.searchWord(house, "apple");
        WordSearchDialog s = (WordSearchDialog) ShadowDialog.getLatestDialog();
        // The page bridge is taken from a local search, the only place it is attached.
        JsAgent js = (JsAgent) shadowOf((WebView) s.findViewById(R.id.webViewWordSearch)).getJavascriptInterface("jstool");
        js.saveNote("river", "a stream", "The river is wide.");
        U7 w = BookDataStore.getWord(house, "river");
        assertEquals("a stream", w.getU1());
        assertEquals("The river is wide.", w.getU2());
        assertEquals("“river”" + text(house, R.string.msg_worddone), alertMessage());
        // A remark with a new meaning appends it on its own line: "a stream" plus "flows" gives "a
        // stream\nflows".
        js.saveNoteWithRemark("river", "flows", "", "my note");
        assertEquals("a stream\nflows", BookDataStore.getWord(house, "river").getU1());
        // a word from the page is looked up in the dictionary store first; without the store it is not saved
        js.addWord("apple");
        assertEquals(text(house, R.string.msg_dberror), alertMessage());
        assertNull(BookDataStore.getWord(house, "apple"));
        // Once the dictionary store holds apple, the same call saves it.
        WordData.dictionary(new String[] {"apple", "ap-l", "a fruit"});
        js.addWord("apple");
        assertNotNull(BookDataStore.getWord(house, "apple"));
        assertEquals("“apple”" + text(house, R.string.msg_worddone), alertMessage());
    }
}
