/*
 * Drives the reader, the card list, the video ad screen and app launch under Robolectric, and
 * checks where banners appear, when the refresh timer requests an interstitial, how the video
 * screen closes, and how often the launch promotion dialog shows. readerOfBook builds a book with
 * a chapter test, rewrites the ad flag in its stored record's JSON, and opens the reader through
 * TesterTest.openWeber, so each test starts from state it writes itself. Bridge.before and
 * Bridge.after wrap every test so the page-bridge thread stays usable from one test to the next.
 */
package com.evdario.tests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.evdario.BookData;
import com.evdario.bean.U5;
import com.evdario.module.FlashDialog;
import com.evdario.module.VideoAdActivity;
import com.evdario.util.AdManager;
import com.evdario.util.AppState;
import com.evdario.util.BookDataStore;
import com.evdario.util.StringUtils;
import com.evdario.view.Weber;
import com.qq.e.ads.banner.BannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import me.misavex.library.newconceptuu.AppRun;
import me.misavex.library.newconceptuu.R;

/** J74: banners in the reader, their refresh, the video ad and the launch promotion, all through the ad stand-ins (no ad). */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Runs first because the card list test opens pages whose calls go through the bridge handler.
     */
    @Before
    public void isolate() throws Exception {
        Bridge.before();
    }

    /**
     * Dismisses bridge-thread dialogs while this test's display still exists.
     */
    @After
    public void closeBridgeDialogs() throws Exception {
        Bridge.after();
    }

    /** A free multimedia book whose record allows ads ("ad":1), opened in Weber. */
    static Weber readerOfBook(long id, String ad) throws Exception {
        // Papers.paperBook requires this preparation to have run first, so each call starts from
        // the same prepared data.
        BookData.prepare();
        Papers.paperBook(id, Papers.standardPaper(0, 0));
        U5 b = AppState.findBook(id);
        // The ad value is spliced in as raw JSON, so callers pass a JSON literal such as "1" or
        // "0". The record is saved again so that the reader opened next reads the new flag.
        b.setU14("{\"desc\":\"\",\"ad\":" + ad + ",\"url\":\"\"}");
        BookDataStore.saveBook(StringUtils.appContext, b);
        return TesterTest.openWeber();
    }

    /** J74: the reader asks for a banner; the Baidu stand-in has none, so the GDT banner takes its place; the refresh tick
     *  (interstitials, no ad either) leaves the reader going. */
    @Test
    public void readerShowsTheFallbackBannerAndCarriesOn() throws Exception {
        // gdtInterstitial is a private static field of AdManager, reached by reflection. Setting
        // it to null means the later non-null check can only pass if the refresh tick in this test
        // created it, not an earlier test.
        java.lang.reflect.Field gdt = AdManager.class.getDeclaredField("gdtInterstitial");
        gdt.setAccessible(true);
        gdt.set(null, null);
        Weber w = readerOfBook(8301, "1");
        LinearLayout zone = (LinearLayout) w.findViewById(R.id.adWeber);
        assertEquals(View.VISIBLE, zone.getVisibility());
        // Exactly one child: the zone holds the single banner and nothing else.
        assertEquals(1, zone.getChildCount());
        assertTrue(zone.getChildAt(0) instanceof BannerView);

        assertNull(gdt.get(null));
        // Advances the clock by 121000 ms, just over two minutes, so the reader's refresh timer
        // has fired by the time the checks below run.
        AppRun.idle(121000);
        assertNotNull("the refresh tick asked for an interstitial", gdt.get(null));
        assertFalse(w.isFinishing());
        assertTrue(zone.getChildAt(0) instanceof BannerView);
        // The test button still starts an activity, so the reader keeps responding after the
        // failed interstitial.
        w.findViewById(R.id.weberTestBtn).performClick();
        assertNotNull(AppRun.nextStarted());
    }

    /** No banner for a VIP, nor for a book whose record turns ads off. */
    @Test
    public void bannerHiddenForVipAndAdFreeBooks() throws Exception {
        // An ad value of 0 in the record hides the zone and leaves it empty, even without VIP.
        Weber w = readerOfBook(8302, "0");
        LinearLayout zone = (LinearLayout) w.findViewById(R.id.adWeber);
        assertEquals(View.GONE, zone.getVisibility());
        assertEquals(0, zone.getChildCount());

        // A second book is prepared with ads allowed, so the only thing that can hide the banner
        // here is the VIP date.
        BookData.prepare();
        // A VIP date of today still counts, as vipDateRule in PaidAccessTest also checks.
        BookDataStore.setVipUntil(StringUtils.appContext, AppState.today());
        try {
            Papers.paperBook(8303, Papers.standardPaper(0, 0));
            U5 b = AppState.findBook(8303);
            b.setU14("{\"desc\":\"\",\"ad\":1,\"url\":\"\"}");
            BookDataStore.saveBook(StringUtils.appContext, b);
            w = TesterTest.openWeber();
            zone = (LinearLayout) w.findViewById(R.id.adWeber);
            assertEquals(View.GONE, zone.getVisibility());
            assertEquals(0, zone.getChildCount());
            // This is the same call that opens VideoAdActivity in videoAdClosesWhenThereIsNoAd;
            // for a VIP it starts nothing.
            AppState.showAdOfType(w, 3);
            AppRun.idle(100);
            assertNull(shadowOf(w).getNextStartedActivity());
        } finally {
            // Runs even when an assertion fails, so later tests in the same process do not run as
            // a VIP.
            BookDataStore.putKeyValue(StringUtils.appContext, "PREF_VIPUNTIL", "");
        }
    }

    /** The video ad opens its screen; the stand-in reports an error, so it hands over to an interstitial and closes. Back closes it too. */
    @Test
    public void videoAdClosesWhenThereIsNoAd() throws Exception {
        Weber w = readerOfBook(8304, "1");
        AppState.showAdOfType(w, 3);
        Intent video = AppRun.nextStarted();
        assertEquals(VideoAdActivity.class.getName(), video.getComponent().getClassName());
        // The idle lets the ad screen's error handling run; the screen then finishes itself.
        Activity a = AppRun.start(video);
        AppRun.idle(200);
        assertTrue(a.isFinishing());
        // Only the video screen finishes; the reader behind it keeps running.
        assertFalse(w.isFinishing());

        // A second instance is built from the same intent and only created, not idled, so that the
        // Back key is what finishes it.
        Activity b = org.robolectric.Robolectric.buildActivity(VideoAdActivity.class, video).create().get();
        // onKeyDown must return true, meaning the screen handled Back itself instead of passing it
        // on.
        assertTrue(b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(b.isFinishing());
    }

    /** The launch promotion shows at each start while its session count allows (twice), then no more. */
    @Test
    public void launchPromotionShowsAtMostTwice() throws Exception {
        // flashCount is a public static field that lasts for the whole process. Zeroing it makes
        // the count start with this test's first launch.
        AdManager.flashCount = 0;
        for (int i = 1; i <= 3; i++) {
            // Clears the dialog list so each pass only sees the dialogs shown by its own launch.
            ShadowDialog.reset();
            AppRun.launch();
            boolean flash = false;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof FlashDialog) flash = true;
            }
            // Launches 1 and 2 expect a FlashDialog and launch 3 expects none; the message names
            // the launch that failed.
            assertEquals("launch " + i, i <= 2, flash);
        }
        // The counter stays at 2: the third launch neither shows the dialog nor increments the
        // count.
        assertEquals(2, AdManager.flashCount);
    }

    /** The card list (opened by a page) shows the same fallback banner after its page loads. */
    @Test
    public void cardListShowsTheFallbackBanner() throws Exception {
        BookData.prepare();
        Activity house = AppRun.launch();
        // The page bridge asks for the card list with argument 3; the started intent is captured
        // rather than run.
        PaidAccessTest.page(house).openCardList(3);
        Intent cards = AppRun.nextStarted();
        assertEquals(com.evdario.view.CardList.class.getName(), cards.getComponent().getClassName());
        Activity list = AppRun.start(cards);
        // 2000 ms gives the card list time to load its page, after which its banner zone is
        // checked.
        AppRun.idle(2000);
        LinearLayout zone = (LinearLayout) list.findViewById(R.id.adLayout);
        assertEquals(View.VISIBLE, zone.getVisibility());
        assertEquals(1, zone.getChildCount());
        assertTrue(zone.getChildAt(0) instanceof BannerView);
        assertFalse(list.isFinishing());
    }
}
