/*
 * Exercises paid-content gates through the app's real screens and through the JsAgent object that
 * pages call, registered as "jstool" on a WebView. It covers locked chapters, the pay and VIP
 * dialogs, card exchange, card serial lookup, book licence refresh, the VIP date rule and the
 * whole-app licence. Server answers come either from files the test writes under AppRun.serverData
 * or from ServerAnswer overrides, which serverBack clears after each test. Page calls report from
 * another thread, so the helpers count dialogs or toasts before a call and then wait for a newer
 * one. VIP dates are reset in finally blocks, and licence rows are altered directly in the store's
 * database.
 */
package com.evdario.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdario.BookData;
import com.evdario.bean.JsAgent;
import com.evdario.bean.P1;
import com.evdario.bean.U5;
import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.StringUtils;
import com.evdario.view.Book;
import com.evdario.view.CardExchangeDialog;
import com.evdario.view.NeedVipDialog;
import com.evdario.view.PayDialog;
import com.evdario.view.UpdateFailedDialog;
import com.evdario.view.Weber;
import com.evdario.woo.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.misavex.library.newconceptuu.AppRun;
import me.misavex.library.newconceptuu.R;

/** J70-J73: paid-access prompts, card exchange / VIP refresh (suspended), card serials, book licence expiry. */
@RunWith(RobolectricTestRunner.class)
public class PaidAccessTest {

    @Before
    public void bridgeUp() throws Exception {
        Bridge.before();
    }

    @After
    public void serverBack() throws Exception {
        // Without this, an override set by one test would answer the same server call in the next
        // test.
        ServerAnswer.clear();
        Bridge.after();
    }

    /** A paid (price 10) multimedia book with a test paper, opened later at its second chapter. */
    static U5 paidBook(long id) throws Exception {
        BookData.prepare();
        Papers.paperBook(id, Papers.standardPaper(0, 0));
        U5 stored = AppState.findBook(id);
        // These two values on the stored record make the book paid. The record is then saved and
        // read back, so callers get what the store returns rather than this local object.
        stored.setU5(10);
        stored.setU8(1);
        BookDataStore.saveBook(StringUtils.appContext, stored);
        return AppState.findBook(id);
    }

    /** The page's JS object of House (file pages call the app through it). */
    static JsAgent page(Activity house) {
        return page(house, R.id.houseWebView);
    }

    static JsAgent page(Activity a, int webViewId) {
        // Robolectric's shadow WebView keeps the objects passed to addJavascriptInterface. The
        // cast expects JsAgent under the name "jstool".
        return (JsAgent) shadowOf((WebView) a.findViewById(webViewId)).getJavascriptInterface("jstool");
    }

    /** The latest message box (also one shown from the page bridge's thread). */
    static String alert() {
        // Keeps the last AlertDialog in shown order, so other dialog types shown later are
        // skipped. The test fails if no message box was shown at all.
        AlertDialog d = null;
        for (Dialog x : ShadowDialog.getShownDialogs()) {
            if (x instanceof AlertDialog) d = (AlertDialog) x;
        }
        assertNotNull("no message shown", d);
        return shadowOf(d).getMessage().toString();
    }

    /** Waits for a toast after the first `before` ones (server calls of pages report from their own thread). */
    static String waitToast(int before) throws Exception {
        // Polls for up to 10000 ms until the toast count exceeds `before`. Callers take `before`
        // from toasts() just before their call, so an older toast cannot end the wait.
        assertTrue("no toast", AppRun.until(10000, () -> ShadowToast.shownToastCount() > before));
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a dialog after the first `before` ones and returns the latest message. */
    static String waitAlert(int before) throws Exception {
        // The wait ends after 10000 ms or once the dialog count passes `before`; the text returned
        // is always the message of the newest AlertDialog.
        AppRun.until(10000, () -> ShadowDialog.getShownDialogs().size() > before);
        return alert();
    }

    static int dialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    static int toasts() {
        return ShadowToast.shownToastCount();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String readerPage(Weber w) {
        // This is the data last given to loadDataWithBaseURL on the reader's WebView, that is,
        // what the reader displayed for the current page.
        return shadowOf((WebView) w.findViewById(R.id.weberView)).getLastLoadDataWithBaseURL().data;
    }

    /** J70: a paid book's locked chapter shows the VIP notice in the reader, the page's purchase call is refused,
     *  and the pay prompts answer as their code does (no payment is possible). */
    @Test
    public void lockedChapterStaysLockedAndPromptsToPay() throws Exception {
        paidBook(8201);
        Weber w = TesterTest.openWeber();
        // The reader lands on index 1. Both the loaded page and a message box carry the VIP notice
        // instead of the chapter's content.
        assertEquals(1, AppState.pageIndex);
        assertEquals(str(R.string.msg_needvip), readerPage(w));
        assertEquals(str(R.string.msg_needvip), alert());
        ShadowAlertDialog.reset();
        page(w, R.id.weberView).startPurchase();
        AppRun.idle(100);
        assertEquals(str(R.string.msg_needvip), alert());

        // setup() takes the Book screen through create, start and resume, so its pay button is
        // wired before it is clicked.
        Book book = Robolectric.buildActivity(Book.class).setup().get();
        book.findViewById(R.id.bookPay).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay instanceof PayDialog);
        pay.findViewById(R.id.payYesBtn).performClick();
        // Confirming shows a toast saying that mobile payment is unsupported, then closes the
        // dialog; neither book access nor VIP is granted.
        assertEquals("当前版本暂不支持移动支付功能。", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isShowing());
        assertFalse(AppState.hasBookAccess(w, 8201));
        assertFalse(AppState.isVip(w));

        // Built directly with the same notice text so that both of its buttons can be tested
        // outside any reader flow.
        NeedVipDialog vip = new NeedVipDialog(w, str(R.string.msg_needvip));
        vip.show();
        assertEquals(str(R.string.msg_needvip), ((TextView) vip.findViewById(R.id.needvipMsg)).getText().toString());
        // Clears the toast record so the check below can only see the toast caused by this click.
        ShadowToast.reset();
        vip.findViewById(R.id.needvipMoBtn).performClick();
        assertEquals("当前版本暂不支持移动支付功能。", ShadowToast.getTextOfLatestToast());
        assertFalse(vip.isShowing());
        // Shown again because the first button closed it; the second button closes it too and
        // grants nothing.
        vip.show();
        vip.findViewById(R.id.needvipAdBtn).performClick();
        assertFalse(vip.isShowing());
        assertFalse(AppState.isVip(w));
    }

    /** J71: the page's card exchange takes a code and reports the feature suspended; the VIP refresh likewise. Nothing is granted. */
    @Test
    public void cardExchangeAndVipRefreshReportSuspended() throws Exception {
        BookData.prepare();
        Activity house = AppRun.launch();
        // The request count is recorded before the exchange; the same count at the end shows the
        // exchange never reached the server.
        int before = AppRun.server().getRequests().size();
        // An empty code opens CardExchangeDialog, where the user types one in.
        page(house).showNoticeDialog("");
        AppRun.idle(100);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof CardExchangeDialog);
        // An empty field is refused inside the dialog itself, with a prompt to enter the card
        // string.
        d.findViewById(R.id.cardExExchangeBtn).performClick();
        assertEquals("请输入兑换卡字符串。", ((TextView) d.findViewById(R.id.cardExMsg)).getText().toString());
        ((EditText) d.findViewById(R.id.cardExCode)).setText(" 1234 5678 ");
        d.findViewById(R.id.cardExExchangeBtn).performClick();
        assertEquals("正在向服务器提交数据，请等待。", ((TextView) d.findViewById(R.id.cardExMsg)).getText().toString());
        assertFalse(((Button) d.findViewById(R.id.cardExExchangeBtn)).isEnabled());
        assertFalse(((Button) d.findViewById(R.id.cardExCancelBtn)).isEnabled());
        assertEquals("该功能已暂停。", alert());
        // The extra idle time gives any late request a chance to be logged before the counts are
        // compared.
        AppRun.idle(500);
        assertEquals(before, AppRun.server().getRequests().size());

        page(house).showInfoDialog();
        AppRun.idle(100);
        Dialog info = null;
        // The last UpdateFailedDialog is taken because the list already holds the dialogs from the
        // exchange above.
        for (Dialog d2 : ShadowDialog.getShownDialogs()) {
            if (d2 instanceof UpdateFailedDialog) info = d2;
        }
        assertNotNull(info);
        assertEquals("该功能已暂停。", ((TextView) info.findViewById(R.id.vipReTitle)).getText().toString());
        assertEquals("正在刷新VIP信息到本地...", ((TextView) info.findViewById(R.id.vipReMsg)).getText().toString());
        assertEquals("该功能已暂停。", alert());
        info.findViewById(R.id.vipReExitBtn).performClick();
        assertFalse(info.isShowing());
        assertFalse(AppState.isVip(house));
    }

    /** Without a network the card, VIP and licence calls say the server cannot be reached, and open nothing. */
    @Test
    public void cardAndLicenceCallsNeedTheNetwork() throws Exception {
        BookData.prepare();
        Activity house = AppRun.launch();
        ConnectivityManager cm = (ConnectivityManager) house.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept for the finally block. Setting it to null makes the app
        // see no active network.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            int before = AppRun.server().getRequests().size();
            // Clears the shown dialogs so that only the four calls below are counted.
            ShadowDialog.reset();
            page(house).showNoticeDialog("12345678");
            page(house).showInfoDialog();
            page(house).redeemCard(5001);
            page(house).checkBookExpiry(8202);
            // Polls in 100 ms steps, up to 100 of them (10 s in all), until four dialogs exist,
            // because some calls report from the bridge thread.
            for (int i = 0; i < 100 && ShadowDialog.getShownDialogs().size() < 4; i++) AppRun.idle(100);
            int refusals = 0;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Every dialog must be a message box; the class name in the failure message shows
                // which other dialog opened.
                assertTrue(d.getClass().getName(), d instanceof AlertDialog);
                if (str(R.string.msg_cannotwoolib).equals(shadowOf((AlertDialog) d).getMessage().toString())) refusals++;
            }
            // One refusal per call: notice, info, card and licence, none of which opened anything
            // else.
            assertEquals(4, refusals);
            assertEquals(before, AppRun.server().getRequests().size());
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
        }
    }

    /** J72: a page asks the server about a card; each error code gets its message, and no serial is handed out. */
    @Test
    public void cardSerialLookupShowsEachServerCode() throws Exception {
        BookData.prepare();
        Activity house = AppRun.launch();
        // Each pair maps a server status to the message the app must show; -1 gets the same text
        // as -900.
        String[][] codes = {
            {"-200", "你未购买该石榴卡。"}, {"-300", "用户不存在。"}, {"-400", "查询的石榴卡已过有效激活日期。"},
            {"-500", "查询的石榴卡已经激活了。"}, {"-600", "服务器处理兑换码出错，请重试。"},
            {"-700", "服务器传送兑换码出错，请重试。"}, {"-900", "服务器处理出错，请重试。"}, {"-1", "服务器处理出错，请重试。"}};
        for (int i = 0; i < codes.length; i++) {
            // Writes the server's answer for card 6000+i as a JSON file; for example, i = 2 writes
            // cards/6002.json with status -400.
            BookData.write(new File(AppRun.serverData, "cards/" + (6000 + i) + ".json"),
                    ("{\"status\":\"" + codes[i][0] + "\"}").getBytes("UTF-8"));
            int n = dialogs();
            page(house).redeemCard(6000 + i);
            // The status code is the assertion message, so a mismatch names the code that failed.
            assertEquals(codes[i][0], codes[i][1], waitAlert(n));
        }
        int n = dialogs();
        // No file exists for card 5999, and that missing answer produces its own message that the
        // card does not exist.
        page(house).redeemCard(5999);
        assertEquals("查询的石榴卡不存在。", waitAlert(n));
        assertTrue(AppRun.server().getRequests().toString().contains("queryPomeCard"));
        ClipboardManager cb = (ClipboardManager) house.getSystemService(Context.CLIPBOARD_SERVICE);
        // None of the failed lookups put anything on the clipboard.
        assertFalse(cb.hasPrimaryClip());
    }

    /** J72 with the test's own server answers: a serial (sealed with the device key) is copied; a short one, or no answer, is an error. */
    @Test
    public void cardSerialIsCopiedOnlyWhenItDecodes() throws Exception {
        BookData.prepare();
        Activity house = AppRun.launch();
        // The serial is sealed with AppState.encrypt under AppState.deviceKey, so the app must
        // unseal it with the same key to show it.
        ServerAnswer.set("queryPomeCard", "{\"uu\":\"" + AppState.encrypt(AppState.deviceKey, "SN-2026-0001") + "\"}");
        int n = dialogs();
        page(house).redeemCard(7001);
        assertEquals("查询的石榴卡的序列号是SN-2026-0001，已拷贝到系统剪贴板。", waitAlert(n));
        ClipboardManager cb = (ClipboardManager) house.getSystemService(Context.CLIPBOARD_SERVICE);
        // The unsealed serial is both quoted in the message and placed on the clipboard as the
        // first item of the primary clip.
        assertEquals("SN-2026-0001", cb.getPrimaryClip().getItemAt(0).getText().toString());

        // A four-character serial unseals but is refused, and the error comes as a toast rather
        // than a message box.
        ServerAnswer.set("queryPomeCard", "{\"uu\":\"" + AppState.encrypt(AppState.deviceKey, "SN12") + "\"}");
        int t = toasts();
        page(house).redeemCard(7002);
        assertEquals("处理出现错误请重试。如果仍有问题请将相关信息发送给我们。", waitToast(t));

        // A body that is not JSON at all produces the query-error message box.
        ServerAnswer.set("queryPomeCard", "not json");
        n = dialogs();
        page(house).redeemCard(7003);
        assertEquals("查询出错，请重试。", waitAlert(n));
        // Three sets under the same name leave one entry, so each set replaced the answer before
        // it.
        assertEquals(1, ServerAnswer.count());
    }

    /** J73: the page's licence check asks the server; the stand-in's unpaid answer stores nothing and the book stays locked. */
    @Test
    public void licenceCheckWithUnpaidAnswerKeepsTheBookLocked() throws Exception {
        paidBook(8203);
        Activity house = AppRun.launch();
        int t = toasts();
        page(house).checkBookExpiry(8203);
        // With no override, the server's answer for an unbought book gives a toast asking the user
        // to buy the book or VIP.
        assertEquals("你还没有购买本书或VIP，请充值后购买吧。", waitToast(t));
        assertTrue(AppRun.server().getRequests().toString().contains("refreshBook"));
        assertFalse(BookDataStore.isLicensed(house, 8203));
        assertFalse(AppState.hasBookAccess(house, 8203));
        // The value read by getU10 is still 0, so the check wrote nothing back to the record.
        assertEquals(0, AppState.findBook(8203).getU10());
    }

    /** J73 with the test's own answers: "bought" stores a signed licence that opens the book, a past expiry or a tampered licence is refused;
     *  a dated answer is stored as the book's expiry without opening it; a bad answer is an error. */
    @Test
    public void licenceExpiryPaths() throws Exception {
        paidBook(8204);
        Activity house = AppRun.launch();
        // The year of now plus 100 * 365 days. The long literal 100L keeps the product,
        // 3,153,600,000,000 ms, from overflowing int.
        String hundredYears = new SimpleDateFormat("yyyy").format(new Date(System.currentTimeMillis() + 100L * 365 * 24 * 3600 * 1000));
        // uu 1 is the bought answer: a signed licence is stored, and the record's value moves past
        // the current time.
        ServerAnswer.set("refreshBook", "{\"uu\":1,\"uv\":0}");
        int t = toasts();
        page(house).checkBookExpiry(8204);
        String toast = waitToast(t);
        assertTrue(toast, toast.startsWith("本书的使用期限：" + hundredYears + "-"));
        assertTrue(BookDataStore.isLicensed(house, 8204));
        assertTrue(AppState.hasBookAccess(house, 8204));
        // The licence covers 8204 alone: another id gets no access, and VIP stays off.
        assertFalse(AppState.hasBookAccess(house, 8205));
        assertFalse(AppState.isVip(house));
        assertTrue(AppState.findBook(8204).getU10() > System.currentTimeMillis());

        // a later answer with a past date is stored as the expiry: the signed licence no longer opens the book
        long past = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2020-01-02 03:04").getTime();
        // uu 0 stores uv, a millisecond time, while the signed licence row stays; with a past
        // time, access is refused.
        ServerAnswer.set("refreshBook", "{\"uu\":0,\"uv\":" + past + "}");
        t = toasts();
        page(house).checkBookExpiry(8204);
        // The toast shows uv in the same yyyy-MM-dd HH:mm form used to parse it, and both use the
        // default time zone, so the text round-trips.
        assertEquals("本书的使用期限：2020-01-02 03:04已经更新到本地。", waitToast(t));
        assertTrue(BookDataStore.isLicensed(house, 8204));
        assertFalse(AppState.hasBookAccess(house, 8204));

        // the licence row with its goods name changed no longer matches its signature
        tamperLicence(house, 8204);
        // The licence check compares the row with its stored signature, so the changed field alone
        // makes it fail.
        assertFalse(BookDataStore.isLicensed(house, 8204));
        assertFalse(AppState.hasBookAccess(house, 8204));

        // A future time is stored and reported, but the tampered licence still does not count, so
        // the book stays locked.
        long until = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-05-06 07:08").getTime();
        ServerAnswer.set("refreshBook", "{\"uu\":0,\"uv\":" + until + "}");
        t = toasts();
        page(house).checkBookExpiry(8204);
        assertEquals("本书的使用期限：2030-05-06 07:08已经更新到本地。", waitToast(t));
        assertFalse(AppState.hasBookAccess(house, 8204));

        // A negative uv is refused with the generic error toast, and access stays off.
        ServerAnswer.set("refreshBook", "{\"uu\":0,\"uv\":-5}");
        t = toasts();
        page(house).checkBookExpiry(8204);
        assertEquals("处理出现错误请重试。如果仍有问题请将相关信息发送给我们。", waitToast(t));
        assertFalse(AppState.hasBookAccess(house, 8204));
    }

    static void tamperLicence(Context ctx, long bookId) throws Exception {
        // The book's licence row id comes from buildPackageKey and is wrapped in quotes to serve
        // as an SQL string literal in the select.
        tamperLicence(ctx, "'" + BookDataStore.buildPackageKey(bookId) + "'");
    }

    static void tamperLicence(Context ctx, String quotedId) throws Exception {
        // The store's private static Database is read by reflection so that rows can be changed
        // directly, bypassing the store's own methods.
        Field f = BookDataStore.class.getDeclaredField("database");
        f.setAccessible(true);
        Database d = (Database) f.get(null);
        d.beginTransaction();
        // Every row matching the id gets setU3("book9999") and is written back with modify(), all
        // inside one transaction.
        for (P1 p : d.select(P1.class, "id=" + quotedId)) {
            p.setU3("book9999");
            p.modify();
        }
        d.commitTransaction();
    }

    /** The VIP rule: a stored VIP date counts through today only, and only when sealed with this device's key. */
    @Test
    public void vipDateRule() throws Exception {
        paidBook(8206);
        Context ctx = StringUtils.appContext;
        int today = AppState.today();
        // Yesterday as a yyyyMMdd string, parsed below into the int that setVipUntil takes.
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        try {
            assertFalse(AppState.isVip(ctx));
            // Yesterday, even sealed by setVipUntil, has expired: no VIP and no access to the paid
            // book.
            BookDataStore.setVipUntil(ctx, Integer.parseInt(yesterday));
            assertFalse(AppState.isVip(ctx));
            assertFalse(AppState.hasBookAccess(ctx, 8206));
            // Today's date written as plain text is refused, since it is not sealed.
            BookDataStore.putKeyValue(ctx, "PREF_VIPUNTIL", "" + today);
            assertFalse(AppState.isVip(ctx));
            // Sealed with a key that has one extra character is refused too, so only this device's
            // key counts.
            BookDataStore.putKeyValue(ctx, "PREF_VIPUNTIL", AppState.encrypt(AppState.getSecretKey(ctx) + "x", "" + today));
            assertFalse(AppState.isVip(ctx));
            // Only today sealed by setVipUntil itself grants VIP, which also opens the paid book
            // and turns ads off.
            BookDataStore.setVipUntil(ctx, today);
            assertTrue(AppState.isVip(ctx));
            assertTrue(AppState.hasBookAccess(ctx, 8206));
            assertFalse(AppState.isAdEnabled(ctx));
        } finally {
            // An empty value leaves later tests without VIP.
            BookDataStore.putKeyValue(ctx, "PREF_VIPUNTIL", "");
        }
    }

    /** The whole-app licence: a signed row hides the Book screen's pay button and the ads; once altered, it counts for nothing. */
    @Test
    public void packageLicenceCountsOnlyWhileItsSignatureHolds() throws Exception {
        BookData.prepare();
        Context ctx = StringUtils.appContext;
        P1 p = new P1();
        // The whole-app licence row uses the package name as its id, and tamperLicence finds it by
        // that same id below.
        p.setId(ctx.getPackageName());
        p.setU1("0.16");
        p.setU2("GDC");
        p.setU3("app");
        p.setU4(System.currentTimeMillis());
        p.setU5("");
        p.setU6("");
        // The signature is computed from the row after the earlier fields are set and is stored in
        // the row before saving; a later change to a signed field makes the check fail.
        p.setU7(com.evdario.util.SignatureUtils.computeSignature(p));
        p.setU8("");
        BookDataStore.saveLicense(ctx, p);
        assertTrue(BookDataStore.isPackageLicensed(ctx));
        Book book = Robolectric.buildActivity(Book.class).setup().get();
        // While the row is valid, the Book screen hides its pay button and ads are off.
        assertEquals(android.view.View.GONE, book.findViewById(R.id.bookPay).getVisibility());
        assertFalse(AppState.isAdEnabled(ctx));

        tamperLicence(ctx, "'" + ctx.getPackageName() + "'");
        assertFalse(BookDataStore.isPackageLicensed(ctx));
        // A new Book instance is built so the pay button's visibility is computed again from the
        // tampered row.
        book = Robolectric.buildActivity(Book.class).setup().get();
        assertEquals(android.view.View.VISIBLE, book.findViewById(R.id.bookPay).getVisibility());
        assertTrue(AppState.isAdEnabled(ctx));
    }
}
