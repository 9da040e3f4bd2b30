/*
 * Robolectric tests that drive the app's app-wide jobs end to end and check what the user would
 * see: dialogs, started intents, saved files, stored preferences and what the WebViews load. Each
 * update test first writes an app record, and optionally apk bytes, into the content server's data
 * folder with serveApp. It then starts Cover or House through the AppRun helpers and steps the
 * main looper until a dialog appears, an intent is started or AppRun.Exit is thrown. AppState's
 * static fields and the stored preferences carry over between activities, so the order of menu
 * clicks within a test matters. The @After hook clears the server's app records so no test sees
 * another test's versions.
 */
package me.misavex.library.newconceptuu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdario.bean.JsAgent;
import com.evdario.bean.U5;
import com.evdario.module.Setting;
import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.StoragePaths;
import com.evdario.view.Book;
import com.evdario.view.ExitDialog;
import com.evdario.view.House;
import com.evdario.view.MessageDialog;
import com.evdario.view.Shelf;
import com.evdario.view.UpdateDialog;
import com.evdario.view.UpdateDialog2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** The app-wide jobs: update, companion app, quit, display, about, settings, home page, page bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * PKG is the app's own package, so a record under this name is offered as an update of the
     * running app; CARDS is the package that UpdateDialog fetches and installs.
     */
    private static final String PKG = "me.misavex.library.newconceptuu";
    private static final String CARDS = "com.wolib.english";

    /**
     * Only the apps folder of records is removed; apk bytes written under files/ stay, but without
     * a record no test reaches them.
     */
    @After
    public void dropApps() throws Exception {
        // server() is called before serverData is read, the same order serveApp keeps.
        AppRun.server();
        deleteAll(new File(AppRun.serverData, "apps"));
    }

    // ---- helpers: server-side app records, the app's own screens ----

    /** apps/<pkg>.json on the content server; apk bytes under files/ (none when size < 0). */
    private static byte[] serveApp(String pkg, int versionCode, String info, int size) throws Exception {
        AppRun.server();
        File apps = new File(AppRun.serverData, "apps");
        apps.mkdirs();
        // The apk path is relative to the server's files folder; for example, PKG with version 7
        // gives "apk/me.misavex.library.newconceptuu-7.apk".
        String apk = "apk/" + pkg + "-" + versionCode + ".apk";
        // The JSON is built by hand and info is inserted unescaped, so callers pass text that is
        // already valid inside a JSON string. The versionName is always "9." plus the code, so
        // version 7 is shown as 9.7.
        write(new File(apps, pkg + ".json"), ("{\"versionCode\":" + versionCode + ",\"versionName\":\"9." + versionCode
                + "\",\"info\":\"" + info + "\",\"apk\":\"" + apk + "\"}").getBytes("UTF-8"));
        byte[] bytes = null;
        // A negative size writes no apk, which leaves the record pointing at a missing file; a
        // size of 0 still writes an empty file.
        if (size >= 0) {
            bytes = new byte[size];
            // Seeding with the size makes the content the same on every run, and the returned
            // array lets a test compare it byte for byte with the downloaded copy.
            new Random(size).nextBytes(bytes);
            write(new File(AppRun.serverData, "files/" + apk), bytes);
        }
        return bytes;
    }

    /**
     * Missing parent folders are created first, and an existing file is overwritten.
     */
    private static void write(File f, byte[] b) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
    }

    /**
     * Deletes depth first, because a folder can only be removed once it is empty. listFiles gives
     * null for a plain file or a missing path, so the recursion stops there, and a missing root
     * does nothing.
     */
    private static void deleteAll(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteAll(k);
        f.delete();
    }

    /** The last shown dialog of a class, or null. */
    private static Dialog shown(Class<?> cls) {
        // The loop keeps the last match rather than the first, so a dialog shown again later in
        // the same test is the one returned.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (cls.isInstance(d)) found = d;
        return found;
    }

    /** Starts Cover and runs it until it shows the update dialog or opens House; the dialog or null. */
    private static Dialog coverDialog() throws Exception {
        // The same fixed id is expected back from the page bridge's deviceid request in
        // pageValueRequestsAreAnsweredThroughCallback.
        AppRun.setDeviceId("robolectric-device-01");
        // Without this reset, a second call in the same test would find the dialog left over from
        // the first run and return early.
        ShadowDialog.reset();
        Robolectric.buildActivity(Cover.class).setup();
        // The loop runs at most 25 rounds of 200 ms, which is 5 seconds of looper time, and stops
        // as soon as the dialog shows. When no dialog appears it uses the whole time, after which
        // callers expect House to have been started.
        for (int i = 0; i < 25 && shown(UpdateDialog2.class) == null; i++) AppRun.idle(200);
        return shown(UpdateDialog2.class);
    }

    /** Runs the looper until the app exits (AppRun.Exit) or ms pass; true on exit. */
    private static boolean runUntilExit(long ms) throws Exception {
        try {
            // The loop runs in 200 ms steps, so ms = 10000 gives 50 steps. AppRun.Exit escapes
            // from idle, so the loop ends early on exit.
            for (long t = 0; t < ms; t += 200) AppRun.idle(200);
        } catch (AppRun.Exit e) {
            return true;
        }
        return false;
    }

    private static Intent nextOf(Class<?> cls) throws Exception {
        // Takes the next started intent from AppRun and fails if there is none or if it targets
        // another activity; the intent is returned so a test can pass it to AppRun.start.
        Intent i = AppRun.nextStarted();
        assertNotNull("nothing started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * Only AppRun.Exit counts as quitting; any other exception from the runnable still propagates
     * and fails the test.
     */
    private static boolean exits(Runnable r) {
        try {
            r.run();
        } catch (AppRun.Exit e) {
            return true;
        }
        return false;
    }

    /**
     * The item carries only an id, which is all the menu handlers below read. For example, 1
     * quits, 2 and 9 on House show About and turn the screen landscape, and 3 on House or 2 on
     * Book toggles full screen.
     */
    private static MenuItem item(int id) {
        return new RoboMenuItem(id);
    }

    private static String text(Dialog d, int id) {
        // The view must exist and be a TextView; otherwise the cast or the getText call throws.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static WebView houseWebView(Activity house) {
        return (WebView) house.findViewById(R.id.houseWebView);
    }

    // ---- J02 update this app ----

    @Test
    public void updateShowsNewVersionDownloadsApkAndInstalls() throws Exception {
        // The record offers version 7 with a 200000-byte apk. The Java literal is faster\\nfixes
        // in the JSON, and the assertion below requires the dialog to show a real line break in
        // its place.
        byte[] apk = serveApp(PKG, 7, "faster\\\\nfixes", 200000);
        Dialog d = coverDialog();
        assertTrue(d instanceof UpdateDialog2);
        // "1.0" is also the string the bridge's version request answers in
        // zipReaderPagesReachTheBridgeAsEvdario.
        assertTrue(text(d, R.id.updateTitle).contains("1.0"));
        String status = text(d, R.id.updateStatus);
        assertTrue(status, status.contains("9.7") && status.contains("faster\nfixes"));

        d.findViewById(R.id.updateBtn).performClick();
        // A successful download ends with the app quitting, so reaching AppRun.Exit within 10
        // seconds is the sign that it handed over.
        assertTrue("the app did not hand over to the installer", runUntilExit(10000));
        // With 200000 bytes served, the progress bar's maximum is 200.
        assertEquals(200, ((ProgressBar) d.findViewById(R.id.updateProgressBar)).getMax());
        File saved = new File(StoragePaths.getUpdateDir(), PKG + ".apk");
        assertTrue(Arrays.equals(apk, Files.readAllBytes(saved.toPath())));
        // The install intent is read straight from the application shadow, because the Exit ended
        // the normal flow after the intent was started.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(saved.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void upToDateOrBrokenUpdateRecordGoesOnToHouse() throws Exception {
        // Version 1 is not newer than the running app, so Cover shows no dialog and goes straight
        // on to House.
        serveApp(PKG, 1, "same", 10);
        assertNull(coverDialog());
        nextOf(House.class);

        // A record that is not valid JSON is handled the same way as an up-to-date one, with no
        // dialog and no crash.
        write(new File(AppRun.serverData, "apps/" + PKG + ".json"), "{not json".getBytes("UTF-8"));
        assertNull(coverDialog());
        nextOf(House.class);
    }

    @Test
    public void updateWithoutApkOrClosedContinuesToHouse() throws Exception {
        // A size of -1 leaves the record's apk path missing on the server.
        serveApp(PKG, 8, "x", -1);
        Dialog d = coverDialog();
        d.findViewById(R.id.updateBtn).performClick();
        AppRun.idle(1000);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertEquals("下载地址不存在。", shadowOf(error).getMessage().toString());
        // The update dialog is closed before the error alert, and Cover still goes on to House.
        assertFalse(d.isShowing());
        nextOf(House.class);

        // The second half checks the close button; a real apk is served so that only the user's
        // choice ends the dialog.
        serveApp(PKG, 8, "x", 10);
        d = coverDialog();
        d.findViewById(R.id.upCloseBtn).performClick();
        assertFalse(d.isShowing());
        nextOf(House.class);
    }

    @Test
    public void failedApkDownloadCanBeRetried() throws Exception {
        byte[] apk = serveApp(PKG, 9, "retry", 1000);
        Dialog d = coverDialog();
        File saved = new File(StoragePaths.getUpdateDir(), PKG + ".apk");
        // A folder created at the apk's target path makes writing the file fail without touching
        // the server.
        new File(saved, "blocker").mkdirs(); // the apk cannot be written where it goes
        d.findViewById(R.id.updateBtn).performClick();
        // The failure is reported on the main thread, so the loop waits up to 10 seconds for the
        // alert rather than a fixed time.
        AppRun.until(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("下载出现错误，请重试。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After a failed download the dialog stays open, which is what lets the same button be
        // pressed again.
        assertTrue(d.isShowing());

        // Removing the blocking folder is what lets the second attempt write the file and quit.
        deleteAll(saved);
        d.findViewById(R.id.updateBtn).performClick();
        assertTrue(runUntilExit(5000));
        assertTrue(Arrays.equals(apk, Files.readAllBytes(saved.toPath())));
    }

    // ---- J03 companion app ----

    @Test
    public void companionDialogDownloadsAndInstallsTheCardApp() throws Exception {
        // The companion record is version 3 with 150000 bytes.
        byte[] apk = serveApp(CARDS, 3, "cards", 150000);
        Activity house = AppRun.launch();
        UpdateDialog d = new UpdateDialog(house);
        d.show();
        // This gives the dialog two seconds to fetch the record before its status text is read.
        AppRun.idle(2000);
        String status = text(d, R.id.dwStatus);
        assertTrue(status, status.contains("9.3") && status.contains("cards"));
        d.findViewById(R.id.dwUpdateBtn).performClick();
        File saved = new File(StoragePaths.getUpdateDir(), CARDS + ".apk");
        Intent install = null;
        // The intent is polled for up to 50 rounds of 200 ms. This flow is not checked through
        // AppRun.Exit, so the started intent is the only signal.
        for (int i = 0; i < 50 && install == null; i++) {
            AppRun.idle(200);
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(saved.getAbsolutePath(), install.getData().getPath());
        assertTrue(Arrays.equals(apk, Files.readAllBytes(saved.toPath())));
        assertFalse(d.isShowing());
    }

    @Test
    public void companionDialogWhenNothingToInstallCloses() throws Exception {
        // No record for CARDS exists here because the @After hook cleared the apps folder. A
        // missing record gives the same network alert as a failed connection, and the dialog
        // closes.
        Activity house = AppRun.launch();
        UpdateDialog d = new UpdateDialog(house);
        d.show();
        AppRun.idle(2000);
        assertFalse(d.isShowing());
        assertEquals("网络似乎没有连接，请重试。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // ---- J04 quit ----

    @Test
    public void backOnHouseQuitsTheApp() throws Exception {
        final Activity house = AppRun.launch();
        assertTrue(exits(new Runnable() { public void run() {
            // The back key on House quits outright instead of going back, so the press throws
            // AppRun.Exit.
            house.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); } }));
        assertTrue(house.isFinishing());
    }

    @Test
    public void quitFromShelfBookMenusAndExitDialogFinishesEverything() throws Exception {
        final Activity house = AppRun.launch();
        // shelfLibBtn only starts Shelf, so the test builds it from the intent.
        house.findViewById(R.id.shelfLibBtn).performClick();
        final Activity shelf = AppRun.start(nextOf(Shelf.class));
        // Quitting from Shelf's menu also finishes the House beneath it.
        assertTrue(exits(new Runnable() { public void run() { shelf.onOptionsItemSelected(item(1)); } }));
        assertTrue(house.isFinishing() && shelf.isFinishing());

        // The finished house is still a usable Context for building new intents.
        final Activity shelf2 = AppRun.start(new Intent(house, Shelf.class));
        assertTrue(exits(new Runnable() { public void run() {
            shelf2.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); } }));
        final Activity house2 = AppRun.start(new Intent(house, House.class));
        assertTrue(exits(new Runnable() { public void run() { house2.onOptionsItemSelected(item(1)); } }));

        final Activity book = AppRun.start(new Intent(house, Book.class));
        assertTrue(exits(new Runnable() { public void run() {
            book.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); } }));
        assertTrue(book.isFinishing());

        final Activity house3 = AppRun.start(new Intent(house, House.class));
        // Cancel must both dismiss the dialog and leave House running; the same dialog is then
        // shown again for the Yes path.
        final ExitDialog d = new ExitDialog(house3);
        d.show();
        d.findViewById(R.id.exitCancelBtn).performClick();
        assertFalse(d.isShowing() || house3.isFinishing());
        d.show();
        assertTrue(exits(new Runnable() { public void run() { d.findViewById(R.id.exitYesBtn).performClick(); } }));
        assertTrue(house3.isFinishing());
    }

    // ---- J05 display ----

    @Test
    public void fullScreenToggleIsKeptForTheNextRun() throws Exception {
        Activity house = AppRun.launch();
        // AppState.fullScreen is static and shared by every activity, so it reflects the last
        // state that was applied.
        assertFalse(AppState.fullScreen);
        RoboMenu menu = new RoboMenu(house);
        house.onCreateOptionsMenu(menu);
        // The item's title names the action on offer, so it changes once full screen is on.
        assertEquals("全屏", menu.findItem(3).getTitle().toString());
        house.onOptionsItemSelected(item(3));
        assertTrue((house.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The choice is stored in BookDataStore as "1" or "0" under PREF_FULLSCREEN, which the
        // next launch reads.
        assertEquals("1", BookDataStore.getKeyValue(house, "PREF_FULLSCREEN"));

        // A fresh launch reads the stored "1" back into AppState.fullScreen and applies the window
        // flag before any menu is used.
        Activity again = AppRun.launch();
        assertTrue(AppState.fullScreen);
        assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        menu = new RoboMenu(again);
        again.onCreateOptionsMenu(menu);
        assertEquals("退出全屏", menu.findItem(3).getTitle().toString());
        again.onOptionsItemSelected(item(3));
        assertEquals("0", BookDataStore.getKeyValue(again, "PREF_FULLSCREEN"));
        // After "0" is stored, the next launch starts in windowed mode.
        AppRun.launch();
        assertFalse(AppState.fullScreen);
    }

    @Test
    public void orientationAndFullScreenFromShelfAndBookMenus() throws Exception {
        Activity house = AppRun.launch();
        // Item 9 requests landscape on both House and Shelf.
        house.onOptionsItemSelected(item(9));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, house.getRequestedOrientation());
        house.findViewById(R.id.shelfLibBtn).performClick();
        Activity shelf = AppRun.start(nextOf(Shelf.class));
        shelf.onOptionsItemSelected(item(9));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, shelf.getRequestedOrientation());

        Activity book = AppRun.start(new Intent(house, Book.class));
        // Book uses item 2 for the full-screen toggle where the other screens use 3.
        book.onOptionsItemSelected(item(2));
        assertTrue(AppState.fullScreen);
        assertTrue((book.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("1", BookDataStore.getKeyValue(book, "PREF_FULLSCREEN"));
        book.onOptionsItemSelected(item(2));
        assertEquals("0", BookDataStore.getKeyValue(book, "PREF_FULLSCREEN"));
    }

    @Test
    public void fullScreenComesBackAfterTurningItOffOnHouseBookCatalogAndShelf() throws Exception {
        Activity house = AppRun.launch();
        for (Activity a : new Activity[] {house, AppRun.start(new Intent(house, Book.class)),
                AppRun.start(new Intent(house, com.evdario.view.Catalog.class)), AppRun.start(new Intent(house, Shelf.class))}) {
            int id = a instanceof Book ? 2 : 3;
            // Because AppState.fullScreen carries over from the previous activity, the state is
            // turned on first when it is off. That way the two selections below are always off and
            // then on.
            if (!AppState.fullScreen) a.onOptionsItemSelected(item(id));
            a.onOptionsItemSelected(item(id)); // off
            a.onOptionsItemSelected(item(id)); // on again
            // Both flags are masked so the assertion proves that turning full screen back on also
            // clears FORCE_NOT_FULLSCREEN, which the off step can leave set.
            int both = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
            assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, a.getWindow().getAttributes().flags & both);
        }
    }

    // ---- J06 about, help, notices ----

    @Test
    public void aboutMenuShowsTheAboutText() throws Exception {
        Activity house = AppRun.launch();
        // Item 2 on House opens the About dialog.
        house.onOptionsItemSelected(item(2));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof MessageDialog);
        assertEquals(house.getString(R.string.app_aboutus), text(d, R.id.messageTextView));
        WebView wv = (WebView) d.findViewById(R.id.messageWebView);
        // The About body goes to the message WebView as HTML data, not as a URL.
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains(house.getString(R.string.msg_aboutus)));
        d.findViewById(R.id.messageCloseBtn).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void noticeAndHelpUseTheMessagePageAndEmptyNoticeShowsNothing() throws Exception {
        Activity house = AppRun.launch();
        // An empty notice must not open any dialog.
        AppState.showNotice(house, "");
        assertNull(shown(MessageDialog.class));
        AppState.showNotice(house, "<b>new</b> lessons");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof MessageDialog);
        // Notice HTML is loaded with the wolib.html asset as its base URL, so relative links in
        // the notice resolve against the app's assets.
        assertEquals("file:///android_asset/wolib.html",
                shadowOf((WebView) d.findViewById(R.id.messageWebView)).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf((WebView) d.findViewById(R.id.messageWebView)).getLastLoadDataWithBaseURL().data.contains("<b>new</b> lessons"));
        AppState.showHelp(house);
        d = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf((WebView) d.findViewById(R.id.messageWebView)).getLastLoadDataWithBaseURL().data.contains(house.getString(R.string.str_help)));
    }

    // ---- J07 settings ----

    @Test
    public void settingsOpenFromHouseAndKeepBothPreferences() throws Exception {
        Activity house = AppRun.launch();
        // With the value 100, openHouse starts House and then Setting, so the two intents are
        // taken in that order.
        AppState.openHouse(house, house, 100);
        Activity house100 = AppRun.start(nextOf(House.class));
        assertTrue(house100 instanceof House);
        Setting setting = AppRun.start(nextOf(Setting.class));
        CheckBoxPreference auto = (CheckBoxPreference) setting.findPreference(setting.getString(R.string.set_auto_key));
        ListPreference lang = (ListPreference) setting.findPreference(setting.getString(R.string.set_lang_key));
        assertTrue(auto.isChecked());
        assertEquals("1", lang.getValue()); // the app's own default: Chinese
        // as the framework does on a click / a list choice: ask the listener, then store
        if (auto.getOnPreferenceChangeListener().onPreferenceChange(auto, false)) auto.setChecked(false);
        // The value "1" is the current one and is stored only if the listener accepts it; the
        // check below shows the language stays at "1".
        if (lang.getOnPreferenceChangeListener().onPreferenceChange(lang, "1")) lang.setValue("1");

        // A fresh Setting screen reads only the stored preferences, so it shows whether the
        // changes were saved.
        Setting again = Robolectric.buildActivity(Setting.class).setup().get();
        assertFalse(((CheckBoxPreference) again.findPreference(again.getString(R.string.set_auto_key))).isChecked());
        assertEquals("1", ((ListPreference) again.findPreference(again.getString(R.string.set_lang_key))).getValue());
        // The unchecked box is stored as false in the default shared preferences; the default of
        // true in this call would hide a missing key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(again).getBoolean(again.getString(R.string.set_auto_key), true));
    }

    @Test
    public void languageSettingReachesTheShelfPage() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The language is read at launch, so a stored "5" becomes languageMode 5, and the shelf
        // page is then built with English labels such as "Last read".
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(R.string.set_lang_key), "5").commit();
        Activity house = AppRun.launch();
        assertEquals(5, AppState.languageMode);
        house.findViewById(R.id.houseHomeBtn).performClick();
        assertTrue(shadowOf(houseWebView(house)).getLastLoadDataWithBaseURL().data.contains("Last read"));
        // Restoring "1" keeps later tests in the default language, since languageMode is static.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(R.string.set_lang_key), "1").commit();
        AppRun.launch();
        assertEquals(1, AppState.languageMode);
    }

    // ---- J10 home page ----

    @Test
    public void houseShowsHomeAndShelfPagesAndItsButtonsWork() throws Exception {
        Activity house = AppRun.launch();
        U5 book = new U5();
        book.setId(10301);
        book.setU1("Lesson & <Book>");
        BookDataStore.saveBook(house, book);
        WebView wv = houseWebView(house);
        // The home page URL comes from the app.host system property, with a local default when it
        // is unset.
        String home = "http://" + System.getProperty("app.host", "127.0.0.1:18731") + "/";
        assertEquals(home, shadowOf(wv).getLastLoadedUrl());
        assertNotNull(shadowOf(wv).getJavascriptInterface("jstool"));

        house.findViewById(R.id.houseHomeBtn).performClick();
        String shelfPage = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        // The book title is HTML-escaped in the shelf page: & becomes &amp; and < becomes &lt;,
        // while > is left as it is. The link is the asset base followed by book=10301.
        assertTrue(shelfPage, shelfPage.contains("file:///android_asset/book=10301\">Lesson &amp; &lt;Book></a>"));
        assertTrue(shelfPage.contains("file:///android_asset/lasttime"));

        // Loading a blank page first makes the next check prove that houseIndexBtn reloads the
        // home page rather than leaving it as it was.
        wv.loadUrl("about:blank");
        house.findViewById(R.id.houseIndexBtn).performClick();
        assertEquals(home, shadowOf(wv).getLastLoadedUrl());
        house.findViewById(R.id.shelfLibBtn).performClick();
        Activity shelf = AppRun.start(nextOf(Shelf.class));
        // shelfHouseBtn starts a new House and finishes Shelf, and the new House loads the home
        // page again.
        shelf.findViewById(R.id.shelfHouseBtn).performClick();
        Activity back = AppRun.start(nextOf(House.class));
        assertEquals(home, shadowOf(houseWebView(back)).getLastLoadedUrl());
        assertTrue(shelf.isFinishing());
    }

    // ---- J80 / J81 page bridge ----

    @Test
    public void pageValueRequestsAreAnsweredThroughCallback() throws Exception {
        Activity house = AppRun.launch();
        WebView wv = houseWebView(house);
        JsAgent js = (JsAgent) shadowOf(wv).getJavascriptInterface("jstool");
        // Each answer arrives as a javascript:callback("value") load after the looper runs.
        js.handleJsRequest("screenWidth");
        AppRun.idle(100);
        assertEquals("javascript:callback(\"" + AppState.screenWidth + "\")", shadowOf(wv).getLastLoadedUrl());
        js.handleJsRequest("deviceid");
        AppRun.idle(100);
        assertEquals("javascript:callback(\"robolectric-device-01\")", shadowOf(wv).getLastLoadedUrl());
        js.handleJsRequest("PackageName");
        AppRun.idle(100);
        assertEquals("javascript:callback(\"" + PKG + "\")", shadowOf(wv).getLastLoadedUrl());
        // Quotes in the answer are escaped with a backslash, so say "hi" is sent back as say
        // \"hi\" inside the callback string.
        js.handleJsRequest("say \"hi\"");
        AppRun.idle(100);
        assertEquals("javascript:callback(\"say \\\"hi\\\"\")", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void catalogAndMessagePagesReachNoClosedScreen() throws Exception {
        Activity house = AppRun.launch();
        org.robolectric.android.controller.ActivityController<com.evdario.view.Catalog> c =
                Robolectric.buildActivity(com.evdario.view.Catalog.class, new Intent(house, com.evdario.view.Catalog.class)).setup();
        JsAgent cata = (JsAgent) shadowOf((WebView) c.get().findViewById(R.id.cataView)).getJavascriptInterface("jstool");
        // The Catalog is fully destroyed and the message dialog dismissed before their agents are
        // used. Copy requests from these closed screens must not reach the clipboard.
        c.pause().stop().destroy();
        MessageDialog d = new MessageDialog(house, null, "t", "<p>m</p>");
        d.show();
        JsAgent msg = (JsAgent) shadowOf((WebView) d.findViewById(R.id.messageWebView)).getJavascriptInterface("jstool");
        d.dismiss();
        cata.copyToClipboard("from the closed catalog");
        msg.copyToClipboard("from the closed message");
        AppRun.idle(100);
        ClipboardManager cm = (ClipboardManager) house.getSystemService(Context.CLIPBOARD_SERVICE);
        // String.valueOf covers an empty clipboard, where getText gives null.
        assertFalse(String.valueOf(cm.getText()).startsWith("from the closed"));
    }

    @Test
    public void pageHelpersCopyGreetAndReloadTheShelf() throws Exception {
        Activity house = AppRun.launch();
        final WebView wv = houseWebView(house);
        final JsAgent js = (JsAgent) shadowOf(wv).getJavascriptInterface("jstool");
        // The copy runs on a separate thread, as page calls do. The join and idle let any work
        // posted back to the main looper finish before the checks.
        Thread bridge = new Thread() { public void run() { js.copyToClipboard("hello"); } };
        bridge.start();
        bridge.join();
        AppRun.idle(100);
        ClipboardManager cm = (ClipboardManager) house.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", cm.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("hello"));

        // prepareWebView loads the shelf page as data with shelf.html as its base URL.
        js.prepareWebView();
        AppRun.idle(100);
        assertEquals("file:///android_asset/shelf.html", shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl);
        U5 book = new U5();
        book.setId(10302);
        book.setU1("New Concept");
        BookDataStore.saveBook(house, book);
        // The greeting reads the current book from AppState.bookId and sends its U1 title as
        // doIt's first argument.
        AppState.bookId = 10302;
        js.sendUserGreeting();
        AppRun.idle(100);
        assertEquals("javascript:doIt(\"New Concept\", \"同学\")", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void pageServerCallsRunOffTheMainThreadAndReportBack() throws Exception {
        Activity house = AppRun.launch();
        JsAgent js = (JsAgent) shadowOf(houseWebView(house)).getJavascriptInterface("jstool");
        write(new File(AppRun.serverData, "files/notes/n1.txt"), "note".getBytes("UTF-8"));
        File local = new File(house.getCacheDir(), "n1.txt");
        // The toast count is taken before each call, so waitToast only accepts a toast shown after
        // it.
        int toasts = ShadowToast.shownToastCount();
        // The download runs off the main thread, writes the served note to the local path and
        // reports with a toast.
        js.showDownloadResult("http://" + AppRun.server().getHost() + "/notes/n1.txt", local.getPath());
        assertEquals("文件已下载成功。", waitToast(toasts));
        assertEquals("note", new String(Files.readAllBytes(local.toPath()), "UTF-8"));

        toasts = ShadowToast.shownToastCount();
        // The expiry check sends a refreshBook request to the server, and for a book that was not
        // bought it answers with a toast.
        js.checkBookExpiry(10303);
        assertEquals("你还没有购买本书或VIP，请充值后购买吧。", waitToast(toasts));
        assertTrue(AppRun.server().getRequests().toString().contains("refreshBook"));
    }

    @Test
    public void zipReaderPagesReachTheBridgeAsEvdario() throws Exception {
        Activity house = AppRun.launch();
        Intent i = new Intent(house, com.evdario.view.Spinner.class);
        // The zip does not exist and the index is empty; the test only needs the screen to
        // register its agent, which Spinner does under the name "evdario".
        i.putExtra("zip", new File(house.getCacheDir(), "none.zip").getPath());
        i.putExtra("index", "");
        Activity spinner = AppRun.start(i);
        WebView wv = (WebView) spinner.findViewById(R.id.spinnerView);
        JsAgent js = (JsAgent) shadowOf(wv).getJavascriptInterface("evdario");
        js.handleJsRequest("version");
        AppRun.idle(100);
        assertEquals("javascript:callback(\"1.0\")", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void homePageAlertsAndOutsideLinksGoToTheSystem() throws Exception {
        Activity house = AppRun.launch();
        WebView wv = houseWebView(house);
        // The alert is passed no JsResult, and the page's message must still appear in a native
        // AlertDialog.
        shadowOf(wv).getWebChromeClient().onJsAlert(wv, "http://x/", "page says hi", null);
        assertEquals("page says hi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A link outside the assets is claimed by the client and handed to the system as
        // ACTION_VIEW, while an asset URL is loaded in the same WebView.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://example.org/a"));
        Intent browse = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://example.org/a", browse.getDataString());
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "file:///android_asset/shelf.html");
        assertEquals("file:///android_asset/shelf.html", shadowOf(wv).getLastLoadedUrl());
    }

    /** Waits for a toast after the first `before` ones and returns its text. */
    private static String waitToast(int before) throws Exception {
        // The wait lasts up to 5 seconds and succeeds as soon as one more toast than before has
        // been shown.
        assertTrue("no toast", AppRun.until(5000, () -> ShadowToast.shownToastCount() > before));
        return ShadowToast.getTextOfLatestToast();
    }
}
